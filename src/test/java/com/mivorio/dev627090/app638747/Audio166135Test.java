/*
 * Runs the inherited PodcastScreenTest checks with Audio166135 as the class under test.
 */
package com.mivorio.dev627090.app638747;

public class Audio166135Test extends PodcastScreenTest {
	public Audio166135Test() {
		super(Audio166135.class);
	}
}
