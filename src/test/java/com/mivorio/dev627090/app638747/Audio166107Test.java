/*
 * Runs the inherited PodcastScreenTest checks with Audio166107 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166107Test extends PodcastScreenTest {
	public Audio166107Test() {
		super(Audio166107.class);
	}
}
