/*
 * Drives the player against a fake store to check when plays become Last.fm scrobbles. playing
 * signs in, sets the durations of three track files, taps a row of the Tracks tab and keeps the
 * player activity and service in fields that press and the assertions use, so it must run first in
 * each playback test. Simulated time moves with advance, and each expected scrobble is awaited in
 * the store's recorded list, which scrobbled turns into "track by artist from album" lines. Two
 * further tests push a backlog of 51 stored scrobbles through the sender and check that a failed
 * save on a closed database leaves the database to a later writer.
 */
package uk.co.braratra.android.library.lastfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.host.SDIDevice;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMain;
import uk.co.braratra.android.library.ui.SDIPlayer;

@RunWith(RobolectricTestRunner.class)
public class SDIScrobbleTest {

    // Tracks tab rows, most recently purchased first
    private static final int EVERY_MILE = 2;
    private static final int BREAKWATER = 5;

    private SDIDevice device;
    private SDIPlayerService player;
    private SDIPlayer screen;

    /**
     * Signs in to Last.fm and plays the row of the Tracks tab; Every Mile plays 200 s, Compass
     * Rose 600 s and Signal Fires 25 s.
     */
    private SDIMain playing(int row) throws Exception {
        device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        // A result of 0 from performLogin is asserted before any playback starts.
        assertEquals(0, SDILastFmHelper.performLogin(main, device.store.lastfmUser(), device.store.lastfmPassword()).intValue());
        // Durations are in milliseconds, so 200000 is 200 s, and they are set before the tap so
        // the player has them when it opens the track.
        device.setDuration(track("EveryMile_30022.m4a"), 200000);
        device.setDuration(track("CompassRose_30021.m4a"), 600000);
        device.setDuration(track("SignalFires_30013.mp3"), 25000);
        device.tap((ListView) main.findViewById(R.id.tracks), row);
        screen = device.follow(main, SDIPlayer.class).get();
        player = device.service(SDIPlayerService.class);
        return main;
    }

    private void press(int button) {
        screen.findViewById(button).performClick();
        // idle runs pending main-looper work, so the track change from the click is done before
        // the caller asserts.
        device.idle();
    }

