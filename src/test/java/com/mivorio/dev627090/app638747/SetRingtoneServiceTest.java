/*
 * Runs SetRingtoneService on three tracks of a hand-built playlist and checks the broadcasts and
 * media store rows it leaves. A ContentProvider under the media authority records the inserted
 * values, and the resolver's output streams for entries 1 and 2 capture the written bytes. A
 * receiver collects the result actions by suffix. The asset becomes the default ringtone, the
 * missing asset gives ERROR, and the remote file becomes a notification sound, copied in full.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev627090.app638747.SetRingtoneService.";
	private static final String FOLDER = "Audio166097/playlist_638747_627090_166097";

	/** The device's media store: keeps each inserted entry's values; files are written through the resolver's streams. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The row at list index i answers to id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy, so later changes by the caller to the same ContentValues leave the
			// recorded row as it was.
			rows.add(new ContentValues(values));
			// Ids start at 1, so the first insert gives entry 1, whose stream the test registers.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Subtracts one to turn the id back into a list index, then merges the values into the
			// row recorded at insert, so the test sees the final values.
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void copiedTracksBecomeTheDefaultOfTheirTypeAndAnUnreadableOneGivesError() throws Exception {
		Host host = new Host();
		// Created under the authority media so resolver calls on MediaStore uris reach this
		// provider.
		MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
		Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		ByteArrayOutputStream remoteFile = new ByteArrayOutputStream();
		// Entry 1 takes the first successful copy and entry 2 the second, following insert order.
		shadowOf(host.app.getContentResolver()).registerOutputStream(entry, file);
		shadowOf(host.app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), remoteFile);
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Adding CATEGORY_DEFAULT lets the filter match result broadcasts that carry that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the suffix, for example RINGTONE_SET.
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		Playlist playlist = new Playlist.PlaylistExpander(FOLDER, "Test")
				.expand(new String[] {"track1.wav", "missing.wav", "http://localhost:8765/remote.wav"},
						new String[] {"One", "Missing", "Remote"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "remote"})
				.build();

		// The first two tracks ask for a ringtone and the third for a notification sound; the
		// ERROR on the second leaves the first as the default.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION};
		for (int i = 0; i < 3; i++) {
			host.app.startService(new Intent(host.app, SetRingtoneService.class)
					.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(i))
					.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
					.putExtra(PREFIX + "RINGTONE_TYPE", types[i]));
			// Each start is run on its own, so the results arrive in track order.
			host.run();
		}
		assertEquals(List.of("RINGTONE_SET", "ERROR", "RINGTONE_SET"), results);
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		ContentValues row = media.rows.get(0);
		assertEquals("Ringtones/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("One", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		try (InputStream asset = host.app.getAssets().open(FOLDER + "/track1.wav")) {
			assertArrayEquals(asset.readAllBytes(), file.toByteArray());
		}
		assertEquals("Notifications/", media.rows.get(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// The remote copy is checked by size against the file under stubs/media that the local
		// server sends.
		assertEquals(Files.size(Paths.get("stubs/media/remote.wav")), remoteFile.size());
	}
}
