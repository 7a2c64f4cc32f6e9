package com.mivorio.dev627090.app638747;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The screens stream every playlist, so this is always STREAM.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
