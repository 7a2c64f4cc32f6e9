/*
 * Runs the inherited PodcastScreenTest checks with Audio166111 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166111Test extends PodcastScreenTest {
	public Audio166111Test() {
		super(Audio166111.class);
	}
}
