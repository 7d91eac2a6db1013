package uk.co.braratra.android.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.lastfm.SDILastFmHelper;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.ui.SDIPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistTracklistItem;

public class SDIPlayerService extends Service implements MediaPlayer.OnCompletionListener {
	
	/*
	 * Service / Notification constants
	 */
	public static final int SDIPLAYERSERVICE_STATUS = 1;
	private static final int IDLE_DELAY = 60000;
	
	/*
	 * Broadcast intents
	 */
	public static final String UNABLE_TO_PLAY = "uk.co.braratra.android.library.service.UNABLE_TO_PLAY";
	
	/*
	 * Intent command flags
	 */
    public static final String SERVICECMD = "uk.co.braratra.android.library.playerservicecommand";
    public static final String CMDNAME = "playercommand";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";
    public static final String ONE_SHOT_TRACK_URI = "ONE_SHOT_TRACK_URI";
    
    /*
     * Operational constants
     * Position (in ms) below which the previous button moves to the previous track
     */
    public static final Integer PREVIOUS_BUTTON_TIME_CUTOFF = 4000;

	/*
	 * Player state tracking
	 */
	private AtomicBoolean mPlaying = new AtomicBoolean(false); // Used for tracking/control by UI/UX "pause" state
	private final Binder binder = new LocalBinder();
	
	/*
	 * Player related global variables
	 */
	private Vector<SDIPlayerServiceListener> mPlayerServiceListeners = new Vector<SDIPlayerServiceListener>();
	private Vector<SDIPlaylistTracklistItem> mPlayQueue = new Vector<SDIPlaylistTracklistItem>();
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private int mQueuePosition = -1;
	private boolean mIsShuffling = false;
	private Vector<Long> mShuffleQueue = new Vector<Long>();
	private Random generator = new Random(); 		
	private AtomicBoolean mWasPlayingWhenPhoneRang = new AtomicBoolean(false);
	private AtomicBoolean mWasPlayingWhenMediaUnmounted = new AtomicBoolean(false);
	private SDIDbHelper mDbHelper;
	
	/*
	 * Handlers for enforcing state and success of audio playback of up-state
	 */
	TelephonyManager mTelephonyManager = null;
	TelephoneListener mTelephoneListener = null;
	private BroadcastReceiver mUnmountReceiver = null;
	private BroadcastReceiver mHeadsetPlugReceiver = null;
	private Handler handler = new Handler();
	private int mTrackPlayPosition = -1;
	private String mOneShotPath = null;
	
	/*
	 * Used for determining whether we need to reattempt playback or not
	 */
	private AtomicBoolean playedSuccessfully = new AtomicBoolean(true);
	
	/*
	 * This handler ensures that the service always shuts down,
	 * after minimising the idle time when it's doing nothing
	 */
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Stop the service if we're not playing anything
        	// If we're just paused, then we can just close the process silently
        	// Doing nothing if we're actively playing
            if (!mMediaPlayer.isPlaying() && !mWasPlayingWhenPhoneRang.get() && !mWasPlayingWhenMediaUnmounted.get()) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(SDIPLAYERSERVICE_STATUS);

