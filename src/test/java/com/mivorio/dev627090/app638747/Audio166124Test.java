/*
 * Runs the inherited ScreenTest checks with Audio166124 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166124Test extends ScreenTest {
	public Audio166124Test() {
		super(Audio166124.class);
	}
}
