/*
 * Robolectric checks of app-wide wiring. Glide, built from the application, must end up with the
 * ARGB_8888 decode format. The preferences fragment must attach to a running HomeActivity and
 * create its list.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
	@Test
	public void glideTakesTheManifestModulesDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The name must match Glide's private field exactly, or getDeclaredField throws
		// NoSuchFieldException and the test errors.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}

	@Test
	public void preferencesFragmentAttaches() {
		AppCompatActivity activity = Robolectric.setupActivity(HomeActivity.class);
		MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
		// commitNow runs the transaction at once, so the fragment and its list exist before the
		// asserts.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isAdded());
		assertTrue(fragment.getListView() != null);
	}
}
