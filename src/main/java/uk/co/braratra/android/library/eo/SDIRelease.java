/*
 * Maps one row of the sdirelease table to a mutable object and provides static queries and writes
 * for that table. An instance is filled by setters or by loadFrom from a cursor holding every
 * column, then written with save (insert) or update, while static helpers query, delete or reset
 * rows without an instance. Every write first takes the application's shared writing flag by
 * flipping it from false to true, retries every 100 ms while another writer holds it, and clears
 * it in a finally block, so writes through these classes run one at a time. The list queries join
 * sdiartist and sdireleaseartist and hand back open cursors that the caller must close.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import uk.co.braratra.android.library.SDIApplication;

/**
 * SDIRelease: A Class with Static functions that models a release in the SQLite Database
 */
public class SDIRelease {

    // Table Name
    public static final String SDIRELEASE = "sdirelease";

    // Table columns
    public static final String ID = "_id";
    /**
     * These names serve both as ContentValues keys in save and update and as the names loadFrom
     * reads, so each must match a column of the table.
     */
    public static final String TITLE = "title";
    public static final String SDIID = "sdiid";
    public static final String VERSION = "version";
    public static final String  TYPE = "type";
    public static final String IMAGE = "image";
    public static final String URL = "url";
    public static final String ISDOWNLOADEDFLAG = "isdownloadedflag";
    public static final String RELEASETYPE = "releasetype";
    public static final String PURCHASEDATE = "purchasedate";
    public static final String DOWNLOADDATE = "downloaddate";
    public static final String HASMULTIPLEARTISTSFLAG = "hasmultipleartistsflag";

    // Values
    public static final int RELEASE_TYPE_7DI = 0;
    public static final int RELEASE_TYPE_LOCAL = 1;

    // Member Variables
    private long _id;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    /**
     * String fields start as "" rather than null, so an object saved without calling the setters
     * writes empty strings.
     */
    private String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private long sdiId;

