/*
 * Exercises track downloading on a synced library. A tap or a list context menu queues tracks and
 * acceptPrompt answers the confirmation. awaitFile or awaitDownload then waits on
 * SDIDownloadService until a file lands or an entry has been tried. The device's store can hold
 * media back with a latch, refuse it with a code, or be checked through its request log.
 * Preferences written by setting change prompting, Wi-Fi use and quality. Results are read from
 * files under MusicLocker/tracks, row colours, queue rows, a notification and the database.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoreStandIn;
import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.host.SDIDevice;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;

@RunWith(RobolectricTestRunner.class)
public class SDIDownloadTest {

    /**
     * Menu item ids handed to clickMenuItem on SDIMain.
     */
    private static final int DOWNLOAD_ALL = 13;
    private static final int CLEAR_COMPLETED = 21;
    private static final int CLEAR_ALL = 22;
    private static final int RESUME = 23;
    private static final int PAUSE = 24;
    // Tracks tab rows, most recently purchased first
    private static final int ATTIC = 7;
    private static final int LOW_TIDE = 6;
    private static final int BREAKWATER = 5;
    private static final int SIGNAL_FIRES = 4;

    /**
     * Downloaded tracks are expected here as title, underscore and store id plus extension. The
     * pause test shows a transfer in progress written as Title_tmp followed by the id.
     */
    static File trackFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks/" + name);
    }

    /**
     * dontAskAgain ticks the dialog's checkbox before accepting. After true,
     * prompt_when_downloading reads false, as the first test asserts, so later downloads in that
     * test may show no dialog.
     */
    static void acceptPrompt(SDIDevice device, boolean dontAskAgain) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.dont_show_this_message_again_checkbox)).setChecked(dontAskAgain);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
    }

    /**
     * Waits until the track's entry in the download queue has been tried.
     */
    static void awaitDownload(SDIDevice device, long sdiId) {
        SDIDownloadService downloads = device.service(SDIDownloadService.class);
        // Needs the service idle as well as the entry present with a non-zero state, so the wait
        // cannot end while the entry is still being worked on.
        device.waitFor("the download of " + sdiId, () -> !downloads.isDownloading() && downloads.isInQueue(sdiId)
                && downloads.getDownloadTrackFromQueue(sdiId).getDownloadState() != 0);
    }

    static void awaitFile(SDIDevice device, String name) {
        // A file existing is not enough on its own, since the service may still be busy; both
        // conditions must hold.
        device.waitFor(name, () -> trackFile(name).exists() && !device.service(SDIDownloadService.class).isDownloading());
    }

    @Test
    public void aTappedTrackIsDownloadedShowingItsProgressThenTurnsDownloaded() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        // Attic also has a guest artist with no other track; The Lanterns have more to download
        SQLiteDatabase db = new SDIDbHelper(main).getWritableDatabase();
        SDIArtist guest = new SDIArtist();
        guest.setName("Guest Voice");
        guest.setSdiId(109);
        long guestId = guest.save(db, (SDIApplication) main.getApplication());
        SDITrackArtist feature = new SDITrackArtist();
        feature.setTrackId(SDITrack.getIdForSdiIdAndType(db, 30041, 0));
        feature.setArtistId(guestId);
        feature.save(db, (SDIApplication) main.getApplication());
        // Set before the tap and counted down only after the in-progress checks, so those checks
        // run while Attic is still the current download.
        device.store.mediaGate = new CountDownLatch(1);
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        device.tap(tracks, ATTIC);
        acceptPrompt(device, true);

        SDIDownloadService downloads = device.service(SDIDownloadService.class);
        // The transfer must have begun before the notification and the queue row are inspected.
        device.waitFor("the download", () -> downloads.isCurrentlyDownloadingTrack(30041));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.layout.downloadstatusbar, shadowOf(notifications).getNotification(2).contentView.getLayoutId());
        // Tab 3 holds the downloads list; its single row shows a visible progress bar while the
        // latch still holds.
        main.getTabHost().setCurrentTab(3);
        ListView queue = (ListView) main.findViewById(R.id.downloads);
        assertEquals(Arrays.asList("Attic"), SDIDevice.rows(queue, R.id.track_title_textview));
        assertEquals(View.VISIBLE, queue.getAdapter().getView(0, null, queue).findViewById(R.id.download_progressbar).getVisibility());

        device.store.mediaGate.countDown();
        awaitFile(device, "Attic_30041.mp3");

        // The saved file must equal, byte for byte, what the store serves for this track.
        assertArrayEquals(StoreStandIn.mediaBytes("30041", "18"), Files.readAllBytes(trackFile("Attic_30041.mp3").toPath()));
        // The download notification is expected to go once the file is complete.
        device.waitFor("the notification to go", () -> shadowOf(notifications).getNotification(2) == null);
        int green = main.getResources().getColor(R.color.sdi_green);
        assertEquals(green, SDIBrowseTest.colours(queue, R.id.track_title_textview).get(0).intValue());
        assertEquals(green, SDIBrowseTest.colours(tracks, R.id.track_title_textview).get(ATTIC).intValue());
        // Only the last release row turns green; the other three stay light grey.
        assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, green),
                SDIBrowseTest.colours((ListView) main.findViewById(R.id.releases), R.id.release_title_textview));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prompt_when_downloading", true));
        // 1 because the guest's only track, Attic, is now on the phone.
        assertEquals("the guest has all its tracks", 1, SDIArtist.getById(guestId, db).getIsDownloadedFlag());
    }

    @Test
    public void aReleaseAnArtistAndEverythingAreDownloadedFromTheirMenus() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // syncedWith puts the named file on the phone, so Dial Tone counts as downloaded from the
        // start.
        SDIMain main = device.syncedWith("DialTone_30031.mp3");

        main.getTabHost().setCurrentTab(1);
        // Downloading release row 1 fetches both Every Mile and Compass Rose.
        device.contextMenu(main, (ListView) main.findViewById(R.id.releases), 1, R.string.download);
        acceptPrompt(device, false);
        awaitFile(device, "EveryMile_30022.m4a");
        assertTrue(trackFile("CompassRose_30021.m4a").exists());

        // Northern Static: "Dial Tone" is on the phone already, so only the Night Mix is queued
        main.getTabHost().setCurrentTab(0);
        device.contextMenu(main, (ListView) main.findViewById(R.id.artists), 0, R.string.download);
        acceptPrompt(device, false);
        awaitFile(device, "DialToneNightMix_30032.mp3");
        // The newest entry is row 0: the Night Mix, queued last, sits above the two release
        // tracks.
        assertEquals(Arrays.asList("Dial Tone (Night Mix)", "Every Mile", "Compass Rose"),
                SDIDevice.rows((ListView) main.findViewById(R.id.downloads), R.id.track_title_textview));

        main.getTabHost().setCurrentTab(2);
        // DOWNLOAD_ALL is clicked from the Tracks tab; after the prompt, the screen moves to the
        // Downloads tab.
        shadowOf((Activity) main).clickMenuItem(DOWNLOAD_ALL);
        acceptPrompt(device, false);
        device.waitFor("the Downloads tab", () -> main.getTabHost().getCurrentTab() == 3);
        for (String name : new String[] {"LowTide_30011.mp3", "Breakwater_30012.mp3", "SignalFires_30013.mp3", "Attic_30041.mp3"}) {
            awaitFile(device, name);
        }
        // 2 release tracks, plus the Night Mix, plus 4 from download-all, give 7 streamtrack
        // requests. Dial Tone, already on the phone, is never fetched, and no track is fetched
        // twice.
        assertEquals(7, device.store.requests.stream().filter(r -> r.contains("streamtrack")).count());
    }

    @Test
    public void theArtistAndReleaseListsDownloadFromTheirMenusToo() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        // Artist row 1 opens SDIReleaseList, and its first release is downloaded from that list's
        // own context menu.
        device.tap((ListView) main.findViewById(R.id.artists), 1);
        SDIReleaseList releases = device.follow(main, SDIReleaseList.class).get();

        device.contextMenu(releases, releases.getListView(), 0, R.string.download);
        acceptPrompt(device, false);
        awaitFile(device, "EveryMile_30022.m4a");

        device.tap((ListView) main.findViewById(R.id.artists), 2);
        releases = device.follow(main, SDIReleaseList.class).get();
        // Artist row 2's first release lists Low Tide, then Breakwater; only row 1, Breakwater, is
        // asked for, and no prompt is accepted on this path.
        device.tap(releases.getListView(), 0);
        SDITrackList tracks = device.follow(releases, SDITrackList.class).get();
        device.contextMenu(tracks, tracks.getListView(), 1, R.string.download);
        awaitFile(device, "Breakwater_30012.mp3");
        // Low Tide is on the same release but was not chosen, so it must not be fetched.
        assertFalse(trackFile("LowTide_30011.mp3").exists());
    }

    @Test
    public void addingUndownloadedMusicToThePlayQueueDownloadsItFirst() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith("DialTone_30031.mp3");
        SDIPlayerService player = device.service(SDIPlayerService.class);

        // Attic is not on the phone, so adding it to the play queue downloads it first, and only
        // then does the player's queue gain it.
        device.contextMenu(main, (ListView) main.findViewById(R.id.tracks), ATTIC, R.string.add_to_play_queue);
        acceptPrompt(device, false);
        awaitFile(device, "Attic_30041.mp3");
        device.waitFor("the queue", () -> player.getPlaylist().size() == 1);
        assertEquals("Attic", player.getPlaylist().get(0).getTrackTitle());

        main.getTabHost().setCurrentTab(0);
        // Artist row 0 has Dial Tone on the phone and the Night Mix still to fetch; both are
        // queued after Attic, Dial Tone first.
        device.contextMenu(main, (ListView) main.findViewById(R.id.artists), 0, R.string.add_to_play_queue);
        acceptPrompt(device, false);
        awaitFile(device, "DialToneNightMix_30032.mp3");
        device.waitFor("the queue", () -> player.getPlaylist().size() == 3);
        assertEquals("Dial Tone", player.getPlaylist().get(1).getTrackTitle());
        assertEquals("Dial Tone (Night Mix)", player.getPlaylist().get(2).getTrackTitle());
    }

    @Test
    public void theDownloadsTabPausesResumesRestartsRemovesAndClears() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        ListView queue = (ListView) main.findViewById(R.id.downloads);
        // Name the service writes to while Attic is still in progress.
        File partial = trackFile("Attic_tmp30041.mp3");
        device.store.mediaGate = new CountDownLatch(1);
        device.tap(tracks, ATTIC);
        acceptPrompt(device, true);
        // Waiting for bytes in the temporary file makes the pause land mid-transfer.
        device.waitFor("a part of the track", () -> partial.length() > 0);

        // PAUSE is sent while the latch still holds the media; releasing it afterwards lets the
        // service stop with a short partial file and no final file.
        shadowOf((Activity) main).clickMenuItem(PAUSE);
        device.store.mediaGate.countDown();
        awaitDownload(device, 30041);
        assertTrue(partial.length() < StoreStandIn.mediaBytes("30041", "18").length);
        assertFalse(trackFile("Attic_30041.mp3").exists());
        // The paused entry's queue row has its now-playing icon visible.
        assertEquals(View.VISIBLE, queue.getAdapter().getView(0, null, queue).findViewById(R.id.now_playing_icon).getVisibility());

        // Quality is switched before RESUME, yet the finished file still equals the "18" bytes
        // that the pause interrupted.
        setting(device, "quality_preference_list", "always_download_highest_quality");
        shadowOf((Activity) main).clickMenuItem(RESUME);
        awaitFile(device, "Attic_30041.mp3");
        assertArrayEquals(StoreStandIn.mediaBytes("30041", "18"), Files.readAllBytes(trackFile("Attic_30041.mp3").toPath()));

        // Code 9001 makes the store refuse Low Tide, leaving a failed entry beside the completed
        // Attic.
        device.store.mediaRefusal = "9001";
        device.tap(tracks, LOW_TIDE);
        awaitDownload(device, 30011);
        // CLEAR_COMPLETED removes Attic and keeps only the failed Low Tide.
        shadowOf((Activity) main).clickMenuItem(CLEAR_COMPLETED);
        device.waitFor("the completed ones to go", () -> SDIDevice.rows(queue, R.id.track_title_textview).equals(Arrays.asList("Low Tide")));

        device.store.mediaRefusal = null;
        // Tapping the failed entry in the queue retries it, now that refusals are cleared.
        device.tap(queue, 0);
        awaitFile(device, "LowTide_30011.mp3");

        device.store.mediaRefusal = "9001";
        device.tap(tracks, BREAKWATER);
        awaitDownload(device, 30012);
        main.getTabHost().setCurrentTab(3);
        // Breakwater, added last, is row 0, so removing that row leaves only Low Tide.
        device.contextMenu(main, queue, 0, R.string.remove_track_from_queue);
        device.waitFor("the removal", () -> SDIDevice.rows(queue, R.id.track_title_textview).equals(Arrays.asList("Low Tide")));
        device.tap(tracks, SIGNAL_FIRES);
        awaitDownload(device, 30013);
        // CLEAR_ALL empties the queue, the refused Signal Fires included; a fresh tap with
        // refusals off then fetches it normally.
        shadowOf((Activity) main).clickMenuItem(CLEAR_ALL);
        device.waitFor("an empty queue", () -> queue.getAdapter().getCount() == 0);
        device.store.mediaRefusal = null;
        device.tap(tracks, SIGNAL_FIRES);
        awaitFile(device, "SignalFires_30013.mp3");
    }

    /**
     * Writes to the application's default preferences. A Boolean goes in with putBoolean, and any
     * other value is cast to String, so another type throws ClassCastException. commit writes
     * synchronously, so the next tap sees the value.
     */
    private static void setting(SDIDevice device, String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(device.app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void wifiOnlyWaitsForWifiAndTheQualitySettingPicksTheFormat() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        // Prompt off, so taps download without a dialog to accept.
        setting(device, "prompt_when_downloading", false);
        setting(device, "wifi_only_pref", true);

        device.tap(tracks, LOW_TIDE);
        // With Wi-Fi required and none present, the service asks for Wi-Fi in a toast and writes
        // no file.
        device.waitFor("the Wi-Fi request", () -> main.getString(R.string.connect_to_wifi).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trackFile("LowTide_30011.mp3").exists());

        device.setWifi(true);
        setting(device, "quality_preference_list", "always_download_lowest_quality");
        // RESUME restarts the waiting Low Tide once Wi-Fi is on and lowest quality is set.
        shadowOf((Activity) main).clickMenuItem(RESUME);
        awaitFile(device, "LowTide_30011.mp3");
        setting(device, "quality_preference_list", "always_download_highest_quality");
        device.tap(tracks, BREAKWATER);
        awaitFile(device, "Breakwater_30012.mp3");
        setting(device, "quality_preference_list", "connection_dependent_quality");
        device.tap(tracks, SIGNAL_FIRES);
        awaitFile(device, "SignalFires_30013.mp3");
        // Wi-Fi-only is lifted before Wi-Fi is switched off, so Attic downloads without Wi-Fi
        // under the connection-dependent setting.
        setting(device, "wifi_only_pref", false);
        device.setWifi(false);
        device.tap(tracks, ATTIC);
        awaitFile(device, "Attic_30041.mp3");

        // Lowest quality, and connection-dependent without Wi-Fi, give the "18" bytes; highest
        // quality, and connection-dependent on Wi-Fi, give "17".
        assertArrayEquals(StoreStandIn.mediaBytes("30011", "18"), Files.readAllBytes(trackFile("LowTide_30011.mp3").toPath()));
        assertArrayEquals(StoreStandIn.mediaBytes("30012", "17"), Files.readAllBytes(trackFile("Breakwater_30012.mp3").toPath()));
        assertArrayEquals(StoreStandIn.mediaBytes("30013", "17"), Files.readAllBytes(trackFile("SignalFires_30013.mp3").toPath()));
        assertArrayEquals(StoreStandIn.mediaBytes("30041", "18"), Files.readAllBytes(trackFile("Attic_30041.mp3").toPath()));
    }

    @Test
    public void removingATrackFromThePhoneDeletesItsFile() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // All four Tracks-tab rows from Attic to Signal Fires start on the phone.
        SDIMain main = device.syncedWith("Attic_30041.mp3", "LowTide_30011.mp3", "Breakwater_30012.mp3", "SignalFires_30013.mp3");
        ListView tracks = (ListView) main.findViewById(R.id.tracks);

        // Remove-from-phone deletes the file at once, and the row then turns light grey.
        device.contextMenu(main, tracks, ATTIC, R.string.remove_from_phone);
        assertFalse(trackFile("Attic_30041.mp3").exists());
        device.waitFor("the track row", () -> SDIBrowseTest.colours(tracks, R.id.track_title_textview).get(ATTIC) == Color.LTGRAY);
        // A file already deleted elsewhere is removed from the library all the same
        trackFile("SignalFires_30013.mp3").delete();
        // With the file already gone, the library entry is still reset: its downloaddate returns
        // to 0.
        device.contextMenu(main, tracks, SIGNAL_FIRES, R.string.remove_from_phone);
        device.waitFor("Signal Fires reset", () -> SDIPlayTest.track(main, "downloaddate", "Signal Fires") == 0);

        // The same two cases from a track list: artist row 2's first release has Low Tide at row 0
        // and Breakwater at row 1.
        device.tap((ListView) main.findViewById(R.id.artists), 2);
        SDIReleaseList releases = device.follow(main, SDIReleaseList.class).get();
        device.tap(releases.getListView(), 0);
        SDITrackList list = device.follow(releases, SDITrackList.class).get();
        device.contextMenu(list, list.getListView(), 0, R.string.remove_from_phone);
        assertFalse(trackFile("LowTide_30011.mp3").exists());
        device.waitFor("the track row", () -> SDIBrowseTest.colours(list.getListView(), R.id.track_title_textview).get(0) == Color.LTGRAY);
        trackFile("Breakwater_30012.mp3").delete();
        device.contextMenu(list, list.getListView(), 1, R.string.remove_from_phone);
        device.waitFor("Breakwater reset", () -> SDIPlayTest.track(main, "downloaddate", "Breakwater") == 0);
    }

    @Test
    public void eachRefusalOfTheStoreShowsTheTrackAndItsMessage() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        setting(device, "prompt_when_downloading", false);
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        // codes and messages pair by index; each refusal must toast its own string, prefixed with
        // the track title and a colon.
        String[] codes = {"2001", "2002", "2003", "9001"};
        int[] messages = {R.string.error_2001_resource_not_found, R.string.error_2002_resource_not_available,
                R.string.error_2003_resource_already_exists, R.string.error_9001_server_error};
        for (int i = 0; i < codes.length; i++) {
            device.store.mediaRefusal = codes[i];
            // Tab 2 is the Tracks tab; the loop returns to it because the last pass ended on the
            // Downloads tab.
            main.getTabHost().setCurrentTab(2);
            device.tap(tracks, ATTIC);
            String expected = "Attic: " + main.getString(messages[i]);
            device.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // Lets the refused entry settle, then removes it from the queue, so the next pass's
            // tap queues Attic afresh.
            awaitDownload(device, 30041);
            main.getTabHost().setCurrentTab(3);
            device.contextMenu(main, (ListView) main.findViewById(R.id.downloads), 0, R.string.remove_track_from_queue);
        }
    }
}
