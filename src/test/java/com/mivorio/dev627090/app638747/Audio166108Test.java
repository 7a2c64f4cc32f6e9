/*
 * Runs the inherited ScreenTest checks with Audio166108 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166108Test extends ScreenTest {
	public Audio166108Test() {
		super(Audio166108.class);
	}
}
