package com.mivorio.dev627090.app638747;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	private final Host host = new Host();

	private void go(Class<? extends Activity> cls, int rows) {
		host.service(AudioService.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
		Activity a = c.get();
		RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
		host.until(() -> r.getAdapter() != null && r.getAdapter().getItemCount() == rows);
		r.measure(0, 0); r.layout(0, 0, 1000, 2000);
		System.out.println("rows " + r.getAdapter().getItemCount() + " children " + r.getChildCount());
		r.getChildAt(1).performClick();
		host.run();
		View play = a.findViewById(R.id.play), pause = a.findViewById(R.id.pause);
		System.out.println("play " + play.getVisibility() + " pause " + pause.getVisibility() + " title " + ((TextView) a.findViewById(R.id.track_title)).getText());
		pause.performClick(); host.run();
		System.out.println("after pause: play " + play.getVisibility() + " state " + host.service(AudioService.class).getPlaybackState());
		shadowOf(a).clickMenuItem(R.id.stop); host.run();
		System.out.println("after stop: state " + host.service(AudioService.class).getPlaybackState() + " title '" + ((TextView) a.findViewById(R.id.track_title)).getText() + "'");
		shadowOf(a).clickMenuItem(R.id.share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		System.out.println("share " + share);
		// context menu track info
		boolean lc = r.getChildAt(0).performLongClick();
		System.out.println("longclick " + lc + " dialog " + ShadowDialog.getLatestDialog());
		for (int row : new int[] {0, 2}) {
			org.robolectric.fakes.RoboMenuItem mi = new org.robolectric.fakes.RoboMenuItem(row);
			mi.setGroupId(6);
			a.onContextItemSelected(mi);
			host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			System.out.println("info " + ((TextView) d.findViewById(R.id.title_text)).getText() + " | " + ((TextView) d.findViewById(R.id.shoutcast_text)).getText() + " | " + ((TextView) d.findViewById(R.id.description_text)).getText());
			d.dismiss();
			host.run();
			host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		org.robolectric.fakes.RoboMenuItem mi = new org.robolectric.fakes.RoboMenuItem(0);
		mi.setGroupId(1);
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.out.println("canWrite " + android.provider.Settings.System.canWrite(a));
		a.onContextItemSelected(mi);
		Intent ring = shadowOf(host.app).peekNextStartedService();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " storage " + android.os.Environment.getExternalStorageState());
		System.out.println("ring " + ring + " " + (ring != null ? ring.getExtras() : null));
		host.run();
		c.pause().stop().destroy();
	}

	@Test public void s120() { go(Audio166120.class, 3); }
	@Test public void s122() { go(Audio166122.class, 3); }
	@Test public void s125() { go(Audio166125.class, 5); }
	@Test public void s127() { go(Audio166127.class, 5); }
}
