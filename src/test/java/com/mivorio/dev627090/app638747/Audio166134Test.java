/*
 * Runs the inherited ScreenTest checks with Audio166134 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166134Test extends ScreenTest {
	public Audio166134Test() {
		super(Audio166134.class);
	}
}
