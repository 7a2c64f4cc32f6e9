/*
 * Runs the inherited ScreenTest checks with Audio166132 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166132Test extends ScreenTest {
	public Audio166132Test() {
		super(Audio166132.class);
	}
}
