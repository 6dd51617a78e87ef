/*
 * A LinearLayout that shows itself at once when expanded and, when collapsed while visible, plays
 * the animation loaded from R.anim.fade, then sets itself GONE when that animation ends. The
 * animation length comes from the duration styled attribute. The expanded flag is saved as 1 or 0
 * in a SavedState and restored through setExpanded, so the same show or fade logic runs after a
 * restore.
 */
package com.pribevia;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Length of the fade in milliseconds; the constructor overwrites it with the duration
	 * attribute, whose fallback is also 300.
	 */
	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		this.duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
		attributes.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context,
				R.anim.fade);
		this.fadeAnimation.setDuration(this.duration);
		// Field initializers run after super() returns and before this body, so animationListener
		// is already set when it is attached here.
		this.fadeAnimation.setAnimationListener(this.animationListener);
	}

	public final void setExpanded(final boolean expanded) {
		this.expanded = expanded;
		if (expanded) {
			// Any running fade is cleared first and VISIBLE is set afterwards, so a fade still in
			// progress cannot leave the panel GONE after it was expanded.
			clearAnimation();
			setVisibility(VISIBLE);
		} else if (getVisibility() == VISIBLE) {
			// Only a visible panel fades; a panel already GONE or INVISIBLE just records the flag
			// and stays hidden.
			startAnimation(this.fadeAnimation);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.state = this.expanded ? 1 : 0;
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		final SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Restoring through setExpanded means a collapsed panel that is visible at this point
		// fades out again rather than vanishing at once.
		setExpanded(savedState.state == 1);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(final Animation animation) {
			setVisibility(GONE);
		}

		public final void onAnimationRepeat(final Animation animation) {
		}

		public final void onAnimationStart(final Animation animation) {
		}
	};

	/**
	 * Parcels the superclass state followed by one int; writeToParcel and the Parcel constructor
	 * must write and read in the same order.
	 */
	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public final SavedState createFromParcel(final Parcel source) {
				return new SavedState(source);
			}

			public final SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};
		int state;

		SavedState(final Parcelable superState) {
			super(superState);
		}

		private SavedState(final Parcel source) {
			super(source);
			this.state = source.readInt();
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.state);
		}
	}

}
