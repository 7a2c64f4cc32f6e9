/*
 * Command-line entry that runs the nested Robolectric test through JUnitCore, so the home screen
 * can be rendered without a device. The test builds HomeActivity and lays its decor view out at a
 * fixed 480x800. It prints the title and every visible non-empty text depth first, then draws the
 * view into a bitmap of the same size and writes it as a PNG.
 */
package com.mivorio.dev627090.app638747;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: runs the app in Robolectric, prints the texts on HomeActivity's screen and
 * writes a screenshot of it to target/home.png.
 */
public class AppStart {
	public static void main(String[] args) {
		// Robolectric needs its own runner, so main hands the nested class to JUnitCore rather
		// than calling show() itself.
		Result result = JUnitCore.runClasses(Screen.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// The exit status is 0 only when the run had no failures, so a script can tell a broken
		// start from a good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws IOException {
			HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
			show(home, new File("target/home.png"));
		}

		private static void show(android.app.Activity activity, File png) throws IOException {
			View root = activity.getWindow().getDecorView();
			// Nothing else measures the decor view here, so an exact 480x800 pass and layout give
			// it the size the bitmap below is drawn at.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("== " + activity.getTitle());
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Creates the target directory on a fresh checkout so the stream below can open the
			// file.
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
		}

		private static void printTexts(View view) {
			// A hidden or gone view ends the walk for its whole subtree, so texts inside a hidden
			// container are not printed.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
