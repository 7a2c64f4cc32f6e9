/*
 * Runs the inherited PodcastScreenTest checks with Audio166097 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166097Test extends PodcastScreenTest {
	public Audio166097Test() {
		super(Audio166097.class);
	}
}
