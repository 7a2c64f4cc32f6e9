/*
 * Runs the inherited ScreenTest checks with Audio166136 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166136Test extends ScreenTest {
	public Audio166136Test() {
		super(Audio166136.class);
	}
}
