package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The span count a ColumnGridLayoutManager picks in landscape, on a 1920-pixel-wide screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    /** Lays out a RecyclerView of the given width with the manager attached; returns its span count. */
    static int spanCount(int viewWidth, int desiredSpanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, desiredSpanCount);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(viewWidth, 600));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void keepsTheDesiredCountWhenItIsNearest() {
        // The code's own example: target 1920 / 3 = 640; 3 spans of 1600 give 533, 4 give 400.
        assertEquals(3, spanCount(1600, 3));
    }

    @Test
    public void picksANearerCountForAWideView() {
        // Target 640: 3 spans of 2600 give 866, 4 give 650, 5 give 520.
        assertEquals(4, spanCount(2600, 3));
    }

    @Test
    public void startsFromTheDesiredCountWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        for (int pass = 0; pass < 2; pass++) {
            activity.setContentView(recycler, new ViewGroup.LayoutParams(2600, 600));
            shadowOf(Looper.getMainLooper()).idle();
            // starting from the 4 applied before would pick 5 (target 480: 5 spans give 520)
            assertEquals(4, manager.getSpanCount());
            activity.setContentView(new View(activity));
        }
    }
}
