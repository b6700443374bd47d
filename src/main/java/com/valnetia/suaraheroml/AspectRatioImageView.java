/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions inside the space the parent
 * offers. The constructor reads an adjust bit mask, two ratios and an optional ancestor id from
 * XML attributes once. onMeasure can then shrink the available content box to a fraction of that
 * ancestor's size, and it scales the drawable to fit by passing EXACTLY specs to ImageView's own
 * measurement. When there is no drawable, no adjust flag or no positive intrinsic size, the
 * incoming specs go through unchanged.
 */
package com.valnetia.suaraheroml;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int relativeToViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // The adjust flags: 1 = width, 2 = height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        // Both bits may be set: adjust = 3 makes both flags true and selects the fit-both branch
        // in onMeasure.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // Stays View.NO_ID when the attribute is absent, which turns off the ancestor search in
        // onMeasure.
        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure skips the ancestor lookup when both are 1.0,
        // even if an id was given.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Hands the TypedArray back for reuse, so it must not be read after this point.
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
		// Padding is taken off here so the sizing works on the content box, and it is added back
		// into the final specs.
		final int hpad = getPaddingLeft() + getPaddingRight();
		final int vpad = getPaddingTop() + getPaddingBottom();
		
		// The size is read whatever the mode is, so under UNSPECIFIED it is whatever value the
		// parent passed, often 0.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hpad;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vpad;
    	
    	if ((relativeToViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
    		// A specific view has been requested to limit the width/height of the image
    		ViewParent viewParent = getParent();
    		View parent = null;
    		// Walks up through ancestors that are Views and stops at the first one whose id
    		// matches. At the root the parent is no longer a View, so parent stays null and no
    		// limit applies.
    		while (viewParent instanceof View) {
    			View view = (View) viewParent;
    			if (view.getId() == relativeToViewId) {
    				parent = view;
    				break;
    			}
    			viewParent = view.getParent();
    		}
    		
    		if (parent != null) {
    			// The parent has been found - apply requested width/height ratios
    			ViewGroup.LayoutParams pLayout = parent.getLayoutParams();
    			if (null != pLayout) {
    				// Uses the layout size when it is a positive fixed value, otherwise the last
    				// measured size, because MATCH_PARENT and WRAP_CONTENT are negative constants.
    				// For example, an ancestor width of 400, a ratio of 0.5 and an hpad of 20 give
    				// 180.
    				double newAWidth = ((pLayout.width > 0) ? pLayout.width : parent.getMeasuredWidth()) * widthRatio - hpad;
    				double newAHeight = ((pLayout.height > 0) ? pLayout.height : parent.getMeasuredHeight()) * heightRatio - vpad;
    				// The ancestor can only shrink the available space, never grow it, and a
    				// non-positive result is ignored.
    				if ((newAWidth > 0) && (availableWidth > newAWidth))
    					availableWidth = newAWidth;
    				if ((newAHeight > 0) && (availableHeight > newAHeight))
    					availableHeight = newAHeight;
    			}
    		}
    	}
    	
        Drawable d = getDrawable();
        
        if (d != null) {
        	if (adjustWidth && adjustHeight) {
        		// Calculate desired width/height based on image's intrinsic width/height
        		// and maximum available width/height.
        		double dWidth = d.getIntrinsicWidth();
        		double dHeight = d.getIntrinsicHeight();
        		if ((dWidth > 0) && (dHeight > 0)) {
        			// Takes the smaller of the two scale factors so both sides fit. With 300x300
        			// available and a 200x100 drawable the factor is min(1.5, 3) = 1.5, giving
        			// 300x150.
        			double factor = Math.min(Math.abs(availableWidth/dWidth), Math.abs(availableHeight/dHeight));
        			// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
        			// is added back before both dimensions are forced EXACTLY.
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((dWidth * factor) + 0.5) + hpad, MeasureSpec.EXACTLY),
        							MeasureSpec.makeMeasureSpec((int) ((dHeight * factor) + 0.5) + vpad, MeasureSpec.EXACTLY));
        		} else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if (adjustWidth) {
        		// Calculate desired height based on image's intrinsic width/height
        		// and maximum available width.
        		double dWidth = d.getIntrinsicWidth();
        		if (dWidth > 0) {
        			// Keeps the width spec and derives the height from the available width. With
        			// 300 available and a 200x100 drawable the height is 150 plus vpad.
        			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vpad + (int) (0.5 + availableWidth * d.getIntrinsicHeight() / dWidth), MeasureSpec.EXACTLY));
        		} else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if (adjustHeight) {
        		// Calculate desired width based on image's intrinsic width/height
        		// and maximum available height.
        		double dHeight = d.getIntrinsicHeight();
        		if (dHeight > 0) {
        			// Mirrors the width case: with 150 available height and a 200x100 drawable the
        			// width is 300 plus hpad, and the height spec is kept.
        			super.onMeasure(MeasureSpec.makeMeasureSpec(hpad + (int) (0.5 + availableHeight * d.getIntrinsicWidth() / dHeight), MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
