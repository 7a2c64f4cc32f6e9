/*
 * Runs the inherited ScreenTest checks with Audio166110 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166110Test extends ScreenTest {
	public Audio166110Test() {
		super(Audio166110.class);
	}
}
