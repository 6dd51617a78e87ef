/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, using the
 * color for the current drawable state and SRC_IN unless setTint supplies another mode. The list
 * comes from the tint attribute at construction or from setTint later. It is reapplied whenever
 * the drawable state changes and the list is stateful.
 */
package com.pribevia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadTint(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		loadTint(context, attrs, defStyle);
	}

	private void applyTint() {
		if (this.tintList != null) {
			// A state with no matching color yields 0, which is fully transparent.
			setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
		}
	}

	private void loadTint(final Context context, final AttributeSet attrs, final int defStyle) {
		if (context == null) {
			return;
		}

		try {
			final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

			final int colorResId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
			// A nonzero resource id means the attribute names a color resource, resolved through
			// AppCompatResources; otherwise it is read as an inline color, and an absent attribute
			// leaves tintList null so applyTint does nothing.
			this.tintList = colorResId != 0 ? AppCompatResources.getColorStateList(context, colorResId) : array.getColorStateList(R.styleable.TintableImageView_tint);

			array.recycle();
			applyTint();
		} catch (final Resources.NotFoundException e) {
			return;
		}
	}

	public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;
		if (tint != null) {
			// Unlike applyTint, this also invalidates so the new tint is drawn; a null list clears
			// the filter instead.
			super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list gives the same color in every state, so only stateful lists need
		// reapplying.
		if ((this.tintList != null) && this.tintList.isStateful()) {
			applyTint();
		}
	}
}
