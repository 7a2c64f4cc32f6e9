/*
 * Runs the inherited ScreenTest checks with Audio166100 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166100Test extends ScreenTest {
	public Audio166100Test() {
		super(Audio166100.class);
	}
}
