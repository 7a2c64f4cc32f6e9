package com.mivorio.dev627090.app638747;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL and hands them to the callback on the main thread: null
 * when the file can't be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
