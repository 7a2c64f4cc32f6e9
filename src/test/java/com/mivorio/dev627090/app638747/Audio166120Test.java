/*
 * Runs the inherited ScreenTest checks with Audio166120 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166120Test extends ScreenTest {
	public Audio166120Test() {
		super(Audio166120.class);
	}
}
