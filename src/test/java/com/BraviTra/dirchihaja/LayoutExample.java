package com.BraviTra.dirchihaja;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: a ColumnGridLayoutManager on a RecyclerView made in code, laid out in landscape and in
 * portrait. Run it by name: mvn -q test -Dtest=LayoutExample
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutExample {
    @Test
    public void printSpanCounts() {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        System.out.println("landscape, screen 1920, view 2600, desired 3: span count "
                + ColumnGridLayoutManagerTest.spanCount(2600, 3));
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        System.out.println("portrait, screen 1080, view 2600, desired 3: span count "
                + ColumnGridLayoutManagerTest.spanCount(2600, 3));
    }
}
