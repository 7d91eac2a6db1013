/*
 * Copies the body of a URL into a file and returns true only when the whole stream was read and
 * flushed without an exception. After any failure it tries to delete the partly written file.
 */
package uk.co.braratra.android.library.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SDIDownloadMediaHelper {

    public static boolean saveUrlToFile(final String urlString, final String absolutePathTofile) {
        boolean result = false;

        OutputStream output = null;
        InputStream input = null;

        try {
            URL url = new URL(urlString);

            // The file is created or truncated before the connection opens, so a connection
            // failure still creates the file and then deletes it.
            output = new BufferedOutputStream(new FileOutputStream(absolutePathTofile), 1024 * 8);

            URLConnection connection = url.openConnection();
            // Only the read timeout is set; the connect timeout stays at the connection default.
            connection.setReadTimeout(30 * 1000); // 30 seconds
            input = connection.getInputStream();
            byte data[] = new byte[1024];

            int length = 0;

            while ((length = input.read(data)) != -1) {

                output.write(data, 0, length);
            }
            output.flush();

            result = true;

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {

            // result doubles as the success marker that tells the cleanup whether to delete.
            if (!result) {
                File file = new File(absolutePathTofile);
                file.delete();
            }

            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
