/*
 * Maps rows of the sditrackartist link table, which pairs a track id with an artist id, and
 * provides the writes and lookups on it. The writers (save and both deletes) share one pattern:
 * each takes the application's writing-to-database flag with compareAndSet(false, true), runs a
 * single statement, clears the flag in a finally block, and retries every 100 ms while another
 * writer holds it. Readers take no flag. getAllTracksByArtist and getArtistsForTrack return open
 * cursors that the caller must close, while isTrackArtistLocal and getArtistNamesForTrackId close
 * their own. getArtistNamesForTrackId builds on getArtistsForTrack and resolves each id through
 * SDIArtist.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import uk.co.braratra.android.library.SDIApplication;

public class SDITrackArtist
{
	// Table fields
	public static final String SDITRACKARTIST = "sditrackartist";
	public static final String ID             = "_id";
	public static final String TRACKID        = "trackid";
	public static final String ARTISTID       = "artistid";
	
	// Table members
	private long _id;
	private long trackId;
	private long artistId;
	
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public long getTrackId() {
		return trackId;
	}
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}
	public long getArtistId() {
		return artistId;
	}
	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}
	
	/**
	 * Save the track artist in the database
	 * 
	 * @param db
	 */
	public void save( SQLiteDatabase db, SDIApplication application )
	{
		// Content values for SQL store
		ContentValues cv = new ContentValues();
		// Only the two link ids are written; _id is not put into the values, so save never stores
		// this object's own _id.
		cv.put( SDITrackArtist.TRACKID, this.getTrackId() );
		cv.put( SDITrackArtist.ARTISTID, this.getArtistId() );	
		
		boolean succeeded = false;
		while ( !succeeded )
		{
			// Only the caller whose compareAndSet flips the flag from false to true may write;
			// every other caller sleeps and loops, so this blocks with no limit until the flag is
			// free.
			if( application.getWritingToDataBaseFlag().compareAndSet( false, true ) )
			{
				try
				{
					// ARTISTID is the null-column hack, which insert uses only for empty values;
					// here cv always holds both ids. The returned row id is discarded.
					db.insert(SDITrackArtist.SDITRACKARTIST, SDITrackArtist.ARTISTID, cv);
				}
				finally
				{
					// Released in finally so a throwing insert cannot leave the flag set and stall
					// every later writer; the exception then propagates and succeeded is never
					// set.
					application.getWritingToDataBaseFlag().compareAndSet( true, false );
				}
				succeeded = true;
			}
			else
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch ( InterruptedException e )
				{
					// An interrupt is only printed, and the loop goes on waiting for the flag.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Delete all track artists in the database for a track
	 * 
	 * @param db
	 * @param trackId
	 * @return true if any rows were deleted
	 */
	public static boolean delete( SQLiteDatabase db, long trackId, SDIApplication application )
	{
		int howManyDeleted = 0;
		// When the database is closed nothing is attempted, the count stays 0 and false is
		// returned.
		if ( db.isOpen() ) 
		{
			boolean succeeded = false;
			while ( !succeeded )
			{
				if( application.getWritingToDataBaseFlag().compareAndSet( false, true ) )
				{
					try
					{
						// Removes every link row for the track, whatever its artist; the row count
						// drives the result.
						howManyDeleted = db.delete(SDITrackArtist.SDITRACKARTIST,SDITrackArtist.TRACKID+"=?", new String[] { String.valueOf(trackId) } );
					}
					finally
					{
						application.getWritingToDataBaseFlag().compareAndSet( true, false );
					}
					succeeded = true;
				}
				else
				{
					try
					{
						Thread.sleep( 100L );
					}
					catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		// For example, two rows deleted gives 2 != 0, so true; no matching rows gives false.
		return (howManyDeleted != 0);		
	}
	
	/**
	 * Delete all track artists in the database for an artist
	 * 
	 * @param db
	 * @param artistId
	 * @return true if any rows were deleted
	 */
	public static boolean deleteForArtist( SQLiteDatabase db, long artistId, SDIApplication application )
	{
		int howManyDeleted = 0;
		if ( db.isOpen() ) 
		{
			boolean succeeded = false;
			while ( !succeeded )
			{
				if( application.getWritingToDataBaseFlag().compareAndSet( false, true ) )
				{
					try
					{
						// Same locking as delete, but it matches on the artist id, so it clears
						// every track link for that artist.
						howManyDeleted = db.delete(SDITrackArtist.SDITRACKARTIST,SDITrackArtist.ARTISTID+"=?", new String[] { String.valueOf(artistId) } );
					}
					finally
					{
						application.getWritingToDataBaseFlag().compareAndSet( true, false );
					}
					succeeded = true;
				}
				else
				{
					try
					{
						Thread.sleep( 100L );
					}
					catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		return (howManyDeleted != 0);		
	}
	
	/**
	 * Get all track artists for an artist
	 * @param db
	 * @param artistId
	 * @return cursor over the artist's tracks
	 */
	public static Cursor getAllTracksByArtist( SQLiteDatabase db, long artistId ) 
	{
		String[] args = {String.valueOf(artistId)};
		SQLiteQueryBuilder trackQueryBuilder = new SQLiteQueryBuilder();
		// Listing both tables with the join condition in the WHERE clause makes an inner join, so
		// a link row whose track id has no sditrack row is left out.
		trackQueryBuilder.setTables(SDITrackArtist.SDITRACKARTIST+",sditrack" );
		trackQueryBuilder.appendWhere( SDITrackArtist.SDITRACKARTIST + "." + SDITrackArtist.ARTISTID + "=? AND " + SDITrackArtist.SDITRACKARTIST + "." + SDITrackArtist.TRACKID + "=sditrack._id" );
		String[] asColumnsReturn = new String[] { SDITrackArtist.SDITRACKARTIST + "." + SDITrackArtist.ID, SDITrackArtist.SDITRACKARTIST + "." + SDITrackArtist.TRACKID, "sditrack.sdiid", "sditrack.title", "sditrack.downloaddate", "sditrack.purchasedate" };
		String sortOrder = "sditrack.sdiid";							  
		// Selection is null, so args binds artistId to the single ? added by appendWhere; rows
		// come back ordered by sditrack.sdiid.
		return trackQueryBuilder.query( db, asColumnsReturn, null, args, null, null, sortOrder );
	}
	
	/**
	 * Get all the artist ids for a track id
	 * 
	 * @param db
	 * @param trackId
	 * @return cursor over the artist ids
	 */
	public static Cursor getArtistsForTrack( SQLiteDatabase db, long trackId ) 
	{
		String[] args = {String.valueOf(trackId)};
		SQLiteQueryBuilder artistQueryBuilder = new SQLiteQueryBuilder();
		artistQueryBuilder.setTables( SDITrackArtist.SDITRACKARTIST );
		artistQueryBuilder.appendWhere( SDITrackArtist.TRACKID + "=?" );
		String[] asColumnsReturn = new String[] { SDITrackArtist.SDITRACKARTIST + "." + SDITrackArtist.ARTISTID  };
		return artistQueryBuilder.query( db, asColumnsReturn, null, args, null, null, null );
	}
	
	public static boolean isTrackArtistLocal( SQLiteDatabase db, long trackId, long artistId )
	{
		// This start value is overwritten when the count is 0 or 1; a count above 1 throws instead
		// of returning.
		boolean alreadyThere = true;
		String[] args = {String.valueOf(trackId),String.valueOf(artistId)};
		Cursor c = null;
		
		try
		{
			String sqlStatement = "SELECT * "; 
            sqlStatement += " FROM " + SDITrackArtist.SDITRACKARTIST;
            sqlStatement += " WHERE " + SDITrackArtist.TRACKID + "=? AND " + SDITrackArtist.ARTISTID + "=?";
            c = db.rawQuery(sqlStatement, args);
            	            
            int count = c.getCount();
          
            if ( 0 == count )
            {
            	alreadyThere = false;
            }
            if ( 1 == count )
            {
            	alreadyThere = true;
            }
            if ( 1 < count )
        	{
        		// A duplicate pair counts as an invalid state; the finally block still closes the
        		// cursor before the exception leaves.
        		throw new IllegalStateException("more than 1 track artist stored with trackId: "+ trackId + " and artistId: " + artistId );
        	}
		}
		finally 
		{
			if (c != null)
			{
				c.close();
			}
		}	
	
		return alreadyThere;
	}
	
	/**
	 * Get all the artist names for a track id
	 * 
	 * @param db
	 * @param trackId
	 * @return comma separated artist names
	 */
	public static String getArtistNamesForTrackId( SQLiteDatabase db, long trackId )
	{
		
		StringBuffer artists = new StringBuffer();
		Cursor c = null;
		
		try
		{
			c = getArtistsForTrack( db, trackId );
			// A null cursor or no rows leaves the buffer empty, so the result is "".
			if( c!= null && c.getCount() != 0 )
			{
				c.moveToFirst();
				while ( !c.isAfterLast() )
				{
					long artistId = c.getLong( c.getColumnIndex(SDITrackArtist.ARTISTID) );
					// Each row triggers its own SDIArtist lookup.
					SDIArtist artist = SDIArtist.getById( artistId,db );
					artists.append( artist.getName() );
					c.moveToNext();
					// The separator goes only between names: artists A then B give "A, B", with
					// nothing after the last.
					if ( !c.isAfterLast() )
					{
						artists.append(", ");
					}
				}
			}
		}
		finally 
		{
			if (c != null)
			{
				c.close();
			}
		}	
		
		return artists.toString();
	}
	
}
