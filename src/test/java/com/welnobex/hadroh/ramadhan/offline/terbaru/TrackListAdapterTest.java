/*
 * Checks how TrackListAdapter renders rows of a two-track playlist whose second track is current
 * and has a blank title and an empty description. Each row is bound through a fresh view holder,
 * and its title text, description visibility, title style and activated state are checked.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    @Test
    public void untitledCurrentTrackShowsItsUriInBoldWithoutDescription() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second title is a single space, and the test expects the row to fall back to the
        // resource name "b.mp3". Its empty description is expected to hide the description view.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").withResources(
                new String[]{"a.mp3", "b.mp3"}, new String[]{"Track A", " "},
                new String[]{"About A", ""}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        TrackListAdapter adapter = new TrackListAdapter(activity, null, null, playlist,
                R.layout.audio_list_row_audio513092);

        TrackListAdapter.ViewHolder first = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(first, 0);
        assertEquals("Track A", first.title.getText().toString());
        assertEquals(View.VISIBLE, first.description.getVisibility());
        assertEquals(Typeface.NORMAL, typefaceStyle(first.title));

        TrackListAdapter.ViewHolder second = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(second, 1);
        assertEquals("b.mp3", second.title.getText().toString());
        assertEquals(View.GONE, second.description.getVisibility());
        assertEquals(Typeface.BOLD, typefaceStyle(second.title));
        assertTrue(second.itemView.isActivated());
    }

    private static int typefaceStyle(TextView view) {
        // A TextView with no typeface set draws in the default face, so a null typeface is counted
        // as NORMAL.
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }
}
