/*
 * Robolectric tests run two background loaders, MetadataTask over HTTP and AssetInfoTask over
 * asset file descriptors, and check what each hands to its callback. Each test starts a task and
 * then waits in host.until until the callback has fired, so results are read only after delivery.
 * The first test needs a stub server listening at localhost:8765 whose listener count rises while
 * a stream connection stays open.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private static final String STREAM = "http://localhost:8765/stream";
	private static final String ASSET = "Audio166097/playlist_638747_627090_166097/track1.wav";
	private final Host host = new Host();

	/** What a MetadataTask reported. */
	private static final class Report implements MetadataTask.LoadListener {
		StreamInfo info;
		String url;
		int code;

		@Override
		public void onLoaded(StreamInfo info) {
			this.info = info;
		}

		@Override
		public void onError(String url, int code) {
			this.url = url;
			this.code = code;
		}
	}

	/**
	 * This waits on info rather than on code, because in the error cases the task calls onError
	 * first and then onLoaded with the empty info.
	 */
	private Report fetch(String url) {
		Report report = new Report();
		new MetadataTask(report).execute(url);
		host.until(() -> report.info != null);
		return report;
	}

	@Test
	public void metadataTaskReadsTheStubServersStatusPage() throws Exception {
		// A baseline is read first so the later check allows for listeners the stub server already
		// counts.
		int before = fetch(STREAM).info.currentListeners;
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		try {
			// Reading one byte makes the stream actually start, so the server counts this
			// connection as a listener during the second fetch.
			listener.getInputStream().read();
			Report report = fetch(STREAM);
			assertEquals(0, report.code);
			assertEquals(before + 1, report.info.currentListeners);
			assertEquals(1, report.info.status);
			assertEquals(64, report.info.bitrate);
			assertEquals("Stub radio - silence", report.info.getSongTitle());
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void badPageOrUrlIsReportedThenTheEmptyInfoLoads() throws Exception {
		// A server whose /7.html is the stub server's podcast feed.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The path is relative to the directory the tests run from.
		byte[] feed = Files.readAllBytes(Paths.get("stubs/media/podcast.xml"));
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		try {
			// The task is given a /stream URL but this server only answers /7.html, so the test
			// expects the task to fetch that page, whose podcast XML is not a status page and is
			// reported as -3.
			String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
			Report report = fetch(url);
			assertEquals(-3, report.code);
			assertEquals(url, report.url);
			assertSame(StreamInfo.empty(), report.info);
		} finally {
			server.stop(0);
		}

		// A non-http scheme is reported as -1.
		Report report = fetch("ftp://localhost:8765/stream");
		assertEquals(-1, report.code);
		assertEquals("ftp://localhost:8765/stream", report.url);
		assertSame(StreamInfo.empty(), report.info);
	}

	@Test
	public void assetInfoTaskHandsBackTheAssetsTagsOrNull() throws Exception {
		AssetFileDescriptor tagged = host.app.getAssets().openFd(ASSET);
		// Tags are registered against this descriptor, offset and length, so they are found only
		// when the task's retriever opens the same range.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		TrackInfo info = readTags(tagged);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		// The date tag reaches TrackInfo as only its year.
		assertEquals("2024", info.year);
		assertEquals("Title", info.title);

		// A source the retriever can't read gives null.
		AssetFileDescriptor unreadable = host.app.getAssets().openFd(ASSET);
		// Mapping an exception to this source makes the retriever throw when the task opens it,
		// and the task then hands back null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
				unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException());
		assertNull(readTags(unreadable));
	}

	private TrackInfo readTags(AssetFileDescriptor afd) {
		// One-element arrays let the lambda store results while captured locals stay effectively
		// final, and done is kept apart because null is itself a valid result.
		final TrackInfo[] result = new TrackInfo[1];
		final boolean[] done = new boolean[1];
		new AssetInfoTask(info -> {
			result[0] = info;
			done[0] = true;
		}).execute(afd);
		host.until(() -> done[0]);
		return result[0];
	}
}
