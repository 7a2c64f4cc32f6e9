/*
 * Checks the path from launch to a screen and back. The application class is in place and the home
 * list offers 25 screens. Clicking the row whose class name matches Audio166097 starts that
 * activity, and the screen's Up item starts the home activity and finishes the screen.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private final Host host = new Host();

	@Test
	public void appStartsHomeListsTheScreensOpensOneAndUpReturns() {
		// Created first so the audio service's binder is registered before any screen binds to it.
		host.service(AudioService.class);
		assertTrue(host.app instanceof MivorioApplication);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(home.getString(R.string.app_name), ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(25, ((ListView) home.findViewById(R.id.screen_list)).getCount());
		// The row is found by class name in the resource array rather than by a fixed position, so
		// reordering the array does not break the test.
		int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio166097.class.getName());
		shadowOf((ListView) home.findViewById(R.id.screen_list)).performItemClick(position);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Audio166097.class.getName(), open.getComponent().getClassName());

		Audio166097 screen = Robolectric.buildActivity(Audio166097.class, open).setup().get();
		assertNotNull("Up is shown", ((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
