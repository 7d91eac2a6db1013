package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the phone's MediaStore, which Robolectric does not have: a content provider for the
 * authority "media" that answers the audio and album queries from SQLite tables, passing their
 * selections and sort orders through. What the media scanner would add is inserted as audio rows
 * for files that are on the storage: each gets its artist's and album's ids, its file's date, and
 * the album its art when one is given.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, mime_type TEXT, date_modified INTEGER, track INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)");
        return true;
    }

    /** The table of content://media/external/audio/media, .../albums or .../artists. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().get(2);
        return kind.equals("media") ? "audio" : kind;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Adds a file on the storage to the audio table: _data, title, artist, album and track are
     * given; album_art, if given, goes to the album.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        if (!file.exists()) {
            throw new IllegalArgumentException("Not on the storage: " + file);
        }
        ContentValues row = new ContentValues(values);
        row.remove("album_art");
        row.put("artist_id", idFor("artists", "artist", values.getAsString("artist")));
        long albumId = idFor("albums", "album", values.getAsString("album"));
        row.put("album_id", albumId);
        if (values.containsKey("album_art")) {
            ContentValues art = new ContentValues();
            art.put("album_art", values.getAsString("album_art"));
            db.update("albums", art, "_id=?", new String[] {String.valueOf(albumId)});
        }
        row.put("date_modified", file.lastModified() / 1000);
        // Every inserted row is marked as music here, while the platform's media scanner decides
        // is_music from the file.
        row.put("is_music", 1);
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, row)));
    }

    private long idFor(String table, String column, String name) {
        try (Cursor c = db.query(table, new String[] {"_id"}, column + "=?", new String[] {name}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(column, name);
        return db.insert(table, null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    /**
     * Every URI gives null here, unlike the platform's media provider, which names a MIME type for
     * its audio URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
