/*
 * Runs as an AsyncTask that points a MediaMetadataRetriever at one asset's byte range off the main
 * thread and wraps the result in a TrackInfo. onPostExecute then passes it to the
 * TrackInfoCallback given at construction. Each run reads only params[0] as its descriptor.
 */
package com.mivorio.dev627090.app638747;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset and hands them to the callback on the main thread: null when
 * the asset can't be read. Closes the asset's descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length select this asset's bytes inside a file descriptor that
			// can cover more than the asset, so the retriever reads nothing past it.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The release and the close sit in separate try blocks, so a failure in one never
			// skips the other, and both run on the success and the failure path.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				afd.close();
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
