/*
 * Runs the inherited ScreenTest checks with Audio166104 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166104Test extends ScreenTest {
	public Audio166104Test() {
		super(Audio166104.class);
	}
}
