/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads styled
 * attributes: an adjust-mode bit mask, an optional ancestor id, and width and height ratios.
 * onMeasure first limits the available content size to a fraction of that ancestor's size. It then
 * derives the dependent side from the drawable's intrinsic size and hands EXACTLY specs to
 * ImageView's own measurement. It measures as a plain ImageView when there is no drawable, when
 * the needed intrinsic size is not positive, or when the mode is 0.
 */
package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit value 1 makes height follow width, bit value 2 on the next line makes width follow
        // height, and value 3 fits the image inside both sides; the default 0 leaves both off.
        ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;
        // -1 means no ancestor limits the size, and onMeasure checks for exactly this value.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // These are fractions of the ancestor's size; when both keep the default 1, the ancestor
        // lookup is skipped entirely.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

	@Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Adjust width as necessary
        int measureWidth = widthSpec;
        int measureHeight = heightSpec;
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);

        int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        int paddingH = this.getPaddingTop() + this.getPaddingBottom();
        // This is the content size inside padding, which is added back when the final specs are
        // built; under an UNSPECIFIED spec the size can be 0 or negative here.
        double width = MeasureSpec.getSize(widthSpec) - paddingW;
        double height = MeasureSpec.getSize(heightSpec) - paddingH;
        
        // Walks up from the direct parent to the first ancestor with the configured id; if no
        // ancestor matches, view ends as null and no limit applies.
        if (parentId != -1) {
        	if (widthRatio != 1f || heightRatio != 1f) {
        		View view = (View)getParent();
        		while (view != null) {
        			if (view.getId() == parentId) {
        				break;
        			}
        			// The root's parent is the window, not a View: the walk ends there.
        			view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
        		}
        		
        		if (view != null) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                    	// A fixed layout size wins; MATCH_PARENT or WRAP_CONTENT (negative values)
                    	// fall back to the last measured size, which is 0 before the ancestor has
                    	// been measured.
                    	double origWidth = (lp.width > 0) ? lp.width : view.getMeasuredWidth();
                    	double origHeight;
                    	if (lp.height > 0) {
                    		origHeight = lp.height;
                    	}
                    	else {
                    		origHeight = view.getMeasuredHeight();
                    	}
                    	// Example: an ancestor 1000 wide, widthRatio 0.5 and padding 20 give
                    	// newWidth 480; width is only shrunk to this value, never grown, and a
                    	// non-positive limit is ignored.
                    	double newWidth = origWidth * widthRatio - paddingW;
                    	double newHeight = origHeight * heightRatio - paddingH;
                    	
                      
                        if (newWidth > 0 && width > newWidth) {
                        	width = newWidth;
                        }
                        if (newHeight > 0 && height > newHeight) {
                        	height = newHeight;
                        }
                    }
        		}
        	}
        }
        
        Drawable d = getDrawable();        
        
        if (d != null) {
        	if (ratioFromWidth && ratioFromHeight) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();        		
        		if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        			super.onMeasure(widthSpec, heightSpec);
        			return;
        		}
        		
        		// Scale that maps the drawable onto each available side; abs keeps it non-negative
        		// when padding exceeds the spec size.
        		double widthScale = Math.abs(width / intrinsicWidth);
        		double heightScale = Math.abs(height / intrinsicHeight);
        		// An UNSPECIFIED side (a scroll container) sets no bound, so the other side alone fits.
        		double ratio = (heightMode == MeasureSpec.UNSPECIFIED) ? widthScale
        				: (widthMode == MeasureSpec.UNSPECIFIED) ? heightScale : Math.min(widthScale, heightScale);
        		// Example: a 200x100 drawable with 400x400 available gives scales 2 and 4, the
        		// minimum is 2, so the content becomes 400x200 plus padding; adding .5 rounds to
        		// nearest.
        		measureWidth = MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + .5) + paddingW, MeasureSpec.EXACTLY);
        		measureHeight = MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratio + .5) + paddingH, MeasureSpec.EXACTLY);
        	}
        	else if (ratioFromWidth) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		if (intrinsicWidth <= 0) {
        			super.onMeasure(widthSpec, heightSpec);
        			return;
        		}
        		
        		double intrinsicHeight = d.getIntrinsicHeight();
        		// Example: width 300 and a 200x100 drawable give height 150 plus padding; the
        		// width spec passes through unchanged, so an ancestor limit on width only shapes
        		// the height.
        		measureHeight = MeasureSpec.makeMeasureSpec((int)((width * intrinsicHeight / intrinsicWidth) + .5) + paddingH, MeasureSpec.EXACTLY);
        	}
        	else if (ratioFromHeight) {
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicHeight <= 0) {
        			super.onMeasure(widthSpec, heightSpec);
        			return;
        		}
        		
        		double intrinsicWidth = d.getIntrinsicWidth();
        		// This mirrors the width case: width follows the available height, and the height
        		// spec stays as it came in.
        		measureWidth = MeasureSpec.makeMeasureSpec((int)((height * intrinsicWidth / intrinsicHeight) + .5) + paddingW, MeasureSpec.EXACTLY);
        	}
        	else {
        		super.onMeasure(widthSpec, heightSpec);
        		return;
        	}
        }
        else {
        	super.onMeasure(widthSpec, heightSpec);
        	return;
        }

        // Reached only after a ratio branch has replaced at least one spec.
        super.onMeasure(measureWidth, measureHeight);
    }
}
