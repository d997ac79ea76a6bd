/*
 * Renders two custom views under Robolectric so that measurement and drawn pixels are real. One
 * test measures the aspect-ratio image view when its configured parent id is on no ancestor; the
 * other lays out a three-item RecyclerView in each orientation with the selective divider
 * decoration and reads the pixel just before the second item. The launcher activity serves only as
 * a window to host the views.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    @Test
    public void aspectRatioImageViewFitsItsDrawableAndSkipsAnAbsentAncestor() {
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, "height|width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The drawable is 100 by 50 pixels, a 2:1 shape.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(image);
        activity.setContentView(frame);

        // No ancestor has the id: the walk ends at the window's root. In a vertical scroll the height
        // is unbounded, so the width alone fits the drawable.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, image.getMeasuredWidth());
        // 300 wide at the drawable's 100:50 proportion gives 150 high.
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void dividerIsDrawnInTheGapBeforeAnOpaqueItem() {
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            // A fresh activity and RecyclerView for each orientation keep the two passes
            // independent.
            Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
            RecyclerView recycler = new RecyclerView(activity);
            recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            recycler.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, orientation));
            recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View item = new View(parent.getContext());
                    // Items are opaque white 100 by 100 squares, so all three fit in the 400 by
                    // 400 list.
                    item.setBackgroundColor(Color.WHITE);
                    item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                    return new Holder(item);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            activity.setContentView(recycler, new ViewGroup.LayoutParams(400, 400));
            // Idling runs the pending layout pass so children exist and have positions before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();

            Bitmap bitmap = Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888);
            recycler.draw(new Canvas(bitmap));
            View second = recycler.getChildAt(1);
            // Samples one pixel before the second item's leading edge along the scroll axis, at
            // 50, the middle of the 100-pixel item across that axis.
            int pixel = orientation == LinearLayoutManager.VERTICAL
                    ? bitmap.getPixel(50, second.getTop() - 1) : bitmap.getPixel(second.getLeft() - 1, 50);
            assertNotEquals(Color.TRANSPARENT, pixel);
        }
    }

    /**
     * Every holder reports that it wants a divider, so the decoration considers each item.
     */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean hasDivider() {
            return true;
        }
    }
}