    private List<String> scrobbled() {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> scrobble : device.store.scrobbles) {
            titles.add(scrobble.get("track") + " by " + scrobble.get("artist") + " from " + scrobble.get("album"));
        }
        return titles;
    }

    private void awaitScrobbles(int count) {
        // The condition uses ==, so the wait ends only at exactly count scrobbles.
        device.waitFor(count + " scrobbles", () -> device.store.scrobbles.size() == count);
    }

    private static String track(String name) {
        // Builds the absolute path under MusicLocker/tracks on external storage, the form in which
        // the durations above are registered.
        return new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks/" + name).getPath();
    }

    @Test
    public void aTrackPlayedToItsEndIsScrobbledAndMarkedSent() throws Exception {
        SDIMain main = playing(BREAKWATER);

        device.advance(Duration.ofSeconds(201));
        awaitScrobbles(1);

        assertEquals("Breakwater by The Lanterns from Harbour Lights", scrobbled().get(0));
        SDIDbHelper db = new SDIDbHelper(main);
        // The unsent count is awaited rather than asserted at once, so marking the row sent may
        // finish after the store has recorded the scrobble.
        device.waitFor("the scrobble marked sent", () -> unsent(db.getReadableDatabase()) == 0);
    }

    @Test
    public void aSkippedTrackIsScrobbledAfterHalfOfItOrFourMinutesOnlyIfLongerThanThirtySeconds() throws Exception {
        playing(EVERY_MILE);
        // 99 s is under half of Every Mile's 200 s, so skipping now must not scrobble it.
        device.advance(Duration.ofSeconds(99));
        press(R.id.next_imagebutton);
        assertEquals("Compass Rose", player.getCurrentTrack().getTitle());
        // The 2 s wait gives any scrobble that was queued time to appear before the count is
        // checked.
        device.advance(Duration.ofSeconds(2));
        assertEquals("not half of Every Mile", 0, device.store.scrobbles.size());

        press(R.id.previous_imagebutton);
        assertEquals("Every Mile", player.getCurrentTrack().getTitle());
        // 101 s is past half of 200 s, so the next skip scrobbles Every Mile.
        device.advance(Duration.ofSeconds(101));
        press(R.id.next_imagebutton);
        awaitScrobbles(1);
        assertEquals("Every Mile by Ada Moreno from Paper Maps", scrobbled().get(0));

        // Compass Rose lasts 600 s, so its half would be 300 s; 241 s passes the four-minute mark
        // of 240 s first, and that is what qualifies it.
        device.advance(Duration.ofSeconds(241));
        press(R.id.next_imagebutton);
        awaitScrobbles(2);
        assertEquals("Compass Rose by Ada Moreno from Paper Maps", scrobbled().get(1));

        assertEquals("Signal Fires", player.getCurrentTrack().getTitle());
        // Signal Fires lasts 25 s, so 26 s plays it out and the player moves on to Breakwater by
        // itself.
        device.advance(Duration.ofSeconds(26));
        assertEquals("Breakwater", player.getCurrentTrack().getTitle());
        device.advance(Duration.ofSeconds(2));
        // The count stays at 2: the 25 s track played through but is not longer than 30 s.
        assertEquals("a track of 25 s is not scrobbled", 2, device.store.scrobbles.size());
    }

    private static int unsent(SQLiteDatabase db) {
        // The cursor is closed after counting, so repeated calls from inside waitFor leave no
        // cursors open.
        Cursor unsent = SDIScrobble.getAllUnsentScrobbles(db);
        int count = unsent.getCount();
        unsent.close();
        return count;
    }

    @Test
    public void aBacklogGoesFiftyARequestWithAlbumArtistsAndTrackNumbersSigned() throws Exception {
        SDIMain main = playing(BREAKWATER);
        SDIApplication app = (SDIApplication) main.getApplication();
        SQLiteDatabase db = new SDIDbHelper(main).getWritableDatabase();
        // 51 rows is one more than the 50 a request takes, so the first send must leave exactly
        // one row unsent.
        for (int i = 0; i < 51; i++) {
            SDIScrobble scrobble = new SDIScrobble();
            scrobble.setTitle("Take " + i);
            scrobble.setArtistName("Ada Moreno");
            scrobble.setAlbumName("Paper Maps");
            scrobble.setAlbumArtistName("Various Artists");
            // i + 1 makes the first row's track number 1, the value the first recorded scrobble is
            // checked against.
            scrobble.setTrackNumber(i + 1);
            scrobble.setPlayTimestamp(1300000000 + i);
            scrobble.save(db, app);
        }
        // Reads the Last.fm token from the app's preferences, with an empty string if none is
        // stored.
        String token = main.getSharedPreferences(SDIHelper.getApplicationPreferencesString(main), 0).getString("LASTFM_TOKEN", "");

        // Each call sends one batch: the first call takes 50 rows and the second the remaining
        // one, and both must return 0.
        assertEquals(0, SDILastFmHelper.sendLastfmScrobbles(main, token, db, app));
        assertEquals(50, device.store.scrobbles.size());
        assertEquals("the one past fifty waits", 1, unsent(db));
        assertEquals("Various Artists", device.store.scrobbles.get(0).get("albumArtist"));
        assertEquals("1", device.store.scrobbles.get(0).get("trackNumber"));
        assertEquals(0, SDILastFmHelper.sendLastfmScrobbles(main, token, db, app));
        assertEquals(51, device.store.scrobbles.size());
        assertEquals(0, unsent(db));
    }

    @Test
    public void aWriteThatFailsLeavesTheDatabaseToTheNextWriter() throws Exception {
        // Only the application of a fresh device is needed here; no activity is launched.
        SDIApplication app = (SDIApplication) new SDIDevice(true).app;
        SQLiteDatabase closed = new SDIDbHelper(app).getWritableDatabase();
        closed.close();
        try {
            // The save into the closed handle must throw IllegalStateException; any other
            // exception fails the test.
            new SDIScrobble().save(closed, app);
            fail("a closed database takes no scrobble");
        } catch (IllegalStateException expected) {
        }
        SQLiteDatabase db = new SDIDbHelper(app).getWritableDatabase();
        // The second save runs on a daemon thread so the test can still end if that save blocks:
        // join waits at most 5 s, and a daemon thread does not keep the JVM alive.
        Thread next = new Thread(() -> new SDIScrobble().save(db, app));
        next.setDaemon(true);
        next.start();
        next.join(5000);
        assertFalse("the next writer still waits", next.isAlive());
        // Exactly one unsent row shows that the later save went through and the failed one wrote
        // nothing.
        assertEquals(1, unsent(db));
    }
}
