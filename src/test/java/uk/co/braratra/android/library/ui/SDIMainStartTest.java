/*
 * Checks what SDIMain shows at launch, and that login validation runs before anything is sent.
 * With storage, the view flipper shows child 1, the login form, whose texts are asserted exactly
 * and in order. Without storage, it shows child 0 with the no-card message. A malformed address
 * must show the error and start neither a dialog nor a request.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDIMainStartTest {

    @Test
    public void withStorageAndNoAccountTheLoginFormShows() throws Exception {
        SDIMain main = new SDIDevice(true).<SDIMain>launch().get();

        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(Arrays.asList("MusicLocker", "Email address", "Password", "Login", "Create account"),
                SDIDevice.shownTexts(main.getWindow().getDecorView()));
    }

    @Test
    public void withoutStorageTheNoSdCardViewShows() throws Exception {
        SDIMain main = new SDIDevice(false).<SDIMain>launch().get();

        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertTrue(SDIDevice.shownTexts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_sdcard)));
    }

    @Test
    public void aMalformedEmailIsRefusedBeforeAnythingIsSent() throws Exception {
        SDIDevice device = new SDIDevice(true);
        SDIMain main = device.<SDIMain>launch().get();

        ((EditText) main.findViewById(R.id.email_edittext)).setText("someone.example");
        ((EditText) main.findViewById(R.id.password_edittext)).setText("secret");
        main.findViewById(R.id.login_button).performClick();
        device.idle();

        TextView error = (TextView) main.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(main.getString(R.string.invalid_email_address_try_again), error.getText().toString());
        // ShadowDialog.getLatestDialog is null only if no dialog was shown, so authentication
        // never began.
        assertNull("no authentication started", ShadowDialog.getLatestDialog());
        assertTrue("nothing sent", device.store.requests.isEmpty());
    }
}
