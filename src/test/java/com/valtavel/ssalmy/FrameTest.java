/*
 * Builds a Playlist from the Audio169678 resource arrays, binds it through an AudioListAdapter to
 * a RecyclerView inside a bare host activity, and checks the rows the adapter produces. setUp
 * makes track 1 current, then forces a 480 by 800 measure and layout, so the tests can read the
 * rows as child views straight away. The adapter's click callback appends positions to the host's
 * clicked list. Its menu callback adds a group 4 entry whose item id is the row position, and the
 * host's onContextItemSelected stores whichever item the user picks.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /** Hosts the track list the way the screens do, and records the chosen context menu item. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Positions passed to the adapter's click callback, in arrival order, so a single tap must
         * leave exactly one entry.
         */
        final List<Integer> clicked = new ArrayList<>();
        /**
         * The last item delivered to onContextItemSelected; it stays null until a context menu
         * choice reaches the activity.
         */
        MenuItem contextItem;
        RecyclerView recycler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompatActivity needs its theme in
            // place when it creates its window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            setContentView(recycler);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            contextItem = item;
            return true;
        }
    }

    private HostActivity host;
    private Playlist playlist;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // built recycler when it is read below.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Playlist.Builder builder = new Playlist.Builder(host);
        playlist = builder.withResources(host, R.array.Audio169678_track_files, R.array.Audio169678_track_titles,
                R.array.Audio169678_track_descriptions, R.array.Audio169678_track_types).build();
        // Index 1 is made current before the adapter exists, so the first bind already shows row 1
        // as the current track; the bold check relies on this.
        playlist.setCurrentIndex(1);
        // The menu callback passes group 4 and the row position as the item id, so a choice on row
        // 1 comes back as group 4, id 1.
        host.recycler.setAdapter(new AudioListAdapter(host,
                position -> host.clicked.add(position),
                (menu, position) -> menu.add(4, position, 0, R.string.audio_context_menu_share),
                playlist, R.layout.audio_list_row_audio169678));
        // Without an explicit measure and layout the RecyclerView has no size and creates no child
        // rows; the exact 480 by 800 specs give it a fixed area to fill.
        host.recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        host.recycler.layout(0, 0, 480, 800);
    }

    @Test
    public void startingTheAppKeepsItsContext() {
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void rowsShowTheirTrackAndMarkTheCurrentOne() {
        // Three children means every track got a row; child index equals adapter position here
        // because the list has not scrolled.
        assertEquals(3, host.recycler.getChildCount());
        View row = host.recycler.getChildAt(2);
        assertEquals("Evening Bell", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A low bell for the end of the day.",
                ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Only the current track, index 1 from setUp, is drawn bold, so row 2 must not be.
        assertFalse(isBold((TextView) row.findViewById(R.id.row_title)));
        assertTrue(isBold((TextView) host.recycler.getChildAt(1).findViewById(R.id.row_title)));
    }

    private static boolean isBold(TextView title) {
        // A null typeface counts as not bold; otherwise only the BOLD bit of the style decides, so
        // BOLD_ITALIC also counts as bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void tappingARowHandsOnItsPosition() {
        host.recycler.getChildAt(2).performClick();

        // List.of(2) requires exactly one click callback, and it must carry position 2.
        assertEquals(List.of(2), host.clicked);
    }

    @Test
    public void longPressingARowOpensItsMenuAndTheChoiceReachesTheActivity() {
        host.recycler.getChildAt(1).performLongClick();
        // The long press shows the context menu as a dialog, so the latest dialog is that menu;
        // entry 0 is picked from it.
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menuDialog).clickOnItem(0);

        assertEquals(4, host.contextItem.getGroupId());
        assertEquals(1, host.contextItem.getItemId());
    }
}
