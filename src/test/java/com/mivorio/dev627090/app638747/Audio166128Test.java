/*
 * Runs the inherited ScreenTest checks with Audio166128 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166128Test extends ScreenTest {
	public Audio166128Test() {
		super(Audio166128.class);
	}
}
