/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and holds a listener that hides the panel once an animation ends. Its nested SavedState carries
 * the panel's visibility through a Parcel next to the superclass state.
 */
package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration;
	private boolean animating;
	private Animation fadeAnimation;

    /**
     * When set on an animation, this makes the panel GONE only after the animation ends, so it
     * stays visible while the animation plays.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent; the TypedArray is recycled once the
		// value is read.
		duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

 	}

	/**
	 * writeToParcel writes the superclass state and then visibility, and the Parcel constructor
	 * reads them back in that same order, so the two must change together.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;

		SavedState(Parcel source) {
			super(source);
			visibility = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}

		/**
		 * Rebuilds SavedState objects from a Parcel through the Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
