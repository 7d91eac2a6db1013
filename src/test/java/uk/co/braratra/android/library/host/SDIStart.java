package uk.co.braratra.android.library.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app at its launcher activity, prints the texts on its screen and saves
 * a picture of it as target/start.png. Run it with `mvn test -Dtest=SDIStart`; -Dstorage=removed
 * starts it without storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDIStart {

    @Test
    public void start() throws Exception {
        SDIDevice device = new SDIDevice(!"removed".equals(System.getProperty("storage")));
        Activity activity = device.launch().get();
        show(activity, "start");
    }

    static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " shows:");
        for (String text : SDIDevice.shownTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- picture saved as " + file.getPath());
    }
}
