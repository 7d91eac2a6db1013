/*
 * Maps one row of the sdiartist SQLite table to an object and offers static queries over that
 * table. The column-name constants are shared by loadFrom, save, update and the cursor queries, so
 * a column is renamed in one place. save, update, delete and resetDownloadFlag wait on the
 * application's shared writing flag: each retries every 100 ms until compareAndSet(false, true)
 * succeeds, makes its write, and clears the flag in finally. Reads do not take the flag. Several
 * queries keep only ARTIST_TYPE_7DI rows.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import uk.co.braratra.android.library.SDIApplication;

public class SDIArtist {

	public static final String SDIARTIST = "sdiartist";

	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String APPEARSAS = "appearsas";
	public static final String URL = "url";
	public static final String ISDOWNLOADEDFLAG = "isdownloadedflag";
	public static final String TRACKCOUNT = "trackcount";

    public static final String ARTISTTYPE = "artisttype";
    public static final int ARTIST_TYPE_7DI = 0;
    public static final int ARTIST_TYPE_LOCAL = 1;

    /**
     * isArtistLocal expects at most one row for a given sdiid and artisttype pair.
     */
    public static final String SDIID = "sdiid";
    private long _id;
    private String name = "";
    private String appearsAs = "";
    private String url = "";
    private long sdiId;
    private int isDownloadedFlag = 0;
    private int trackCount = 0;
    /**
     * New objects default to the type that the type-filtered queries keep.
     */
    private int artistType = ARTIST_TYPE_7DI;
    private long purchaseDate = 0;
	private long downloadDate = 0;
	
	public static final String DOWNLOADDATE="downloaddate";
	public static final String PURCHASEDATE="purchasedate"; 
	
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAppearsAs() {
		return appearsAs;
	}
	public void setAppearsAs(String appearsAs) {
		this.appearsAs = appearsAs;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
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
	public int getArtistType() {
        return artistType;
    }
    public void setArtistType(int artistType) {
        this.artistType = artistType;
    }
    public int getTrackCount() {
		return trackCount;
	}
	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}
	public long getPurchaseDate() {
		return purchaseDate;
	}
	public void setPurchaseDate(long purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	
	public long getDownloadDate() {
		return downloadDate;
	}
	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}


    /**
     * Returns null when no row matches and also when any exception occurs; the exception is only
     * printed.
     */
    public static SDIArtist getById(long id, SQLiteDatabase db) {

        SDIArtist artist = null;
        String[] whereArgs = { String.valueOf(id) };

        try {
            Cursor c = db.rawQuery("SELECT * FROM " + SDIARTIST + " WHERE " + ID + "=" + "?", whereArgs);
            // Moving to the first row puts loadFrom on that row.
            c.moveToFirst();

            if (c.getCount() == 0) {
                if (null != c) {
                    c.close();
                }
                return null;
            }

            artist = new SDIArtist().loadFrom(c);

            if (null != c) {
                c.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            artist = null;
        }

        return artist;
    }

    /**
     * Returns null when no row matches. Unlike getById, exceptions reach the caller. finally
     * closes the cursor on the early return as well.
     */
    public static String getArtistNameForId(SQLiteDatabase db, long id) {

        String name = null;
        String[] whereArgs = { String.valueOf(id) };

        Cursor cursor = null;

        try {

            cursor = db.rawQuery("SELECT " + NAME + " FROM " + SDIARTIST + " WHERE " + ID + "=" + "?", whereArgs);
            cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                return null;
            }

            // Index 0 is NAME because it is the only column selected.
            name = cursor.getString(0);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Reads the current row into this object and returns it. Every column constant must be in the
     * cursor, since getColumnIndex gives -1 for a missing column. Cursors from the narrower list
     * queries, such as getAllArtistsNameByName, which has no URL, cannot be passed here.
     */
    public SDIArtist loadFrom(Cursor c){


        set_id(c.getLong(c.getColumnIndex(SDIArtist.ID)));
        setUrl(c.getString(c.getColumnIndex(SDIArtist.URL)));
        setSdiId(c.getLong(c.getColumnIndex(SDIArtist.SDIID)));
        setAppearsAs(c.getString(c.getColumnIndex(SDIArtist.APPEARSAS)));
        setName(c.getString(c.getColumnIndex(SDIArtist.NAME)));
        setIsDownloadedFlag(c.getInt(c.getColumnIndex(SDIArtist.ISDOWNLOADEDFLAG)));
        setTrackCount(c.getInt(c.getColumnIndex(SDIArtist.TRACKCOUNT)));
        setArtistType(c.getInt(c.getColumnIndex(SDIArtist.ARTISTTYPE)));
        setDownloadDate(c.getLong(c.getColumnIndex(SDIArtist.DOWNLOADDATE)));
        setPurchaseDate(c.getLong(c.getColumnIndex(SDIArtist.PURCHASEDATE)));

        return this;
    }

	/**
	 * Inserts this object as a new row and leaves _id out so the database assigns it. Returns the
	 * new row id, or -1 when the insert fails. It also returns -1 when the database is locked,
	 * because no insert is attempted and the loop still ends.
	 */
	public long save(SQLiteDatabase db, SDIApplication app){
		boolean done = false;
		long id = -1;
		
		
		
		ContentValues cv  = new ContentValues();
		cv.put(SDIID, getSdiId());
		cv.put(NAME, getName());
		cv.put(APPEARSAS, getAppearsAs());
		cv.put(URL, getUrl());
		cv.put(ISDOWNLOADEDFLAG, getIsDownloadedFlag());
		cv.put(TRACKCOUNT, getTrackCount());
        cv.put(ARTISTTYPE, getArtistType());
		cv.put(DOWNLOADDATE,getDownloadDate());
		cv.put(PURCHASEDATE,getPurchaseDate());
		
		
		
		
		while(!done){ 
			
			if(app.getWritingToDataBaseFlag().compareAndSet(false, true)) {
				try {
			
					if(!db.isDbLockedByOtherThreads() 
						&& !	db.isDbLockedByCurrentThread()){
						id = db.insert(SDIARTIST, SDIID, cv);	
					}
				} finally {
					// Clearing the flag in finally means an exception from insert does not leave
					// the flag set and block every other writer.
					app.getWritingToDataBaseFlag().compareAndSet(true, false);
				}
				done = true;
			}
			else {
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
	 * Writes every field to the row that matches both sdiId and _id. If either value differs from
	 * what is stored, no row changes and nothing reports it.
	 */
	public void update(SQLiteDatabase db, SDIApplication app){
		
		boolean done = false;
		
		ContentValues cv  = new ContentValues();
		cv.put(SDIID, getSdiId());
		cv.put(NAME, getName());
		cv.put(APPEARSAS, getAppearsAs());
		cv.put(URL, getUrl());
		cv.put(ISDOWNLOADEDFLAG, getIsDownloadedFlag());
		cv.put(TRACKCOUNT, getTrackCount());
        cv.put(ARTISTTYPE, getArtistType());
		cv.put(DOWNLOADDATE,getDownloadDate());
		cv.put(PURCHASEDATE,getPurchaseDate());
		
		while(!done) {
			if(app.getWritingToDataBaseFlag().compareAndSet(false, true)) {
				try {
					db.update(SDIARTIST, cv, SDIID + "=? AND " + ID + "=?",new String[]{String.valueOf(getSdiId()),String.valueOf(get_id())});
				} finally {
					app.getWritingToDataBaseFlag().compareAndSet(true, false);
				}

				
				done = true;
			}
			else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Runs update on a new thread and returns at once. The caller gets no completion signal, and
	 * db must stay open until that thread finishes.
	 */
	public void updateInNewThread(final SQLiteDatabase db, final SDIApplication app){
		
		Thread thread = new Thread(){
			public void run(){
				update( db,  app);
			}
		};
		
		thread.start();
		
		
		
	}
	
	/**
	 * Returns true when a row with that _id was removed. Returns false when the database is closed
	 * or no row matched.
	 */
	public static boolean delete(SQLiteDatabase db, long id, SDIApplication app){

		if(db.isOpen()){
			
			int result = 0;			
			boolean done = false;
			
			while(!done){
				if(app.getWritingToDataBaseFlag().compareAndSet(false, true)){
	            	try {
		            	result = db.delete(SDIARTIST, "_id=?", new String[]{String.valueOf(id)});
	            	} finally {
		            	app.getWritingToDataBaseFlag().compareAndSet(true, false);
	            	}
	            
	            
	            	done = true;
	            }
	            else{
	            	
	            	try {
	    				Thread.sleep(100);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	            }
	        }
			return (result != 0);
		}
		return false;
	}
	
	/**
	 * Sets isdownloadedflag and downloaddate to zero on every ARTIST_TYPE_7DI row; local artists
	 * are not changed.
	 */
	public static void resetDownloadFlag(SQLiteDatabase db, SDIApplication app){
		boolean done = false;
		ContentValues cv = new ContentValues();
		
		cv.put(ISDOWNLOADEDFLAG, 0);
		cv.put(DOWNLOADDATE, 0);
		
		while(!done){
			
			if(app.getWritingToDataBaseFlag().compareAndSet(false, true)) {
				try {
					db.update(SDIARTIST, cv, "artisttype=?", new String[]{String.valueOf(SDIArtist.ARTIST_TYPE_7DI)});
				} finally {
					app.getWritingToDataBaseFlag().compareAndSet(true, false);
				}

				done = true;
			}
			else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
		
	}
	
	/**
	 * Returns an open cursor over the matching row, positioned before the first row; the caller
	 * must move it and close it.
	 */
	public static Cursor getArtist(SQLiteDatabase db, long id){
		String[] args = {String.valueOf(id) };
						
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(" * ");
		sb.append(" FROM ");
		sb.append(SDIARTIST);
		sb.append(" WHERE ");
		sb.append(SDIARTIST + "._id");
		sb.append("=?");
		
		return db.rawQuery(sb.toString(), args);
	}
	
	/**
	 * With showUnpurchasedContent false, only ARTIST_TYPE_7DI artists are returned; with true, all
	 * types are. Sorting uses SQLite's default case-sensitive collation, so "abc" sorts after
	 * "Zed".
	 */
	public static Cursor getAllArtistsNameByName(SQLiteDatabase db, boolean showUnpurchasedContent){
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(SDIARTIST);
		if (showUnpurchasedContent==false){
			// The type constant is written into the WHERE text rather than bound.
			qb.appendWhere(SDIARTIST + "." + SDIArtist.ARTISTTYPE + "=" + String.valueOf(SDIArtist.ARTIST_TYPE_7DI));
		}

		String[] asColumnsReturn = new String[]{		
			SDIARTIST + "." + SDIArtist.ID,
			SDIARTIST + "." + SDIArtist.NAME,
            SDIARTIST + "." + SDIArtist.SDIID,
			SDIARTIST + "." + SDIArtist.ISDOWNLOADEDFLAG,			
			SDIARTIST + "." + SDIArtist.TRACKCOUNT,
		};	
		
		String sortOrder = SDIARTIST + "." + SDIArtist.NAME + " ASC";

		return qb.query(db, asColumnsReturn, null, null, null, null, sortOrder);
				
	}
	
	/**
	 * Returns only ARTIST_TYPE_7DI rows in table order, with the id, both dates and the download
	 * flag.
	 */
	public static Cursor getAllLockerArtists(SQLiteDatabase db){
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(SDIARTIST);
		qb.appendWhere(SDIARTIST +"."+SDIArtist.ARTISTTYPE + "=" + String.valueOf(SDIArtist.ARTIST_TYPE_7DI));
		
		
		String[] asColumnsReturn = new String[]{		
			SDIARTIST + "." + SDIArtist.ID,			
			SDIARTIST + "." + SDIArtist.DOWNLOADDATE,
			SDIARTIST + "." + SDIArtist.PURCHASEDATE,
			SDIARTIST + "." + SDIArtist.ISDOWNLOADEDFLAG
		};	
		
		return qb.query(db, asColumnsReturn, null, null, null, null, null);
				
	}
	
	/**
	 * Newest purchase first; rows still at the default purchaseDate of 0 come last.
	 */
	public static Cursor getAllArtistsNameByPurchaseDate(SQLiteDatabase db, boolean showUnpurchasedContent){
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(SDIARTIST);
        
		if (showUnpurchasedContent==false){
            qb.appendWhere(SDIARTIST + "." + SDIArtist.ARTISTTYPE + "=" + String.valueOf(SDIArtist.ARTIST_TYPE_7DI));
		}

		
		String[] asColumnsReturn = new String[]{		
			SDIARTIST + "." + SDIArtist.ID,
			SDIARTIST + "." + SDIArtist.NAME,
            SDIARTIST + "." + SDIArtist.SDIID,
			SDIARTIST + "." + SDIArtist.ISDOWNLOADEDFLAG,			
			SDIARTIST + "." + SDIArtist.TRACKCOUNT,
			SDIARTIST + "." + SDIArtist.PURCHASEDATE
		};	
		
		String sortOrder = SDIARTIST + "." + SDIArtist.PURCHASEDATE + " DESC";

		return qb.query(db, asColumnsReturn, null, null, null, null, sortOrder);
	}
	
	/**
	 * Newest download first; rows zeroed by resetDownloadFlag or never downloaded come last.
	 */
	public static Cursor getAllArtistsNameByDownloadDate(SQLiteDatabase db, boolean showUnpurchasedContent){
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(SDIARTIST);
		if (showUnpurchasedContent==false){
            qb.appendWhere(SDIARTIST + "." + SDIArtist.ARTISTTYPE + "=" + String.valueOf(SDIArtist.ARTIST_TYPE_7DI));
		}

		
		String[] asColumnsReturn = new String[]{		
			SDIARTIST + "." + SDIArtist.ID,
			SDIARTIST + "." + SDIArtist.NAME,            
            SDIARTIST + "." + SDIArtist.SDIID,
			SDIARTIST + "." + SDIArtist.ISDOWNLOADEDFLAG,			
			SDIARTIST + "." + SDIArtist.TRACKCOUNT,
			SDIARTIST + "." + SDIArtist.DOWNLOADDATE
		};	
		
		String sortOrder = SDIARTIST + "." + SDIArtist.DOWNLOADDATE + " DESC";

		return qb.query(db, asColumnsReturn, null, null, null, null, sortOrder);
	}

    /**
     * Returns the _id of the first row that matches both sdiId and artistType, or -1 when none
     * does.
     */
    public static long getIdForSdiIdAndType(SQLiteDatabase db, long sdiId, int artistType) {

        String[] args = {
                String.valueOf(sdiId),
                String.valueOf(artistType)
        };

        Cursor cursor = null;
        long id = -1;

        try {
            cursor = db.rawQuery("SELECT " + SDIArtist.ID + "  FROM " + SDIARTIST + " WHERE " + SDIArtist.SDIID + "=? AND " + SDIArtist.ARTISTTYPE + "=?", args);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(SDIArtist.ID));
            }
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return id;

    }

    /**
     * Checks whether a row exists for the sdiId and the given type. Returns false for none and
     * true for exactly one, and throws IllegalStateException for more than one. finally still
     * closes the cursor when it throws.
     */
    public static boolean isArtistLocal(SQLiteDatabase db, long sdiId, int artistType) {

        Cursor c = null;

        try {
            String[] args = {String.valueOf(sdiId), String.valueOf(artistType)};

            c = db.rawQuery("SELECT " + ID + "  FROM " + SDIARTIST + " WHERE " + SDIID + "=? AND " + ARTISTTYPE + "=?", args);

            int count = c.getCount();

            if (0 == count) {
                return false;
            } else if (1 == count) {
                return true;
            }

            throw new IllegalStateException("more than 1 artist stored with sdid: " + sdiId);

        } finally {

            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Returns null when the database is closed. Otherwise it returns an open cursor with the sdiid
     * and _id of each artist of that type, which the caller must close.
     */
    public static Cursor getAllArtistsSdiIdByType(SQLiteDatabase db, int artistType){
        if(!db.isOpen())
            return null;
        String[] args = {String.valueOf(artistType) };
        return db.rawQuery("SELECT " + SDIID + "," + ID + " FROM " + SDIARTIST +" WHERE " + ARTISTTYPE + "=?", args);
    }
	
}