                // Tell each of our listeners that the player is shutting down
                for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
                	listener.playerShuttingDown();
                }
                
                // Listeners are told before stopSelf so they can release the service first.
                stopSelf();
                return;
            }
        }
    };
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get connection to database
		mDbHelper = new SDIDbHelper(this);
		
		mMediaPlayer.setOnCompletionListener(this);
		
		// Setup telephone listener
		mTelephoneListener = new TelephoneListener();
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mTelephoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Setup idle timer shutdown
        Message msg = mDelayedStopHandler.obtainMessage();
        // The service stops itself after IDLE_DELAY ms (60 seconds) unless a start, bind or track
        // load cancels this message.
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        
        registerExternalStorageListener();
        registerHeadsetPlugReceiver();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        // Cancel any pending idle shutdown
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        
        if (null != intent) {
	        String cmd = intent.getStringExtra(CMDNAME);
	        mOneShotPath = intent.getStringExtra(ONE_SHOT_TRACK_URI);
	        
	        // Commands are ignored until a queue position has been set.
	        if (mQueuePosition != -1) {
		        // Take our command/s as necessary
		        if (CMDNEXT.equals(cmd)) {
		            goNextTrack();
		        } else if (CMDPREVIOUS.equals(cmd)) {
		            goPreviousTrack();
		        } else if (CMDTOGGLEPAUSE.equals(cmd)) {
		            if (isPlaying()) {
		            	pausePlayer();
		            } else {
		            	startPlayer();
		            }
		        } else if (CMDPAUSE.equals(cmd)) {
		            pausePlayer();
		        } else if (CMDSTOP.equals(cmd)) {
		            pausePlayer();
		            // Stop is pause plus rewind, so the next start plays from the beginning.
		            mMediaPlayer.seekTo(0);
		        }
	        }            

	        if (null != mOneShotPath && 0 != mOneShotPath.length()) {
				// Note that it may be a file (if a track without a SDI ID originally)
				// We'll prioritise it's source, before we assume it's in our local SDI track folder
				
				// Check if it's original source still exists
				long sdiId = SDITrackHelper.getTrackSdiIdForLocalFile(this, mOneShotPath);
				// A path known by its local file maps to a type 1 track; without one in the library
				// the file name is parsed.
				long localTrackId = (-1 != sdiId) ? SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), sdiId, SDITrack.TRACK_TYPE_LOCAL) : -1;
				if (-1 != localTrackId) {
					// We've found a SDI file for this
					long[] trackIds = {localTrackId}; 
					
					// Create queue and play
				    createQueueWithTracks(trackIds, 0, true);
				} else {
					// Otherwise, you have the disappointment of checking if it matches our SDI track scheme
					if (mOneShotPath.contains(getString(R.string.app_name)+File.separator+getString(R.string.track_folder_name))) {
						// Find intelligently within the folder
						int underscoreLocation = mOneShotPath.lastIndexOf("_") + 1;
						int pointLocation = mOneShotPath.lastIndexOf('.');
						if (0 != underscoreLocation && pointLocation > underscoreLocation && mOneShotPath.substring(underscoreLocation, pointLocation).matches("[0-9]+")) {
							String sdiIdL = mOneShotPath.substring(underscoreLocation, pointLocation);
							
							// Check to see if we can find it within our library
							long trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), Long.valueOf(sdiIdL), SDITrack.TRACK_TYPE_7DI);
							
							if (-1 != trackId) {
								long[] trackIds = {trackId}; 
								
								// Create queue and play
							    createQueueWithTracks(trackIds, 0, true);
								
							} else {
								// We'll assume it's a file upload/internal memory, so pass it thru on it's merry way
								playUnknownTrack(mOneShotPath);
							}
						} else {
							// We'll assume it's a file upload/internal memory, so pass it thru on it's merry way
							playUnknownTrack(mOneShotPath);
						}
					} else {
						// We'll assume it's a file upload/internal memory, so pass it thru on it's merry way
						playUnknownTrack(mOneShotPath);
					}
				}
			}
        }

        // Make sure the service will shut down on its own if it was
        // just started but not bound to and nothing is playing
        Message msg = mDelayedStopHandler.obtainMessage();
        // Rescheduled so a start with no bind and no playback still ends the service.
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}	
	
	/*
	 * Gives you the URL that the player is playing, or has "one shot"
	 * Convenience method to work with player and queue coordination
	 */
	public String getOneShotPath() {
		return mOneShotPath;
	}
		
	@Override
	public void onDestroy() {
		// Tear down database
		mDbHelper.close();
		
		// Basically, clean up all the potentially active operations
        mDelayedStopHandler.removeCallbacksAndMessages(null);        
		
		// stop is only valid while playing; release frees the native player either way.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
    	mMediaPlayer.release();
    	// Nulled so the null checks in the getters report 0 after destroy.
    	mMediaPlayer = null;
    	
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(SDIPLAYERSERVICE_STATUS);            
		
		if (null != mTelephonyManager && null != mTelephoneListener) {
			 mTelephonyManager.listen(mTelephoneListener, PhoneStateListener.LISTEN_NONE);
		}
		
		// Tell each of our listeners that the player has stopped
        for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
        	listener.playerStopped();
        }

        if (null != mUnmountReceiver) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
        
        if (null != mHeadsetPlugReceiver) {
        	unregisterReceiver(mHeadsetPlugReceiver);
        	mHeadsetPlugReceiver = null;
        }
        
        // Make sure we reset our
        // state tracking
        mPlaying.set(false);
        
        super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
        // Cancel any pending idle shutdown
        mDelayedStopHandler.removeCallbacksAndMessages(null);

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// As long as we're not playing, we don't need to bind
    	// to service any more
		if (isPlaying() || mWasPlayingWhenPhoneRang.get()) {
			return true;
		}
		
		// Else, delegate to super
		// And set timed shutdown
    	if (mPlayQueue.size() > 0 && mMediaPlayer.isPlaying()) {
	        Message msg = mDelayedStopHandler.obtainMessage();
	        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	        return true;
    	} else {
    		return super.onUnbind(intent);
    	}
	}
	
	private void gotoIdleState() {
		// Ensure no other scheduled idle stop is active
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);        
	}
	
	/**
	 * Register a SDIPlayerServiceListener that reacts upon status of player and allows UI to update accordingly
	 * @param psl SDIPlayerServiceListener callback
	 */
	public void addPlayerServiceListener(SDIPlayerServiceListener psl) {
		if (getPlayerServiceListeners() == null) {
			setPlayerServiceListeners(new Vector<SDIPlayerServiceListener>());
		}
		// Listeners are registered once; adding the same one again does nothing.
		if (!getPlayerServiceListeners().contains(psl)) {
			addPlayerListener(psl);
		}
	}
	
	/**
	 * Disconnect a registered SDIPlayerServiceListener that reacts upon status of player and allows UI to update accordingly
	 * @param psl SDIPlayerServiceListener callback
	 */
	public void removePlayerServiceListener(SDIPlayerServiceListener psl) {
		if (getPlayerServiceListeners() != null &&
				getPlayerServiceListeners().contains(psl)) {
			removePlayerListener(psl);
		}
	}

	public class LocalBinder extends Binder {
		public SDIPlayerService getService() {
            return SDIPlayerService.this;
        }
	}
	
	private void playUnknownTrack(String filename) {
        // Clearing the queue makes getCurrentTrack null, so loadTrack falls through to the
        // one-shot path.
        mMediaPlayer.reset();
        mPlayQueue.removeAllElements();
        mShuffleQueue.removeAllElements();
        mQueuePosition = 0;
        
        loadTrack();
	}
	
	/**
	 * Returns precentage value (number between 0 & 100)
	 * representing current track position
	 */
	public int getCurrentPlayPercentage() {		
		// Math.round on a float result; a zero duration gives NaN or infinity, which Math.round
		// turns into 0 or Integer.MAX_VALUE.
		return (mMediaPlayer != null) ? Math.round(100f * mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration()) : 0;
	}
	
	/**
	 * Returns the position within the currently playing track
	 * in seconds
	 */
	public int getCurrentPositionInSeconds() {
		return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
	}
	
	/**
	 * Set the current track position based on percentage through total runtime of track
	 * @param percent value between 1 - 100
	 */
	public void setCurrentPositionPercent(int percent) {
		// Casting to float before multiplying keeps long tracks from overflowing int; e.g. 240000
		// ms at 50 percent seeks to 120000 ms.
		mMediaPlayer.seekTo(Math.round((float) mMediaPlayer.getDuration() * percent) / 100);

		// Since it's jumped suddenly
		// we'll want to force an update back to UI
        for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
        	listener.playerPositionUpdatedManually();
        }		
	}
	
	/**
	 * Return the length of the currently playing track in seconds
	 * @return length of the currently playing track in seconds
	 */
	public int getTrackDurationInSeconds() {
		return (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() > -1) ? mMediaPlayer.getDuration() / 1000 : 0;
	}
    
    public Vector<SDIPlaylistTracklistItem> getPlaylist() {
        return mPlayQueue;
    }
    
    public long getCurrentTrackId() {
    	// Reading the current id also moves an unset position (-1) to 0 as a side effect.
    	if (mQueuePosition == -1) {
    		mQueuePosition = 0;
    	}
    	
    	if (mIsShuffling) {
    		if (null != mShuffleQueue && 0 != mShuffleQueue.size()) {
    			// In shuffle mode the current track is the last shuffle history entry, not the
    			// entry at mQueuePosition.
    			return mShuffleQueue.lastElement();
    		}
    	} else {
    		if (null != mPlayQueue && 0 != mPlayQueue.size()) {
    			// Throws if mQueuePosition is past the end of the queue; callers keep it within
    			// 0..size-1.
    			return mPlayQueue.get(mQueuePosition).getTrackId();
    		}
    	}
    	
    	return -1;
    }    
    
    /**
     * Loads the currently playing track of the queue from the database
     * @return SDITrack object for currently playing track from queue
     */
    public SDITrack getCurrentTrack() {
    	if (mQueuePosition != -1) {
	        if (mIsShuffling) {
	        	if (mShuffleQueue.size() > 0) {
	        		return SDITrack.getById(mShuffleQueue.lastElement(), mDbHelper.getReadableDatabase());
	        	}
	        } else {
	        	if (mPlayQueue.size() > 0) {
	        		return SDITrack.getById(mPlayQueue.get(mQueuePosition).getTrackId(), mDbHelper.getReadableDatabase());
	        	}
	        }
    	}
        return null;
    }
    
    /**
     * Gives you a representation of what the user expects their current track to be
     * If the user has hit pause, this will give you false -- irregardless of actual
     * MediaPlayer buffering/loading/etc.
     * @return whether the player is meant to be playing
     */
    public boolean isPlaying() {
    	return mPlaying.get();
    }
    
    public boolean isMediaPlayerPlaying() {
        return null != mMediaPlayer && mMediaPlayer.isPlaying();
    }

    public void goNextTrack() {
    	// Scrobble the current track if enough of it has been played
    	attemptMidTrackScrobble();
    	    	
        if (mIsShuffling) {
        	// Shuffle only advances while some queued track is unplayed; once the history is as
        	// long as the queue, next does nothing.
        	if (mShuffleQueue.size() != mPlayQueue.size()) {
	        	mMediaPlayer.pause();
	        	mPlaying.set(false);

	        	// Track our current shuffle position and move forward
	        	// ie; find a random track that isn't currently listed in our shuffle queue
	        	mShuffleQueue.add(getNextShuffledTrack());
	        	// With duplicate track ids in the queue, the position is the Nth copy, where N is
	        	// how many times the id now sits in the shuffle history; e.g. a second play of an
	        	// id picks its second copy.
	        	mQueuePosition = getIndexOfNthTrackInPlayQueue(getCurrentTrackId(), getCountOfTracksInShuffle(getCurrentTrackId()));
	        	
	        	loadTrack();
        	}
        } else {
	        mMediaPlayer.pause();
	        mPlaying.set(false);
	        // Next wraps from the last queue entry back to 0, unlike completion, which stops at
	        // the end.
	        if (mQueuePosition != mPlayQueue.size()-1) {
	        	mQueuePosition++;
	        } else {
	        	mQueuePosition = 0;
	        }
	    	loadTrack();
        }
    }
    
    public void pausePlayer() {
    	if (isPlaying()) {
	        if (mMediaPlayer.isPlaying()) {
	        	mMediaPlayer.pause();
	        }
	        
	        // Listeners and the notification are only touched when the player was meant to be
	        // playing, but the idle timer always starts.
	        for (SDIPlayerServiceListener psl : getPlayerServiceListeners()) {
        		psl.playerStopped();
        	}	        
	        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        nm.cancel(SDIPLAYERSERVICE_STATUS);
    	}
    	
        mPlaying.set(false);
        gotoIdleState();
    }
    
    public void startPlayer() {
    	mPlaying.set(true);
        if (mMediaPlayer == null) {
        	mMediaPlayer = new MediaPlayer();
        }
        
        // If we've previously been playing, then we'll pick back up
        if ((mMediaPlayer.getCurrentPosition() > 0 || mTrackPlayPosition > 0) && getCurrentPlayPercentage() < 100) {
        	if (mTrackPlayPosition > 0) {
        		mMediaPlayer.seekTo(mTrackPlayPosition);
        	} else if (mMediaPlayer.getCurrentPosition() > 0) {
        		mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
        	}
        	// The saved position is used once; clearing it stops a later resume from jumping back
        	// to it.
        	mTrackPlayPosition = -1;
        	mMediaPlayer.start();
        	// Tell each of our listeners that we're starting playing another track
	        for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
	        	listener.trackPlaying(getCurrentTrackId());
	        }
	        if (null != getCurrentTrack()) {
	        	createOrUpdatePlayerNotification(getCurrentTrack());
	        }
        } else {
        	// Nothing to resume, so load the current track of the queue
            loadTrack();  
        }
    }
	
    public void goPreviousTrack() {
        mMediaPlayer.pause();
        mPlaying.set(false);

        // Scrobble check runs after the pause but before loadTrack resets the player, so the
        // played position is still readable.
        attemptMidTrackScrobble();
    	
        // If we're more than 4 seconds in, we'll
        // restart the current track instead
        if (mMediaPlayer.getCurrentPosition() < PREVIOUS_BUTTON_TIME_CUTOFF) {
	    	// Goto the previous track
	    	// Getting it from either our regular list
	    	// or our shuffle list
	        if (mIsShuffling) {
	        	if (mShuffleQueue.size() > 1) {
		        	// The first entry is the shuffle seed and is never removed, so previous stops
		        	// at the track shuffle began on.
		        	mShuffleQueue.remove(mShuffleQueue.size() - 1);
		        	mQueuePosition = getIndexOfNthTrackInPlayQueue(getCurrentTrackId(), getCountOfTracksInShuffle(getCurrentTrackId()));	        		
	        	}
	        } else {
	        	// At the first track previous restarts it rather than wrapping to the end.
	        	if (mQueuePosition != 0) {
	        		mQueuePosition--;	
	        	}
	        }
        }
		loadTrack();
    }
    
    public void goToggleShuffle() {
    	if (isShuffleOn()) {
    		goStopShuffle();
    	} else {
    		goStartShuffle();
    	}
    }
    
    public void goStartShuffle() {
    	// Clear out shuffle queue
    	mShuffleQueue.removeAllElements();
    	// Reset our shuffle queue to the current track (a "seed" for future queue management)
        mShuffleQueue.add(getCurrentTrackId());
        mIsShuffling = true;
    }
    
    public void goStopShuffle() {
    	mShuffleQueue.removeAllElements();
    	mIsShuffling = false;
    }
    
    public boolean isShuffleOn() {
    	return mIsShuffling;    	
    }

    public void goSeekTo(int percent) {
    	// Integer arithmetic here: duration times percent must stay under Integer.MAX_VALUE, about
    	// 21 million ms at 100 percent.
    	int seekPosition = (mMediaPlayer.getDuration() * percent) / 100;
    	mMediaPlayer.seekTo(seekPosition);
    }
    
    private void addTrack(long trackId) {
    	// Find & add the trackId to our playqueue
    	SDITrack track = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
    	SDIRelease release = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase());
    	
		SDIPlaylistTracklistItem pli = new SDIPlaylistTracklistItem(trackId, 
				track.getSdiId(), 
				track.getTrackType(), 
				track.getReleaseId(), 
				track.getTitle(), 
				SDIReleaseArtist.getArtistNameForReleaseId(mDbHelper.getReadableDatabase(), release.get_id(), this), 
				track.getDownloadDate(), 
				release.getSdiId());
		mPlayQueue.add(pli);
    }

    /*
     * Sets the track at the given position of the play queue
     */
    public void addTrackWithPosition(long _id, int position, long sdiId, int trackType, long releaseId, String trackTitle, String artistName, long downloadDate, long sdi_Id) {
		SDIPlaylistTracklistItem pli = new SDIPlaylistTracklistItem(_id, sdiId, trackType, releaseId, trackTitle, artistName, downloadDate, sdi_Id);
		// Replaces the entry at position, which must already exist in the queue.
		mPlayQueue.set(position, pli);
    }
    
    /*
     * Accepts IDs from SQLite for tracks
     */
    public void addTracksToQueue(long[] trackIds) {    	
    	for (long trackId : trackIds) {
    		addTrack(trackId);
    	}    	
    }
    
    public void setQueueSize(int size) {
    	// Growing the queue fills new slots with null; the queue accessors throw on such a slot
    	// until it is set.
    	mPlayQueue.setSize(size);
    }
    
    
    /*
     * Clear the existing queue
     * Put new actives into it
     * Starts playing the new actives only if shouldStart is set
     */
    public void createQueueWithTracks(long[] trackIds, int queuePosition, boolean shouldStart) {
		mPlayQueue.removeAllElements();
		mShuffleQueue.removeAllElements();		
    	
    	if (null != trackIds) {
	        for (long trackId : trackIds) {
	        	addTrack(trackId);
	        }
	
	    	// The position is not checked against the number of tracks added.
	    	mQueuePosition = queuePosition;
	        if (shouldStart) {
		        // Load correct track for status bar display
		        loadTrack();            	
	        }
    	} else {
    		mQueuePosition = queuePosition;
            // Stop the notification service
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(SDIPLAYERSERVICE_STATUS);    		
    	}
    }
    
    public void createEmptyQueueWithTrack(long trackId, int position, long sdiId, int trackType, long releaseId, String trackTitle, String artistName, long downloadDate, long sdi_Id, int queueSize) {
		mPlayQueue.removeAllElements();
		mShuffleQueue.removeAllElements();
    	
        /*
    	 * Create the queue with the given number of (empty) elements
    	 */
    	mPlayQueue.setSize(queueSize);
        addTrackWithPosition(trackId, position, sdiId, trackType, releaseId, trackTitle, artistName, downloadDate, sdi_Id);
    	mQueuePosition = position;
        loadTrack();
    }
    
    /**
     * Changes the queue position without loading the track at it
     * 
     * @param position new queue position
     */
    public void alterCurrentQueuePosition(int position) {
    	mQueuePosition = position;
    }
    
    public void setQueuePosition(int trackPosition) {
    	if (!mIsShuffling) {
    		mQueuePosition = trackPosition;
    	} else {
    		// In shuffle mode the chosen track becomes the new shuffle seed and the position of
    		// the chosen entry.
    		mQueuePosition = trackPosition;
    		mShuffleQueue.clear();
    		mShuffleQueue.add(mPlayQueue.get(trackPosition).getTrackId());
    	}
    	mMediaPlayer.reset();
    	// Load correct track for status bar display
    	loadTrack();
    }
    
    public int getQueuePosition() {
    	return mQueuePosition;
    }
    
    private void loadTrack() {
    	// As there's been an attempt to play
    	// Assume it has/will be successful
    	// Onus on property setter to flag otherwise later
    	playedSuccessfully.set(true);
    	
    	// Only play when the external storage is mounted
    	boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	try {
    		if (isExternalStorageAvailable) {
				// If we're playing a queued track
				// we'll kill it's idle timer
				mDelayedStopHandler.removeCallbacksAndMessages(null);
				mWasPlayingWhenMediaUnmounted.set(false);
				SDITrack track = getCurrentTrack();
				
				if (null != track) {
					/*
					 * Check if track exists on phone's storage, if yes, play from there, if not, skip to the next one
					 */
					if (SDITrackHelper.isTrackOnSDCard(this, track.getTitle(), track.get_id(), track.getSdiId(), track.getTrackType())) {					
				    	// It exists, load it up and go
				        mMediaPlayer.reset();
						String trackSource = SDITrackHelper.getTrackFilename(this, track.getTitle(), track.get_id(), track.getSdiId(), track.getTrackType());			
						
						// Both track types read from the same file source.
						if (track.getTrackType() == SDITrack.TRACK_TYPE_7DI) {
							mMediaPlayer.setDataSource(trackSource);
						} else {
					        mMediaPlayer.setDataSource(trackSource);
						}
					    mMediaPlayer.prepare();
					    mMediaPlayer.start();
					    mPlaying.set(true);    
				        if (null != getCurrentTrack()) {
				        	createOrUpdatePlayerNotification(getCurrentTrack());
				        }
				        
				        
				        // Tell each of our listeners that we're starting playing another track
				        for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
				        	listener.trackPlaying(getCurrentTrackId());
				        }					
					} else {
						// A queued track missing from storage is skipped as not played, moving on
						// to the next one.
						playedSuccessfully.set(false);
						onCompletion(mMediaPlayer);
					}					
				} else {
					// If we've got a one shot track, will play that and continue
					if (null != mOneShotPath && 0 != mOneShotPath.length()) {
				        mMediaPlayer.reset();
				        mMediaPlayer.setDataSource(mOneShotPath);
				        mMediaPlayer.prepare();

				        mMediaPlayer.start();
						mPlaying.set(true);    
				        createOrUpdatePlayerNotification(null);
				        for (SDIPlayerServiceListener listener : getPlayerServiceListeners()) {
				        	listener.trackPlayingUnknown(mOneShotPath);
				        }						
					}
				}
			}
        
		} catch (IllegalArgumentException e) {
			playedSuccessfully.set(false);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			playedSuccessfully.set(false);
			e.printStackTrace();
		} catch (IOException e) {
			playedSuccessfully.set(false);
			e.printStackTrace();
	        Toast.makeText(getApplicationContext(), R.string.unable_to_play_file, Toast.LENGTH_SHORT).show();			
            // A file that cannot be read is skipped by treating it as complete; this can recurse
            // through each following unreadable track.
            onCompletion(mMediaPlayer);				
		}
    }
    
    /**
     * Starts a track when a previously unmounted external storage area (ie; sdcard) has been remounted
     * Delays loading the track by a small amount of time to allow the mounting of the new path to be reflected properly
     */
    private Runnable playerStarter = new Runnable() {
    	@Override
    	public void run() {
    		// Seeks to the position saved at eject; startPlayer then seeks again and clears it.
    		mWasPlayingWhenMediaUnmounted.set(false);
    		mMediaPlayer.seekTo(mTrackPlayPosition);
    		startPlayer();
    	}
    };
    
    // Moves on to the next track of the queue (or shuffle) once a track has finished
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// While storage is unmounted or a remount resume is pending, completion does not advance;
    	// it retries the current track after 2000 ms.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
    			!mWasPlayingWhenMediaUnmounted.get()) {
    		// Playcount and scrobbling only count tracks that loaded without an exception.
    		if (playedSuccessfully.get()) {
    			final SDITrack playedTrack = getCurrentTrack();
    			if (null != playedTrack) {
	    			playedTrack.setPlaycount(playedTrack.getPlaycount()+1);
	    			Thread thread = new Thread() {
	    			  @Override
	    			  public void run() {
	    		    	  playedTrack.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
	    			  }
	    			};
	    			thread.start();
    			}
    			
    			// Checks if we're using Last.fm and, if so, scrobbles the track
	    		SharedPreferences sharedPrefs = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Activity.MODE_PRIVATE);
	    		String lastfmToken = sharedPrefs.getString("LASTFM_TOKEN", "");
	    		
	    		// We'll only submit if the track is longer than 30 seconds
	    		if (null != lastfmToken && 
	    			0 != lastfmToken.length() &&
	    			getTrackDurationInSeconds() > 30) {
	    			// We'll scrobble our track completion and share anything buffered as well
	    			scrobbleTrack(lastfmToken);
	    		}	    			
    		}
		    
	        if (mIsShuffling) {
	        	// All queued tracks have been shuffled, so playback ends here.
	        	if (mShuffleQueue.size() == mPlayQueue.size()) {
	        		mPlaying.set(false);
		            for (SDIPlayerServiceListener psl : getPlayerServiceListeners()) {
		            	psl.playerStopped();
		            }
	        		gotoIdleState();
	        	} else {
		        	// Track our current shuffle position and move forward
		        	// ie; find a random track that isn't currently listed in our shuffle queue
		        	mShuffleQueue.add(getNextShuffledTrack());
		        	mQueuePosition = getIndexOfNthTrackInPlayQueue(getCurrentTrackId(), getCountOfTracksInShuffle(getCurrentTrackId()));
		        	
		        	loadTrack();
	        	}
	        } else {        
		        // Set queue position to correct new track
		        if (mQueuePosition >= mPlayQueue.size()-1) {
		        	mPlaying.set(false);
		            for (SDIPlayerServiceListener psl : getPlayerServiceListeners()) {
		            	psl.playerStopped();
		            }
		        	gotoIdleState();
		        } else {
		        	mQueuePosition++;
		        	loadTrack();
		        }
	        }
    	} else {
    		// Restart the player in a while from now
    		handler.postDelayed(playerStarter, 2000L);
    	}
    }
    
    public long getNextShuffledTrack() {
    	Vector<Long> availableTracks = new Vector<Long>();
    	
    	for (SDIPlaylistTracklistItem pli : mPlayQueue) {
    		availableTracks.add(pli.getTrackId());
    	}
    	
    	for (Long shuffle : mShuffleQueue) {
    		// Vector.remove(Object) drops only the first equal id, so a track queued twice stays
    		// available once after a single shuffled play.
    		availableTracks.remove(shuffle);
    	}

    	// Returns -1 when every queued track already sits in the shuffle history; the random pick
    	// is uniform over the tracks not yet shuffled.
    	return (availableTracks.size() != 0) ? availableTracks.get(generator.nextInt(availableTracks.size())) : -1;
    }
    
    public int getCountOfTracksInShuffle(Long trackId) {
    	int count = 0;
    	for (Long queueTrackId : mShuffleQueue) {
    		if (queueTrackId.longValue() == trackId.longValue()) {
    			count++;
    		}
    	}
    	return count;
    }
    
    public int getIndexOfNthTrackInPlayQueue(Long trackId, int nthInstance) {
    	int nthCount = 0;
    	int indexOfTrackInPlayQueue = -1;
    	
    	for (int i=0; i<mPlayQueue.size(); i++) {
    		// Compares boxed Long against a primitive long, so the check is by value, not by
    		// reference; a nthInstance of 0 matches index 0 before any track is counted.
    		if (trackId == mPlayQueue.get(i).getTrackId()) {
    			nthCount++;
    		}
    		// Only the first index at which the count reaches nthInstance is kept, so -1 is
    		// returned when the track occurs fewer than nthInstance times in the queue.
    		if (nthCount == nthInstance) {
    			indexOfTrackInPlayQueue = i;
    			i = mPlayQueue.size(); //break out of loop
    		}
    	}
    	
    	return indexOfTrackInPlayQueue;
    }
    
    @SuppressWarnings("deprecation")
	public void createOrUpdatePlayerNotification(SDITrack track) {
        // We'll use a custom view for the notification
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.statusbar);
        views.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
        if (null != track) {
        	// The artist comes from the queue entry at mQueuePosition, which must match the track
        	// shown.
        	String artists = SDIReleaseArtist.getArtistNameForReleaseId(mDbHelper.getReadableDatabase(), mPlayQueue.get(mQueuePosition).getReleaseId(), this);
        	
            views.setTextViewText(R.id.trackname, track.getTitle());
            if (null == artists || 0 == artists.length()) {
            	artists = getString(R.string.unknown_artist_name);
            }
            String releaseTitle = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase()).getTitle();
            if (null == releaseTitle || 0 == releaseTitle.length()) {
            	releaseTitle = getString(R.string.unknown_album_name);
            } 
            views.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, artists, releaseTitle));    
        } else {
        	String title = getString(R.string.unknown_track_name);
        	
        	if (null != mOneShotPath && 0 != mOneShotPath.length()) {
        		// Shows only the file name after the last '/'; a path without '/' is shown whole.
        		title = mOneShotPath.substring(mOneShotPath.lastIndexOf('/')+1);
        	}
            views.setTextViewText(R.id.trackname, title);        	
            views.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, getString(R.string.unknown_artist_name), getString(R.string.unknown_album_name)));

        }
        
        Intent statusintent = new Intent(this, SDIPlayer.class);
        statusintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        final Notification status = new Notification();
        status.contentView = views;
		// Ongoing and no-clear keep the notification until playback code cancels it.
		status.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        status.icon = R.drawable.stat_notify_musicplayer;
        // FLAG_UPDATE_CURRENT lets each update reuse one PendingIntent with request code 0.
        status.contentIntent = PendingIntent.getActivity(this, 0, statusintent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(SDIPLAYERSERVICE_STATUS, status);
    }
    
    /*
     * Register listener that pauses the media player when sdcard is removed
     */
    private void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A remount resumes only if playback was running at eject, after 2000 ms for
                    // the path to settle.
                    if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    	// if we were previously playing
                    	// then restart our playback
                    	// where we left off
                    	if (mWasPlayingWhenMediaUnmounted.get()) {
                    		// Just give it a little breathing time
                    		handler.postDelayed(playerStarter, 2000L);
                    	}
                    } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    	// Pause playback, keep track of where track was when halted
                		if (isPlaying()) {
                			// If we were playing, handle setting things correctly
                    		mWasPlayingWhenMediaUnmounted.set(true);
                    		// The position is saved before pausePlayer so the remount can resume
                    		// from it.
                    		mTrackPlayPosition = mMediaPlayer.getCurrentPosition();
                    		// Pause will handle removing our track from the player
                    		pausePlayer();
                    	} else {
                    		// Otherwise, keep track of this so we don't
                    		// arbitrarily play when memory card is remounted
                    		mWasPlayingWhenMediaUnmounted.set(false);                        		
                    	}
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: URI; without this scheme the filter would not match
            // them.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }
    
    private void registerHeadsetPlugReceiver() {
    	if (null == mHeadsetPlugReceiver) {
	        mHeadsetPlugReceiver = new BroadcastReceiver() {				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
						int st = intent.getIntExtra("state", -1);
						switch (st) {
							case 0:
								// State 0 means the headset was unplugged, so playback pauses
								// rather than moving to the speaker.
								pausePlayer();
							break;
							default:
							break;
						}
					}
				}
			};
			
	        IntentFilter iFilter = new IntentFilter();
	        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        registerReceiver(mHeadsetPlugReceiver, iFilter);
    	}
    }
    
	/**
	 * @return the mPlayerServiceListeners
	 */
	public synchronized Vector<SDIPlayerServiceListener> getPlayerServiceListeners() {
		return mPlayerServiceListeners;
	}

	/**
	 * @param mPlayerServiceListeners the mPlayerServiceListeners to set
	 */
	public synchronized void setPlayerServiceListeners(Vector<SDIPlayerServiceListener> mPlayerServiceListeners) {
		this.mPlayerServiceListeners = mPlayerServiceListeners;
	}

	/**
	 * @param psl the listener to remove
	 */
	public synchronized void removePlayerListener(SDIPlayerServiceListener psl) {
		Iterator<SDIPlayerServiceListener> iter = getPlayerServiceListeners().iterator();
		while (iter.hasNext()) {
			// Removes every equal entry, not just the first.
			if (iter.next().equals(psl)) {
				iter.remove();
			}
		}
	}
	
	/**
	 * @param psl the listener to add
	 */
	public synchronized void addPlayerListener(SDIPlayerServiceListener psl) {
		this.mPlayerServiceListeners.add(psl);
	}	
	
	class TelephoneListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// The phone is ringing pause the mediaplayer
					if (mMediaPlayer.isPlaying()) {
						// Only playback running at ring time resumes when the call goes idle.
						mWasPlayingWhenPhoneRang.set(true);
						pausePlayer();
					} else {
						mWasPlayingWhenPhoneRang.set(false);
					}
				break; 
					
				// Resume the track if we were playing when the phone rang
				case TelephonyManager.CALL_STATE_IDLE:
					if (mWasPlayingWhenPhoneRang.getAndSet(false)) {
						startPlayer();
					}
				break;
					
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// someone is talking over the phone
					pausePlayer();					
				break;
			}
		}
	}

	private void scrobbleTrack(String lastfmToken) {
		SDITrack track = getCurrentTrack();
		if (null != track) {
			if (null != mDbHelper) {
	    		SDIRelease release = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase());
	    		if (null != release) {
	    			// Parameter order matches the reads in SendScrobbleAsyncTask: token, album,
	    			// artist, duration, title, track id.
	    			new SendScrobbleAsyncTask().execute(new String[]{
	    					lastfmToken,
	    					release.getTitle(), 
	    					SDITrackArtist.getArtistNamesForTrackId(mDbHelper.getReadableDatabase(), track.get_id()), 
	    					String.valueOf(getTrackDurationInSeconds()), 
	    					track.getTitle(), 
	    					String.valueOf(track.get_id()),
	    				}
	    			);				
	    		}
			}
		}		
	}
	
	/**
	 * Checks whether we should send mid-track info to scrobbling facilities
	 */
	private void attemptMidTrackScrobble() {
    	SharedPreferences sharedPrefs = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Activity.MODE_PRIVATE);
    	String lastfmToken = sharedPrefs.getString("LASTFM_TOKEN", "");
    	
		// A zero duration makes this NaN or infinity; the 30 second duration check that follows
		// keeps such tracks from scrobbling.
		double percentPlayed = (double)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration();
		
		// We'll only submit if the track is longer than 30 seconds
		// and we've either played more than 4 minutes or half of it
		if (null != lastfmToken && 
			0 != lastfmToken.length() &&
			getTrackDurationInSeconds() > 30 &&
			(mMediaPlayer.getCurrentPosition() / 1000 > 240 || percentPlayed >= 0.5)
		) {
			scrobbleTrack(lastfmToken);
		}		
	}
	
	private class SendScrobbleAsyncTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			String lastfmToken = params[0];
			// Store the scrobble, then send all stored scrobbles
			SDIScrobble scrobble = new SDIScrobble();
			scrobble.setAlbumName(params[1]);
			scrobble.setArtistName(params[2]);
    	    scrobble.setDuration(Long.valueOf(params[3]));
    	    scrobble.setTitle(params[4]);
    	    scrobble.setTrackId(Long.valueOf(params[5]));
    	    // Play time is stored in whole seconds since the epoch.
    	    scrobble.setPlayTimestamp(new Date().getTime() / 1000);
    	    // The scrobble is saved before sending, so it is kept for a later batch if the send
    	    // does not go through.
    	    scrobble.save(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());  				
			int scrobblesSent = SDILastFmHelper.sendLastfmScrobbles(
				SDIPlayerService.this, 
				lastfmToken, 
				mDbHelper.getWritableDatabase(), 
				(SDIApplication)getApplication()
			);

			return Integer.valueOf(scrobblesSent);
		}    	
    }
}
