/*
 * Runs the inherited PodcastScreenTest checks with Audio166099 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166099Test extends PodcastScreenTest {
	public Audio166099Test() {
		super(Audio166099.class);
	}
}
