package com.zenlatix.hor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A grid of base 2 that is 1800 pixels wide, once laid out. */
    private static RecyclerView anAttachedGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        GridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        // Attached before its first layout: the count is recomputed after it.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(2, layout.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, grid.getWidth());
        return grid;
    }

    private static int spans(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void onATabletTheSpanCountFollowsTheViewWidth() {
        // The worked example: screen 1200 and base 2 aim at columns of 600, so 1800 gives 3.
        RecyclerView grid = anAttachedGrid();
        assertEquals(3, spans(grid));

        // Attached again, the grid adapts from its base of 2 again, not from the adapted 3.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spans(grid));
    }

    @Test
    public void onAPhoneTheSpanCountStaysAtTheBase() {
        assertEquals(2, spans(anAttachedGrid()));
    }
}
