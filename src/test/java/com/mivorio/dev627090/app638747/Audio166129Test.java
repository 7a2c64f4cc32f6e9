/*
 * Runs the inherited PodcastScreenTest checks with Audio166129 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166129Test extends PodcastScreenTest {
	public Audio166129Test() {
		super(Audio166129.class);
	}
}
