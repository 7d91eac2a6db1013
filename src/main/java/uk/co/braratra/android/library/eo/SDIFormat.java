/*
 * Maps rows of the format table, each holding a track format's file type, bitrate and DRM flag, to
 * objects and back. save uses the same application-wide writing flag as the other table classes:
 * it spins with 100 ms sleeps and releases the flag in finally. The lookups read without the flag
 * and return -1, false or null when the database is closed. The lookups expect at most one row per
 * sdiId, and isFormatLocal throws once a second row exists.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Database interface class for a tracks format.
 */
public class SDIFormat {

    // Table name
    public static final String SDIFORMAT = "sdiformat";

    // Database fields
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";

    public static final String FILEFORMAT = "fileformat";
    public static final String DRMFREE = "drmfree";
    public static final String BITRATE = "bitrate";

    private long _id;

    private String fileFormat;

    private long sdiId;

    /**
     * drmfree and bitrate stay -1 until set or loaded.
     */
    private int drmfree = -1;

    private int bitrate = -1;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public int getDrmfree() {
        return drmfree;
    }

    public void setDrmfree(int drmfree) {
        this.drmfree = drmfree;
    }

    public long getSdiId() {
        return sdiId;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void save(SQLiteDatabase database, SDIApplication application) {
        ContentValues cv = new ContentValues();
        cv.put(SDIID, getSdiId());
        cv.put(FILEFORMAT, getFileFormat());
        cv.put(BITRATE, getBitrate());
        cv.put(DRMFREE, getDrmfree());

        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    // Always inserts, so saving an sdiId that is already stored creates a
                    // duplicate, and isFormatLocal then throws for it.
                    database.insert(SDIFORMAT, SDIID, cv);
                } finally {
                    application.getWritingToDataBaseFlag().compareAndSet(true, false);
                }
                done = true;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static long getIdForSdiId(SQLiteDatabase database, long sdiId) {
        if (database.isOpen()) {
            // Requires a row with this sdiId to exist, because the cursor is read right after
            // moveToFirst.
            final Cursor rows = database.rawQuery("SELECT " + SDIFormat.ID + "  FROM " + SDIFormat.SDIFORMAT + " WHERE " + SDIFormat.SDIID + "=?", new String[] {
                String.valueOf(sdiId)
            });
            rows.moveToFirst();
            long id = rows.getLong(rows.getColumnIndex(SDIFormat.ID));
            rows.close();
            return id;
        }
        return -1;
    }

    public static boolean isFormatLocal(SQLiteDatabase database, long sdiId) {
        if (database.isOpen()) {
            final Cursor rows = database.rawQuery("SELECT *  FROM " + SDIFORMAT + " WHERE " + SDIID + "=?", new String[] {
                String.valueOf(sdiId)
            });
            // Counts the matches: 0 gives false, 1 gives true, and 2 or more throws
            // IllegalStateException.
            int count = rows.getCount();
            rows.close();
            if (0 == count) {
                return false;
            } else if (1 == count) {
                return true;
            } else {
                throw new IllegalStateException("more than 1 format stored with sdid: " + sdiId);
            }
        }
        return false;
    }

    /**
     * Returns null when the database is closed or no row has this _id.
     */
    public static SDIFormat getById(long id, SQLiteDatabase database) {
        if (database.isOpen()) {
            final Cursor rows = database.rawQuery("SELECT * FROM " + SDIFORMAT + " WHERE " + ID + "=?", new String[] {
                String.valueOf(id)
            });
            rows.moveToFirst();
            if (rows.getCount() == 0) {
                rows.close();
                return null;
            }

            SDIFormat f = new SDIFormat().loadFrom(rows);

            rows.close();

            return f;
        }

        return null;
    }

    /**
     * Returns the first row for this sdiId, or null when the database is closed or nothing
     * matches.
     */
    public static SDIFormat getBySdiId(long sdiId, SQLiteDatabase database) {
        if (database.isOpen()) {
            final Cursor rows = database.rawQuery("SELECT * FROM " + SDIFORMAT + " WHERE " + SDIID + "=?", new String[] {
                String.valueOf(sdiId)
            });
            rows.moveToFirst();
            if (rows.getCount() == 0) {
                rows.close();
                return null;
            }

            SDIFormat f = new SDIFormat().loadFrom(rows);

            rows.close();

            return f;
        }

        return null;
    }

    /**
     * Reads only sdiId, bitrate, drmfree and fileFormat from the current row, which must already
     * be positioned.
     */
    public SDIFormat loadFrom(Cursor c) {
        setSdiId(c.getLong(c.getColumnIndex(SDIID)));
        setBitrate(c.getInt(c.getColumnIndex(BITRATE)));
        setDrmfree(c.getInt(c.getColumnIndex(DRMFREE)));
        setFileFormat(c.getString(c.getColumnIndex(FILEFORMAT)));

        return this;
    }
}
