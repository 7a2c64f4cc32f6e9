package com.mivorio.dev627090.app638747;

/**
 * A live stream's status as its SHOUTcast server's 7.html page gives it:
 * current listeners, status (0 = offline), peak, max and unique listeners, bitrate and song title.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamInfo(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
		this.currentListeners = current;
		this.status = status;
		this.peakListeners = peak;
		this.maxListeners = max;
		this.uniqueListeners = unique;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The song now playing, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}

	/** The one info that stands for "no stream info"; callers compare with it by identity. */
	static StreamInfo empty() {
		return EMPTY;
	}
}
