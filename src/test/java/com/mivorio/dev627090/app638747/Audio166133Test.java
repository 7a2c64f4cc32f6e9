package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;

public class Audio166133Test extends PodcastScreenTest {
	public Audio166133Test() {
		super(Audio166133.class);
	}

	/** This screen's track info callback shows a file's uri where the others show its description (DESIGN §6). */
	@Override
	@Test
	public void trackInfoShowsTheAssetAndTheLiveStream() {
		start();
		contextMenu(0, R.string.audio_context_menu_track_info);
		host.until(() -> dialog() != null && dialog().findViewById(R.id.description_text) != null);
		assertEquals(array("files")[0], text(dialog(), R.id.description_text));
		button(DialogInterface.BUTTON_POSITIVE);
		screen.get().removeDialog(2);
		contextMenu(2, R.string.audio_context_menu_track_info);
		host.until(() -> dialog() != null && dialog().findViewById(R.id.shoutcast_text) != null
				&& dialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
		assertEquals(array("descriptions")[2], text(dialog(), R.id.description_text));
		assertTrue(text(dialog(), R.id.shoutcast_text).startsWith(screen.get().getString(R.string.metadata_status_online)));
	}
}