    public long getSdiId() {
        return sdiId;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public int getIsDownloadedFlag() {
        return isDownloadedFlag;
    }

    public void setIsDownloadedFlag(int isDownloadedFlag) {
        this.isDownloadedFlag = isDownloadedFlag;
    }

    private String version = "";

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String type = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private String image = "";

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * New objects default to RELEASE_TYPE_7DI, so a local release needs
     * setReleaseType(RELEASE_TYPE_LOCAL) before save, or it will appear in the 7DI-only queries.
     */
    private int releaseType = RELEASE_TYPE_7DI;

    public int getReleaseType() {
        return releaseType;
    }

    public void setReleaseType(int releaseType) {
        this.releaseType = releaseType;
    }

    private String url = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Defaults to 0; resetDownloadFlag writes 0 back to this column for every type-0 row.
     */
    private int isDownloadedFlag = 0;

    /**
     * Date fields default to 0, and the by-date queries sort descending, so a row whose date was
     * never set sorts last.
     */
    private long purchaseDate = 0;

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    private long downloadDate = 0;

    private int hasMultipleArtistsFlag = 0;

    public int getHasMultipleArtistsFlag() {
        return hasMultipleArtistsFlag;
    }

    public void setHasMultipleArtistsFlag(int hasMultipleArtistsFlag) {
        this.hasMultipleArtistsFlag = hasMultipleArtistsFlag;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    /**
     * Returns one row per release-artist pair by joining the three tables through
     * sdireleaseartist. A release linked to two artists therefore appears twice, and a release
     * with no link does not appear. When showLocalMusic is false, a second condition keeps only
     * rows whose releasetype is 0. Rows are sorted by title ascending, and the cursor stays open
     * for the caller to close.
     */
    public static Cursor getAllReleasesTitleArtistNameByTitle(SQLiteDatabase db, boolean showLocalMusic) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SDIRELEASE + ",sdiartist," + SDIReleaseArtist.SDIRELEASEARTIST);
        queryBuilder.appendWhere(SDIRELEASE + "." + SDIRelease.ID + "=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.RELEASEID
                + " AND sdiartist._id=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.ARTISTID);

        // appendWhere concatenates text onto the join condition added above, so the leading " AND
        // " is needed to keep the WHERE clause valid.
        if(!showLocalMusic) {
            queryBuilder.appendWhere(" AND " + SDIRELEASE + "." + RELEASETYPE + "=" + SDIRelease.RELEASE_TYPE_7DI + "");
        }

        String[] asColumnsReturn = {SDIRELEASE + "." + SDIRelease.TITLE,
                "sdiartist.name",
                "sdiartist._id",
                SDIRELEASE + "." + SDIRelease.ID,
                SDIRELEASE + "." + SDIRelease.SDIID,
                SDIRELEASE + "." + SDIRelease.RELEASETYPE,
                SDIRELEASE + "." + SDIRelease.ISDOWNLOADEDFLAG,
                SDIRELEASE + "." + SDIRelease.HASMULTIPLEARTISTSFLAG
        };

        return queryBuilder.query(db, asColumnsReturn, null, null, null, null, SDIRELEASE + "." + SDIRelease.TITLE + " ASC");

    }

    /**
     * Uses the same join and local-music filter as the by-title query, adds the downloaddate
     * column and sorts newest first; releases still at the default 0 come last.
     */
    public static Cursor getAllReleasesTitleArtistNameByDownloadDate(SQLiteDatabase db, boolean showLocalMusic) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SDIRELEASE + ",sdiartist," + SDIReleaseArtist.SDIRELEASEARTIST);
        queryBuilder.appendWhere(SDIRELEASE + "." + SDIRelease.ID + "=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.RELEASEID
                + " AND sdiartist._id=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.ARTISTID);

        if(!showLocalMusic) {
            queryBuilder.appendWhere(" AND " + SDIRELEASE + "." + RELEASETYPE + "=" + SDIRelease.RELEASE_TYPE_7DI + "");
        }

        String[] asColumnsReturn = {SDIRELEASE + "." + SDIRelease.TITLE,
                "sdiartist.name",
                "sdiartist._id",
                SDIRELEASE + "." + SDIRelease.ID,
                SDIRELEASE + "." + SDIRelease.SDIID,
                SDIRELEASE + "." + SDIRelease.RELEASETYPE,
                SDIRELEASE + "." + SDIRelease.ISDOWNLOADEDFLAG,
                SDIRELEASE + "." + SDIRelease.DOWNLOADDATE,
                SDIRELEASE + "." + SDIRelease.HASMULTIPLEARTISTSFLAG
        };

        return queryBuilder.query(db, asColumnsReturn, null, null, null, null, SDIRELEASE + "." + SDIRelease.DOWNLOADDATE + " DESC");

    }

