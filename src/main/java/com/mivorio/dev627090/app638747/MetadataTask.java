/*
 * Builds a status-page URL on the same host and port as a stream URL, reads at most 4 KiB of that
 * page on a worker thread, and parses seven comma-separated fields into a StreamInfo. The failure
 * code is kept in a field written by doInBackground and read by onPostExecute, so each instance
 * serves a single execution.
 */
package com.mivorio.dev627090.app638747;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's /7.html page.
 * The listener hears on the main thread: a failure first through onError (-1 the stream URL is
 * unusable, -2 the page could not be read, -3 the page is not a 7.html status line), then
 * onLoaded always follows, with StreamInfo.empty() after a failure. Nothing is called once
 * cancelled.
 */
final class MetadataTask extends TrackInfoTask<String, StreamInfo> {
	interface LoadListener {
		void onLoaded(StreamInfo info);

		void onError(String url, int code);
	}

	private static final int TIMEOUT = 10000;
	// The read stops here in case audio comes back instead of the page.
	private static final int MAX_PAGE = 4096;

	private final LoadListener listener;
	private String url;
	/**
	 * Stays 0 on success. It is set to a negative value just before each null return.
	 */
	private int code;

	MetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		url = params[0];
		URL page;
		try {
			URL stream = new URL(url.startsWith("icy://") ? "http://" + url.substring(6) : url);
			String protocol = stream.getProtocol();
			// Rejects other schemes, such as ftp, and URLs with an empty host.
			if (!("http".equals(protocol) || "https".equals(protocol)) || stream.getHost().length() == 0) {
				code = -1;
				return null;
			}
			// The stream's path and query are dropped. A port of -1, meaning none was given, keeps
			// the protocol's default port.
			page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			code = -1;
			return null;
		}
		String text;
		try {
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// SHOUTcast v1 serves the page only to browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				// A non-200 answer, such as a 404, counts as -3 rather than -2.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					code = -3;
					return null;
				}
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[MAX_PAGE];
				int length = 0;
				int read;
				// Reads until the buffer is full or the stream ends. A longer body is cut at 4096
				// bytes, which can shorten a long title.
				while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
					length += read;
				}
				// A multibyte character cut off at the limit decodes as a replacement character
				// rather than failing.
				text = new String(buffer, 0, length, "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			code = -2;
			return null;
		}
		// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
		// the limit keeps commas in the title.
		String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the page is not a status line.
		if (fields.length != 7) {
			code = -3;
			return null;
		}
		try {
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
					Html.fromHtml(fields[6]).toString().trim());
		} catch (NumberFormatException e) {
			code = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (code != 0) {
			listener.onError(url, code);
		}
		listener.onLoaded(info != null ? info : StreamInfo.empty());
	}
}
