package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode;

	/**
	 * <p>Constructor for TintableImageView.</p>
	 *
	 * @param context a {@link android.content.Context} object.
	 * @param attrs a {@link android.util.AttributeSet} object.
	 */
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The default mode must be set before loading attributes, because loading applies the tint
		// at once and needs a mode.
		tintMode = PorterDuff.Mode.SRC_IN;
		loadStyledAttributes(context, attrs, 0);
	}

	/**
	 * <p>Constructor for TintableImageView.</p>
	 *
	 * @param context a {@link android.content.Context} object.
	 * @param attrs a {@link android.util.AttributeSet} object.
	 * @param defStyle a int.
	 */
	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		tintMode = PorterDuff.Mode.SRC_IN;
		loadStyledAttributes(context, attrs, defStyle);
	}

	private void applyTintColor()
	{
		if (tintList != null)
		{
			// Falls back to colour 0 when the list has no entry for the current drawable state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		try
		{
			if (context != null)
			{
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// Resource ID is tried first so AppCompatResources can resolve colour-state-list
				// resources; an inline colour value is read otherwise.
				int colorId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

				if (colorId != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, colorId);
				}
				else
				{
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}

				a.recycle();
				applyTintColor();
			}
		}
		catch (Resources.NotFoundException e)
		{
			// a missing tint resource leaves the image untinted
		}
	}

	/**
	 * <p>Sets the tint color list and mode.</p>
	 *
	 * @param tint a {@link android.content.res.ColorStateList} object.
	 * @param mode a {@link android.graphics.PorterDuff.Mode} object.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode)
	{
		tintList = tint;
		tintMode = mode;

		if (tint != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			// A null tint clears the filter, and with tintList null, later state changes leave the
			// image untinted.
			super.clearColorFilter();
		}
	}

	/** {@inheritDoc} */
	@Override protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can yield a different colour, so others skip recomputing on every
		// state change.
		if (tintList != null && tintList.isStateful())
		{
			applyTintColor();
		}
	}
}
