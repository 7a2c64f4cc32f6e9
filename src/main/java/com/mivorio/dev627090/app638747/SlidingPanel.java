/*
 * A LinearLayout panel that reads an animation duration from its XML attributes and loads a fade
 * animation when built. It keeps a listener that hides the panel when whatever animation it is
 * attached to ends. Its saved view state carries a single int after the base view state.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int     animationDuration = 300;
	private Animation fadeAnimation = null;

	private boolean animating = false;

	/**
	 * The constructor reads the int after the base state, and writeToParcel writes it after the
	 * base state, so the two orders stay matched.
	 */
	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			this.savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.savedValue);
		}

		/**
		 * Parcelable uses this creator to rebuild SavedState objects and arrays from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		  super(context, attrs);
		  TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		  
		  // When the attribute is absent this falls back to 300, the same
		  // value the field starts with.
		  animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

		  // The typed array must be recycled once every value has been read from it.
		  a.recycle();

		  fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}  

	/**
	 * Once attached to an animation, this listener sets the panel to GONE when that animation
	 * ends, so the panel stops taking layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		@Override public final void onAnimationStart          (final Animation animation) {}
		@Override public final void onAnimationRepeat         (final Animation animation) {}
		@Override 
		public final void onAnimationEnd(final Animation animation) {
			setVisibility(View.GONE);
		}
	};
}