    /**
     * Same as the download-date variant, but selects and sorts by purchasedate descending.
     */
    public static Cursor getAllReleasesTitleArtistNameByPurchaseDate(SQLiteDatabase db, boolean showLocalMusic) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SDIRELEASE + ",sdiartist," + SDIReleaseArtist.SDIRELEASEARTIST);
        queryBuilder.appendWhere(SDIRELEASE + "." + SDIRelease.ID + "=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.RELEASEID
                + " AND sdiartist._id=" + SDIReleaseArtist.SDIRELEASEARTIST + "." + SDIReleaseArtist.ARTISTID);

        if(!showLocalMusic) {
            queryBuilder.appendWhere(" AND " + SDIRELEASE + "." + RELEASETYPE + "=" + SDIRelease.RELEASE_TYPE_7DI + "");
        }

        String[] asColumnsReturn = {SDIRELEASE + "." + SDIRelease.TITLE,
                "sdiartist.name",
                "sdiartist._id",
                SDIRELEASE + "." + SDIRelease.ID,
                SDIRELEASE + "." + SDIRelease.SDIID,
                SDIRELEASE + "." + SDIRelease.RELEASETYPE,
                SDIRELEASE + "." + SDIRelease.ISDOWNLOADEDFLAG,
                SDIRELEASE + "." + SDIRelease.PURCHASEDATE,
                SDIRELEASE + "." + SDIRelease.HASMULTIPLEARTISTSFLAG
        };

        return queryBuilder.query(db, asColumnsReturn, null, null, null, null, SDIRELEASE + "." + SDIRelease.PURCHASEDATE + " DESC");

    }

    /**
     * Reads only sdirelease rows with releasetype 0 and skips the artist join, so each release
     * appears once; with no ORDER BY, row order is whatever SQLite returns.
     */
    public static Cursor getAllLockerReleases(SQLiteDatabase db) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SDIRELEASE);
        queryBuilder.appendWhere(SDIRELEASE + "." + RELEASETYPE + "=" + SDIRelease.RELEASE_TYPE_7DI + "");

        String[] asColumnsReturn = {SDIRELEASE + "." + ID,
                SDIRELEASE + "." + SDIRelease.DOWNLOADDATE,
                SDIRELEASE + "." + SDIRelease.PURCHASEDATE,
                SDIRELEASE + "." + SDIRelease.ISDOWNLOADEDFLAG
        };

        return queryBuilder.query(db, asColumnsReturn, null, null, null, null, null);
    }

    /**
     * Binds id as a string argument and returns null when no row matches; otherwise it returns a
     * new object filled by loadFrom from the first row. The cursor is closed in finally only after
     * loadFrom has copied every value.
     */
    public static SDIRelease getById(long id, SQLiteDatabase db) {
        Cursor c = null;

        String[] sArgs = {String.valueOf(id)};

        try {
            c = db.rawQuery("SELECT * FROM " + SDIRELEASE + " WHERE " + ID + "=?", sArgs);

            // Positions the cursor on the first row for loadFrom; with zero rows the count check
            // returns null before any column is read.
            c.moveToFirst();

            if (c.getCount() == 0) {
                return null;
            } else {
                return new SDIRelease().loadFrom(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Copies every column of the cursor's current row by name, so the cursor must sit on a row and
     * contain all twelve columns, as SELECT * gives; the list-query cursors lack several of them,
     * url among them. Returns this so getById can chain it.
     */
    public SDIRelease loadFrom(Cursor c) {
        set_id(c.getLong(c.getColumnIndex(ID)));
        setUrl(c.getString(c.getColumnIndex(URL)));
        setTitle(c.getString(c.getColumnIndex(TITLE)));
        setSdiId(c.getLong(c.getColumnIndex(SDIID)));
        setVersion(c.getString(c.getColumnIndex(VERSION)));
        setType(c.getString(c.getColumnIndex(TYPE)));
        setImage(c.getString(c.getColumnIndex(IMAGE)));
        setIsDownloadedFlag(c.getInt(c.getColumnIndex(ISDOWNLOADEDFLAG)));
        setReleaseType(c.getInt(c.getColumnIndex(RELEASETYPE)));
        setDownloadDate(c.getLong(c.getColumnIndex(DOWNLOADDATE)));
        setPurchaseDate(c.getLong(c.getColumnIndex(PURCHASEDATE)));
        setHasMultipleArtistsFlag(c.getInt(c.getColumnIndex(HASMULTIPLEARTISTSFLAG)));

        return this;
    }

    /**
     * Inserts a new row from the current fields and leaves _id out so SQLite assigns it. It
     * returns the id from insert, which is -1 on failure. The object's own _id is not set from the
     * result, so a caller that later uses update must first call set_id with the returned value,
     * because update matches on _id.
     */
    public long save(SQLiteDatabase db, SDIApplication application) {
        long releaseId = -1;

        ContentValues cv = new ContentValues();
        cv.put(SDIID, getSdiId());
        cv.put(TITLE, getTitle());
        cv.put(IMAGE, getImage());
        cv.put(URL, getUrl());
        cv.put(TYPE, getType());
        cv.put(VERSION, getVersion());
        cv.put(ISDOWNLOADEDFLAG, getIsDownloadedFlag());
        cv.put(RELEASETYPE, getReleaseType());
        cv.put(DOWNLOADDATE, getDownloadDate());
        cv.put(PURCHASEDATE, getPurchaseDate());
        cv.put(HASMULTIPLEARTISTSFLAG, getHasMultipleArtistsFlag());

        boolean updated = false;
        while (!updated) {
            // compareAndSet(false, true) succeeds for only one thread at a time; every other
            // caller sleeps 100 ms and tries again, with no limit on attempts.
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    //not already writing
                    releaseId = db.insert(SDIRELEASE, SDIID, cv);
                    // The flag must be released after the insert or every later writer spins forever,
                    // so the release is in finally and also runs if insert throws.
                } finally {
                    application.getWritingToDataBaseFlag().compareAndSet(true, false);
                }
                updated = true;
            } else {
                //already writing, so wait a bit 100 mS
                try {
                    // An interrupt is only printed; the loop keeps going until the flag is won.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return releaseId;
    }

    /**
     * Rewrites all columns of the row whose sdiid and _id both equal this object's values; if no
     * row matches, nothing changes, and the count from db.update is discarded. It uses the same
     * flag protocol as save.
     */
    public void update(final SQLiteDatabase db, final SDIApplication application) {
        ContentValues cv = new ContentValues();
        cv.put(SDIID, getSdiId());
        cv.put(TITLE, getTitle());
        cv.put(IMAGE, getImage());
        cv.put(URL, getUrl());
        cv.put(TYPE, getType());
        cv.put(VERSION, getVersion());
        cv.put(ISDOWNLOADEDFLAG, getIsDownloadedFlag());
        cv.put(RELEASETYPE, getReleaseType());
        cv.put(DOWNLOADDATE, getDownloadDate());
        cv.put(PURCHASEDATE, getPurchaseDate());
        cv.put(HASMULTIPLEARTISTSFLAG, getHasMultipleArtistsFlag());

        boolean updated = false;
        while (!updated) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    //not already writing
                    db.update(SDIRELEASE, cv, SDIID + "=? AND " + SDIRelease.ID + "=?", new String[]{String.valueOf(getSdiId()), String.valueOf(get_id())});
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
     * Returns at once and runs update on a new thread. The ContentValues are built on that thread,
     * so field changes made after this call but before the thread runs may also be written. The
     * caller gets no signal when the write finishes.
     */
    public void updateInNewThread(final SQLiteDatabase db, final SDIApplication application) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Update release in db
                update(db, application);
            }
        };
        t.start();
    }

    /**
     * Removes only the sdirelease row with the given _id; its links in sdireleaseartist stay until
     * SDIReleaseArtist deletes them. Returns true when a row was deleted, and false when none
     * matched or the database is closed; in the closed case the flag is never taken.
     */
    public static boolean delete(SQLiteDatabase db, long id, SDIApplication application) {
        // Delete release
        if (db.isOpen()) {
            int rowAffected = 0;
            boolean updated = false;
            while (!updated) {
                if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                    try {
                        //not already writing
                        rowAffected = db.delete(SDIRELEASE, ID + "=?", new String[]{String.valueOf(id)});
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
     * Sets isdownloadedflag and downloaddate to 0 in every type-0 row in one statement; rows of
     * other types keep their values.
     */
    public static void resetDownloadFlag(SQLiteDatabase db, SDIApplication application) {
        ContentValues cv = new ContentValues();
        cv.put(ISDOWNLOADEDFLAG, 0);
        cv.put(DOWNLOADDATE, 0);

        boolean updated = false;
        while (!updated) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, true)) {
                try {
                    //not already writing
                    db.update(SDIRELEASE, cv, RELEASETYPE + "=?", new String[]{String.valueOf(SDIRelease.RELEASE_TYPE_7DI)});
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
     * Looks up the _id of the row with the given sdiid and releasetype. Returns -1 when the
     * database is closed or no row matches, and the first row's id when several match.
     */
    public static long getIdForSdiIdAndType(SQLiteDatabase db, long sdiId, int releaseType) {
        Cursor c = null;
        long id = -1;

        if (db.isOpen()) {

            String[] sArgs = {String.valueOf(sdiId), String.valueOf(releaseType)};

            try {
                c = db.rawQuery("SELECT " + ID + "  FROM " + SDIRELEASE + " WHERE " + SDIID + "=? AND " + RELEASETYPE + "=?", sArgs);

                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndex(ID));
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return id;
    }

    /**
     * Counts rows with the given sdiid and releasetype: zero gives false, exactly one gives true,
     * and two or more throw IllegalStateException after finally has closed the cursor. A closed
     * database also gives false.
     */
    public static boolean isReleaseLocal(SQLiteDatabase db, long sdiReleaseId, int releaseType) {
        Cursor c = null;

        if (db.isOpen()) {

            String[] sArgs = {String.valueOf(sdiReleaseId), String.valueOf(releaseType)};

            try {
                c = db.rawQuery("SELECT " + ID + "  FROM " + SDIRELEASE + " WHERE " + SDIID + "=? AND " + RELEASETYPE + "=?", sArgs);

                int count = c.getCount();

                if (count == 0) {
                    //no releases with this id
                    return false;
                } else if (1 == count) {
                    //one release with this id, a local release
                    return true;
                } else {
                    throw new IllegalStateException("more than 1 release stored with sdid: " + sdiReleaseId);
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
     * Reaches releases through the artist's tracks, joining sdiartist to sditrackartist to
     * sditrack to sdirelease rather than using sdireleaseartist, so a release appears only if one
     * of its tracks is linked to that artist. DISTINCT folds the one-row-per-track result into one
     * row per release, the rows are ordered by title, and the caller owns the cursor.
     */
    public static Cursor getReleasesForArtist(SQLiteDatabase db, long artistId) {
        String[] sArgs = {String.valueOf(artistId)};
        String query = "SELECT DISTINCT " + SDIRELEASE + "." + RELEASETYPE + " as " + RELEASETYPE + ", "
                + SDIRELEASE + "." + SDIRelease.TITLE + " as " + SDIRelease.TITLE + ", "
                + SDIRELEASE + "." + ISDOWNLOADEDFLAG + " as " + ISDOWNLOADEDFLAG + ", "
                + SDIRELEASE + "." + ID + " as " + ID + ", "
                + SDIRELEASE + "." + SDIID + " as " + SDIID + ", "
                + SDIRELEASE + "." + RELEASETYPE + " as " + RELEASETYPE + ", "
                + SDIRELEASE + "." + HASMULTIPLEARTISTSFLAG + " as " + HASMULTIPLEARTISTSFLAG + " "
                + "FROM " + SDIRELEASE + ",sditrack,sdiartist,sditrackartist "
                + "WHERE sdiartist._id=? "
                + "AND sditrackartist.artistid=sdiartist._id "
                + "AND sditrackartist.trackid=sditrack._id "
                + "AND sditrack.releaseid=" + SDIRELEASE + "." + ID + " "
                + "ORDER BY " + SDIRELEASE + "." + SDIRelease.TITLE + "";
        return db.rawQuery(query, sArgs);
    }

    /**
     * Returns title, sdiid and _id for every row with the given releasetype, in no set order. It
     * returns null instead of a cursor when the database is closed, so callers must check for
     * null.
     */
    public static Cursor getAllReleasesSdiIdByType(SQLiteDatabase db, int type) {
        if (db.isOpen()) {
            String[] sArgs = {String.valueOf(type)};

            return db.rawQuery("SELECT " + TITLE + "," + SDIID + "," + ID + " FROM " + SDIRELEASE + " WHERE " + RELEASETYPE + "=?", sArgs);
        }

        return null;
    }
}
