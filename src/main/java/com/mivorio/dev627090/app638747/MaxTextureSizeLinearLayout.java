/*
 * A LinearLayout that enables its own drawing just long enough to copy the hardware canvas's
 * largest bitmap size into TextureLimits, then disables it.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the canvas's maximum bitmap size on its first hardware-accelerated draw.
 */
public class MaxTextureSizeLinearLayout extends android.widget.LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A LinearLayout defaults to not drawing itself, so onDraw would never run without this.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is turned off after the first pass whether or not a size was recorded. A
        // software canvas therefore leaves TextureLimits unchanged.
        setWillNotDraw(true);
    }
}
