/*
 * Runs the inherited ScreenTest checks with Audio166102 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166102Test extends ScreenTest {
	public Audio166102Test() {
		super(Audio166102.class);
	}
}
