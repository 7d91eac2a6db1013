/*
 * Finds where a track's audio file lives and whether it is there. getTrackFilename chooses between
 * a scan of a folder on external storage and a MediaStore lookup, and isTrackOnSDCard reduces that
 * path to a boolean. getTrackSdiIdForLocalFile goes the other way, from a path fragment to a
 * MediaStore row id. The class keeps no state, so each call reads storage or the content resolver
 * again.
 */
package uk.co.braratra.android.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FilenameFilter;

import nz.co.lindesay.common.text.LEStringHelper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDITrackHelper
{

    /**
     * Resolves a track's file path, or returns "" when none is found. Type 0 searches the app's
     * track folder on external storage by filename prefix; type 1 asks MediaStore for the DATA
     * column of the row whose _ID equals trackSdiId. Any other trackType returns "". trackId is
     * not used.
     */
    public static String getTrackFilename(Context context, String trackTitle, long trackId, long trackSdiId, int trackType)
    {

        if (trackType == SDITrack.TRACK_TYPE_7DI) {

            // The prefix is the filtered track title, an underscore, the track's sdi id and the dot
            // of the extension, so track 12 does not match "..._123".
            String searchKey = LEStringHelper.stringToDigitsAndLatinCharacters(trackTitle) +
                    "_" + Long.toString(trackSdiId) + ".";

            // Only a prefix test is applied, so any extension after the dot matches.
            FilenameFilter filter = new MusicFilenameFilter(searchKey);

            // The folder is <external storage>/<app_name>/<track_folder_name>, and both names come
            // from string resources, so changing those resources changes where tracks are searched
            // for.
            final File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + context.getString(R.string.app_name) +
                    File.separator + context.getString(R.string.track_folder_name));

            // File.list returns null when the folder is missing or cannot be read, and that case
            // falls through to the empty-string return.
            final String[] list = directory.list(filter);

            if (null != list && 0 != list.length) {

                // When several files share the prefix the first entry wins, and File.list promises
                // no order.
                return directory.getAbsolutePath() + File.separator + list[0];
            }
        }
        else if (trackType == SDITrack.TRACK_TYPE_LOCAL) {

            ContentResolver contentResolver = context.getContentResolver();

            String[]  projection = new String[]{ MediaStore.Audio.Media.DATA };

            String selection = MediaStore.MediaColumns._ID + "=?";

            // The id is passed as a bound argument to the "_ID=?" selection rather than written
            // into the SQL text.
            String[] selectionArgs = new String[] { String.valueOf(trackSdiId) };
            String sortOrder = null;

            Cursor cursor = null;

            try {

                cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                // A null cursor or an empty result skips the return and ends with "".
                if (   (null != cursor)
                    && (cursor.moveToFirst())
                    && (!cursor.isAfterLast()) )
                {
                    // The DATA value can be null, which is why isTrackOnSDCard checks for null as
                    // well as empty.
                    return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                }
            }
            finally {
                // Closing in finally releases the cursor even when the return inside the try is
                // taken.
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return "";
    }

    /**
     * Accepts a file name when it starts with the given prefix; a null prefix would make
     * startsWith throw.
     */
    public static class MusicFilenameFilter
            implements java.io.FilenameFilter
    {

        String prefix = "";

        public MusicFilenameFilter(String prefix)
        {
            this.prefix = prefix;
        }

        public boolean accept(File dir, String name)
        {
            return name.startsWith(prefix);
        }

    }

    /**
     * True when getTrackFilename finds a path. For local tracks this only means MediaStore holds a
     * DATA value; the file itself is not checked.
     */
    public static boolean isTrackOnSDCard(Context context, String trackTitle, long trackId, long trackSdiId, int trackType)
    {

        String filename = getTrackFilename(context, trackTitle, trackId, trackSdiId, trackType);
        return ((null != filename) && (0 != filename.length()));
    }

    /**
     * Returns the MediaStore _ID of the first audio row whose DATA contains file anywhere, or -1
     * when none does. Because of the LIKE with wildcards on both sides, "song.mp3" also matches
     * "/x/mysong.mp3", and any % or _ inside file acts as a wildcard.
     */
    public static long getTrackSdiIdForLocalFile(Context context, String file)
    {

        ContentResolver contentResolver = context.getContentResolver();

        String[]  projection = new String[]{

                MediaStore.Audio.Media._ID
        };

        String selection = MediaStore.MediaColumns.DATA + " LIKE ?";

        String[] selectionArgs = new String[] { "%" + file + "%" };
        String sortOrder = null;

        Cursor cursor = null;

        try {

            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            if (        (null != cursor)
                    &&  (cursor.moveToFirst())
                    &&  (!cursor.isAfterLast()) )
            {
                return cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            }

            // Returned when the query gives a null cursor or no rows; the finally block still
            // closes the cursor.
            return -1;
        }
        finally {

            if (null != cursor) {
                cursor.close();
            }
        }
    }
}
