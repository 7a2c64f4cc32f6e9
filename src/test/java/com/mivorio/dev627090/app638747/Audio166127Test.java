/*
 * Runs the inherited PodcastScreenTest checks with Audio166127 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166127Test extends PodcastScreenTest {
	public Audio166127Test() {
		super(Audio166127.class);
	}
}
