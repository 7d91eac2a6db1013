/*
 * Maps rows of sdireleaseartist, each linking one release _id to one artist _id, with static
 * helpers to delete links, test for a link and list a release's artists. Writes use the same
 * application-wide writing flag as SDIRelease: take it with compareAndSet(false, true), retry
 * every 100 ms while it is held, and clear it in finally. getArtistNameForReleaseId builds on
 * getArtistsForRelease and SDIArtist.getById to give a single display name for a release.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;

/**
 * SDIReleaseArtist: A Class with Static functions that models a link between release and artist in the SQLite Database
 */
public class SDIReleaseArtist {
    // Table Name
    public static final String SDIRELEASEARTIST = "sdireleaseartist";

    // Table columns
    public static final String ID = "_id";
    public static final String RELEASEID = "releaseid";
    public static final String ARTISTID = "artistid";

    // Member Variables
    private long _id;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    private long artistId;

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    private long releaseId;

    public long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Inserts one link from releaseId and artistId without checking for an existing pair. The row
     * id from insert is discarded, so this object's _id stays as it was.
     */
    public void save(SQLiteDatabase db, SDIApplication application) {
        ContentValues cv = new ContentValues();
        cv.put(RELEASEID, getReleaseId());
        cv.put(ARTISTID, getArtistId());

        boolean updated = false;
        while (!updated) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    //not already writing
                    db.insert(SDIRELEASEARTIST, ARTISTID, cv);
                    // The flag is released in finally, so an insert that throws does not leave it
                    // set with every later writer waiting forever.
                } finally {
                    application.getWritingToDataBaseFlag().compareAndSet(true, false);
                }
                updated = true;
            } else {
                //already writing, so wait a bit 100 mS
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes every link whose releaseid matches and returns true when at least one row was
     * removed; a closed database returns false without taking the flag.
     */
    public static boolean delete(SQLiteDatabase db, long releaseId, SDIApplication application) {
        // Delete release artists
        if (db.isOpen()) {
            int rowAffected = 0;
            boolean updated = false;
            while (!updated) {
                if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                    try {
                        //not already writing
                        rowAffected = db.delete(SDIRELEASEARTIST, RELEASEID + "=?", new String[]{String.valueOf(releaseId)});
                    } finally {
                        application.getWritingToDataBaseFlag().compareAndSet(true, false);
                    }
                    updated = true;
                } else {
                    //already writing, so wait a bit 100 mS
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (rowAffected != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like delete but matches on artistid, so it removes the artist from every release it
     * was linked to.
     */
    public static boolean deleteForArtist(SQLiteDatabase db, long artistId, SDIApplication application) {
        // Delete release artists for an artist
        if (db.isOpen()) {
            int rowAffected = 0;
            boolean updated = false;
            while (!updated) {
                if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                    try {
                        //not already writing
                        rowAffected = db.delete(SDIRELEASEARTIST, ARTISTID + "=?", new String[]{String.valueOf(artistId)});
                    } finally {
                        application.getWritingToDataBaseFlag().compareAndSet(true, false);
                    }
                    updated = true;
                } else {
                    //already writing, so wait a bit 100 mS
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (rowAffected != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on releaseid, the same condition and result rules as delete.
     */
    public static boolean deleteForRelease(SQLiteDatabase db, long releaseId, SDIApplication application) {
        // Delete release artists for a release
        if (db.isOpen()) {
            int rowAffected = 0;
            boolean updated = false;
            while (!updated) {
                if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                    try {
                        //not already writing
                        rowAffected = db.delete(SDIRELEASEARTIST, RELEASEID + "=?", new String[]{String.valueOf(releaseId)});
                    } finally {
                        application.getWritingToDataBaseFlag().compareAndSet(true, false);
                    }
                    updated = true;
                } else {
                    //already writing, so wait a bit 100 mS
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (rowAffected != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts links for the exact release and artist pair: none gives false, one gives true, and
     * more than one throws IllegalStateException after the cursor is closed in finally. A closed
     * database gives false.
     */
    public static boolean isReleaseArtistLocal(SQLiteDatabase db, long releaseId, long artistId) {
        Cursor c = null;

        if (db.isOpen()) {

            String[] sArgs = {String.valueOf(releaseId), String.valueOf(artistId)};

            try {
                c = db.rawQuery("SELECT *  FROM " + SDIRELEASEARTIST + " WHERE " + RELEASEID + "=? AND " + ARTISTID + "=?", sArgs);

                int count = c.getCount();

                if (count == 0) {
                    //no release artist with this id
                    return false;
                } else if (1 == count) {
                    //one release artist with this id, a local release artist
                    return true;
                } else {
                    throw new IllegalStateException("more than 1 track artist stored with releaseId: " + releaseId + " and artistId: " + artistId);
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return false;
    }

    /**
     * Returns a cursor over only the artistid column of the release's links. releaseId is bound to
     * the ? that appendWhere placed in the WHERE clause. The rows have no set order, and the
     * caller must close the cursor.
     */
    public static Cursor getArtistsForRelease(SQLiteDatabase db, long releaseId) {
        String[] sArgs = {String.valueOf(releaseId)};
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SDIReleaseArtist.SDIRELEASEARTIST);
        queryBuilder.appendWhere(RELEASEID + "=?");
        String[] asColumnsReturn = {SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.ARTISTID};
        return queryBuilder.query(db, asColumnsReturn, null, sArgs, null, null, null);
    }

    /**
     * Starts from the various-artists string resource and replaces it only when the release has
     * exactly one link: with the artist's name if SDIArtist.getById finds the artist, or else with
     * the unknown-artist string. For example, zero or three links both give the various-artists
     * text, and one link to a missing artist id gives the unknown-artist text.
     */
    public static String getArtistNameForReleaseId (SQLiteDatabase db, long releaseId, Context context) {
        String artistName = context.getString(R.string.various_artists);
        Cursor c = null;
        
        try {
            c = getArtistsForRelease(db, releaseId);

            // The count check comes before moveToFirst, so a release with no links never reads a
            // row.
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();

                long id = c.getLong(c.getColumnIndex(ARTISTID));

                SDIArtist a = SDIArtist.getById(id, db);
                if (a != null) {
                    artistName = a.getName();
                } else {
                    artistName = context.getString(R.string.unknown_artist_name);
                }

            }
        } finally {
            // Runs in finally, so the cursor is closed even if SDIArtist.getById throws.
            if (c != null) {
                c.close();
            }
        }

        return artistName;
    }
}
