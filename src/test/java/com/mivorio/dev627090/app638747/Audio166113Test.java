/*
 * Runs the inherited PodcastScreenTest checks with Audio166113 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166113Test extends PodcastScreenTest {
	public Audio166113Test() {
		super(Audio166113.class);
	}
}
