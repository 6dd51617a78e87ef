/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, using XML attributes read
 * once in the constructor. onMeasure starts from the space the parent's measure specs offer, minus
 * padding. It can shrink that limit to a fraction of an ancestor view's size, then scales the
 * drawable's intrinsic size into the limit along one or both axes and hands EXACTLY specs to
 * ImageView's own measuring. With no drawable, no adjust flags or no intrinsic size, the incoming
 * specs go to the superclass unchanged.
 */
package com.pribevia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustToWidth;
    private final boolean adjustToHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {

    this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1: adjust to width, bit 2: adjust to height
        final int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // The adjust attribute is a bit set: 1 scales from the width limit, 2 from the height
        // limit, and 3 sets both, which fits the drawable inside both limits.
        adjustToWidth  = ((adjust & 1) == 1);
        adjustToHeight = ((adjust & 2) == 2);
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1, and the ancestor lookup in onMeasure runs only when a
        // reference view is set and at least one ratio differs from 1.
        widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode     = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode    = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize     = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize    = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth  = (getPaddingLeft() + getPaddingRight() );
        final int paddingHeight = (getPaddingTop () + getPaddingBottom());
        double maxWidth         = (MeasureSpec.getSize(widthMeasureSpec ) - paddingWidth );
        double maxHeight        = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
        double width            = -1;
        double height           = -1;
        if ((referenceViewId != View.NO_ID)&&((widthRatio != 1.0)||(heightRatio != 1.0))) {
            // Walks up the parent chain to the ancestor whose id matches; if none matches, the
            // limits stay as the specs gave them.
            View view = (View)getParent();
            while (view != null) {
                if (view.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall
                        // back to the measured size, which comes from the ancestor's last finished
                        // measure pass and may be 0 before the first one.
                        int refWidth  = (lp.width  > 0 ? lp.width  : view.getMeasuredWidth ());
                        int refHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight());
                        // Example: a reference width of 400 with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 180, which replaces maxWidth if maxWidth was
                        // larger.
                        width         = ((refWidth  * widthRatio ) - paddingWidth );
                        height        = ((refHeight * heightRatio) - paddingHeight);
                        // Results of 0 or less are ignored, so the reference can only tighten a
                        // limit, never widen it.
                        if ((0 < width ) && (maxWidth  > width )) maxWidth  = width;
                        if ((0 < height) && (maxHeight > height)) maxHeight = height;
                    }
                    break;
                }
                view = (View)view.getParent();
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustToWidth && adjustToHeight) {
                width   = drawable.getIntrinsicWidth();
                height  = drawable.getIntrinsicHeight();
                if ((width > 0) && (height > 0)) {
                    // One scale that fits both limits: a 200x100 drawable in 300x300 gives
                    // min(1.5, 3) = 1.5, so the view measures 300x150 plus padding; adding 0.5
                    // rounds to the nearest pixel.
                    double ratio = Math.min(Math.abs(maxWidth  / width), Math.abs(maxHeight / height));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((width  * ratio) + 0.5) + paddingWidth , MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((height * ratio) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1 and fall back to normal
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustToWidth) {
                width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    height = drawable.getIntrinsicHeight();
                    // Height follows the width limit and the drawable's ratio, while the width
                    // spec passes through unchanged: maxWidth 300 with a 200x100 drawable gives
                    // 150.5, truncated to 150.
                    height = (0.5 + (maxWidth * height / width));
                    super.onMeasure(
                        widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustToHeight) {
                height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    width = drawable.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 150 with a 200x100 drawable gives 300.5,
                    // so the width spec becomes 300 plus padding.
                    width = (0.5 + (maxHeight * width / height));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(width) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
