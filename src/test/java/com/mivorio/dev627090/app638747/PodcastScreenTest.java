/*
 * Adds podcast cases to the shared ScreenTest cases for screens whose playlist grows to five rows
 * after expansion. managerActions() reads and clears Host's delivered intents, so each call
 * returns only the manager actions since the previous call. Tests call it once right after start()
 * to drop the startup traffic.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a screen whose playlist holds a podcast, which its manager expands into the feed's
 * two episodes from the stub server: refresh expands it again, and a stopped screen saves the
 * playlist that its next start loads.
 */
public abstract class PodcastScreenTest extends ScreenTest {
	PodcastScreenTest(Class<? extends Activity> type) {
		super(type);
	}

	@Override
	int rows() {
		return 5;
	}

	/** The playlist manager actions delivered since the last call. */
	List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : host.delivered) {
			String action = intent.getAction();
			// Only this screen's manager actions count; the text after the last dot is the name,
			// so an action ending in .EXPAND gives EXPAND.
			if (action != null && action.startsWith("com.mivorio.dev627090.app638747." + type.getSimpleName() + ".PlaylistManager.action.")) {
				actions.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}
		// Clearing the list means the next call sees only later deliveries.
		host.delivered.clear();
		return actions;
	}

	@Test
	public void refreshExpandsThePodcastAgain() {
		start();
		managerActions();
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The refresh item carries an action view while expanding, and that view is removed when
		// expansion ends, so waiting for null marks the end.
		assertNotNull("spinner", refresh.getActionView());
		host.until(() -> refresh.getActionView() == null);
		assertEquals(List.of("EXPAND"), managerActions());
		assertEquals(rows(), list().getAdapter().getItemCount());
	}

	@Test
	public void aScreenRecreatedWhileItLooksUpAnAssetEndsTheLookup() {
		start();
		pick(0, R.string.audio_context_menu_track_info);
		screen.recreate();
		// Android shows the lookup's managed dialog again here; Robolectric leaves that to the test.
		screen.get().showDialog(3);
		Dialog lookup = ShadowDialog.getLatestDialog();
		// The track info dialog follows, or on one screen a toast.
		host.until(() -> ShadowDialog.getLatestDialog() != lookup || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void aStoppedScreenSavesItsPlaylistAndItsNextStartLoadsIt() {
		start();
		managerActions();
		// Pausing and stopping without a destroy triggers the save, and run() delivers it before
		// the check.
		screen.pause().stop();
		host.run();
		assertEquals(List.of("SAVE"), managerActions());
		screen.destroy();
		start();
		List<String> actions = managerActions();
		// The restart must load the saved playlist and not expand the podcast again.
		assertTrue(actions.contains("LOAD"));
		assertFalse(actions.contains("EXPAND"));
	}
}
