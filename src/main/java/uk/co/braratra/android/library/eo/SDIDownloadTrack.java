/*
 * Maps rows of the pending-download table to objects and back, and provides static queries and
 * bulk updates over that table. Every write uses the same guard: it claims the application's
 * shared writing flag with compareAndSet(false, true), sleeps 100 ms between failed tries, and
 * releases the flag in a finally block so a failing statement does not leave it held. Reads take
 * no flag. Progress is stored as an integer state (NEW, SUCCESS or FAILURE), and most queries
 * split rows into SUCCESS and everything else. Several writers also have a variant that runs them
 * on a new thread and discards the result.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Database interface class for downloaded track's.
 */
public class SDIDownloadTrack {

    // Table name
    public static final String SDIDOWNLOADTRACK = "sdidownloadtrack";

    // Database fields
    public static final String ID = "_id";
    /**
     * Rows are found and updated by this column, but it is not unique, so one sdiId can appear on
     * several rows.
     */
    public static final String SDIID = "sdiid";

    public static final String TITLE = "title";
    public static final String DOWNLOADSTATE = "downloadstate";
    /**
     * These values are stored in DOWNLOADSTATE; the queries treat NEW and FAILURE alike as not yet
     * downloaded.
     */
    public static final int DOWNLOAD_STATUS_NEW = 0;
    public static final int DOWNLOAD_STATUS_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_FAILURE = -1;

    public static final String DOWNLOADDATE = "downlaoddate";

    public static final String TRACKID = "trackid";
    public static final String ARTISTS = "artists";
    public static final String SHOULDQUEUEINPLAYER = "shouldqueueinplayer";
    /**
     * Holds the sdiId of the chosen format; -1 means none, the same default used when the upgrade
     * added the column.
     */
    public static final String FORMATSDIID = "formatsdiid";

    private long _id;

    /**
     * Stays -1 until set, as do trackId and formatSdiId.
     */
    private long sdiId = -1;

    /**
     * This boolean is kept as 0 or 1 so it can be written straight into an INTEGER column.
     */
    private int shouldQueueInPlayer = 0;

    /**
     * Starts at 0, which is DOWNLOAD_STATUS_NEW.
     */
    private int downloadState = 0;

    private long downloadDate = 0;

    private String title = "";

    private String artists = "";

    private long trackId = -1;
    
    private long formatSdiId = -1;

    public SDIDownloadTrack() {
    }

