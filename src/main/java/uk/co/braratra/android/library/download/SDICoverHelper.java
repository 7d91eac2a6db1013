/*
 * Builds cover image paths on external storage and decodes covers at a reduced size. The four path
 * builders share one layout: <external storage>/<app_name>/<cover_folder_name>/, then an optional
 * "L" for local releases, a ten-digit zero-padded id, an underscore, a pixel size and ".jpg". The
 * size comes from getListCoverSize for list covers and from getCoverSize for full covers, so the
 * same id yields different files for the two uses. getScaledBitmapForFile picks a power-of-two
 * sample size against the list cover size.
 */
package uk.co.braratra.android.library.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import uk.co.braratra.android.R;

public class SDICoverHelper
{

    /**
     * Pads to at least ten characters without truncating, so 42 gives "0000000042" and -42 gives
     * "-000000042".
     */
    public static String padLeft(long value)
    {
        return String.format("%010d", value);
    }

    /**
     * Returns 100 for high density and 50 for every other density, medium included.
     */
    public static int getListCoverSize(int density) {

        if (   (density == DisplayMetrics.DENSITY_HIGH)) {

            return 100;

        }
        else if  ((density == DisplayMetrics.DENSITY_MEDIUM)) {

            return 50;
        }

        return 50;
    }

    /**
     * For example, release 42 at high density gives ".../0000000042_100.jpg".
     */
    public static String getListCoverFilenameForReleaseSdiId(Context context, long releaseId, int density) {

        StringBuffer coverFilename = new StringBuffer();

        coverFilename.append(Environment.getExternalStorageDirectory());
        coverFilename.append(File.separator+context.getString(R.string.app_name) + File.separator + context.getString(R.string.cover_folder_name));
        coverFilename.append(File.separator);
        coverFilename.append(padLeft(releaseId));
        coverFilename.append("_");
        coverFilename.append(getListCoverSize(density));
        coverFilename.append(".jpg");

        return coverFilename.toString();
    }

    /**
     * The "L" before the padded id keeps local covers apart from downloaded ones that have the
     * same number. For example, local id 7 at medium density gives ".../L0000000007_50.jpg".
     */
    public static String getListCoverFilenameForLocalReleaseId(Context context, long localId, int density) {

        StringBuffer coverFilename = new StringBuffer();

        coverFilename.append(Environment.getExternalStorageDirectory());
        coverFilename.append(File.separator + context.getString(R.string.app_name) + File.separator + context.getString(R.string.cover_folder_name));

        coverFilename.append(File.separator + "L");

        coverFilename.append(padLeft(localId));
        coverFilename.append("_");
        coverFilename.append(getListCoverSize(density));
        coverFilename.append(".jpg");

        return coverFilename.toString();
    }

    /**
     * Returns 350 for every density.
     */
    public static int getCoverSize(int density) {

        if (   (density == DisplayMetrics.DENSITY_HIGH)) {
            return 350;
        }

        return 350;
    }

    /**
     * Full-size local cover path, for example ".../L0000000007_350.jpg".
     */
    public static String getCoverFilenameForLocalReleaseId(Context context, long localId, int density) {

        StringBuffer coverFilename = new StringBuffer();

        coverFilename.append(Environment.getExternalStorageDirectory());
        coverFilename.append(File.separator + context.getString(R.string.app_name) + File.separator + context.getString(R.string.cover_folder_name));

        coverFilename.append(File.separator + "L");

        coverFilename.append(padLeft(localId));
        coverFilename.append("_");
        coverFilename.append(getCoverSize(density));
        coverFilename.append(".jpg");

        return coverFilename.toString();
    }

    /**
     * Full-size cover path without the "L", for example ".../0000000042_350.jpg".
     */
    public static String getCoverFilenameForReleaseSdiId(Context context, long releaseId, int density) {

        StringBuffer coverFilename = new StringBuffer();

        coverFilename.append(Environment.getExternalStorageDirectory());
        coverFilename.append(File.separator+context.getString(R.string.app_name) + File.separator + context.getString(R.string.cover_folder_name));
        coverFilename.append(File.separator);
        coverFilename.append(padLeft(releaseId));
        coverFilename.append("_");
        coverFilename.append(getCoverSize(density));
        coverFilename.append(".jpg");

        return coverFilename.toString();
    }


    /**
     * Decodes in two passes, first reading only the dimensions and then decoding with a sample
     * size. Returns null when the file is missing or cannot be decoded. Other IO errors reach the
     * caller.
     */
    public static Bitmap getScaledBitmapForFile(File file, int density)
        throws IOException
    {

        Bitmap bitmap = null;

        int inSampleSize = 1;
        int destSize = getListCoverSize(density);

        try {
            BitmapFactory.Options outOptions = new BitmapFactory.Options();

            outOptions.inJustDecodeBounds = true;
            // The bounds pass reads the stream, so the stream is closed and a new one is opened
            // for the real decode.
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, outOptions);
            boundsStream.close();
            // Images that already fit within destSize keep inSampleSize 1.
            if (outOptions.outHeight > destSize || outOptions.outWidth > destSize) {

                // The sample size is 2 raised to the rounded log base one-half of destSize divided
                // by the longer side. With destSize 100 and 800x600, the ratio 0.125 gives
                // exponent 3 and a sample size of 8, which decodes to about 100x75. With a
                // 300-pixel side, 1.585 rounds to 2 and gives a sample size of 4, which decodes to
                // 75 pixels, below destSize.
                inSampleSize = (int)Math.pow(2, (int) Math.round(Math.log((double)destSize / (double)Math.max(outOptions.outHeight, outOptions.outWidth)) / Math.log(0.5)));
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            FileInputStream stream = new FileInputStream(file);
            // decodeStream returns null when the data is not a decodable image.
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        }
        catch (FileNotFoundException e) {
            // file not found
        }

        return bitmap;
    }
}
