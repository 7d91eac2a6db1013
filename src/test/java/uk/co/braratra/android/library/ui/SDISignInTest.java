/*
 * Tests the sign-in form on the main activity. A correct sign-in stores the access token pair and
 * then shows the introduction and the import question. A wrong password shows an error with a
 * forgot-password link, and an unreachable store shows a connectivity error with the link hidden.
 * The failure cases finish in the background, so those tests poll the error view's visibility with
 * device.waitFor before asserting.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDISignInTest {

    @Test
    public void signingInStoresTheAccessTokenAndShowsTheLibraryThenTheFirstRunQuestions() throws Exception {
        SDIDevice device = new SDIDevice(true);
        // signIn receives the launched main activity and returns it once signed in.
        SDIMain main = device.signIn(device.<SDIMain>launch().get());

        // This is the app's own preferences file, the same one SDISettingsTest reads through its
        // settings helper.
        SharedPreferences settings = main.getSharedPreferences(SDIHelper.getApplicationPreferencesString(main), Context.MODE_PRIVATE);
        assertFalse(settings.getString("ACCESS_TOKEN", "").isEmpty());
        assertFalse(settings.getString("ACCESS_TOKEN_SECRET", "").isEmpty());

        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(instructions.isShowing());
        assertTrue(ShadowAlertDialog.getShownDialogs().size() > 0);
        String message = shadowMessage(instructions);
        // startsWith is used because the introduction message holds more text after introduction1;
        // the message is also passed as the failure text so a mismatch shows what was shown.
        assertTrue(message, message.startsWith(main.getString(R.string.introduction1)));
        // The introduction has to be dismissed and the device idled before the import question
        // becomes the latest dialog.
        instructions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.do_you_want_to_import_your_local_music_library), shadowMessage(question));
    }

    /**
     * Reads the message through Robolectric's shadow, because AlertDialog has no public getter for
     * its message.
     */
    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheForgotPasswordLink() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.<SDIMain>launch().get();

        ((EditText) main.findViewById(R.id.email_edittext)).setText(device.store.email());
        ((EditText) main.findViewById(R.id.password_edittext)).setText("wrong-" + device.store.password());
        // Submits with the button; the connectivity test below submits with the Enter key instead,
        // so both paths are covered.
        main.findViewById(R.id.login_button).performClick();
        TextView error = (TextView) main.findViewById(R.id.error_textview);
        device.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);

        assertEquals(main.getString(R.string.authentication_failed_try_again), error.getText().toString());
        TextView link = (TextView) main.findViewById(R.id.forgot_password_textview);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(main.getString(R.string.forgot_password_link), link.getText().toString());
        // The link is checked to be clickable as well as visible: its text must carry a URLSpan
        // over its whole length, and spans[0] fails the test with an index error if there is none.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(main.getString(R.string.forgot_password_link), spans[0].getURL());
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewflipper)).getDisplayedChild());
    }

    @Test
    public void anUnreachableStoreIsReportedAsLostConnectivity() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.<SDIMain>launch().get();
        // The store is made unreachable after launch but before the submit, so only the sign-in
        // request is affected.
        device.store.setReachable(false);

        ((EditText) main.findViewById(R.id.email_edittext)).setText(device.store.email());
        ((EditText) main.findViewById(R.id.password_edittext)).setText(device.store.password());
        // Only a key-down Enter event is sent to the password field, and that alone has to start
        // the sign-in.
        main.findViewById(R.id.password_edittext).dispatchKeyEvent(
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        TextView error = (TextView) main.findViewById(R.id.error_textview);
        device.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);

        assertEquals(main.getString(R.string.connectivity_lost_try_again), error.getText().toString());
        // Unlike the wrong-password case, a connectivity failure hides the forgot-password link
        // completely.
        assertEquals(View.GONE, main.findViewById(R.id.forgot_password_textview).getVisibility());
    }
}
