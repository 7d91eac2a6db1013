/*
 * Drives the settings screen from a synced main activity under Robolectric, and checks the version
 * title, the download defaults, signing out, removing all songs, and the Last.fm sign-in. Each
 * test opens the preferences through the menu, clicks a preference, and presses the positive
 * button of the alert dialog that follows. Tests that end by closing the preferences screen first
 * wait until it is finishing, then pass its result back to main, and only then assert on main's
 * views. The three static helpers are shared by every test: confirm, openSettings and settings.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDISettingsTest {

    /**
     * Id given to clickMenuItem; it has to match the id of the settings entry in the main
     * activity's options menu.
     */
    private static final int SETTINGS = 1;

    /**
     * Presses the positive button of the most recent alert dialog, so call it only after the step
     * that shows the dialog; the device is then idled so the effects of the click have run before
     * the caller checks anything.
     */
    static void confirm(SDIDevice device) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
    }

    /**
     * Opens settings through the menu, as a user would, and returns the controller for the
     * SDIPreferences screen it led to; callers use the controller itself when they later have to
     * return its result to main.
     */
    static ActivityController<SDIPreferences> openSettings(SDIDevice device, SDIMain main) {
        shadowOf((Activity) main).clickMenuItem(SETTINGS);
        return device.follow(main, SDIPreferences.class);
    }

    /**
     * Reads the same private SharedPreferences file the app writes, named by SDIHelper for the
     * given context; any Context of the app serves, so tests pass either main or the preferences
     * screen.
     */
    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SDIHelper.getApplicationPreferencesString(context), Context.MODE_PRIVATE);
    }

    @Test
    public void settingsShowTheVersionAndTheKeysThatTheAppReads() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // Only the activity is kept, because this test reads the screen and never returns a result
        // to main.
        SDIPreferences preferences = openSettings(device, device.synced()).get();

        assertEquals("Version 1.0", preferences.findPreference("version_preference").getTitle().toString());
        // Out of the box, downloads prompt first and are not limited to Wi-Fi.
        assertTrue(((CheckBoxPreference) preferences.findPreference("prompt_when_downloading")).isChecked());
        assertFalse(((CheckBoxPreference) preferences.findPreference("wifi_only_pref")).isChecked());
        ListPreference quality = (ListPreference) preferences.findPreference("quality_preference_list");
        // The stored values, in this order, are the keys the app compares against, so reordering
        // or renaming them fails here.
        assertEquals(Arrays.asList("always_download_lowest_quality", "always_download_highest_quality", "connection_dependent_quality"),
                Arrays.asList(quality.getEntryValues()));
        // The label of the selected entry is compared with the localized string rather than
        // literal text, so the default is the lowest quality in any locale.
        assertEquals(preferences.getString(R.string.always_download_lowest_quality), quality.getEntry().toString());
    }

    @Test
    public void signingOutErasesTheLibraryAndTheTokensAndShowsTheLoginForm() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.synced();
        ActivityController<SDIPreferences> preferences = openSettings(device, main);

        device.clickPreference(preferences.get(), "sign_in_status_preference");
        confirm(device);
        // Signing out ends by finishing the preferences screen, possibly after background work, so
        // the test polls for that before handing the result back to main.
        device.waitFor("the sign-out", () -> preferences.get().isFinishing());
        device.returnResult(main, preferences);

        // Empty is also the default given to getString, so these checks pass whether the keys were
        // removed or stored empty.
        assertEquals("", settings(main).getString("ACCESS_TOKEN", ""));
        assertEquals("", settings(main).getString("ACCESS_TOKEN_SECRET", ""));
        assertEquals(SDIConstants.LOGIN_VIEW, ((ViewFlipper) main.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(0, ((ListView) main.findViewById(R.id.tracks)).getAdapter().getCount());
        assertEquals(0, ((ListView) main.findViewById(R.id.artists)).getAdapter().getCount());
    }

    @Test
    public void removingAllSongsDeletesTheFilesAndTheListsShowNothingDownloaded() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.syncedWith(SDIDevice.PAPER_MAPS_AND_HARBOUR_LIGHTS);
        ListView releases = (ListView) main.findViewById(R.id.releases);
        // The second release row starts green, which shows the setup left something downloaded, so
        // the all-grey checks below prove a change and not a default.
        assertEquals(main.getResources().getColor(R.color.sdi_green), SDIBrowseTest.colours(releases, R.id.release_title_textview).get(1).intValue());
        ActivityController<SDIPreferences> preferences = openSettings(device, main);

        device.clickPreference(preferences.get(), "remove_all_songs_and_data");
        confirm(device);
        device.waitFor("the removal", () -> preferences.get().isFinishing());
        device.returnResult(main, preferences);

        File tracks = new File(android.os.Environment.getExternalStorageDirectory(), "MusicLocker/tracks");
        // Passes when the folder is missing or empty; exists() is tested first because File.list()
        // returns null for a missing directory.
        assertFalse(tracks.exists() && tracks.list().length > 0);
        assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY), SDIBrowseTest.colours(releases, R.id.release_title_textview));
        assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY, Color.LTGRAY),
                SDIBrowseTest.colours((ListView) main.findViewById(R.id.artists), R.id.artist_name_textview));
        // allMatch leaves the number of track rows unchecked and is also true for an empty list,
        // so only the colour of the rows shown is tested.
        assertTrue(SDIBrowseTest.colours((ListView) main.findViewById(R.id.tracks), R.id.track_title_textview).stream().allMatch(c -> c == Color.LTGRAY));
    }

    @Test
    public void lastfmSignsInWithTheRightPasswordRefusesAWrongOneAndSignsOut() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIPreferences preferences = openSettings(device, device.synced()).get();
        // The same preference object is read again at the end, so its checked state reflects what
        // the sign-in and sign-out do.
        CheckBoxPreference box = (CheckBoxPreference) preferences.findPreference("lastfm_login_preference");

        device.clickPreference(preferences, "lastfm_login_preference");
        // The first dialog is kept so the wait below can tell the retry dialog apart from it.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username_edittext)).setText(device.store.lastfmUser());
        ((EditText) login.findViewById(R.id.password_edittext)).setText("wrong");
        confirm(device);
        // The refusal counts as done only when a different dialog is the latest, it has an error
        // field, and it is showing.
        device.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != login
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error_textview) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preferences.getString(R.string.invalid_username_or_password_please_try_again),
                ((TextView) again.findViewById(R.id.error_textview)).getText().toString());
        // The retry dialog keeps the username typed before; only the password is entered again.
        assertEquals(device.store.lastfmUser(), ((EditText) again.findViewById(R.id.username_edittext)).getText().toString());

        ((EditText) again.findViewById(R.id.password_edittext)).setText(device.store.lastfmPassword());
        confirm(device);
        // A non-empty LASTFM_TOKEN marks the session as saved; the extra idle lets the checkbox
        // update before it is read.
        device.waitFor("the session", () -> !settings(preferences).getString("LASTFM_TOKEN", "").isEmpty());
        device.idle();
        assertTrue(box.isChecked());

        // Clicking again while signed in asks for confirmation, and the token is checked straight
        // after confirm with no wait, so the clearing has to finish within the click and the idle.
        device.clickPreference(preferences, "lastfm_login_preference");
        confirm(device);
        assertEquals("", settings(preferences).getString("LASTFM_TOKEN", ""));
        assertFalse(box.isChecked());
    }
}
