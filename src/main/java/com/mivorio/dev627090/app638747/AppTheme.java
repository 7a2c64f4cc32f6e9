/*
 * Holds four int interstitial state constants and two static helpers that resolve the app's
 * display name. getThemeId ignores its Context and always returns the app_name string id, and
 * getAppName turns any string id into text.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;

/**
 * The app's name for share texts, and the interstitial states the ad helper compares against.
 */
public final class AppTheme {
	public static final int IN_ACTIVITY_CREATED = 0;
	public static final int IN_ACTIVITY_DISPLAYED = 1;
	public static final int IN_MEDIA_PAUSED = 2;
	public static final int IN_PLAYBACK_DISPLAYED = 3;

	private AppTheme() {
	}

	/**
	 * Returns the token the screens keep for getAppName: the string resource of the app's name.
	 */
	public static int getThemeId(Context context) {
		return R.string.app_name;
	}

	/**
	 * appNameResId must be a string resource id, such as the one getThemeId returns.
	 * Context.getString throws Resources.NotFoundException for an unknown id.
	 */
	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
