package uk.co.braratra.android.library;

import android.content.Context;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the screens and services.
 */
public class SDIHelper {

    /**
     * The name of the app's own settings file, which holds the tokens, the sort choices and the
     * other values the screens and services share.
     */
    public static String getApplicationPreferencesString(Context context) {
        // Every caller gets this one name whatever the context, so all screens and services read
        // and write the same file.
        return "SDISettings";
    }

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives "".
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // read returns -1 only at the end of the stream, so a read of zero bytes just goes round
        // again.
        while ((length = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Null gives false. Spaces around the address are trimmed before matching, so they do not make
     * it invalid.
     */
    public static boolean validEmailAddress(String emailAddress) {
        return emailAddress != null && Patterns.EMAIL_ADDRESS.matcher(emailAddress.trim()).matches();
    }
}
