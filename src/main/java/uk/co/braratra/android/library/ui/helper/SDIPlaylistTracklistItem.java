/*
 * Holds one playlist entry, set once through the constructor and never changed, since there are no
 * setters. SDIPlaylistAdapter reads it for row text, title colour, cover loading and position
 * lookups.
 */
package uk.co.braratra.android.library.ui.helper;

public class SDIPlaylistTracklistItem {

	private long trackId;
	private long trackSdiId;
	private int trackType;
	private long releaseId;
	private String trackTitle;
	private String artistNames;
	/**
	 * 0 stands for no download date; the adapter then draws the title grey instead of green.
	 */
	private long downloadDate;
	private long releaseSdiId;

	/**
	 * Stores the arguments as given, without checks, so null titles or artists reach the row text
	 * views unchanged.
	 */
	public SDIPlaylistTracklistItem(long trackId, long trackSdiId,
			int trackType, long releaseId, String trackTitle,
			String artistNames, long downloadDate, long releaseSdiId) {

		this.trackId = trackId;
		this.trackSdiId = trackSdiId;
		this.trackType = trackType;
		this.releaseId = releaseId;
		this.trackTitle = trackTitle;
		this.artistNames = artistNames;
		this.downloadDate = downloadDate;
		this.releaseSdiId = releaseSdiId;
	}

	public long getTrackId() {
		return trackId;
	}

	public long getTrackSdiId() {
		return trackSdiId;
	}

	public int getTrackType() {
		return trackType;
	}

	public long getReleaseId() {
		return releaseId;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public String getArtistNames() {
		return artistNames;
	}

	public long getDownloadDate() {
		return downloadDate;
	}

	public long getReleaseSdiId() {
		return releaseSdiId;
	}
}
