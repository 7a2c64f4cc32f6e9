package com.mivorio.dev627090.app638747;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK: shows no ads; the ad container is hidden.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void init() {
	}

	public static void loadInto(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}

	public static void onInterstitialFinished() {
	}
}
