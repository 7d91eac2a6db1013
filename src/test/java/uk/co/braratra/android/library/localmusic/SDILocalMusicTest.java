/*
 * Checks that music files already on the phone are imported into the library beside the store's
 * locker and that they play from their own files. Each test adds files through the device,
 * launches, signs in and answers the prompts that follow with answer, which clicks a button on the
 * latest alert dialog and then idles. awaitUpdates lets the update service run out before any list
 * is read. The second test also covers two later import routes: the setting on the preferences
 * screen and a finished media-scan broadcast.
 */
package uk.co.braratra.android.library.localmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.host.SDIDevice;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMain;
import uk.co.braratra.android.library.ui.SDIPlayer;
import uk.co.braratra.android.library.ui.SDIPreferences;

@RunWith(RobolectricTestRunner.class)
public class SDILocalMusicTest {

    /**
     * Only the most recent alert dialog is answered, so calls must follow the order in which the
     * prompts appear.
     */
    private static void answer(SDIDevice device, int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        device.idle();
    }

    /** Lets a sync or an import that was started run to its end, retrying as SDIMain does. */
    private static void awaitUpdates(SDIDevice device) {
        // Three rounds of a 2 s advance followed by a wait for the service to stop, so that a
        // retry scheduled after one run has time to start and finish.
        for (int i = 0; i < 3; i++) {
            device.advance(Duration.ofSeconds(2));
            // The update counts as finished once the device reports no running instance of the
            // service.
            device.waitFor("the update", () -> device.service(SDILockerUpdateService.class) == null);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void yesOnFirstSignInImportsThePhonesMusicBesideTheStoresAndItPlaysFromItsFile() throws Exception {
        SDIDevice device = new SDIDevice(true);
        File rain = device.addMusic("Music/Garden Tapes/01 Sunday Rain.mp3", "Sunday Rain", "Kim Otter", "Garden Tapes", 1, "Music/Garden Tapes/cover.jpg");
        device.addMusic("Music/Garden Tapes/02 Night Bus.mp3", "Night Bus", "Kim Otter", "Garden Tapes", 2, null);
        ActivityController<SDIMain> controller = device.launch();
        SDIMain main = device.signIn(controller.get());
        // Both prompts shown after sign-in are accepted.
        answer(device, DialogInterface.BUTTON_POSITIVE);
        answer(device, DialogInterface.BUTTON_POSITIVE);
        awaitUpdates(device);

        // sorted sorts the returned list in place, so the order checked is alphabetical and not
        // the list's own order.
        assertEquals(Arrays.asList("Ada Moreno", "Kim Otter", "Northern Static", "The Lanterns", "Various Artists"),
                sorted(SDIDevice.rows((ListView) main.findViewById(R.id.artists), R.id.artist_name_textview)));
        assertTrue(SDIDevice.rows((ListView) main.findViewById(R.id.releases), R.id.release_title_textview).contains("Garden Tapes"));
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        assertTrue(SDIDevice.rows(tracks, R.id.track_title_textview).containsAll(Arrays.asList("Sunday Rain", "Night Bus", "Low Tide")));
        File covers = new File(Environment.getExternalStorageDirectory(), "MusicLocker/covers");
        // Counts the files in the covers folder whose names start with "L"; two are expected.
        assertEquals(2, covers.list((dir, name) -> name.startsWith("L")).length);

        // The row is looked up by title because imported tracks mix with the store's, so their
        // position is not fixed.
        int row = SDIDevice.rows(tracks, R.id.track_title_textview).indexOf("Sunday Rain");
        device.tap(tracks, row);
        device.follow(main, SDIPlayer.class);
        SDIPlayerService player = device.service(SDIPlayerService.class);
        assertTrue(player.isMediaPlayerPlaying());
        // The player keeps its MediaPlayer in a private field, which is read by reflection so the
        // shadow's data source can be compared with the imported file's path.
        Field mediaPlayer = SDIPlayerService.class.getDeclaredField("mMediaPlayer");
        mediaPlayer.setAccessible(true);
        assertEquals(DataSource.toDataSource(rain.getPath()), shadowOf((MediaPlayer) mediaPlayer.get(player)).getDataSource());
    }

    @Test
    public void theSettingsBoxImportsAndAFinishedMediaScanImportsNewFiles() throws Exception {
        SDIDevice device = new SDIDevice(true);
        device.addMusic("Music/Sunday Rain.mp3", "Sunday Rain", "Kim Otter", "Garden Tapes", 1, null);
        ActivityController<SDIMain> controller = device.launch();
        SDIMain main = device.signIn(controller.get());
        answer(device, DialogInterface.BUTTON_POSITIVE);
        // Here the second prompt is declined, so the settings route below is what the track check
        // depends on.
        answer(device, DialogInterface.BUTTON_NEGATIVE);
        awaitUpdates(device);

        // Menu item 1 must open the preferences screen, which follow then picks up.
        shadowOf((Activity) main).clickMenuItem(1);
        // main is paused before the preferences screen opens and resumed only after its result is
        // returned, in the order a covering activity gives.
        controller.pause();
        ActivityController<SDIPreferences> preferences = device.follow(main, SDIPreferences.class);
        device.clickPreference(preferences.get(), "show_local_music_preference");
        awaitUpdates(device);
        preferences.get().finish();
        // The finished preferences screen's result reaches main before main resumes.
        device.returnResult(main, preferences);
        controller.resume();
        device.idle();
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        assertTrue(SDIDevice.rows(tracks, R.id.track_title_textview).contains("Sunday Rain"));

        device.addMusic("Music/Night Bus.mp3", "Night Bus", "Kim Otter", "Garden Tapes", 2, null);
        // The broadcast names the external storage root, the volume the newly added file is on.
        device.systemBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        awaitUpdates(device);
        assertTrue(SDIDevice.rows(tracks, R.id.track_title_textview).containsAll(Arrays.asList("Sunday Rain", "Night Bus")));
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
