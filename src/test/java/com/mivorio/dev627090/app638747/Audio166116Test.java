/*
 * Runs the inherited ScreenTest checks with Audio166116 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166116Test extends ScreenTest {
	public Audio166116Test() {
		super(Audio166116.class);
	}
}
