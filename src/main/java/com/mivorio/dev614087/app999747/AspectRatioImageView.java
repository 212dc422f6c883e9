/*
 * Sizes an ImageView so that it keeps the drawable's width-to-height proportion inside an
 * available box. The box starts as the measure-spec size minus padding. It can be narrowed to a
 * fraction of a chosen ancestor's size. The adjust attribute then picks which dimension or
 * dimensions are derived. When the drawable has no usable intrinsic size, or no adjustment is
 * requested, ImageView's own measurement is used unchanged.
 */
package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Read once in the constructor from XML attributes. By default parentId is View.NO_ID and both
     * ratios are 1.0.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x1 sets adjustWidth and 0x2 sets adjustHeight, so a value of 3
        // sets both and 0 leaves both off.
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // recycle hands the TypedArray back to the framework, so it must follow the last attribute
        // read.
        attributes.recycle();
    }   

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Available content size in pixels, padding excluded. The ancestor check below can only
        // lower it.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // The ancestor search runs only when an ancestor ID is set and at least one ratio differs
        // from 1.0.
        if (parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            // Walk up the view hierarchy looking for the referenced ancestor
            ViewParent viewParent = this.getParent();
            // The walk stops at the first ancestor whose ID matches, or when a parent is not a
            // View, as at the top of the hierarchy.
            View parent = viewParent instanceof View ? (View) viewParent : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double parentWidth = 0;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 before it has been measured. Example: lp.width 600,
                        // widthRatio 0.5 and padding 20 give 280.
                        if (lp.width > 0) {
                            parentWidth = lp.width * widthRatio - horizontalPadding;
                        }
                        else {
                            parentWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        double parentHeight = 0;
                        if (lp.height > 0) {
                            parentHeight = lp.height * heightRatio - verticalPadding;
                        }
                        else {
                            parentHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The limit only tightens: maxWidth 400 with parentWidth 280 becomes 280,
                        // and a non-positive ancestor value is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }
        }        

        Drawable d = this.getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which sends measurement to the
                // default path.
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Zoom the image until it fits within the allowed maximum size
                    double widthScale = Math.abs(maxWidth / desiredWidth);
                    double heightScale = Math.abs(maxHeight / desiredHeight);
                    // The smaller scale keeps both sides inside the box. Example: a 200x100
                    // drawable in a 300x300 box gives scales 1.5 and 3, so 1.5 is used and the
                    // result is 300x150.
                    double scale = Math.min(widthScale, heightScale);
                    desiredWidth *= scale;
                    desiredHeight *= scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view, and EXACTLY forces this size on
                    // ImageView.
                    int modifiedWidthSpec = MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);                
                    int modifiedHeightSpec = MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(modifiedWidthSpec, modifiedHeightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                double desiredWidth = d.getIntrinsicWidth();
                if (desiredWidth > 0) {
                    double desiredHeight = d.getIntrinsicHeight();

                    // With only the width bit, the width spec is kept and the height is derived
                    // from the available width: a 200x100 drawable with maxWidth 300 gets height
                    // 150.
                    double scaledHeight = maxWidth * desiredHeight / desiredWidth;

                    int modifiedHeightSpec = MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, modifiedHeightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                double desiredHeight = d.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    double desiredWidth = d.getIntrinsicWidth();

                    // With only the height bit, the height spec is kept and the width is derived:
                    // a 200x100 drawable with maxHeight 50 gets width 100.
                    double scaledWidth = maxHeight * desiredWidth / desiredHeight;                    

                    int modifiedWidthSpec = MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(modifiedWidthSpec, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
