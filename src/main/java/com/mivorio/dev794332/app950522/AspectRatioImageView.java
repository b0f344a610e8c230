package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class implements an ImageView that can resize itself to
 * ensure that at least one side of the image is at the max size
 * whilst maintaining the images' aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
    // none, width, height, both
    private final boolean useWidthRatio, useHeightRatio;
    // Ratio of ref parent page size to this size expressed as,
    // E.g. (ref_width * widthRatio) * (ref_height * heightRatio)
    // And if both are 1.0 ignoring this relation
    private final double widthRatio, heightRatio;

    // Id of the "reference" parent view
    private final int parentViewId;

    /**
     * Inflation constructor; the three-argument form reads the layout attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Missing attributes default to mode 0, id -1 and ratios of 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

        // Bit 0 of the mode sizes the height from the width and bit 1 sizes the width from the
        // height. With both bits set, the drawable is fitted inside both targets.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 0x1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 0x2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        final int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        final int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Working with floats for accuracy, then round to ints when we're done
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If we've been supplied with an ID for the page to use as a reference to
        // determine the "bounds", then reset the targetWidth and targetHeight if
        // a widthRatio and/or heightRatio has been provided that gives suitable values
        if ( (parentViewId != -1) &&
             ((widthRatio != 1.0) || (heightRatio != 1.0)) )
        {
            View refView;
            ViewParent v = getParent();
            // Walks up the ancestors and stops at the first view whose id matches parentViewId, or
            // at the window root, which is no view.
            while ((refView = (v instanceof View) ? (View)v : null) != null)
            {
                // Check if this page has the supplied ID.
                // If so, use it's width/height
                if (refView.getId() == parentViewId)
                {
                    double newWidth, newHeight;
                    // A positive params.width or params.height is a fixed size. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the measured size is used for them. Example: a
                    // reference 1000 px wide with widthRatio 0.5 and 20 px of horizontal padding
                    // gives 480.
                    ViewGroup.LayoutParams params = refView.getLayoutParams();
                    if (params != null)
                    {
                        // If we have layout parameters, make sure to believe their values...
                        newWidth = (params.width > 0) ? params.width :
                                     refView.getMeasuredWidth();
                        newWidth *= widthRatio;
                        newWidth -= hPadding; // adjusted for this layout params
                        if (params.height > 0)
                        {
                            newHeight = params.height * heightRatio;
                            newHeight -= vPadding;
                        }
                        else
                        {
                            newHeight = refView.getMeasuredHeight();
                            newHeight *= heightRatio;
                            newHeight -= vPadding;
                        }
                        // The reference can only shrink the targets, never enlarge them. Results
                        // of zero or below are ignored.
                        if ((newWidth > 0.0) && (targetWidth > newWidth))
                            targetWidth = newWidth;
                        if ((newHeight > 0.0) && (targetHeight > newHeight))
                            targetHeight = newHeight;
                    }
                    // With no layout params the targets stay unchanged, but the search still stops
                    // here.
                    break;
                }

                v = v.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (useWidthRatio && useHeightRatio)
            {
                double drawW = drawable.getIntrinsicWidth();
                double drawH = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so measuring falls back to the
                // normal ImageView behaviour.
                if ((drawW > 0.0) && (drawH > 0.0))
                {
                    // The smaller scale keeps the whole image inside both targets. Example:
                    // targets 300x200 and a 100x100 drawable give scales 3 and 2, so the image is
                    // 200x200 plus padding.
                    double scaleW = Math.abs(targetWidth / drawW);
                    double scaleH = Math.abs(targetHeight / drawH);
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int width = (int)((drawW * scale) + 0.5) + hPadding;
                    int height = (int)((drawH * scale) + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                double drawW = drawable.getIntrinsicWidth();
                if ( drawW > 0.0 )
                {
                    double drawH = drawable.getIntrinsicHeight();
                    // Only the height is forced. Example: a target width of 300 and a 100x50
                    // drawable give 150 plus vertical padding, and the width spec passes through
                    // unchanged.
                    int height = (int)((targetWidth * drawH / drawW) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                double drawH = drawable.getIntrinsicHeight();
                if ( drawH > 0.0 )
                {
                    double drawW = drawable.getIntrinsicWidth();
                    // Mirror of the width case: only the width is forced, derived from the target
                    // height.
                    int width = (int)((targetHeight * drawW / drawH) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
