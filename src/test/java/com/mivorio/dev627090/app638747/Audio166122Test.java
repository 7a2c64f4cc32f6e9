/*
 * Runs the inherited ScreenTest checks with Audio166122 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166122Test extends ScreenTest {
	public Audio166122Test() {
		super(Audio166122.class);
	}
}
