/*
 * Tests the loader and expander directly, with no service: a loader set to CANCELLED must stay so
 * and read nothing even though the file exists, and an expander that builds tracks until cancel
 * must then stay cancelled and build nothing.
 */
package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's and expander's own rules: a cancel from another thread wins over later states. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void cancelledLoaderStaysCancelledAndReadsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", null, null));
        // Saving first means a null below comes from the cancel, not from a missing file.
        new Playlist.PlaylistLoader(playlist).save(context, "p.playlist");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before load, as a cancel from another thread would leave it.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "p.playlist");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
        // Checked again to show that getPlaylist does not reset the state.
        assertTrue(loader.isCancelled());
    }

    @Test
    public void cancelledExpanderStopsAndBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        assertTrue(expander.isPending());
        expander.expand(new String[] {"u1", "u2"}, new String[] {"t1", "t2"}, new String[] {"d1", "d2"},
                new String[] {"k1", "k2"});
        // Two entries in each array give two tracks.
        assertEquals(2, expander.build().tracks.size());

        expander.cancel();
        expander.expand(new String[] {"u3"}, new String[] {"t3"}, new String[] {"d3"}, new String[] {"k3"});
        assertTrue(expander.isCancelled());
        // After the cancel, build returns null even though tracks were built earlier.
        assertNull(expander.build());
    }
}
