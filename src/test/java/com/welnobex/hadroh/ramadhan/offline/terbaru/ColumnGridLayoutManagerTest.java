/*
 * A single Robolectric test checks that ColumnGridLayoutManager sets its span count from the
 * RecyclerView's measured width after layout. It also checks that detaching and reattaching the
 * view leaves that count unchanged.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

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
@Config(qualifiers = "w720dp-h1000dp-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void spanCountFollowsWidthAndStaysOnReattach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        root.addView(recycler);
        // Runs the layout pass so the recycler has a width and the manager has set its span count.
        shadowOf(Looper.getMainLooper()).idle();

        // 720 px wide, designed for 2 columns on a 360 px base width: 4 columns of 180 px
        assertEquals(720, recycler.getWidth());
        assertEquals(4, manager.getSpanCount());

        // Detaching and reattaching triggers another layout at the same width, and the span count
        // must still be 4.
        root.removeView(recycler);
        root.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
