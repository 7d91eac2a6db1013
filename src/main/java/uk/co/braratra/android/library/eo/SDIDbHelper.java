/*
 * Creates and migrates the SQLite schema for the local library: eleven tables covering tracks,
 * formats, releases, artists, playlists, their link tables, pending downloads and scrobbles.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is older
 * than SCHEMA_VERSION. onUpgrade moves the schema forward one version at a time. deleteAll is the
 * fallback that drops every table and rebuilds it through onCreate. Names for three of the tables
 * and their columns come from constants on SDIFormat, SDIPlaylistTrack and SDIDownloadTrack, so
 * changing a constant there changes the SQL here.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SDIDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "7digital.db";
    /**
     * Raise this only together with a new step in onUpgrade and the matching columns in onCreate;
     * a fresh install gets onCreate's tables and never runs onUpgrade.
     */
    private static final int SCHEMA_VERSION = 5;

    public SDIDbHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate must build the same schema that onUpgrade reaches at version 5, because new
        // installs skip every upgrade step.
        db.execSQL("CREATE TABLE sditrack (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, playcount INTEGER, duration INTEGER, size INTEGER, releaseid INTEGER, purchasedate INTEGER, downloaddate INTEGER, version TEXT, tracktype INTEGER, url TEXT, tracknumber INTEGER, sdiid INTEGER);");

        db.execSQL("CREATE TABLE " + SDIFormat.SDIFORMAT + " (" + SDIFormat.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDIFormat.FILEFORMAT + " TEXT, " + SDIFormat.DRMFREE + " INTEGER, "
                + SDIFormat.BITRATE + " INTEGER, " + SDIFormat.SDIID + " INTEGER" + ");");

        db.execSQL("CREATE TABLE sdirelease (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, image TEXT, sdiid INTEGER, isdownloadedflag INTEGER, purchasedate INTEGER, downloaddate INTEGER, releasetype INTEGER, hasmultipleartistsflag INTEGER, type TEXT, url TEXT, version TEXT);");

        db.execSQL("CREATE TABLE sdiartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdiid INTEGER, isdownloadedflag INTEGER, purchasedate INTEGER, downloaddate INTEGER, trackcount INTEGER, artisttype INTEGER, name TEXT, appearsas TEXT, url TEXT);");

        db.execSQL("CREATE TABLE sdiplaylist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");

        db.execSQL("CREATE TABLE " + SDIPlaylistTrack.SDIPLAYLISTTRACK + " (" + SDIPlaylistTrack.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDIPlaylistTrack.TRACKID + " INTEGER, "
                + SDIPlaylistTrack.PLAYLISTID + " INTEGER" + ");");

        db.execSQL("CREATE TABLE sditrackformat (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, formatid INTEGER);");

        db.execSQL("CREATE TABLE sditrackartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, artistid INTEGER);");

        db.execSQL("CREATE TABLE sdireleaseartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, releaseid INTEGER, artistid INTEGER);");

        // FORMATSDIID is created directly here, while upgraded databases get it from the version 3
        // step with a default of -1.
        db.execSQL("CREATE TABLE " + SDIDownloadTrack.SDIDOWNLOADTRACK + " (" + SDIDownloadTrack.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDIDownloadTrack.TITLE + " TEXT, "
                + SDIDownloadTrack.DOWNLOADSTATE + " INTEGER, " + SDIDownloadTrack.DOWNLOADDATE + " INTEGER, " + SDIDownloadTrack.TRACKID + " INTEGER, " + SDIDownloadTrack.ARTISTS + " TEXT, "
                + SDIDownloadTrack.SHOULDQUEUEINPLAYER + " INTEGER, " + SDIDownloadTrack.FORMATSDIID + " INTEGER, " + SDIDownloadTrack.SDIID + " INTEGER" + ");");

        db.execSQL("CREATE TABLE sdiscrobble (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, title TEXT, duration INTEGER, playtimestamp INTEGER, artistname TEXT, albumname TEXT, albumartistname TEXT, tracknumber INTEGER, sentstatus INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        System.out.println("Old: " + oldV + " New: " + newV);
        // A local copy is advanced by each step, so the checks below chain. For example, a
        // database at version 2 runs the 2, 3 and 4 steps in order and ends at 5.
        int oldVersion = oldV;

        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE sdiartist ADD COLUMN trackcount INTEGER DEFAULT 0");
            oldVersion = 2;
        }

        if (oldVersion == 2) {
            // This step creates the table without FORMATSDIID; the next step adds that column, so
            // the table ends up matching onCreate.
            db.execSQL("CREATE TABLE " + SDIDownloadTrack.SDIDOWNLOADTRACK + " (" + SDIDownloadTrack.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDIDownloadTrack.TITLE + " TEXT, "
                    + SDIDownloadTrack.DOWNLOADSTATE + " INTEGER, " + SDIDownloadTrack.DOWNLOADDATE + " INTEGER, " + SDIDownloadTrack.TRACKID + " INTEGER, " + SDIDownloadTrack.ARTISTS + " TEXT, "
                    + SDIDownloadTrack.SHOULDQUEUEINPLAYER + " INTEGER, " + SDIDownloadTrack.SDIID + " INTEGER" + ");");
            oldVersion = 3;
        }

        if (oldVersion == 3) {
            // Existing rows get 0 in the new date and type columns and -1 in the download format
            // id.
            db.execSQL("ALTER TABLE sdiartist ADD COLUMN purchasedate INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sdiartist ADD COLUMN downloaddate INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sdirelease ADD COLUMN purchasedate INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sdirelease ADD COLUMN downloaddate INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sditrack ADD COLUMN tracktype INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sdirelease ADD COLUMN releasetype INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sdiartist ADD COLUMN artisttype INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + SDIDownloadTrack.SDIDOWNLOADTRACK + " ADD COLUMN " + SDIDownloadTrack.FORMATSDIID + " INTEGER DEFAULT -1");

            db.execSQL("CREATE TABLE sdiscrobble (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, title TEXT, duration INTEGER, playtimestamp INTEGER, artistname TEXT, albumname TEXT, albumartistname TEXT, tracknumber INTEGER, sentstatus INTEGER);");
            oldVersion = 4;
        }

        if (oldVersion == 4) {
            db.execSQL("ALTER TABLE sditrack ADD COLUMN tracknumber INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE sdirelease ADD COLUMN hasmultipleartistsflag INTEGER DEFAULT 0");
            oldVersion = 5;
        }

        // This is reached with a version no step handles, such as 0 or anything above 5. Every
        // table is then dropped and rebuilt, and all stored rows are lost.
        if (oldVersion != newV) {
            deleteAll(getWritableDatabase());
        }
    }

    /**
     * Drops all eleven tables, skipping any that are absent, then recreates them empty through
     * onCreate.
     */
    public void deleteAll(SQLiteDatabase d) {
        d.execSQL("DROP TABLE IF EXISTS " + SDIFormat.SDIFORMAT);
        d.execSQL("DROP TABLE IF EXISTS sditrack");
        d.execSQL("DROP TABLE IF EXISTS sdiplaylist");
        d.execSQL("DROP TABLE IF EXISTS " + SDIPlaylistTrack.SDIPLAYLISTTRACK);
        d.execSQL("DROP TABLE IF EXISTS sdirelease");
        d.execSQL("DROP TABLE IF EXISTS sdiartist");
        d.execSQL("DROP TABLE IF EXISTS sditrackartist");
        d.execSQL("DROP TABLE IF EXISTS sditrackformat");
        d.execSQL("DROP TABLE IF EXISTS sdireleaseartist");
        d.execSQL("DROP TABLE IF EXISTS " + SDIDownloadTrack.SDIDOWNLOADTRACK);
        d.execSQL("DROP TABLE IF EXISTS sdiscrobble");
        onCreate(d);
    }

    /**
     * Adds one fixed artist row with counts, dates and type set to 0. sdiartist has no unique
     * constraint, so each call adds another copy.
     */
    public void insertVariousArtistsArtist(SQLiteDatabase d) {
        d.execSQL("INSERT INTO sdiartist (sdiid, isdownloadedflag, purchasedate, downloaddate, trackcount, artisttype, name, appearsas, url) VALUES(209,0,0,0,0,0,'Various Artists','Various Artists','http://www.musicstore.example/artists/various-artists/?partner=YOUR_PARTNER_ID');");

    }
}
