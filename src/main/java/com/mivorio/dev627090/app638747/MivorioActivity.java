/*
 * Common base of the app's screens. onCreate calls the setContentView hook, looks up the toolbar
 * when a subclass enables it, and decides whether to show the Up arrow from isParentReachable. The
 * Up press is handled in onOptionsItemSelected by starting the first declared parent from
 * getParentClassNamesArray, then finishing. Subclasses change behaviour only by overriding the
 * small hook methods.
 */
package com.mivorio.dev627090.app638747;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through a hook, puts the toolbar up as the action bar,
 * and handles Up navigation to the first parent activity that can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final String TAG = "MivorioActivity";

	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar view. Every use checks
	 * for that.
	 */
	private Toolbar toolbar;

	/**
	 * Sets the activity's content view; called by onCreate right after the framework's onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * The default empty list means Up finds no parent and only finishes the screen.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Read once in onCreate to decide whether the Up arrow is shown.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called once the toolbar colours are known; -1 means no swatch.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, since findViewById only sees views once the content
		// view is set.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The Up arrow appears only when isParentReachable returns true at creation time.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// Analytics here only go to the debug log.
		Log.d(TAG, "analytics: " + getActivityTypeForAnalytics());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has inflated its views by now, so the swatch can be applied to them.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringRes) {
		// The activity title is set even when there is no toolbar.
		setTitle(stringRes);
		if (toolbar != null) {
			toolbar.setTitle(stringRes);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Detail screens skip the parent lookup and just finish, which returns to whatever is
			// below them on the back stack.
			if (!isDetailActivity()) {
				// The first declared name in array order wins. With ["A", "B"] and only B
				// declared, B is started.
				for (String name : getParentClassNamesArray()) {
					if (ParentChecker.isDeclared(this, name)) {
						Intent intent = new Intent().setClassName(this, name);
						// CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the task
						// forward and closes the screens above it. That instance gets onNewIntent
						// instead of being recreated.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						break;
					}
				}
			}
			// The screen finishes even when no parent was found, so Up then behaves like Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether one of an activity's parent activities is declared in this app; the answer is kept.
	 */
	public static class ParentChecker {
		/**
		 * Null means not yet computed. After the first call the answer is kept for this checker's
		 * lifetime, so later changes to the parent list are not seen.
		 */
		private Boolean reachable;

		public ParentChecker() {
		}

		public boolean isReachable(MivorioActivity activity, String variant) {
			if (reachable == null) {
				reachable = false;
				for (String name : activity.getParentClassNamesArray()) {
					if (isDeclared(activity, name)) {
						reachable = true;
						break;
					}
				}
			}
			return reachable;
		}

		static boolean isDeclared(MivorioActivity activity, String name) {
			try {
				// A name that is not declared in this app's manifest raises NameNotFoundException
				// and gives false.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
