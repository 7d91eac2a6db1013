/*
 * Exercises playback through SDIPlayerService and the screens around it. Taps and context menus on
 * SDIMain's lists, SDIReleaseList and SDITrackList fill the service's queue, and SDIPlayer and
 * SDIPlayQueue control it. Time is moved on with device.advance, and broadcasts and call states
 * stand for ejects, headsets and calls. The static helpers read the queue as titles or store ids,
 * a view's text, and a column of a track's row. playing returns the current title only while the
 * media player runs.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.host.SDIDevice;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistTracklistItem;

@RunWith(RobolectricTestRunner.class)
public class SDIPlayTest {

    /**
     * Options-menu item id that opens the play-queue screen.
     */
    private static final int PLAY_QUEUE = 29;
    // Tracks tab rows, most recently purchased first; Paper Maps and Harbour Lights are put on the phone
    private static final int COMPASS_ROSE = 3;
    private static final int LOW_TIDE = 6;

    static List<String> queue(SDIPlayerService player) {
        List<String> titles = new ArrayList<>();
        for (SDIPlaylistTracklistItem item : player.getPlaylist()) {
            titles.add(item.getTrackTitle());
        }
        return titles;
    }

    /**
     * Store ids come back as Long, so the expected lists use L literals.
     */
    static List<Long> sdiIds(SDIPlayerService player) {
        List<Long> ids = new ArrayList<>();
        for (SDIPlaylistTracklistItem item : player.getPlaylist()) {
            ids.add(item.getTrackSdiId());
        }
        return ids;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The value in the column of the titled track's row. */
    static long track(Context context, String column, String title) {
        // column is pasted into the SQL text and must be a real column name; only the title is
        // bound as a parameter. Only the first matching row is read.
        Cursor track = new SDIDbHelper(context).getReadableDatabase().rawQuery("SELECT " + column + " FROM sditrack WHERE title=?", new String[] {title});
        track.moveToFirst();
        long value = track.getLong(0);
        track.close();
        return value;
    }

    static String playing(SDIPlayerService player) {
        // null while paused or stopped, so a paused player never equals a title in the assertions.
        return player.isMediaPlayerPlaying() ? player.getCurrentTrack().getTitle() : null;
    }

    @Test
    public void aTappedTrackPlaysWithTheListsDownloadedTracksQueued() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        device.tap((ListView) main.findViewById(R.id.tracks), COMPASS_ROSE);

        SDIPlayer player = device.follow(main, SDIPlayer.class).get();
        SDIPlayerService service = device.service(SDIPlayerService.class);
        // Tapping Compass Rose queues only the list's downloaded tracks, in row order, and starts
        // at Compass Rose, index 1.
        assertEquals(Arrays.asList("Every Mile", "Compass Rose", "Signal Fires", "Breakwater", "Low Tide"), queue(service));
        assertEquals(Arrays.asList(30022L, 30021L, 30013L, 30012L, 30011L), sdiIds(service));
        assertEquals("Compass Rose", playing(service));
        assertEquals("Compass Rose", text(player, R.id.track_title_textview));
        assertEquals("Paper Maps", text(player, R.id.track_release_textview));
        assertEquals("Ada Moreno", text(player, R.id.track_artist_name_textview));
        // 3:20 is 200 seconds, which the seek in the next test relies on.
        assertEquals("3:20", text(player, R.id.track_duration_textview));
        View controls = player.findViewById(R.id.track_controls_linearlayout);
        // Each control button must have a width and end inside the controls layout.
        for (int button : new int[] {R.id.shuffle_imagebutton, R.id.previous_imagebutton, R.id.pause_play_imagebutton,
                R.id.next_imagebutton, R.id.now_playing_imagebutton}) {
            View view = player.findViewById(button);
            assertTrue(view.getWidth() > 0 && view.getRight() <= controls.getWidth());
        }
        assertEquals("Compass Rose", text(main, R.id.now_playing_track_title_textview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nowplaying).getVisibility());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // While playing, the service's status notification uses the statusbar layout.
        assertEquals(R.layout.statusbar, shadowOf(notifications).getNotification(SDIPlayerService.SDIPLAYERSERVICE_STATUS).contentView.getLayoutId());

        // The now-playing strip also shows on the release and track lists, and clicking it on the
        // track list opens SDIPlayer again.
        device.tap((ListView) main.findViewById(R.id.artists), 1);
        SDIReleaseList releases = device.follow(main, SDIReleaseList.class).get();
        assertEquals("Compass Rose", text(releases, R.id.now_playing_track_title_textview));
        assertEquals(View.VISIBLE, releases.findViewById(R.id.nowplaying).getVisibility());
        device.tap(releases.getListView(), 0);
        SDITrackList tracks = device.follow(releases, SDITrackList.class).get();
        assertEquals("Ada Moreno", text(tracks, R.id.now_playing_artist_name_textview));
        tracks.findViewById(R.id.nowplaying).performClick();
        device.follow(tracks, SDIPlayer.class);
    }

    @Test
    public void thePlayerPausesSkipsGoesBackSeeksShufflesAndStopsAtTheEnd() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        device.tap((ListView) main.findViewById(R.id.tracks), COMPASS_ROSE);
        SDIPlayer player = device.follow(main, SDIPlayer.class).get();
        SDIPlayerService service = device.service(SDIPlayerService.class);

        player.findViewById(R.id.pause_play_imagebutton).performClick();
        assertFalse(service.isMediaPlayerPlaying());
        player.findViewById(R.id.pause_play_imagebutton).performClick();
        assertEquals("Compass Rose", playing(service));

        // Next moves to Signal Fires, the entry after Compass Rose.
        player.findViewById(R.id.next_imagebutton).performClick();
        device.idle();
        assertEquals("Signal Fires", playing(service));
        assertEquals("Signal Fires", text(player, R.id.track_title_textview));
        player.findViewById(R.id.previous_imagebutton).performClick();
        assertEquals("Compass Rose", playing(service));
        // Straight after Next, Previous went back a track; after 5 seconds of play it restarts
        // Compass Rose at 0 instead.
        device.advance(Duration.ofSeconds(5));
        player.findViewById(R.id.previous_imagebutton).performClick();
        assertEquals("Compass Rose", playing(service));
        assertEquals(0, service.getCurrentPositionInSeconds());

        ((SeekBar) player.findViewById(R.id.player_progressbar)).setProgress(50, false);
        player.onProgressChanged((SeekBar) player.findViewById(R.id.player_progressbar), 50, true);
        device.idle();
        assertEquals(100, service.getCurrentPositionInSeconds());

        player.findViewById(R.id.shuffle_imagebutton).performClick();
        assertTrue(service.isShuffleOn());
        player.findViewById(R.id.shuffle_imagebutton).performClick();
        assertFalse(service.isShuffleOn());

        // Entry 4 is Low Tide, the last of five, so after 201 seconds playback stops rather than
        // wrapping, with Low Tide still current.
        service.setQueuePosition(4);
        device.advance(Duration.ofSeconds(201));
        assertFalse(service.isPlaying());
        assertFalse(service.isMediaPlayerPlaying());
        assertEquals("Low Tide", service.getCurrentTrack().getTitle());
        // Only a track played to its end gains a play; Compass Rose was left with Next.
        device.waitFor("Low Tide counted as played", () -> track(main, "playcount", "Low Tide") == 1);
        assertEquals("skipped with Next", 0, track(main, "playcount", "Compass Rose"));
    }

    @Test
    public void artistsReleasesTheDownloadsTabAndReleaseListsPlayAndQueue() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        SDIPlayerService service = device.service(SDIPlayerService.class);

        main.getTabHost().setCurrentTab(0);
        // Play on artist row 1 replaces the queue with that artist's two tracks and opens the
        // player.
        device.contextMenu(main, (ListView) main.findViewById(R.id.artists), 1, R.string.play);
        device.follow(main, SDIPlayer.class);
        assertEquals(Arrays.asList("Compass Rose", "Every Mile"), queue(service));
        assertEquals("Compass Rose", playing(service));

        main.getTabHost().setCurrentTab(1);
        // Add-to-play-queue appends release row 2's three tracks; Play on the same row then
        // replaces the queue with them.
        device.contextMenu(main, (ListView) main.findViewById(R.id.releases), 2, R.string.add_to_play_queue);
        assertEquals(Arrays.asList("Compass Rose", "Every Mile", "Low Tide", "Breakwater", "Signal Fires"), queue(service));
        device.contextMenu(main, (ListView) main.findViewById(R.id.releases), 2, R.string.play);
        device.follow(main, SDIPlayer.class);
        assertEquals(Arrays.asList("Low Tide", "Breakwater", "Signal Fires"), queue(service));
        main.getTabHost().setCurrentTab(0);
        device.contextMenu(main, (ListView) main.findViewById(R.id.artists), 1, R.string.add_to_play_queue);
        assertEquals(Arrays.asList("Low Tide", "Breakwater", "Signal Fires", "Compass Rose", "Every Mile"), queue(service));

        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("prompt_when_downloading", false).commit();
        ListView tracks = (ListView) main.findViewById(R.id.tracks);
        // Row 7 is Attic, not on the phone; with prompting off the tap simply downloads it, and
        // the wait also needs its queue entry's state to be 1.
        device.tap(tracks, 7);
        device.waitFor("Attic", () -> SDIDownloadTest.trackFile("Attic_30041.mp3").exists()
                && main.getDownloadService().getDownloadTrackFromQueue(30041).getDownloadState() == 1);
        main.getTabHost().setCurrentTab(3);
        // Tapping the finished entry in the Downloads tab plays it.
        device.tap((ListView) main.findViewById(R.id.downloads), 0);
        device.follow(main, SDIPlayer.class);
        assertEquals("Attic", playing(service));

        // Release row 1 lists Compass Rose, then Every Mile; tapping row 1 queues the whole
        // release in list order and starts at Every Mile.
        device.tap((ListView) main.findViewById(R.id.releases), 1);
        SDITrackList list = device.follow(main, SDITrackList.class).get();
        device.tap(list.getListView(), 1);
        device.follow(list, SDIPlayer.class);
        assertEquals(Arrays.asList("Compass Rose", "Every Mile"), queue(service));
        assertEquals(Arrays.asList(30021L, 30022L), sdiIds(service));
        assertEquals("Every Mile", playing(service));
    }

    @Test
    public void thePlayQueueListsMarksPlaysClearsShufflesAndEndsOnEject() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        // With nothing queued, the menu item only toasts no_songs_queued and opens no screen.
        shadowOf((Activity) main).clickMenuItem(PLAY_QUEUE);
        assertEquals(main.getString(R.string.no_songs_queued), ShadowToast.getTextOfLatestToast());

        device.tap((ListView) main.findViewById(R.id.tracks), COMPASS_ROSE);
        SDIPlayer player = device.follow(main, SDIPlayer.class).get();
        SDIPlayerService service = device.service(SDIPlayerService.class);
        shadowOf((Activity) main).clickMenuItem(PLAY_QUEUE);
        SDIPlayQueue queue = device.follow(main, SDIPlayQueue.class).get();
        ListView list = queue.getListView();
        // The screen's rows mirror the service queue. Compass Rose, at row 1, carries a drawn
        // now-playing icon, and row 0's icon is invisible.
        assertEquals(queue(service), SDIDevice.rows(list, R.id.track_title_textview));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.now_playing_icon).getVisibility());
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.now_playing_icon)).getDrawable());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.now_playing_icon).getVisibility());

        // Tapping row 3 plays Breakwater and moves the icon there.
        device.tap(list, 3);
        assertEquals("Breakwater", playing(service));
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.now_playing_icon).getVisibility());
        // Menu.FIRST + 1 toggles shuffle, and Menu.FIRST empties the queue and stops playback.
        shadowOf(queue).clickMenuItem(android.view.Menu.FIRST + 1);
        assertTrue(service.isShuffleOn());
        shadowOf(queue).clickMenuItem(android.view.Menu.FIRST + 1);
        assertFalse(service.isShuffleOn());
        shadowOf(queue).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(service.isMediaPlayerPlaying());
        main.getTabHost().setCurrentTab(1);
        // After clearing, a release is added and a Tracks-tab tap starts Low Tide.
        device.contextMenu(main, (ListView) main.findViewById(R.id.releases), 1, R.string.add_to_play_queue);
        main.getTabHost().setCurrentTab(2);
        device.tap((ListView) main.findViewById(R.id.tracks), LOW_TIDE);
        assertEquals("Low Tide", playing(service));

        player.findViewById(R.id.now_playing_imagebutton).performClick();
        SDIPlayQueue fromPlayer = device.follow(player, SDIPlayQueue.class).get();
        // An eject while the queue screen sits above the player finishes both, each with result
        // code -6.
        fromPlayer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        device.idle();
        assertTrue(fromPlayer.isFinishing());
        assertEquals(-6, shadowOf(fromPlayer).getResultCode());
        assertTrue(player.isFinishing());
        assertEquals(-6, shadowOf(player).getResultCode());
    }

    @Test
    public void anAudioFileOpenedFromElsewherePlaysAndTheStripNamesIt() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.<SDIMain>launch().get();
        // The file lies outside MusicLocker/tracks. Opened with ACTION_VIEW, it plays as a
        // one-shot path, titled by its file name and shown with the unknown-artist text.
        File song = device.addMusic("Music/holiday.mp3", "Holiday", "Kim Otter", "Garden Tapes", 1, null);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg")
                .setClass(device.app, SDIPlayer.class);
        SDIPlayer player = Robolectric.buildActivity(SDIPlayer.class, view).setup().get();
        device.idle();

        SDIPlayerService service = device.service(SDIPlayerService.class);
        assertTrue(service.isMediaPlayerPlaying());
        assertEquals(song.getPath(), service.getOneShotPath());
        assertEquals("holiday.mp3", text(player, R.id.track_title_textview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nowplaying).getVisibility());
        assertEquals("holiday.mp3", text(main, R.id.now_playing_track_title_textview));
        assertEquals(main.getString(R.string.unknown_artist_name), text(main, R.id.now_playing_artist_name_textview));

        // An empty file made inside the tracks folder, with no library row, is played the same
        // way.
        File notes = new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks/notes.mp3");
        notes.getParentFile().mkdirs();
        notes.createNewFile();
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notes), "audio/mpeg").setClass(device.app, SDIPlayer.class);
        player = Robolectric.buildActivity(SDIPlayer.class, view).setup().get();
        device.idle();
        assertEquals(notes.getPath(), service.getOneShotPath());
        assertTrue(service.isMediaPlayerPlaying());
        assertEquals("notes.mp3", text(player, R.id.track_title_textview));
    }

    @Test
    public void unpluggingTheHeadsetOrACallPausesAndTheCallsEndResumes() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        device.tap((ListView) main.findViewById(R.id.tracks), LOW_TIDE);
        device.follow(main, SDIPlayer.class);
        SDIPlayerService service = device.service(SDIPlayerService.class);

        // In a headset-plug broadcast, state 0 means unplugged, which pauses playback.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        device.idle();
        assertFalse(service.isMediaPlayerPlaying());

        service.startPlayer();
        assertTrue(service.isMediaPlayerPlaying());
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and going back to idle resumes the same track, because it was
        // playing when the call came.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        device.idle();
        assertFalse(service.isMediaPlayerPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        device.idle();
        assertEquals("Low Tide", playing(service));
        assertNotEquals(null, service.getCurrentTrack());

        // A pause made before a call is kept: off-hook then idle leaves the track paused.
        service.pausePlayer();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        device.idle();
        assertFalse("the paused track stays paused after the next call", service.isMediaPlayerPlaying());
    }

    @Test
    public void aClosedPlayerScreenStopsUpdatingAndAnEjectedCardResumesTheTrackThenTheNext() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        device.tap((ListView) main.findViewById(R.id.tracks), COMPASS_ROSE);
        ActivityController<SDIPlayer> screen = device.follow(main, SDIPlayer.class);
        SDIPlayerService service = device.service(SDIPlayerService.class);
        SeekBar progress = (SeekBar) screen.get().findViewById(R.id.player_progressbar);
        // The player screen is torn down before time passes, and its seek bar must stay at 0.
        screen.pause().stop().destroy();
        device.advance(Duration.ofSeconds(50));
        assertEquals("the closed screen is not updated", 0, progress.getProgress());

        Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
        // The storage state is set alongside each broadcast, so the card reads as removed, then
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        device.idle();
        assertFalse(service.isMediaPlayerPlaying());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        // 3 seconds after mounting, Compass Rose plays again, and the assertion places it at 51
        // seconds.
        device.advance(Duration.ofSeconds(3));
        assertEquals("Compass Rose", playing(service));
        assertEquals("resumed where it was", 51, service.getCurrentPositionInSeconds());
        // 150 more seconds takes it to 201, past Compass Rose's 200 seconds, so Signal Fires
        // follows.
        device.advance(Duration.ofSeconds(150));
        assertEquals("Signal Fires", playing(service));
    }
}
