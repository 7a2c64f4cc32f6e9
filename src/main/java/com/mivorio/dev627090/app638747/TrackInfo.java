package com.mivorio.dev627090.app638747;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A missing tag is "".
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String title;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.artist = artist.length() > 0 ? artist : tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year.length() == 0) {
			// A date starts with the year, e.g. "20080101T000000.000Z".
			String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
			year = date.length() > 4 ? date.substring(0, 4) : date;
		}
		this.year = year;
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
