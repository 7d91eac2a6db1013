/*
 * Walks the library screens on a synced device. Tapping a row in a tab of the main screen opens
 * the release list or the track list, and the tests check titles, rows, covers and text colours
 * there. The two lower screens are also checked for their menu, for handing a refresh back up, and
 * for closing when the card is ejected. Results travel upward with returnResult from track list to
 * release list to main, in that order. colours builds each row's view from the adapter to read its
 * text colour.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDIBrowseTest {

    /**
     * Menu item ids as clickMenuItem takes them on the release and track lists.
     */
    private static final int SETTINGS = 1;
    private static final int REFRESH = 3;
    private static final int SHOP = 4;

    @Test
    public void anArtistListsItsReleasesAndAReleaseItsTracks() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        // Tab 0 holds the artists list; the tap below is on its third row.
        main.getTabHost().setCurrentTab(0);
        device.tap((ListView) main.findViewById(R.id.artists), 2);

        SDIReleaseList releases = device.follow(main, SDIReleaseList.class).get();
        assertEquals("The Lanterns", releases.getTitle().toString());
        assertEquals(Arrays.asList("Harbour Lights", "Quiet Rooms"), SDIDevice.rows(releases.getListView(), R.id.release_title_textview));
        // The row view is built straight from the adapter, so its cover can be read whether or not
        // the list has laid that row out.
        ImageView cover = (ImageView) releases.getListView().getAdapter().getView(0, null, releases.getListView()).findViewById(R.id.release_icon);
        assertNotNull(cover.getDrawable());

        device.tap(releases.getListView(), 0);
        SDITrackList tracks = device.follow(releases, SDITrackList.class).get();
        assertEquals("The Lanterns, Harbour Lights", tracks.getTitle().toString());
        assertEquals("Harbour Lights", ((TextView) tracks.findViewById(R.id.release_title_textview)).getText().toString());
        assertEquals("The Lanterns", ((TextView) tracks.findViewById(R.id.artist_name_textview)).getText().toString());
        assertNotNull(((ImageView) tracks.findViewById(R.id.release_cover_imageview)).getDrawable());
        assertEquals(Arrays.asList("Low Tide", "Breakwater", "Signal Fires"), SDIDevice.rows(tracks.getListView(), R.id.track_title_textview));
    }

    @Test
    public void aReleaseInTheAlbumsTabListsAllItsTracks() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        main.getTabHost().setCurrentTab(1);
        // Row 1 of the Albums tab; the track list opened from here is titled with the release
        // alone, unlike the artist route, which gives artist and release.
        device.tap((ListView) main.findViewById(R.id.releases), 1);

        SDITrackList tracks = device.follow(main, SDITrackList.class).get();
        assertEquals("Paper Maps", tracks.getTitle().toString());
        assertEquals("Ada Moreno", ((TextView) tracks.findViewById(R.id.artist_name_textview)).getText().toString());
        assertEquals(Arrays.asList("Compass Rose", "Every Mile"), SDIDevice.rows(tracks.getListView(), R.id.track_title_textview));
    }

    @Test
    public void bothScreensOpenSettingsAndTheShopAndHandRefreshBackToTheLibrary() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        device.tap((ListView) main.findViewById(R.id.artists), 0);
        ActivityController<SDIReleaseList> releases = device.follow(main, SDIReleaseList.class);
        device.tap(releases.get().getListView(), 0);
        ActivityController<SDITrackList> tracks = device.follow(releases.get(), SDITrackList.class);

        // Both lower screens must give the same menu: Settings opens the preferences activity, and
        // Shop sends an intent whose data is the shop address.
        for (Activity screen : new Activity[] {releases.get(), tracks.get()}) {
            shadowOf(screen).clickMenuItem(SETTINGS);
            // getNextStartedActivity removes the intent it returns, so the Shop click is checked
            // against its own intent.
            assertEquals(SDIPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            shadowOf(screen).clickMenuItem(SHOP);
            Intent shop = shadowOf(screen).getNextStartedActivity();
            assertEquals(Uri.parse(screen.getString(R.string.shop_url)), shop.getData());
        }

        shadowOf(tracks.get()).clickMenuItem(REFRESH);
        // The track list must finish with result code -4; handing that to the release list makes
        // it finish too, as the next assertion checks.
        assertEquals(-4, shadowOf(tracks.get()).getResultCode());
        device.returnResult(releases.get(), tracks);
        assertTrue(releases.get().isFinishing());
        device.returnResult(main, releases);
        // The wait ends only when exactly four locker requests have been recorded, counting every
        // request the device has made so far.
        device.waitFor("the sync", () -> device.store.requests.stream().filter(r -> r.endsWith("/user/locker")).count() == 4);
        device.awaitSync();
    }

    @Test
    public void anEjectedCardEndsBothScreensAndTheLibraryShowsTheNoSdCardView() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        device.tap((ListView) main.findViewById(R.id.artists), 0);
        ActivityController<SDIReleaseList> releases = device.follow(main, SDIReleaseList.class);
        device.tap(releases.get().getListView(), 0);
        ActivityController<SDITrackList> tracks = device.follow(releases.get(), SDITrackList.class);

        // Storage is marked removed before the broadcast, so receivers that check the storage
        // state see the card gone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        device.idle();

        assertTrue(tracks.get().isFinishing());
        // The track list ends with result code -6, and the release list finishes as well; main
        // switches views once that result reaches it.
        assertEquals(-6, shadowOf(tracks.get()).getResultCode());
        assertTrue(releases.get().isFinishing());
        device.returnResult(main, releases);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_sdcard_layout).getVisibility());
        // The tab host is hidden while the no-card layout is shown.
        assertEquals(View.GONE, main.findViewById(android.R.id.tabhost).getVisibility());
    }

    @Test
    public void downloadedArtistsReleasesAndTracksShowGreen() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // Only these three files are on the device, so only their artists, releases and tracks
        // should show green.
        SDIMain main = device.syncedWith("CompassRose_30021.m4a", "EveryMile_30022.m4a", "LowTide_30011.mp3");

        int green = main.getResources().getColor(R.color.sdi_green);
        ListView artists = (ListView) main.findViewById(R.id.artists);
        assertEquals(Arrays.asList(Color.LTGRAY, green, Color.LTGRAY), colours(artists, R.id.artist_name_textview));
        device.tap(artists, 2);
        SDIReleaseList releases = device.follow(main, SDIReleaseList.class).get();
        assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY), colours(releases.getListView(), R.id.release_title_textview));
        device.tap(releases.getListView(), 0);
        SDITrackList tracks = device.follow(releases, SDITrackList.class).get();
        assertEquals(Arrays.asList(green, Color.LTGRAY, Color.LTGRAY), colours(tracks.getListView(), R.id.track_title_textview));

        main.getTabHost().setCurrentTab(1);
        // In the Albums tab only the second release is green: it is Paper Maps, which holds the
        // downloaded Compass Rose and Every Mile.
        assertEquals(Arrays.asList(Color.LTGRAY, green, Color.LTGRAY, Color.LTGRAY),
                colours((ListView) main.findViewById(R.id.releases), R.id.release_title_textview));
    }

    static java.util.List<Integer> colours(ListView list, int textViewId) {
        java.util.List<Integer> colours = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView gets no view to recycle, so each row is inflated and bound anew, and
            // getCurrentTextColor gives the colour for the view's current state.
            colours.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getCurrentTextColor());
        }
        return colours;
    }
}
