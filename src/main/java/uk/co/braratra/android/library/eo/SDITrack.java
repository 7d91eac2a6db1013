/*
 * Maps one row of the sditrack table to an object and gathers the queries on that table. save,
 * update and loadFrom move a single object to and from a row; save, update and delete wait on the
 * application's writing flag before they write. The static methods return cursors or single
 * values: simple lookups on sditrack alone, and listings that join sditrack with sdirelease,
 * sdiartist and sditrackartist and differ only in filter, columns and sort order. Cursors returned
 * by the static query methods belong to the caller, while getById, getIdForSdiIdAndType,
 * isTrackLocal and getTrackCount close their own.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import uk.co.braratra.android.library.SDIApplication;

public class SDITrack { 
    public static final String SDITRACK = "sditrack";
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";
    public static final String TITLE = "title";
    public static final String VERSION = "version";
    public static final String PLAYCOUNT = "playcount";
    public static final String DURATION = "duration";
    public static final String SIZE = "size";
    public static final String RELEASEID = "releaseid";
    public static final String URL = "url";
    public static final String PURCHASEDATE = "purchasedate";
    public static final String DOWNLOADDATE = "downloaddate";
    public static final String TRACKTYPE = "tracktype";
    public static final String TRACKNUMBER = "tracknumber";
 
    /**
     * Values stored in tracktype; the listing queries drop rows that are not TRACK_TYPE_7DI unless
     * local music is shown, and resetDownloadTrackDates only touches TRACK_TYPE_7DI rows.
     */
    public static final int TRACK_TYPE_7DI = 0;
    public static final int TRACK_TYPE_LOCAL = 1;
  
    private long _id;
    private long sdiId = -1;
    private String title = "";
    private String version = "";
    private String url = "";
    private long playcount = 0;
    private long duration = 0;
    private long size = 0;
    private long releaseId = -1;
    private long purchaseDate = 0;
    private long downloadDate = 0;
    /**
     * New tracks default to TRACK_TYPE_7DI, so a local track needs setTrackType before save, or it
     * will be listed and reset like a purchased one.
     */
    private int trackType = TRACK_TYPE_7DI;
    private int trackNumber = -1;
  
    @Override
    public String toString() { 
        // Returns the bare title, so views that rely on toString show no version text;
        // getResourceTitle adds it.
        return getTitle(); 
    }
  
    public String getTitle() {
        return title;
    }
  
    public void setTitle(String title) {
        this.title = title;
    }
  
    public long get_id() {
        return _id;
    }
  
    public void set_id(long id) { 
        _id = id;
    }
  
    public long getPlaycount() {
        return playcount;
    }
  
    public void setPlaycount(long playcount) {
        this.playcount = playcount;
    }
  
    public long getDuration() {
        return duration;
    }
  
    public void setDuration(long duration) {
        this.duration = duration;
    }
  
    public long getSize() {
        return size;
    }
  
    public void setSize(long size) { 
        this.size = size;
    }
  
    public long getReleaseId() {
        return releaseId;
    }
  
    public void setReleaseId(long albumId) { 
        releaseId = albumId;
    }
  
    public long getSdiId() {
        return sdiId;
    }
  
    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }
  
    public String getVersion() {
        return version;
    }
  
    public void setVersion(String version) {
        this.version = version;
    }
  
    public int getTrackNumber() {
        return trackNumber;
    }
  
    /**
     * Sets the tracknumber of this track.
     */
    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }
  
    public String getUrl() {
        return url;
    }
  
    public void setUrl(String url) {
        this.url = url;
    }
  
    public long getPurchaseDate() {
        return purchaseDate;
    }
  
    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
  
    /**
     * Returns the tracktype. 
     * Will return TRACK_TYPE_7DI if the track is a normal purchased track.
     * Will return TRACK_TYPE_LOCAL if the track is a local, not purchased track.
     */
    public int getTrackType() {
        return trackType;
    }
  
    /**
     * Sets the tracktype.
     * Possible values are:
     * TRACK_TYPE_7DI
     * TRACK_TYPE_LOCAL
     */
    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }
  
    public long getDownloadDate() {
        return downloadDate;
    }
  
    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }  
  
    /**
     * Returns the resource title. Appends the version to the title, if the
     * version is neither null nor empty.
     */
    public String getResourceTitle() {
        // Example: title "Song" with version "Live" gives "Song Live"; a null or empty version
        // gives just "Song".
        if (getVersion() != null && getVersion().length() != 0) {
            return getTitle() + " " + getVersion();
        } else {
            return getTitle();
        }
    }

    /**
     * Inserts every field except _id and returns the new row id, or -1 when SQLiteDatabase.insert
     * fails. The returned id is not stored in _id, so pass it to set_id before calling update.
     */
    public long save(SQLiteDatabase db, SDIApplication application) {
        long _id = -1;
        ContentValues cv = new ContentValues();

        cv.put(SDITrack.SDIID, getSdiId());
        cv.put(SDITrack.TITLE, getTitle());
        cv.put(SDITrack.VERSION, getVersion());
        cv.put(SDITrack.PLAYCOUNT, getPlaycount());
        cv.put(SDITrack.DURATION, getDuration());
        cv.put(SDITrack.SIZE, getSize());
        cv.put(SDITrack.RELEASEID, getReleaseId());
        cv.put(SDITrack.URL, getUrl());
        cv.put(SDITrack.PURCHASEDATE, getPurchaseDate());
        cv.put(SDITrack.DOWNLOADDATE, getDownloadDate());
        cv.put(SDITrack.TRACKTYPE, getTrackType());
        cv.put(SDITrack.TRACKNUMBER, getTrackNumber());
    
        // The flag must be set back to false after the write; the release is in finally, so an
        // exception between the two compareAndSet calls does not leave other writers sleeping.
        boolean keepTrying = true;
        while (keepTrying) {
            // Only the caller whose compareAndSet flips the flag from false to true goes on to
            // write; others sleep 100 ms and retry, so this blocks until the flag is free.
            if (application.getWritingToDataBaseFlag().compareAndSet(false, 
                    true)) {
                try {
                    _id = db.insert(SDITRACK, SDIID, cv);
                } finally {
                    application.getWritingToDataBaseFlag().compareAndSet(true, 
                            false);
                }
                keepTrying = false;
            } else {
                // wait for 100ms and try again
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only prints its stack trace, and the loop keeps waiting for the
                    // flag.
                    e.printStackTrace();
                }
            }
        }
        
        return _id;        
    }
  
    /**
     * The WHERE clause needs both sdiid and _id to equal the current fields, so changing sdiId
     * before calling this makes the update match no row; the count of changed rows is not
     * returned.
     */
    public void update(SQLiteDatabase sdiDb, SDIApplication application) {
        ContentValues cv = new ContentValues();

        cv.put(SDITrack.SDIID, getSdiId());
        cv.put(SDITrack.TITLE, getTitle());
        cv.put(SDITrack.VERSION, getVersion());
        cv.put(SDITrack.PLAYCOUNT, getPlaycount());
        cv.put(SDITrack.DURATION, getDuration());
        cv.put(SDITrack.SIZE, getSize());
        cv.put(SDITrack.RELEASEID, getReleaseId());
        cv.put(SDITrack.URL, getUrl());
        cv.put(SDITrack.PURCHASEDATE, getPurchaseDate());
        cv.put(SDITrack.DOWNLOADDATE, getDownloadDate());
        cv.put(SDITrack.TRACKTYPE, getTrackType());
        cv.put(SDITrack.TRACKNUMBER, getTrackNumber());
        
        boolean keepTrying = true;
        while (keepTrying) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, 
                    true)) {
                try {
                    sdiDb.update(SDITRACK, cv, SDIID + "=? AND " +
                            ID + "=?", new String[]{String.valueOf(getSdiId()), 
                                    String.valueOf(get_id())});
                } finally {
                    application.getWritingToDataBaseFlag().compareAndSet(true, 
                            false);
                }
                keepTrying = false;
            } else {
                // wait for 100ms and try again
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }        
    }
    
    /**
     * Returns at once and runs update on a new thread, so the caller cannot tell when or whether
     * the row was written; the flag still serializes it with other flagged writes.
     */
    public void updateInNewThread(final SQLiteDatabase db, 
            final SDIApplication application) {
        Thread t = new Thread() {
            @Override
            public void run() {
                update(db, application);    
            }
        };
        t.start();
    }

    /**
     * Sets downloaddate to 0 on every TRACK_TYPE_7DI row, so the download-date listing then sorts
     * those tracks last.
     */
    public static void resetDownloadTrackDates(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(DOWNLOADDATE, 0);
    
        // When any thread holds the database lock, this skips the update and gives the caller no
        // sign of it.
        if (!db.isDbLockedByOtherThreads() && !db.isDbLockedByCurrentThread()) {
            db.update(SDITRACK, cv, SDITrack.TRACKTYPE + "=?", new String[] {
                String.valueOf(TRACK_TYPE_7DI)});
        }
    }
      
    /**
     * Deletes the row whose _id is trackId and returns true when at least one row was removed.
     */
    public static boolean delete(SQLiteDatabase db, long trackId, 
            SDIApplication application) {
        boolean hasDeleted = false;
    
        // A database that is closed or locked by any thread makes this return false without trying
        // to delete.
        if (!db.isDbLockedByOtherThreads() && !db.isDbLockedByCurrentThread()
                && db.isOpen()) {

            int i = 0;
            boolean keepTrying = true;
            while (keepTrying) {
                if (application.getWritingToDataBaseFlag().compareAndSet(false, 
                        true)) {
                    try {
                        i = db.delete(SDITRACK, SDITrack.ID + "=?",
                                new String[]{String.valueOf(trackId)});
                    } finally {
                        application.getWritingToDataBaseFlag().compareAndSet(true, 
                                false);
                    }
                    keepTrying = false;
                } else {
                    // wait for 100ms and try again
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
         
            // db.delete returns the number of removed rows, so 0 means no row had that id.
            if (i != 0) {
                hasDeleted = true;            
            }
        }
        
        return hasDeleted;
    }
  
    /**
     * Returns a cursor with :
     * (_id, SDIId, title, downloaddate)
     * for the track with the given id.
     * Returns null if the database is not open.
     */
    public static Cursor getTrackSdiIdTitleDownloadDate(SQLiteDatabase db, 
            long trackId) {
        // At most the track's _id, sdiid, title and downloaddate come back, too few columns for
        // loadFrom, which also reads url and playcount.
        Cursor c = null;
        if (db.isOpen()) {
            c = db.rawQuery("SELECT " + SDITrack.ID + "," +  
                    SDITrack.SDIID + "," +
                    SDITrack.TITLE + "," + SDITrack.DOWNLOADDATE + 
                    " FROM " 
                    + SDITRACK + " WHERE " + SDITrack.ID + "=?", 
                    new String[] {String.valueOf(trackId)});
        }
        return c;
    }
  
    /**
     * Like getAllTracksTitleSdiId but limited to rows of the given trackType; returns null when
     * the database is closed and an empty cursor when no row matches.
     */
    public static Cursor getAllTracksTitleSdiIdByType(SQLiteDatabase db, 
            int trackType) {
        Cursor cursor = null;
        if (db.isOpen()) {
            String query = "SELECT " + SDITrack.TITLE + "," 
            + SDITrack.SDIID + "," + SDITrack.ID +
            " FROM " + SDITRACK + " WHERE " + SDITrack.TRACKTYPE + "=?";
            cursor = db.rawQuery(query, new String[]{
                    String.valueOf(trackType)});
        }
    
        return cursor;
    } 
    
    /**
     * Returns a cursor that contains title, sdiId and id of all tracks.
     * Returns an empty cursor if no tracks are found.
     * Returns null if the database is not open.
     */
    public static Cursor getAllTracksTitleSdiId(SQLiteDatabase db) {
        Cursor cursor = null;
        if (db.isOpen()) {
            String query = "SELECT " + SDITrack.TITLE + "," 
            + SDITrack.SDIID + "," + SDITrack.ID +
            " FROM " + SDITRACK;
            cursor = db.rawQuery(query, null);
        }
    
        return cursor;
    }
  
    /** 
     * Returns all tracks in the database by TITLE ASC. <br/>
     * Local tracks are left out unless showLocalMusic is set.<br/>
     * 
     * Table names = sditrack,sdirelease,sdiartist,sditrackartist<br/>
     * Returned ROWS:<br/>
     * sditrack.ID, sditrack.SDIID, sditrack.TITLE, sditrack.releaseId,
     * sdirelease.SDIID, sditrack.trackType, sdirelease.TITLE,
     * sditrack.downloaddate, sdirelease.IMAGE, sdiartist.NAME, sdiartist.ID
     */
    public static Cursor getAllTracksTitleArtistNameReleaseTitleByTitle(
            SQLiteDatabase sdiDb, boolean showLocalMusic) {
        // Initiate a SQLiteQueryBuilder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
        // set the tables
        String tables = "sditrack,sdirelease,sdiartist,sditrackartist";
        // The comma list is an inner join: the WHERE below links each track to its release and to
        // every artist in sditrackartist. A track with two artists gives two rows, and a track
        // with no sditrackartist row or no matching release gives none.
        qb.setTables(tables);
        // set the where clause
        String where = "sditrack." + SDITrack.RELEASEID + "=sdirelease._id"
        + " AND sditrackartist.artistid=sdiartist._id"
        + " AND sditrackartist.trackid" 
        + "=sditrack." + SDITrack.ID + 
        " AND sdirelease._id"
        + "=sditrack." + SDITrack.RELEASEID;
        // appendWhere adds its text to the WHERE clause as it stands, which is why the local-music
        // filter below must start with its own AND; no selection string or arguments are passed
        // later because the whole filter lives here without ? marks.
        qb.appendWhere(where);
    
        if (!showLocalMusic) {
            // With showLocalMusic false this adds " AND sditrack.tracktype=0", keeping only
            // TRACK_TYPE_7DI rows.
            qb.appendWhere(" AND " + "sditrack." + SDITrack.TRACKTYPE + "="
                    + SDITrack.TRACK_TYPE_7DI);
        }
    
        // The eleven columns below are read by callers in this order; the seventh is
        // sdirelease.title and the last two are sdiartist.name and sdiartist._id, and the two
        // other listings use the same list.
        String TRACK_TITLE = "sditrack." + SDITrack.TITLE;
    
        // The columns to return
        String[] columns = new String[]{"sditrack." + SDITrack.ID, 
                "sditrack." + SDIID,
                TRACK_TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdirelease.title",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image",
                "sdiartist.name", "sdiartist._id"};
    
        // the optional where clause arguments.
        String[] selectionArgs = null;
    
        // the orderby
        String orderBy = TRACK_TITLE + " ASC";
    
        // no having
        String having = null;
    
        // return the cursor
        return qb.query(sdiDb, columns, 
                null, selectionArgs, 
                null/* groupby */,
                having, orderBy);
    }  
   
    /**
     * Same joins, filter and columns as the title listing, but ordered by sditrack.purchasedate,
     * newest first; rows with equal dates, such as one track's rows for several artists, come back
     * in an order SQLite chooses.
     */
    public static Cursor getAllTracksTitleArtistNameReleaseTitleByPurchaseDateDesc(
            SQLiteDatabase sdiDb, boolean showLocalMusic) {
        // Initiate a SQLiteQueryBuilder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
       
        // set the tables
        String tables = "sditrack,sdirelease,sdiartist,sditrackartist";
        qb.setTables(tables);
        // set the where clause
        String where = "sditrack." + SDITrack.RELEASEID
                + "=sdirelease._id AND sditrackartist."
                + "artistid=sdiartist._id"
                + " AND sditrackartist.trackid"
                + "=sditrack." + SDITrack.ID + " AND sdirelease." + 
                "_id=sditrack."
                + SDITrack.RELEASEID;
        qb.appendWhere(where);
       
        // Same text as in the title listing: only TRACK_TYPE_7DI rows remain when local music is
        // hidden.
        if (showLocalMusic == false) {
            qb.appendWhere(" AND " + "sditrack." + SDITrack.TRACKTYPE + "="
                    + SDITrack.TRACK_TYPE_7DI);
        }          
       
        String PURCHASE_DATE = "sditrack." + SDITrack.PURCHASEDATE;
    
        // The columns to return
        String[] columns = new String[]{"sditrack." + SDITrack.ID, 
                "sditrack." + SDIID,
                "sditrack." + SDITrack.TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdirelease.title",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image",
                "sdiartist.name", "sdiartist._id"};
    
        // the optional where clause arguments.
        String[] selectionArgs = null;
    
        // the orderby
        String orderBy = PURCHASE_DATE + " DESC";
    
        // no having
        String having = null;
    
        // return the cursor
        return qb.query(sdiDb, columns, 
                null, selectionArgs, 
                null /* groupby */,
                having, orderBy);
    } 
    
    /**
     * Same joins, filter and columns as the title listing, ordered by downloaddate, newest first;
     * rows reset to 0 by resetDownloadTrackDates sort last.
     */
    public static Cursor getAllTracksTitleArtistNameReleaseTitleByDownloadDateDesc(
            SQLiteDatabase sdiDb, boolean showLocalMusic) {
        // Initiate a SQLiteQueryBuilder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
        // set the tables
        String tables = "sditrack,sdirelease,sdiartist,sditrackartist";
        qb.setTables(tables);
        // set the where clause
        String where = "sditrack." + SDITrack.RELEASEID
                + "=sdirelease._id AND sditrackartist."
                + "artistid=sdiartist._id"
                + " AND sditrackartist.trackid" + 
                "=sditrack." + SDITrack.ID
                + " AND sdirelease._id=sditrack."
                + SDITrack.RELEASEID;
        qb.appendWhere(where);
     
        if (showLocalMusic == false) {
            qb.appendWhere(" AND " + "sditrack." + SDITrack.TRACKTYPE + "="
                    + SDITrack.TRACK_TYPE_7DI);
        }    
     
        String DOWNLOAD_DATE = "sditrack." + SDITrack.DOWNLOADDATE;
    
        // The columns to return
        String[] columns = new String[]{"sditrack." + SDITrack.ID, 
                "sditrack." + SDIID,
                "sditrack." + SDITrack.TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdirelease.title",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image",
                "sdiartist.name", "sdiartist._id"};
    
        // the optional where clause arguments.
        String[] selectionArgs = null;
    
        // the orderby
        String orderBy = DOWNLOAD_DATE + " DESC";
    
        // no having
        String having = null;
    
        // return the cursor
        return qb.query(sdiDb, columns, 
                null, selectionArgs, 
                null/* groupby */,
                having, orderBy);
    } 
  
    /**
     * Returns a cursor that contains all track data for a given artist id.
     */
    public static Cursor getTracksForArtist(SQLiteDatabase db, long artistId) {
        // Joins only this artist's sditrackartist rows, so each of the artist's tracks appears
        // once per matching link row, with no tracktype filter, so local tracks are included. The
        // order is tracknumber ascending, then sdiid ascending, and tracks left at the default
        // number -1 come first.
        String selection = "sditrackartist.artistid" 
        + "=? AND sditrackartist."
        + "artistid=sdiartist._id"
        + " AND sditrackartist."
        + "trackid=sditrack." + ID
        + " AND sdirelease." + ID + "=sditrack." + SDITrack.RELEASEID;
        // The single ? in the appended WHERE text is bound to artistId, because query passes these
        // arguments to the statement by position.
        String[] selectionArgs = new String[]{String.valueOf(artistId)};
    
        // Initiate a SQLiteQueryBuilder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
      
        // set the tables
        String tables = "sditrack,sditrackartist,sdiartist,sdirelease";
        qb.setTables(tables);
      
        // set the where clause
        String where = selection;
        qb.appendWhere(where);
      
        // The columns to return
        String[] columns = new String[]{"sditrack." + ID, 
                "sditrack." + SDIID,
                "sditrack." + SDITrack.TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdirelease.title",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image"};
      
        // the orderby
        String orderBy = "sditrack." + SDITrack.TRACKNUMBER + ", " 
        + "sditrack." + SDIID + " ASC";
      
        // no having
        String having = null;
      
        // return the cursor
        return qb.query(db, columns, 
                null, selectionArgs, 
                null/* groupby */,
                having, orderBy);
    }
  
    /**
     * Returns a cursor that contains all track data with the given release id.
     */
    public static Cursor getTracksForRelease(SQLiteDatabase db, long id) {
        // Returns one row per track and artist link on the release, so a track with two artists
        // appears twice; no tracktype filter applies. The seventh column is sdiartist.name, not
        // the release title as in the listings, and purchasedate is added tenth.
        String selection = "sditrack." + SDITrack.RELEASEID 
        + "=? AND sditrackartist."
        + "artistid=sdiartist." + ID
        + " AND sditrackartist."
        + "trackid=sditrack." + ID
        + " AND sdirelease." + ID + "=sditrack." + SDITrack.RELEASEID;
        String[] selectionArgs = new String[]{String.valueOf(id)};

        // set the tables
        String tables = "sditrack,sditrackartist,sdiartist,sdirelease";

        // set the where clause
        String where = selection;

        // The columns to return
        String[] columns = new String[]{"sditrack." + ID, 
                "sditrack." + SDIID,
                "sditrack." + SDITrack.TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdiartist.name",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image",
                "sditrack." + SDITrack.PURCHASEDATE};

        // the orderby
        String orderBy = "sditrack." + SDITrack.TRACKNUMBER + ", " 
        + "sditrack." + SDIID;

        // return the cursor
        String query = buildQueryFromParts(
                tables, columns, where, orderBy);
        // rawQuery binds id to the only ? in the built WHERE clause.
        return db.rawQuery(query, selectionArgs);
    }
  
    /**
     * Returns a cursor that contains all track data with the given release id
     * and artist id.
     */
    public static Cursor getTracksByArtistForRelease(
            SQLiteDatabase db, long releaseId, long artistId) {
        // The two ? marks take releaseId and then artistId, in selectionArgs order; swapping the
        // array entries binds each id to the other column. The first nine columns match
        // getTracksForRelease, without purchasedate.
        String selection = "sditrack." + SDITrack.RELEASEID 
        + "=? AND sditrackartist."
        + "artistid=? AND sditrackartist."
        + "artistid=sdiartist." + ID
        + " AND sditrackartist."
        + "trackid=sditrack." + ID
        + " AND sdirelease." + ID + "=sditrack." + SDITrack.RELEASEID;
        String[] selectionArgs = new String[]{String.valueOf(releaseId), 
                String.valueOf(artistId)};

        // set the tables
        String tables = "sditrack,sditrackartist,sdiartist,sdirelease";

        // set the where clause
        String where = selection;

        // The columns to return
        String[] columns = new String[]{"sditrack." + ID, 
                "sditrack." + SDIID,
                "sditrack." + SDITrack.TITLE,
                "sditrack."
                + SDITrack.RELEASEID, "sdirelease." + SDIID,
                "sditrack." + SDITrack.TRACKTYPE,
                "sdiartist.name",
                "sditrack." + SDITrack.DOWNLOADDATE,
                "sdirelease.image"};

        // the orderby
        String orderBy = "sditrack." + SDITrack.TRACKNUMBER + ", " 
        + "sditrack." + SDIID;
        
        // return the cursor
        String query = buildQueryFromParts(
                tables, columns, where, orderBy);
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Builds a SELECT statement with comma separated columns, a where clause
     * and an order by clause.
     */
    private static String buildQueryFromParts(String tables, String[] columns,
            String where, String orderBy) {
        // Example: tables "t", columns {"a","b"}, where "x=?" and orderBy "n" build "SELECT a,b
        // FROM t WHERE x=? ORDER BY n". WHERE and ORDER BY are always written, so both fragments
        // must be non-empty SQL, with values passed separately as ? arguments.
        StringBuilder query = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                query.append(",");
            }
            query.append(columns[i]);
        }
        query.append(" FROM ").append(tables);
        query.append(" WHERE ").append(where);
        query.append(" ORDER BY ").append(orderBy);
        return query.toString();
    }

    /**
     * Returns the track with the given id.<br/>
     * Returns null if there was no track found in the database or the
     * database is not open.
     */
    public static SDITrack getById(long id, SQLiteDatabase db) {
        SDITrack track = null;
        if (db.isOpen()) {  
            Cursor tCursor = null;
            try {
                // The whole row is selected, because loadFrom reads every column.
                tCursor = db.rawQuery("SELECT * FROM " + SDITRACK + " WHERE " 
                        + ID + "=?", new String[]{String.valueOf(id)});
                // A cursor with no rows leaves track null; the early return below still runs
                // finally, so the cursor is closed on every path out.
                if (tCursor.moveToFirst()) {
                    track = new SDITrack().loadFrom(tCursor);
                }
                if (tCursor.getCount() == 0) {
                    return track;
                }             
            } finally {
                if (tCursor != null && tCursor.isClosed() == false) {
                    tCursor.close();
                }
            }
        }
       
        return track;
    }
        
    /**
     * Fills this object from the cursor's current row and returns this, or returns null when the
     * cursor is null or has no columns. The row must carry every column read here, as getById's
     * SELECT * does; the listing cursors lack url and playcount.
     */
    public SDITrack loadFrom(Cursor c) {
        SDITrack t = null;
        if (c != null && c.getColumnCount() != 0) {
            t = this;
            t.set_id(c.getLong(c.getColumnIndex(SDITrack.ID)));
            t.setUrl(c.getString(c.getColumnIndex(SDITrack.URL)));
            t.setTitle(c.getString(c.getColumnIndex(SDITrack.TITLE)));
            t.setPlaycount(c.getInt(c.getColumnIndex(SDITrack.PLAYCOUNT)));
            t.setDuration(c.getInt(c.getColumnIndex(SDITrack.DURATION)));
            t.setSize(c.getInt(c.getColumnIndex(SDITrack.SIZE)));
            t.setReleaseId(c.getLong(c.getColumnIndex(SDITrack.RELEASEID)));
            t.setSdiId(c.getLong(c.getColumnIndex(SDITrack.SDIID)));
            t.setVersion(c.getString(c.getColumnIndex(SDITrack.VERSION)));
            t.setPurchaseDate(c.getLong(
                    c.getColumnIndex(SDITrack.PURCHASEDATE)));
            t.setDownloadDate(c.getLong(
                    c.getColumnIndex(SDITrack.DOWNLOADDATE)));
            t.setTrackType(c.getInt(c.getColumnIndex(SDITrack.TRACKTYPE)));
            t.setTrackNumber(c.getInt(
                    c.getColumnIndex(SDITrack.TRACKNUMBER)));
        }
 
        return t;
    } 
  
    /** 
     * Returns the id for the sdiId and the given trackType.<br/>
     * Returns -1 if the track is not found in the database.<br/> 
     * Returns -1 if db is not open.<br/>
     */
    public static long getIdForSdiIdAndType(
            SQLiteDatabase db, long sdiId, int trackType) {
        long _id = -1;
        if (db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT " + ID + "  FROM " + SDITRACK 
                        + " WHERE " + SDIID
                        + "=? AND " + TRACKTYPE + "=?", new String[]{
                            String.valueOf(sdiId), String.valueOf(trackType)});
            
                // Only the first matching row is read when several share the sdiId and type;
                // example: sdiId 42 with no stored row of that type leaves the result at -1.
                if (c.moveToFirst()) {
                    _id = c.getLong(
                            c.getColumnIndex(ID));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return _id;
    }
  
    /**
     * Returns whether a track with the given sdiId and trackType is already
     * stored.
     */
    public static boolean isTrackLocal(
            SQLiteDatabase db, long sdiId, int trackType) {
        boolean localMusicFound = false;
    
        if (db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT " + ID + "  FROM " + SDITRACK 
                        + " WHERE " + SDIID
                        + "=? AND " + TRACKTYPE + "=?", new String[]{
                            String.valueOf(sdiId), String.valueOf(trackType)});
            
                // The count decides the answer: 0 rows returns false, with the cursor still closed
                // by finally, and one or more rows give true.
                c.moveToFirst();
                int trackCount = c.getCount();
                if (trackCount == 0) {
                    return false;
                }
                // More than one row still gives true, after a warning is logged under the tag 7DI.
                if (1 != trackCount) {
                    Log.w("7DI", "more than 1 track stored with sdid: " 
                            + sdiId);
                }
            
                localMusicFound = true;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    
        return localMusicFound;
    }
        
    public static int getTrackCount(SQLiteDatabase db) {
        int trackCount = 0;
    
        if (db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT " + ID + "  FROM " + SDITRACK,
                        null);
                if (c != null) {
                    c.moveToFirst();
                }
                // Counts every row by fetching each _id and reading the cursor's row count; a
                // closed database gives 0.
                trackCount = c.getCount();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    
        return trackCount;
    }
}
