package uk.co.braratra.android.library.lastfm;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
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
        assertEquals(0, SDILastFmHelper.performLogin(main, device.store.lastfmUser(), device.store.lastfmPassword()).intValue());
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
        device.waitFor(count + " scrobbles", () -> device.store.scrobbles.size() == count);
    }

    private static String track(String name) {
        return new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks/" + name).getPath();
    }

    @Test
    public void aTrackPlayedToItsEndIsScrobbledAndMarkedSent() throws Exception {
        SDIMain main = playing(BREAKWATER);

        device.advance(Duration.ofSeconds(201));
        awaitScrobbles(1);

        assertEquals("Breakwater by The Lanterns from Harbour Lights", scrobbled().get(0));
        SDIDbHelper db = new SDIDbHelper(main);
        device.waitFor("the scrobble marked sent", () -> {
            Cursor unsent = SDIScrobble.getAllUnsentScrobbles(db.getReadableDatabase());
            int count = unsent.getCount();
            unsent.close();
            return count == 0;
        });
    }

    @Test
    public void aSkippedTrackIsScrobbledAfterHalfOfItOrFourMinutesOnlyIfLongerThanThirtySeconds() throws Exception {
        playing(EVERY_MILE);
        device.advance(Duration.ofSeconds(99));
        press(R.id.next_imagebutton);
        assertEquals("Compass Rose", player.getCurrentTrack().getTitle());
        device.advance(Duration.ofSeconds(2));
        assertEquals("not half of Every Mile", 0, device.store.scrobbles.size());

        press(R.id.previous_imagebutton);
        assertEquals("Every Mile", player.getCurrentTrack().getTitle());
        device.advance(Duration.ofSeconds(101));
        press(R.id.next_imagebutton);
        awaitScrobbles(1);
        assertEquals("Every Mile by Ada Moreno from Paper Maps", scrobbled().get(0));

        device.advance(Duration.ofSeconds(241));
        press(R.id.next_imagebutton);
        awaitScrobbles(2);
        assertEquals("Compass Rose by Ada Moreno from Paper Maps", scrobbled().get(1));

        assertEquals("Signal Fires", player.getCurrentTrack().getTitle());
        device.advance(Duration.ofSeconds(26));
        assertEquals("Breakwater", player.getCurrentTrack().getTitle());
        device.advance(Duration.ofSeconds(2));
        assertEquals("a track of 25 s is not scrobbled", 2, device.store.scrobbles.size());
    }
}
