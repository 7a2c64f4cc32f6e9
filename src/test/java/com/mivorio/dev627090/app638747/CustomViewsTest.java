/*
 * Robolectric checks of the custom views, driven through attribute sets built in code.
 * AspectRatioImageView must size itself from its drawable's ratio and respect an ancestor anchor's
 * width share. TintableImageView must turn its tint into a colour filter, and SlidingPanel must
 * hide at the end of its fade. MaxTextureSizeLinearLayout must copy bitmap limits into the static
 * TextureLimits only from a hardware-accelerated canvas.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * JUnit makes a new instance for every test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Produces an image with a known intrinsic size and nothing to load; 200x100 gives a 2:1
	 * ratio.
	 */
	private static ShapeDrawable drawable(int width, int height) {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(width);
		d.setIntrinsicHeight(height);
		return d;
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawableAndClampsToItsAnchor() {
		AspectRatioImageView byWidth = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width").build());
		byWidth.setImageDrawable(drawable(200, 100));
		byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// An exact width of 300 is kept, and the 2:1 drawable gives 300 / 2 = 150 for the height,
		// within the 1000 allowed.
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		// Both ways, inside an anchor of 400x400 that allows half its width: 200 wide limits it.
		AspectRatioImageView anchored = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width|height")
				.addAttribute(R.attr.aspectAnchor, "@id/music_controls")
				.addAttribute(R.attr.aspectAnchorHorizontalRatio, "0.5").build());
		anchored.setImageDrawable(drawable(200, 100));
		FrameLayout anchor = new FrameLayout(activity);
		anchor.setId(R.id.music_controls);
		anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(activity);
		anchor.addView(inner);
		inner.addView(anchored);
		anchored.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// The spec allows 300, but the anchor caps the width at 400 × 0.5 = 200, and the 2:1 ratio
		// then gives a height of 100.
		assertEquals(200, anchored.getMeasuredWidth());
		assertEquals(100, anchored.getMeasuredHeight());

		// An anchor that no ancestor has limits nothing.
		AspectRatioImageView unanchored = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width|height")
				.addAttribute(R.attr.aspectAnchor, "@id/music_controls")
				.addAttribute(R.attr.aspectAnchorHorizontalRatio, "0.5").build());
		unanchored.setImageDrawable(drawable(200, 100));
		activity.setContentView(unanchored);
		unanchored.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// With no ancestor carrying music_controls, only the spec applies: 300 wide and, by the
		// ratio, 150 high.
		assertEquals(300, unanchored.getMeasuredWidth());
		assertEquals(150, unanchored.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsItsImage() {
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "#ff00ff00").build());
		// SRC_IN keeps the image's alpha shape and fills it with the tint colour, here opaque
		// green.
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		// A null tint removes the filter instead of leaving the old one in place.
		view.setTint(null, PorterDuff.Mode.SRC_IN);
		assertEquals(null, view.getColorFilter());
	}

	@Test
	public void slidingPanelShowsAndItsFadeHidesIt() {
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationDuration, "100").build());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The listener is called directly with a null animation, so it must not rely on its
		// argument; reaching the end sets the panel GONE.
		panel.hideListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheFirstHardwareCanvasLimits() {
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
		// TextureLimits is static and may already hold values from an earlier draw, so the check
		// is only that a software canvas leaves the width unchanged.
		int width = TextureLimits.maxWidth;
		software.onDraw(new Canvas());
		assertEquals(width, TextureLimits.maxWidth);
		// willNotDraw is set afterwards either way, so the framework stops calling onDraw on later
		// passes.
		assertTrue(software.willNotDraw());

		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// The overrides report a hardware canvas with a 4096x8192 bitmap limit, and the layout
		// must copy both numbers into TextureLimits.
		layout.onDraw(new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 8192; }
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(8192, TextureLimits.maxHeight);
		assertTrue(layout.willNotDraw());
	}
}
