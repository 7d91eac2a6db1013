/*
 * Tests the locker sync that follows sign-in and the actions of the main menu. It covers the first
 * listing, returning to the login form when the token is refused, the restart button after a
 * failed sync, the three sort orders on each tab and whether they survive a relaunch, and the shop
 * link. Work starts through device.signIn or a menu click, and the tests block on device.awaitSync
 * before checking rows, toasts and visibility. The store on device.store is steered directly
 * through lockerGate, setReachable and forgetTokens, and its recorded request paths are checked.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDISyncTest {

    /**
     * Menu item ids given to clickMenuItem; each must match the id of the matching entry in the
     * main activity's options menu.
     */
    private static final int REFRESH = 3;
    private static final int SHOP = 4;
    private static final int SORT = 12;

    @Test
    public void theSyncAfterSignInListsTheLockerAndSavesTheCovers() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // The latch is set before sign-in so that the sync started by sign-in is held while the
        // updating bar is checked, and is counted down only afterwards.
        device.store.lockerGate = new CountDownLatch(1);
        SDIMain main = device.signIn(device.<SDIMain>launch().get());
        device.advance(java.time.Duration.ofSeconds(2));
        View updating = main.findViewById(R.id.updating_layout);
        device.waitFor("the updating bar", () -> updating.getVisibility() == View.VISIBLE);

        // Releasing the latch lets the sync finish; awaitSync then blocks until it has.
        device.store.lockerGate.countDown();
        device.awaitSync();

        assertEquals(View.GONE, updating.getVisibility());
        // Without a sort choice the rows appear in this order, the one the sort test below calls
        // recently purchased.
        assertEquals(Arrays.asList("Dial Tone", "Paper Maps", "Harbour Lights", "Quiet Rooms"),
                SDIDevice.rows((ListView) main.findViewById(R.id.releases), R.id.release_title_textview));
        assertEquals(Arrays.asList("Northern Static", "Ada Moreno", "The Lanterns"),
                SDIDevice.rows((ListView) main.findViewById(R.id.artists), R.id.artist_name_textview));
        assertEquals(8, ((ListView) main.findViewById(R.id.tracks)).getAdapter().getCount());
        // Exactly two requests end in /user/locker, which means the locker listing was fetched in
        // two pages.
        assertEquals("two pages of the locker", 2, device.store.requests.stream().filter(r -> r.endsWith("/user/locker")).count());
        File covers = new File(Environment.getExternalStorageDirectory(), "MusicLocker/covers");
        // Each cover is saved in two sizes, named with the suffixes _50 and _350; length() is 0
        // for a missing file, so this checks that each was written and is not empty.
        assertTrue(new File(covers, "0000002004_50.jpg").length() > 0);
        assertTrue(new File(covers, "0000002004_350.jpg").length() > 0);
    }

    @Test
    public void aRefusedTokenSendsTheUserBackToTheLoginForm() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.signIn(device.<SDIMain>launch().get());
        device.awaitSync();
        // Tokens are dropped only after the first sync has finished, so it is the refresh below
        // that gets refused.
        device.store.forgetTokens();

        shadowOf((Activity) main).clickMenuItem(REFRESH);
        device.awaitSync();

        // A refused token gives both a toast and a return to the login page of the flipper.
        assertEquals(main.getString(R.string.authentication_failure_login_again), ShadowToast.getTextOfLatestToast());
        assertEquals(SDIConstants.LOGIN_VIEW, ((ViewFlipper) main.findViewById(R.id.viewflipper)).getDisplayedChild());
    }

    @Test
    public void aFailedSyncOffersTheRestartButtonWhichSyncsAgain() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.signIn(device.<SDIMain>launch().get());
        // Reachability is switched off before awaiting, so the sync started by sign-in is the one
        // that fails, and no releases are loaded.
        device.store.setReachable(false);
        device.awaitSync();

        View restart = main.findViewById(R.id.restart_update_layout);
        assertEquals(View.VISIBLE, restart.getVisibility());
        assertEquals(main.getString(R.string.connectivity_lost_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(R.id.releases)).getAdapter().getCount());

        device.store.setReachable(true);
        // The store is reachable again before the click, so the restart succeeds and loads all
        // four releases.
        main.findViewById(R.id.restart_update_button).performClick();
        device.awaitSync();

        assertEquals(View.GONE, restart.getVisibility());
        assertEquals(4, ((ListView) main.findViewById(R.id.releases)).getAdapter().getCount());
    }

    @Test
    public void eachTabSortsByPurchaseDownloadOrTitleAndKeepsTheChoice() throws Exception {
        SDIDevice device = new SDIDevice(true);
        ActivityController<SDIMain> controller = device.launch();
        SDIMain main = device.signIn(controller.get());
        device.awaitSync();
        // Files on the storage are what the sync reads download dates from.
        File tracks = new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks");
        // The two files must exist before the refresh; their modified times, in milliseconds, make
        // Every Mile (1400000000000) newer than Signal Fires (1300000000000).
        tracks.mkdirs();
        File older = new File(tracks, "SignalFires_30013.mp3");
        File newer = new File(tracks, "EveryMile_30022.m4a");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1300000000000L);
        newer.setLastModified(1400000000000L);
        shadowOf((Activity) main).clickMenuItem(REFRESH);
        device.awaitSync();

        // On the tracks tab the newer download, Every Mile, must head the recently downloaded
        // order; in A to Z, "Dial Tone" sorts before "Dial Tone (Night Mix)" because it is its
        // prefix.
        assertSorted(device, main, 2, R.id.tracks, R.id.track_title_textview,
                Arrays.asList("Dial Tone (Night Mix)", "Dial Tone", "Every Mile", "Compass Rose", "Signal Fires", "Breakwater", "Low Tide", "Attic"),
                Arrays.asList("Every Mile", "Signal Fires"),
                Arrays.asList("Attic", "Breakwater", "Compass Rose", "Dial Tone", "Dial Tone (Night Mix)", "Every Mile", "Low Tide", "Signal Fires"));
        assertSorted(device, main, 1, R.id.releases, R.id.release_title_textview,
                Arrays.asList("Dial Tone", "Paper Maps", "Harbour Lights", "Quiet Rooms"),
                Arrays.asList("Paper Maps", "Harbour Lights"),
                Arrays.asList("Dial Tone", "Harbour Lights", "Paper Maps", "Quiet Rooms"));
        assertSorted(device, main, 0, R.id.artists, R.id.artist_name_textview,
                Arrays.asList("Northern Static", "Ada Moreno", "The Lanterns"),
                Arrays.asList("Ada Moreno", "The Lanterns"),
                Arrays.asList("Ada Moreno", "Northern Static", "The Lanterns"));

        // The activity is torn down fully and a new one launched without signing in again; its
        // releases tab must show A to Z, the last order picked on that tab.
        controller.pause().stop().destroy();
        SDIMain restarted = device.<SDIMain>launch().get();
        restarted.getTabHost().setCurrentTab(1);
        assertEquals(Arrays.asList("Dial Tone", "Harbour Lights", "Paper Maps", "Quiet Rooms"),
                SDIDevice.rows((ListView) restarted.findViewById(R.id.releases), R.id.release_title_textview));
    }

    /**
     * Checks the tab's default order (recently purchased), then picks recently downloaded (whose
     * head is the downloaded ones) and A to Z in the Sort dialog.
     */
    private void assertSorted(SDIDevice device, SDIMain main, int tab, int listId, int textId,
            List<String> purchased, List<String> downloadedFirst, List<String> atoz) {
        main.getTabHost().setCurrentTab(tab);
        ListView list = (ListView) main.findViewById(listId);
        // The default order is checked before any pick, so this relies on no earlier choice being
        // kept for this tab.
        assertEquals(purchased, SDIDevice.rows(list, textId));

        pickSort(device, main, 1);
        // Only the first two rows are compared, because the order of the rows that were not
        // downloaded is not fixed here.
        assertEquals(downloadedFirst, SDIDevice.rows((ListView) main.findViewById(listId), textId).subList(0, 2));
        pickSort(device, main, 2);
        assertEquals(atoz, SDIDevice.rows((ListView) main.findViewById(listId), textId));
    }

    /**
     * item is the row index in the Sort dialog, where 1 is recently downloaded and 2 is A to Z as
     * used above; the device is idled so the list has been re-sorted before the caller reads it.
     */
    private void pickSort(SDIDevice device, SDIMain main, int item) {
        shadowOf((Activity) main).clickMenuItem(SORT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        device.idle();
    }

    @Test
    public void theShopMenuOpensTheShop() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.signIn(device.<SDIMain>launch().get());

        shadowOf((Activity) main).clickMenuItem(SHOP);

        // Robolectric does not launch the next activity; it records the intent, which is read back
        // here and checked for the action and the shop URL.
        Intent shop = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse(main.getString(R.string.shop_url)), shop.getData());
    }
}
