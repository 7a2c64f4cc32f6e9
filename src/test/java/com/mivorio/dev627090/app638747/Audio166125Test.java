/*
 * Runs the inherited PodcastScreenTest checks with Audio166125 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166125Test extends PodcastScreenTest {
	public Audio166125Test() {
		super(Audio166125.class);
	}
}
