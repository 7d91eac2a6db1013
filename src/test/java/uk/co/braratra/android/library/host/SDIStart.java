/*
 * Builds a simulated device, launches the main activity, and can sign in first, waiting for either
 * the library view or a visible error. It then hands the activity to show, which prints the texts
 * under its window's decor view and draws that view into a PNG. A dialog still showing after that
 * is printed on its own, since it has its own window and the activity's decor view does not
 * contain it. show takes the file name without its extension, so show(main, "start") writes
 * target/start.png.
 */
package uk.co.braratra.android.library.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.ui.SDIMain;

/**
 * The start: launches the app at its launcher activity, prints the texts on its screen and saves
 * a picture of it as target/start.png. Run it with `mvn test -Dtest=SDIStart`; -Dstorage=removed
 * starts it without storage, and -Demail=... -Dpassword=... signs in on the login form first and
 * lets the library sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDIStart {

    @Test
    public void start() throws Exception {
        // Any storage property other than exactly "removed", including no property at all, gives
        // the device storage.
        SDIDevice device = new SDIDevice(!"removed".equals(System.getProperty("storage")));
        SDIMain main = device.<SDIMain>launch().get();
        String email = System.getProperty("email");
        if (email != null) {
            device.login(main, email, System.getProperty("password", ""));
            ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewflipper);
            View error = main.findViewById(R.id.error_textview);
            // The wait ends on either outcome: the flipper reaching the main view means sign-in
            // succeeded, and the error text turning visible means it was refused. Waiting for the
            // main view alone would give a refused sign-in no condition to end on.
            device.waitFor("the sign-in", () -> flipper.getDisplayedChild() == SDIConstants.MAIN_VIEW || error.getVisibility() == View.VISIBLE);
            if (flipper.getDisplayedChild() == SDIConstants.MAIN_VIEW) {
                // The sync is awaited only after a successful sign-in; on the error path the
                // screen is pictured as it stands.
                device.awaitSync();
            }
        }
        show(main, "start");
        // The latest dialog may already have been dismissed, so isShowing is checked as well as
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- over it, a dialog shows:");
            for (String text : SDIDevice.shownTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " shows:");
        for (String text : SDIDevice.shownTexts(screen)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out width and height, and createBitmap rejects a
        // zero size, so the view must have been laid out by now.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        // try-with-resources closes the stream even when compress fails; FileOutputStream does not
        // create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- picture saved as " + file.getPath());
    }
}