    /**
     * sdiId is a boxed Long that is unboxed on assignment, so passing null throws
     * NullPointerException. downloadState stays NEW and formatSdiId stays -1.
     */
    public SDIDownloadTrack(Long sdiId, boolean shouldQueueInPlayer, long trackId, String trackTitle, long downloadDate,
            String artists) {
        this.sdiId = sdiId;
        if (shouldQueueInPlayer) {
            this.shouldQueueInPlayer = 1;
        } else {
            this.shouldQueueInPlayer = 0;
        }
        this.trackId = trackId;
        title = trackTitle;
        this.downloadDate = downloadDate;
        this.artists = artists;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getSdiId() {
        return sdiId;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public int getShouldQueueInPlayer() {
        return shouldQueueInPlayer;
    }

    public void setShouldQueueInPlayer(int shouldQueueInPlayer) {
        this.shouldQueueInPlayer = shouldQueueInPlayer;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtists() {
        return artists;
    }

    public void setArtists(String artists) {
        this.artists = artists;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getFormatSdiId() {
        return formatSdiId;
    }

    public void setFormatSdiId(long formatSdiId) {
        this.formatSdiId = formatSdiId;
    }

    /**
     * Returns null when the database is closed or no row has this sdiId.
     */
    public static SDIDownloadTrack getDownloadTrackForSdiId(SQLiteDatabase database, long sdiId) {
        if (database.isOpen()) {
            // When duplicates exist, only the first row the cursor yields is loaded.
            final Cursor rows = database.rawQuery("SELECT * FROM " + SDIDOWNLOADTRACK + " WHERE " + SDIID + "=?", new String[] {
                String.valueOf(sdiId)
            });
            try {
                if (rows.moveToFirst()) {
                    SDIDownloadTrack dt = new SDIDownloadTrack().loadFrom(rows);
                    rows.close();
                    return dt;
                }
            } finally {
                if (rows != null) {
                    rows.close();
                }
            }
        }
        return null;
    }

    public static boolean hasUnsuccessfulDownloadTracks(SQLiteDatabase database) {
        Cursor rows = null;
        try {
            // NEW and FAILURE rows both match, since the filter excludes only SUCCESS.
            rows = database.rawQuery("SELECT " + ID + " FROM " + SDIDOWNLOADTRACK + " WHERE " + DOWNLOADSTATE + "!=" + DOWNLOAD_STATUS_SUCCESS, null);
            rows.moveToFirst();
            return rows.getCount() != 0;
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
    }

    /**
     * Runs deleteAll on a new thread and returns at once; the boolean result is discarded, so
     * callers cannot tell whether rows were removed.
     */
    public static void deleteAllInNewThread(final SQLiteDatabase database, final SDIApplication application) {
        new Thread() {
            public void run() {
                deleteAll(database, application);
            }
        }.start();
    }

    /**
     * @return boolean true if any rows were deleted
     */
    public static boolean deleteAll(SQLiteDatabase database, SDIApplication application) {
        boolean result = false;
        boolean done = false;

        // Busy-waits until the shared flag is claimed; an interrupt is printed and the loop keeps
        // retrying.
        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    if (database.isOpen()) {
                        // A null where clause deletes every row. If the database was closed,
                        // result stays false even though the flag was taken and released.
                        result = 0 != database.delete(SDIDOWNLOADTRACK, null, null);
                    }
                    // The flag is released in finally, so waiting writers can proceed even when
                    // the delete throws.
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

        return result;
    }
    
    /**
     * Returns before the delete runs, so rows may still be present right after this call.
     */
    public static void deleteCompletedInNewThread(final SQLiteDatabase database, final SDIApplication application) {
        new Thread() {
            public void run() {
                deleteCompleted(database, application);
            }
        }.start();
    }
    
    /**
     * Removes only rows in the SUCCESS state, leaving NEW and FAILURE rows in place.
     */
    public static void deleteCompleted(SQLiteDatabase database, SDIApplication application) {
        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    database.delete(SDIDOWNLOADTRACK, DOWNLOADSTATE+"="+SDIDownloadTrack.DOWNLOAD_STATUS_SUCCESS, null);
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

    /**
     * Reads columns by name, so column order in the query does not matter.
     */
    public SDIDownloadTrack loadFrom(Cursor c) {
        // The cursor must be positioned on a row and include every column read here, which the
        // SELECT * queries in this class provide.
        set_id(c.getLong(c.getColumnIndex(ID)));
        setSdiId(c.getLong(c.getColumnIndex(SDIID)));
        setTrackId(c.getLong(c.getColumnIndex(SDIDownloadTrack.TRACKID)));
        setArtists(c.getString(c.getColumnIndex(SDIDownloadTrack.ARTISTS)));
        setTitle(c.getString(c.getColumnIndex(SDIDownloadTrack.TITLE)));
        setDownloadDate(c.getLong(c.getColumnIndex(SDIDownloadTrack.DOWNLOADDATE)));
        setDownloadState(c.getInt(c.getColumnIndex(SDIDownloadTrack.DOWNLOADSTATE)));
        setShouldQueueInPlayer(c.getInt(c.getColumnIndex(SDIDownloadTrack.SHOULDQUEUEINPLAYER)));
        setFormatSdiId(c.getLong(c.getColumnIndex(SDIDownloadTrack.FORMATSDIID)));

        return this;
    }

    /**
     * Inserts a new row rather than updating; calling it twice for the same sdiId stores two rows.
     */
    public void save(SQLiteDatabase database, SDIApplication application) {
        // The values are gathered before the flag is taken, so only the insert itself holds it.
        ContentValues cv = new ContentValues();
        cv.put(SDIID, getSdiId());
        cv.put(TITLE, getTitle());
        cv.put(ARTISTS, getArtists());
        cv.put(TRACKID, getTrackId());
        cv.put(DOWNLOADSTATE, getDownloadState());
        cv.put(SHOULDQUEUEINPLAYER, getShouldQueueInPlayer());
        cv.put(DOWNLOADDATE, getDownloadDate());
        cv.put(FORMATSDIID, getFormatSdiId());

        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    // SDIID is passed as the null-column hack, which lets SQLite insert a row even
                    // when the values are empty.
                    database.insert(SDIDOWNLOADTRACK, SDIID, cv);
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

    /**
     * Writes every field to all rows whose sdiId equals this object's, not just the row with this
     * _id; _id itself is not written.
     */
    public void update(SQLiteDatabase database, SDIApplication application) {
        ContentValues cv = new ContentValues();
        cv.put(SDIID, getSdiId());
        cv.put(TITLE, getTitle());
        cv.put(ARTISTS, getArtists());
        cv.put(TRACKID, getTrackId());
        cv.put(DOWNLOADSTATE, getDownloadState());
        cv.put(SHOULDQUEUEINPLAYER, getShouldQueueInPlayer());
        cv.put(DOWNLOADDATE, getDownloadDate());
        cv.put(FORMATSDIID, getFormatSdiId());

        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    database.update(SDIDOWNLOADTRACK, cv, SDIID + "=?", new String[] {
                        String.valueOf(getSdiId())
                    });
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

    /**
     * Returns an open cursor that the caller must close, or null when the database is closed.
     */
    public static Cursor getAllDownloadTracks(SQLiteDatabase database) {
        Cursor rows = null;
        if (database.isOpen()) {
            rows = database.rawQuery("SELECT * FROM " + SDIDOWNLOADTRACK, null);
        }

        return rows;
    }
    
    public static void setAllDownloadTracksStateFail(SQLiteDatabase database, SDIApplication application) {
        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(DOWNLOADSTATE, DOWNLOAD_STATUS_FAILURE);
                    // Turns every unfinished row into FAILURE; for example, a NEW row with state 0
                    // becomes -1, and SUCCESS rows are left alone.
                    database.update(SDIDOWNLOADTRACK, cv, DOWNLOADSTATE+"!=?", new String[] {String.valueOf(DOWNLOAD_STATUS_SUCCESS)});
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

    public static Cursor getAllDownloadTracksReversed(SQLiteDatabase database) {
        Cursor rows = null;
        if (database.isOpen()) {
            // Sorting by descending _id lists the most recently inserted rows first, because
            // AUTOINCREMENT ids only grow.
            rows = database.rawQuery("SELECT * FROM " + SDIDOWNLOADTRACK + " ORDER BY " + ID + " DESC", null);
        }

        return rows;
    }

    public static void deleteInNewThread(final SQLiteDatabase database, final long trackId, final SDIApplication application) {
        new Thread() {
            public void run() {
                delete(database, trackId, application);
            }
        }.start();
    }

    public static boolean delete(SQLiteDatabase database, long trackId, SDIApplication application) {
        // Returns false at once, without waiting or deleting, when the database is closed or
        // locked by any thread.
        if (database.isDbLockedByOtherThreads() || database.isDbLockedByCurrentThread() || !database.isOpen()) {
            return false;
        }
        int rows = 0;

        boolean done = false;

        while (!done) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    // Matches on trackId rather than sdiId, so every pending download for that
                    // track is removed.
                    rows = database.delete(SDIDOWNLOADTRACK, TRACKID + "=?", new String[] {
                        String.valueOf(trackId)
                    });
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

        return rows != 0;
    }

    /**
     * Counts NEW and FAILURE rows; returns 0 when none match or the database is closed.
     */
    public static int getCountOfDownloadTracksNotDownloaded(SQLiteDatabase database) {
        Cursor rows = null;
        if (database.isOpen()) {
            try {
                rows = database.rawQuery("SELECT " + ID + " FROM " + SDIDOWNLOADTRACK + " WHERE " + DOWNLOADSTATE + "!=" + DOWNLOAD_STATUS_SUCCESS, null);
                rows.moveToFirst();
                int c = rows.getCount();
                if (c > 0) {
                    return c;
                }
            } finally {
                if (rows != null) {
                    rows.close();
                }
            }
        }

        return 0;
    }
}
