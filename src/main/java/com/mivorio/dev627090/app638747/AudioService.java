package com.mivorio.dev627090.app638747;

/**
 * The playback service. For now it holds only the playback state shared with the playlists.
 */
public class AudioService {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
