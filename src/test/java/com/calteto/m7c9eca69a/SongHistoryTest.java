/*
 * Robolectric tests of the song history list with native graphics, so that image pixels can be
 * compared. One test fills the list from a two-track local station, checks how each title is split
 * into artist and title, and checks that the artwork loads. It then checks that a resume keeps the
 * current rows until the reload reaches the UI thread. The other test builds the adapter directly
 * for a song with empty fields and checks that the default avatar stays in place.
 */
package com.calteto.m7c9eca69a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongHistoryTest {
    private final Device device = new Device();
    private HttpServer station;

    @After
    public void stopStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Samples the centre pixel so the result does not depend on the edges of a scaled image.
     */
    private static int color(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void historyListsOneRowPerTrackWithItsImage() throws Exception {
        // With two tracks, History returns both, but their order depends on the clock, so rows are
        // later matched with `contains` rather than by position.
        station = StationServer.start(8765, new ArrayList<>(Arrays.asList("Only Track", "Artist - Title - Remix")), 3600);
        device.launch();
        ListView list = (ListView) device.activity.get().findViewById(R.id.lvMain);
        device.waitFor(() -> list.getAdapter().getCount() == 2);

        String rows = "";
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A title with no dash separator gives an empty artist, which is why "|Only Track;" is
            // expected.
            rows += text(row, R.id.songArtist) + "|" + text(row, R.id.songTitle) + ";";
        }
        assertTrue(rows, rows.contains("|Only Track;") && rows.contains("Artist|Title;"));

        // The first item's own image URL is fetched and compared, so this holds whichever track
        // comes first.
        int artwork = Device.servedPixel(((Song) list.getAdapter().getItem(0)).imageUrl);
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.songImage);
        device.waitFor(() -> color(image.getDrawable()) == artwork);

        // A resume reloads (called as the platform calls it, with nothing else due on the UI thread);
        // the list keeps its rows until the reload reaches the UI thread.
        Object shown = list.getAdapter().getItem(0);
        device.settle();
        device.activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).onResume();
        // Polls for up to five seconds, 50 rounds of 100 ms, while the main looper stays idle; it
        // stops as soon as the reload posts work to the UI thread.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        assertSame(shown, list.getAdapter().getItem(0));
    }

    @Test
    public void rowWithoutImageKeepsAvatar() throws Exception {
        // A song whose other three fields are empty, so there is no image to load.
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(new Song("Title", "Artist", "", "", "")));
        ImageView image = (ImageView) new SongHistoryListAdapter(device.app, songs).getView(0, null, null).findViewById(R.id.songImage);
        // Lets a second pass so that any image load would have had time to replace the avatar.
        device.pass(1);

        assertEquals(color(device.app.getDrawable(R.drawable.avatar)), color(image.getDrawable()));
    }
}
