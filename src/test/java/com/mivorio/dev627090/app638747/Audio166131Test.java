/*
 * Runs the inherited PodcastScreenTest checks with Audio166131 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166131Test extends PodcastScreenTest {
	public Audio166131Test() {
		super(Audio166131.class);
	}
}
