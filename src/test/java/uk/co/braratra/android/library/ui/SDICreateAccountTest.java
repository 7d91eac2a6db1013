/*
 * Drives the account-creation screen through SDIDevice: SDIMain is launched, and its
 * create-account button opens SDICreateAccount. Helpers type the three fields, click create and
 * confirm the terms dialog. The first test follows a good sign-up back to SDIMain, then on to a
 * stored token and a locker request. The second checks local validation, three store refusals and
 * a card eject. acceptTerms reads the newest alert dialog, so it only belongs after a fill whose
 * details pass local checks.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDICreateAccountTest {

    @Test
    public void aNewAccountIsSignedUpThenSignedInAndSynced() throws Exception {
        // As in SDIMainStartTest, true is the with-storage setup, where SDIMain offers login and
        // account creation.
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.<SDIMain>launch().get();
        main.findViewById(R.id.create_account_button).performClick();
        // Kept as a controller rather than the bare activity, because returnResult below takes it
        // to hand the screen's result back to main.
        ActivityController<SDICreateAccount> create = device.follow(main, SDICreateAccount.class);

        fill(create.get(), "new.listener@example.com", "fresh123", "fresh123");
        acceptTerms(device, create.get());
        // The screen finishing marks success, and the toast is read only after it.
        device.waitFor("the account", () -> create.get().isFinishing());

        assertEquals(create.get().getString(R.string.account_created), ShadowToast.getTextOfLatestToast());
        // Delivers the finished screen's result to main; the flipper and token checks that follow
        // depend on main receiving it.
        device.returnResult(main, create);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewflipper);
        device.waitFor("the library", () -> flipper.getDisplayedChild() == SDIConstants.MAIN_VIEW);
        // A non-empty ACCESS_TOKEN in the application's private preferences shows the new account
        // was also signed in, not merely created.
        assertFalse(main.getSharedPreferences(SDIHelper.getApplicationPreferencesString(main), Context.MODE_PRIVATE)
                .getString("ACCESS_TOKEN", "").isEmpty());
        // The locker request is checked only after sync has been awaited, so it is in the log by
        // then.
        device.awaitSync();
        assertTrue(device.store.requests.contains("GET /1.2/user/locker"));
    }

    @Test
    public void badDetailsAndTheStoresRefusalsAreShownAndAnEjectedCardEndsTheScreen() throws Exception {
        SDIDevice device = new SDIDevice(true);
        ActivityController<SDICreateAccount> controller = device.follow(clickCreate(device), SDICreateAccount.class);
        SDICreateAccount create = controller.get();

        // Three cases are refused on the phone: a malformed address, an empty password, and a
        // confirmation that differs by one character. assertError checks straight after the click,
        // with no wait.
        fill(create, "not-an-address", "fresh123", "fresh123");
        assertError(create, R.string.invalid_email_address_try_again);
        fill(create, "new.listener@example.com", "", "");
        assertError(create, R.string.invalid_password);
        fill(create, "new.listener@example.com", "fresh123", "fresh124");
        assertError(create, R.string.passwords_dont_match);
        // Local refusals must not reach the store, so its request log is still empty at this
        // point.
        assertTrue("nothing sent", device.store.requests.isEmpty());

        // The store's own address is already taken, so it answers that the account exists. This
        // and the next two errors come back after a request, hence awaitError.
        fill(create, device.store.email(), "fresh123", "fresh123");
        acceptTerms(device, create);
        awaitError(device, create, R.string.account_already_exists);

        // With request tokens withheld, the creation process cannot start.
        device.store.issuingRequestTokens = false;
        fill(create, "new.listener@example.com", "fresh123", "fresh123");
        acceptTerms(device, create);
        awaitError(device, create, R.string.unable_to_start_account_creation_process);

        // Store flags persist, so issuingRequestTokens stays false here too, but the unreachable
        // store yields the connectivity message.
        device.store.setReachable(false);
        fill(create, "new.listener@example.com", "fresh123", "fresh123");
        acceptTerms(device, create);
        awaitError(device, create, R.string.connectivity_lost_try_again);

        // A media-eject broadcast for the card ends the screen with SDIMain.REMOVED_SDCARD as its
        // result.
        create.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        device.idle();
        assertTrue(create.isFinishing());
        assertEquals(SDIMain.REMOVED_SDCARD, shadowOf(create).getResultCode());
    }

    private static SDIMain clickCreate(SDIDevice device) throws Exception {
        SDIMain main = device.<SDIMain>launch().get();
        main.findViewById(R.id.create_account_button).performClick();
        return main;
    }

    private static void fill(SDICreateAccount create, String email, String password, String confirm) {
        ((EditText) create.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) create.findViewById(R.id.password_edittext)).setText(password);
        ((EditText) create.findViewById(R.id.confirm_password_edittext)).setText(confirm);
        // Hiding the error first makes every check start from GONE; otherwise an error left
        // visible by the last attempt would end awaitError's wait before the new answer came.
        create.findViewById(R.id.error_textview).setVisibility(View.GONE);
        create.findViewById(R.id.create_account_button).performClick();
    }

    private static void acceptTerms(SDIDevice device, SDICreateAccount create) {
        // Asserting the message first makes a missing or different dialog fail here, rather than
        // clicking a button on the wrong one.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(create.getString(R.string.terms_and_conditions_dialog_message), shadowOf(terms).getMessage().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // device.idle lets the work started by accepting run before the caller's checks.
        device.idle();
    }

    private static void assertError(SDICreateAccount create, int message) {
        TextView error = (TextView) create.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(create.getString(message), error.getText().toString());
    }

    /**
     * For errors that arrive after a store request: waits until the error view is visible, then
     * checks its text through assertError.
     */
    private static void awaitError(SDIDevice device, SDICreateAccount create, int message) {
        TextView error = (TextView) create.findViewById(R.id.error_textview);
        device.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertError(create, message);
    }
}
