/*
 * Maps rows of the sditrackformat link table, which pairs a track id with a format id. save uses
 * the same shared writing-to-database flag as other writers: it takes the flag with compareAndSet,
 * inserts, releases the flag in finally, and otherwise sleeps 100 ms and retries. The two lookups
 * read without the flag, check first that the database is open, and close their own cursors.
 * getFormatsForTrackId turns each row into an SDIFormat through SDIFormat.getById.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import uk.co.braratra.android.library.SDIApplication;

public class SDITrackFormat
{
	// Table fields
	public static final String SDITRACKFORMAT = "sditrackformat";
	public static final String ID             = "_id";
	public static final String TRACKID        = "trackid";
	public static final String FORMATID       = "formatid";
	
	// Table members
	private long _id;
	private long formatId;
	private long trackId;
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public long getFormatId() {
		return formatId;
	}
	public void setFormatId(long formatId) {
		this.formatId = formatId;
	}
	public long getTrackId() {
		return trackId;
	}
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}
	
	/**
	 * Save the track format in the database
	 * 
	 * @param db
	 */
	public void save( SQLiteDatabase db, SDIApplication application )
	{
		// Content values for SQL store
		ContentValues cv = new ContentValues();
		cv.put( SDITrackFormat.TRACKID, this.getTrackId() );
		cv.put( SDITrackFormat.FORMATID, this.getFormatId() );	
		
		boolean succeeded = false;
		while ( !succeeded )
		{
			if( application.getWritingToDataBaseFlag().compareAndSet( false, true ) )
			{
				try
				{
					// TRACKID is the null-column hack, used only for empty values; cv always holds
					// both ids here.
					db.insert(SDITrackFormat.SDITRACKFORMAT, SDITrackFormat.TRACKID, cv);
				}
				finally
				{
					// Cleared in finally so a failed insert does not block all later writers.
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
	
	/**
	 * Get all the format objects for a track
	 * 
	 * @param db
	 * @param trackId
	 * @return the formats, or null if there are none
	 */
	public static Vector<SDIFormat> getFormatsForTrackId( long trackId, SQLiteDatabase db )
	{
		// Stays null when the database is closed, and zero rows also return null, so callers never
		// receive an empty Vector.
		Vector<SDIFormat> result = null;
		
		if ( db.isOpen() )
		{
			String[] args = {String.valueOf(trackId)};
			Cursor c = null;

			try
			{
				String sqlStatement = "SELECT * FROM " + SDITrackFormat.SDITRACKFORMAT + " WHERE " + SDITrackFormat.TRACKID + "=?";
	            c = db.rawQuery(sqlStatement, args);
	            	            
	            c.moveToFirst();
	            if( c.getCount() == 0 )
	            {
	            	// Returning inside try still runs the finally block, so the cursor is closed.
	            	return null;
	            }
	            
	            result = new Vector<SDIFormat>();
	            
        		while ( !c.isAfterLast() )
        		{
        			long formatId = c.getLong(c.getColumnIndex(SDITrackFormat.FORMATID));
        			// One lookup per row, in the order the cursor yields; the query has no ORDER
        			// BY.
        			SDIFormat format = SDIFormat.getById(formatId, db);
        			result.add(format);
        			c.moveToNext();
        		}
			}
			finally 
			{
				if (c != null){c.close();}
			}	
		}
		return result;
	}
	
	public static boolean isTrackFormatLocal( SQLiteDatabase db, long trackId, long formatId )
	{
		// Returned unchanged when the database is not open, so a closed database reads as "not
		// there".
		boolean alreadyThere = false;
		if ( db.isOpen() )
		{	
			String[] args = {String.valueOf(trackId),String.valueOf(formatId)};
			Cursor c = null;
			
			try
			{
				String sqlStatement = "SELECT * "; 
	            sqlStatement += " FROM " + SDITrackFormat.SDITRACKFORMAT;
	            sqlStatement += " WHERE " + SDITrackFormat.TRACKID + "=? AND " + SDITrackFormat.FORMATID + "=?";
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
            		// A duplicate track and format pair is rejected; the finally block still
            		// closes the cursor.
            		throw new IllegalStateException("more than 1 track format stored with trackId: "+ trackId + " and formatId: " + formatId );
            	}
			}
			finally 
			{
				if (c != null)
				{
					c.close();
				}
			}	
		}
	
		return alreadyThere;
	}
	
}
