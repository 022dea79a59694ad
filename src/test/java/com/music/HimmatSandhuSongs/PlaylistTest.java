/*
 * Checks how a playlist moves its current index when advanced, stepped back and shuffled under
 * each repeat and shuffle setting, and provides the playlist() and save() fixtures that other
 * tests reuse. walk() records the index after each successful advance, or "x" for a refused one,
 * so a whole sequence is asserted as one string.
 */
package com.music.HimmatSandhuSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.music.HimmatSandhuSongs.Playlist.AdvanceCause;
import com.music.HimmatSandhuSongs.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of asset tracks named by their titles; the first one is a live stream. */
    static Playlist playlist(String name, String... titles) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        b.name = name;
        // Only the first track is live; an empty titles array makes types[0] throw.
        String[] types = new String[titles.length];
        Arrays.fill(types, "ON_DEMAND");
        types[0] = "LIVE";
        return b.setTracks(titles, titles, titles, types).build();
    }

    /** Writes p as fileName in the app's files as saved ageMillis ago. */
    static void save(Playlist p, String fileName, long ageMillis) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The loader's output is read back as UTF-8 JSON, so it must hold a numeric savedTime for
        // the back-dating below.
        new Playlist.PlaylistLoader(p).write(new DataOutputStream(bytes));
        JSONObject o = new JSONObject(bytes.toString("UTF-8"));
        // Back-dates the save by ageMillis; 0 keeps the time the loader wrote.
        o.put("savedTime", o.getLong("savedTime") - ageMillis);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(fileName, 0)) {
            out.write(o.toString().getBytes("UTF-8"));
        }
    }

    private static String walk(Playlist p, int steps, AdvanceCause cause) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < steps; i++)
            s.append(p.advance(cause) ? p.getCurrentIndex() : "x");
        return s.toString();
    }

    @Test
    public void advanceFollowsRepeatModeAndPreviousStopsAtTheFirst() {
        Playlist p = playlist("a", "1", "2", "3");
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // OFF: stops at the last track, by Next or at a track's end
        assertEquals("12xx", walk(p, 4, AdvanceCause.MANUAL));
        // With repeat OFF the last track also refuses a track's end, and the index stays 2.
        assertEquals("x", walk(p, 1, AdvanceCause.TRACK_END));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, then goes on to 1 and 2.
        assertEquals("012", walk(p, 3, AdvanceCause.TRACK_END));
        // ONE_TRACK replays at a track's end; Next still moves on, wrapping
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Replaying keeps index 2 yet still counts as a successful advance.
        assertEquals("22", walk(p, 2, AdvanceCause.TRACK_END));
        assertEquals("01", walk(p, 2, AdvanceCause.MANUAL));
        // Back from 1 to 0, which is why only isCurrentAt(0) holds below; valid indexes run from 0
        // to size - 1.
        assertTrue(p.previous());
        assertEquals("true false false true false", p.isValidIndex(2) + " " + p.isValidIndex(3) + " " + p.isValidIndex(-1)
                + " " + p.isCurrentAt(0) + " " + p.isCurrentAt(1));
    }

    @Test
    public void shuffleOrderIsFollowedAtBothEnds() {
        Playlist p = playlist("a", "1", "2", "3", "4");
        p.setCurrentIndex(2);
        p.shuffle();
        // The current track becomes the first entry of the order, and the order holds each index
        // exactly once.
        assertEquals(Integer.valueOf(2), p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(p.shuffleOrder));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        // Refused because 2 heads the shuffle order, even though it is not index 0.
        assertFalse(p.previous());
        // Next follows the order 2, 0, 3, 1 and is refused after its last entry.
        assertEquals("031x", walk(p, 4, AdvanceCause.MANUAL));
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From 3 the order goes on to 1, then wraps to its head, 2.
        assertEquals("12", walk(p, 2, AdvanceCause.TRACK_END));
    }
}
