/*
 * Two Robolectric checks of the start screen. One builds and sets up Audio595119 and runs the Host
 * created before it. It then compares the toolbar title, the list rows, the now-playing label and
 * the play button with the app's resources. The other attaches a ColumnGridLayoutManager to a bare
 * RecyclerView under a tablet-sized configuration and checks the column count it picks.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTitleAndShippedTracks() {
        Host host = new Host();
        Audio595119 activity = Robolectric.buildActivity(Audio595119.class).setup().get();
        host.run();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Lagu Geisha", toolbar.getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Robolectric does not lay out views by itself. Measuring and laying out at 480 by 800
        // makes the layout manager bind rows; without that, findViewByPosition returns null and
        // the loop below fails on its first row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio595119_track_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // With no track chosen yet, the now-playing label holds the no_track string.
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp-mdpi")
    public void adaptiveGridFitsColumnsToReferenceWidth() {
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 1);
        recycler.setLayoutManager(manager);
        // The size must be set before attaching, because the column count is worked out from this
        // 800 px width.
        recycler.layout(0, 0, 800, 1200);
        manager.onAttachedToWindow(recycler);
        // 800 px over a 360 px reference: two 400 px columns come closest.
        assertEquals(2, manager.getSpanCount());
        // Attached again, it starts from the requested single column, not from the two it chose.
        manager.onAttachedToWindow(recycler);
        assertEquals(2, manager.getSpanCount());
        assertTrue(ScreenUtils.isAdaptiveLayout(RuntimeEnvironment.getApplication()));
    }
}
