/*
 * Checks the span count ColumnGridLayoutManager settles on for a RecyclerView 1600 pixels wide. On
 * the default configuration it keeps the count it was built with. On an sw800dp mdpi configuration
 * it is expected to change to 5, whether the manager is set after layout or before the first
 * layout pass.
 */
package com.telsara.music.KoffiOlomide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A RecyclerView 1600 pixels wide in the activity's window, laid out.
     */
    private static RecyclerView attach(ColumnGridLayoutManager layoutManager) {
        // setup() takes the activity to resumed, so its window can lay out content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 600));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    /**
     * The span count of a grid of 4 set on a RecyclerView that is already laid out.
     */
    private static int spanCountWhenLaidOut() {
        // With no manager the RecyclerView still gets laid out, so the manager set next sees an
        // already-measured view.
        RecyclerView recyclerView = attach(null);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager.getSpanCount();
    }

    @Test
    public void aPhoneKeepsItsSpanCount() {
        assertEquals(4, spanCountWhenLaidOut());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aTabletPicksTheColumnsNearestTheTargetWidth() {
        assertEquals(5, spanCountWhenLaidOut());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aGridAttachedBeforeLayoutIsSizedAfterIt() {
        // The activity is only built, not set up, and serves as the manager's context.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 4);
        attach(layoutManager);
        assertEquals(5, layoutManager.getSpanCount());
    }
}
