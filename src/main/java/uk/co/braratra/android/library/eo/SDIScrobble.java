/*
 * Holds one play record in memory and moves it to and from the sdiscrobble table. The string
 * constants name the table and its columns. save inserts a row, update rewrites the row whose _id
 * matches, and loadFrom fills the object from a cursor row. getAllUnsentScrobbles selects the rows
 * still marked SCROBBLE_UNSENT. Both writers claim the application's writing flag before touching
 * the database and sleep in 100 ms steps while another writer holds it; save returns the new row
 * id, which must be passed to set_id before update can find that row.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.SDIApplication;

public class SDIScrobble { 
    /**
     * Row id in sdiscrobble; it keeps Java's default of 0 until set_id or loadFrom sets it,
     * because save returns the new id without storing it here.
     */
    private long _id;
    private long trackId = -1;
    private String title = "";
    private long duration = -1;
    private long playTimestamp = 0;
    private String artistName = "";
    private String albumName = "";
    private String albumArtistName = "";
    private int trackNumber = -1;
    /**
     * Starts as SCROBBLE_UNSENT, so a scrobble saved without calling setSentStatus is picked up by
     * getAllUnsentScrobbles.
     */
    private int sentStatus = SCROBBLE_UNSENT;
  
    public long get_id() {
        return _id;
    }
  
    public void set_id(long id) { 
        _id = id;
    }
  
    public long getTrackId() {
        return trackId;
    }
  
    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }
  
    public String getTitle() {
        return title;
    }
  
    public void setTitle(String title) {
        this.title = title;
    }
  
    public long getDuration() {
        return duration;
    }
  
    public void setDuration(long duration) {
        this.duration = duration;
    }
  
    public long getPlayTimestamp() {
        return playTimestamp;
    }
  
    public void setPlayTimestamp(long timestamp) {
        playTimestamp = timestamp;
    }
  
    public String getArtistName() {
        return artistName;
    }
  
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }
  
    public String getAlbumName() {
        return albumName;
    }
  
    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
  
    public String getAlbumArtistName() {
        return albumArtistName;
    }
  
    public void setAlbumArtistName(String albumArtistName) {
        this.albumArtistName = albumArtistName;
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
  
    public int getSentStatus() {
        return sentStatus;
    }
  
    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }
  
    // constants:
    public static final String SDISCROBBLE = "sdiscrobble";
    /**
     * Column names shared by save, update, loadFrom and the unsent query; renaming one changes the
     * SQL in all of them at once.
     */
    public static final String ID = "_id";
    public static final String TRACKID = "trackid";
    public static final String TITLE = "title";
    public static final String DURATION = "duration";
    public static final String PLAYTIMESTAMP = "playtimestamp";
    public static final String ARTISTNAME = "artistname";
    public static final String ALBUMNAME = "albumname";
    public static final String ALBUMARTISTNAME = "albumartistname";
    public static final String TRACKNUMBER = "tracknumber";
    public static final String SENTSTATUS = "sentstatus";  
    
    /**
     * Values stored in the sentstatus column; getAllUnsentScrobbles selects rows holding
     * SCROBBLE_UNSENT, that is 0.
     */
    public static final int SCROBBLE_SENT = 1;    
    public static final int SCROBBLE_UNSENT = 0;

    /**
     * Inserts every field except _id as a new row and returns the id from SQLiteDatabase.insert,
     * which is -1 when the insert fails. TRACKID is passed as the null-column hack, which only
     * matters when the value set is empty, and here every column is filled.
     */
    public long save(SQLiteDatabase sdiDb, SDIApplication application) {
        long id = -1;
        
        ContentValues cv = new ContentValues();

        cv.put(TRACKID, getTrackId());
        cv.put(TITLE, getTitle());
        cv.put(DURATION, getDuration());
        cv.put(PLAYTIMESTAMP, getPlayTimestamp());
        cv.put(ARTISTNAME, getArtistName());
        cv.put(ALBUMNAME, getAlbumName());
        cv.put(ALBUMARTISTNAME, getAlbumArtistName());
        cv.put(TRACKNUMBER, getTrackNumber());
        cv.put(SENTSTATUS, getSentStatus());

        boolean keepTrying = true;
        while (keepTrying) {
            // compareAndSet(false, true) succeeds for only one caller at a time; a caller that
            // loses sleeps 100 ms and loops, so this blocks the calling thread for as long as
            // another writer holds the flag.
            if (application.getWritingToDataBaseFlag().compareAndSet(false, 
                    true)) {
                try {
                    id = sdiDb.insert(SDISCROBBLE, TRACKID, cv);
                } finally {
                    // Releasing in finally keeps an exception from insert from leaving the flag
                    // set, which would make every later writer sleep forever.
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
        
        return id;
    }
    
    /**
     * Rewrites every column of the row whose _id equals get_id(); if _id was never set, the match
     * is against 0 and the update can change no row.
     */
    public void update(SQLiteDatabase sdiDb, SDIApplication application) {
        ContentValues cv = new ContentValues();

        cv.put(TRACKID, getTrackId());
        cv.put(TITLE, getTitle());
        cv.put(DURATION, getDuration());
        cv.put(PLAYTIMESTAMP, getPlayTimestamp());
        cv.put(ARTISTNAME, getArtistName());
        cv.put(ALBUMNAME, getAlbumName());
        cv.put(ALBUMARTISTNAME, getAlbumArtistName());
        cv.put(TRACKNUMBER, getTrackNumber());
        cv.put(SENTSTATUS, getSentStatus());

        boolean keepTrying = true;
        while (keepTrying) {
            if (application.getWritingToDataBaseFlag().compareAndSet(false, 
                    true)) {
                try {
                    sdiDb.update(SDISCROBBLE, cv, ID + "=?", new String[]{String
                                    .valueOf(get_id())});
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
     * Copies the cursor's current row into this object and returns this, or returns null when the
     * cursor is null or has no columns. The cursor must already be positioned on a row and carry
     * every column read here, as the SELECT * from getAllUnsentScrobbles does.
     */
    public SDIScrobble loadFrom(Cursor c) {
        SDIScrobble o = null;
        if (c != null && c.getColumnCount() != 0) {
            o = this;
            o.set_id(c.getLong(c.getColumnIndex(SDIScrobble.ID)));
            o.setTrackId(c.getLong(c.getColumnIndex(SDIScrobble.TRACKID)));
            o.setTitle(c.getString(c.getColumnIndex(SDIScrobble.TITLE)));
            o.setDuration(c.getLong(c.getColumnIndex(SDIScrobble.DURATION)));
            o.setPlayTimestamp(c.getLong(c.getColumnIndex(
                    SDIScrobble.PLAYTIMESTAMP)));
            o.setArtistName(c.getString(c.getColumnIndex(
                    SDIScrobble.ARTISTNAME)));
            o.setAlbumName(c.getString(c.getColumnIndex(
                    SDIScrobble.ALBUMNAME)));
            o.setAlbumArtistName(c.getString(
                    c.getColumnIndex(SDIScrobble.ALBUMARTISTNAME)));
            o.setTrackNumber(c.getInt(
                    c.getColumnIndex(SDIScrobble.TRACKNUMBER)));
            o.setSentStatus(c.getInt(c.getColumnIndex(SDIScrobble.SENTSTATUS)));
        }
  
        return o;
    } 

    /**
     * Returns a cursor over every row whose sentstatus is 0 (SCROBBLE_UNSENT), or null when the
     * database is closed; the caller owns the cursor and must close it.
     */
    public static Cursor getAllUnsentScrobbles(SQLiteDatabase db) {
        Cursor c = null;
        if (db.isOpen()) {            
            c = db.rawQuery("SELECT * FROM " + SDISCROBBLE + " WHERE " + 
                    SDIScrobble.SENTSTATUS + "=?", new String[]{String.valueOf(
                            SCROBBLE_UNSENT)});
        }
        
        return c;
    }
}
