/*
 * Colour lookups for tinting. getColor reads a text colour attribute from a themed context through
 * obtainStyledAttributes, and getBackgroundColor wraps the context in the toolbar theme and
 * resolves colorPrimary through resolveColor. The two int-only helpers then derive a contrast
 * colour and a dimmed colour from plain ARGB values without touching a theme.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the screens tint their controls with from the theme and the toolbar theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Returns the resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references to their final value.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (the default colour of a colour state list).
	 */
	public static int getForegroundColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The theme's secondary text colour, or fallback when the theme has none.
	 */
	public static int getInactiveColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour value of a theme attribute, whether it holds a colour or a colour resource.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A literal colour in the theme arrives as one of the colour int types, with its ARGB
		// value in data. Any other value is looked up as a colour resource by its id.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColor(context, value.resourceId);
	}

	/**
	 * The toolbar background (colorPrimary) under the given toolbar theme.
	 */
	public static int getBackgroundColor(Context context, int themeResId) {
		return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * Black on a light background, white on a dark one.
	 */
	public static int getContrastColor(int background) {
		// Luminance runs from 0 to 1. White at 1.0 gives black, while mid grey 0xFF808080, at
		// about 0.22, gives white.
		return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The active colour dimmed towards the background, as secondary text is.
	 */
	public static int getInactiveColor(int background, int active) {
		// A ratio of 0.3 keeps 70% of active in each channel, so white over black gives
		// 0xFFB2B2B2.
		return ColorUtils.blendARGB(active, background, 0.3f);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		// The colour is read before recycle, because the array must not be used after it.
		a.recycle();
		return color;
	}
}
