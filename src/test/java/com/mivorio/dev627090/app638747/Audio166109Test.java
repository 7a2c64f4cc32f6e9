/*
 * Runs the inherited PodcastScreenTest checks with Audio166109 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166109Test extends PodcastScreenTest {
	public Audio166109Test() {
		super(Audio166109.class);
	}
}
