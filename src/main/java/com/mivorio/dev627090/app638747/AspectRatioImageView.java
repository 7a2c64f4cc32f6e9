/*
 * The constructor reads the adjust mask, an anchor id and two anchor ratios from XML once.
 * onMeasure then works in content space: it takes the spec sizes minus padding as limits. If an
 * anchor is set, it narrows those limits by walking up to the matching ancestor. It then derives
 * the scaled dimension(s) from the drawable's intrinsic size and hands EXACTLY specs to ImageView.
 * Padding is added back only at the end, so a change to the padding handling has to keep both
 * steps in step.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable in width, height or both,
 * optionally clamped to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When only this flag is set, width comes from the incoming spec and height is derived. When
     * both flags are set, the image is fitted inside both limits.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Id of an ancestor whose size can cap the limits. View.NO_ID turns the ancestor search off.
     */
    private final int anchorId;
    /**
     * Fraction of the anchor's width (default 1.0). The anchor is looked up only if at least one
     * of the two ratios differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor. It delegates with defStyle 0, so attributes come only from the XML
     * and the theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a bit mask: bit value 1 scales by width and 2 by height, so 3 enables
        // both.
        this.useWidthRatio =
            (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        this.useHeightRatio =
            (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        this.anchorId =
            typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectAnchor, View.NO_ID);
        this.widthRatio =
            typedArray.getFloat(R.styleable.AspectRatioImageView_aspectAnchorHorizontalRatio, 1.0f);
        this.heightRatio =
            typedArray.getFloat(R.styleable.AspectRatioImageView_aspectAnchorVerticalRatio, 1.0f);

        // Every value has already been copied into final fields, so the TypedArray can be recycled
        // here.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddedWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddedHeight = this.getPaddingTop() + this.getPaddingBottom();
        // The limits exclude padding because the scaling below works on the drawable's content
        // area.
        double width_limit = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
        double height_limit = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;
        double calcWidth = width_limit;
        double calcHeight = height_limit;
        // If both ratios are 1.0, a set anchor is ignored and the limits stay as the spec sizes
        // minus padding.
        if (this.anchorId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parentView = this.getParent() instanceof View ? (View) this.getParent() : null;
            // Walks up the parents until one has anchorId. If none matches, the limits are left
            // unchanged.
            while (parentView != null) {
                if (parentView.getId() == this.anchorId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit pixel size (>0) in the anchor's layout params wins.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // anchor's last measured size.
                        if (layoutParams.width > 0) {
                            calcWidth = layoutParams.width * this.widthRatio - paddedWidth;
                        } else {
                            calcWidth = parentView.getMeasuredWidth() * this.widthRatio - paddedWidth;
                        }
                        if (layoutParams.height > 0) {
                            calcHeight = layoutParams.height * this.heightRatio - paddedHeight;
                        } else {
                            calcHeight = parentView.getMeasuredHeight() * this.heightRatio - paddedHeight;
                        }
                        // The anchor can only shrink a limit, never grow it. Example: width spec
                        // 1000 with 20 padding gives a limit of 980. An anchor 600 wide with ratio
                        // 0.5 gives 300 - 20 = 280, so the limit becomes 280. A non-positive
                        // result is ignored.
                        if (calcHeight > 0 && height_limit > calcHeight) {
                            height_limit = calcHeight;
                        }
                        if (calcWidth > 0 && width_limit > calcWidth) {
                            width_limit = calcWidth;
                        }
                    }
                    // The search stops at the first matching ancestor, even when its layout params
                    // are null.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        // With no drawable there is no aspect ratio, so ImageView's default measurement is used.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Scale scalable dimension(s)
        if (this.useWidthRatio && this.useHeightRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1. In that case the code falls back to
            // default measurement instead of dividing by a non-positive size.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                double widthRatio = Math.abs(width_limit/intrinsicWidth);
                double heightRatio = Math.abs(height_limit/intrinsicHeight);
                // The smaller scale keeps the image inside both limits. Example: limits 400x300
                // and intrinsic 200x100 give ratios 2 and 3. Using 2 yields 400x200 plus padding.
                double useRatio = Math.min(widthRatio, heightRatio);
                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                widthSize = (int)(intrinsicWidth*useRatio + 0.5) + paddedWidth;
                widthMode = MeasureSpec.EXACTLY;
                heightSize = (int)(intrinsicHeight*useRatio + 0.5) + paddedHeight;
                heightMode = MeasureSpec.EXACTLY;
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,  widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.useWidthRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Height follows width_limit, which may be the anchor-narrowed value, while the
                // width spec is passed on unchanged. Example: width_limit 300 and intrinsic
                // 600x400 give a height of 200 plus padding.
                heightSize = (int)(width_limit*intrinsicHeight/intrinsicWidth + 0.5) + paddedHeight;
                heightMode = MeasureSpec.EXACTLY;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.useHeightRatio) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Mirror of the width case. Example: height_limit 200 and intrinsic 600x400 give a
                // width of 300 plus padding.
                widthSize = (int)(intrinsicWidth*height_limit/intrinsicHeight + 0.5) + paddedWidth;
                widthMode = MeasureSpec.EXACTLY;

                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,  widthMode), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
