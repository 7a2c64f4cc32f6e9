package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void appStartsAndHomeShowsItsToolbarTitle() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertEquals(home.getString(R.string.app_name), toolbar.getTitle().toString());
		assertEquals(home.getResources().getStringArray(R.array.home_screen_classes).length,
				((android.widget.ListView) home.findViewById(R.id.screen_list)).getCount());
	}
}
