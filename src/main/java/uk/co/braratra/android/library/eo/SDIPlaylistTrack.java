/*
 * Holds the table and column names for the link table joining playlists to tracks, which
 * SDIDbHelper uses to create and drop that table. It also holds a plain object with one field per
 * column and no database methods of its own.
 */
package uk.co.braratra.android.library.eo;

public class SDIPlaylistTrack {

    // Table name
    public static final String SDIPLAYLISTTRACK = "sdiplaylisttrack";

    // Database fields
    public static final String ID = "_id";

    public static final String TRACKID = "trackid";
    public static final String PLAYLISTID = "playlistid";

    private long _id;

    private long playlistid;

    private long trackid;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getPlaylistid() {
        return playlistid;
    }

    public void setPlaylistid(long playlistid) {
        this.playlistid = playlistid;
    }

    public long getTrackid() {
        return trackid;
    }

    public void setTrackid(long trackid) {
        this.trackid = trackid;
    }
}
