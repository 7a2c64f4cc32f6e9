/*
 * Runs the inherited PodcastScreenTest checks on Audio166133 with one expectation changed.
 */
package com.mivorio.dev627090.app638747;

public class Audio166133Test extends PodcastScreenTest {
	public Audio166133Test() {
		super(Audio166133.class);
	}

	/** This screen's track info callback shows a file's uri where the others show its description. */
	@Override
	String fileDescription(int position) {
		// The expected text is the entry at the same position in the files array.
		return array("files")[position];
	}
}
