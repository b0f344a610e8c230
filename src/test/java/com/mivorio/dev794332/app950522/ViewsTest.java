/*
 * Checks three view pieces under Robolectric on a plain Activity. It covers how
 * AspectRatioImageView measures itself by its aspectMode attribute, that DetachingRecyclerView
 * lets go of its adapter on removal, and that Glide's ManifestParser finds the app's
 * GlideConfiguration module. The AspectRatioImageView cases build their attributes in code rather
 * than from XML.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * setup() runs the activity through create, start and resume, so views added to it get a real
     * window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Uses a 100x50 (2:1) bitmap and measures against an exact width and an at-most height, so the
     * height spec acts only as a cap.
     */
    private AspectRatioImageView measure(String mode, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesByItsMode() {
        // width: the height follows the width (300 wide, 2:1 drawable)
        AspectRatioImageView width = measure("width", 300, 1000);
        // 300 wide at 2:1 gives 300 / 2 = 150, well under the 1000 cap.
        assertEquals(150, width.getMeasuredHeight());
        // both: the drawable is fitted inside 300x100, so the height limits it
        AspectRatioImageView both = measure("width|height", 300, 100);
        // Fitting by width would give 300x150, which is over the 100 cap, so the height limits it:
        // 100 high at 2:1 is 200 wide.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // A reference id that no ancestor carries: the walk ends at the window and the view sizes
        // by its mode alone.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width")
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView unreferenced = new AspectRatioImageView(activity, attrs);
        unreferenced.setImageDrawable(width.getDrawable());
        // Setting it as the content view gives it ancestors to walk. The result, 150, matches the
        // plain width case, so the 0.5 widthRatio has no effect without the referenced parent.
        activity.setContentView(unreferenced);
        unreferenced.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, unreferenced.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list to the attached root and then removing it runs the attach and detach
        // callbacks without any layout pass.
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // ManifestParser reads GlideModule entries from the manifest meta-data. Exactly one must
        // be declared, and it must be the app's own type.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
