/*
 * Downloads queued tracks to external storage one at a time on a background thread, reporting
 * progress to registered listeners and to one status-bar notification. Bound clients add rows to a
 * database queue and call refreshDownloadQueue or startDownloading, and an atomic flag lets only
 * one queue pass run at a time. Each pass walks a cursor over the queue, picks a format, builds an
 * OAuth-signed URL, streams the file with resume support under a temporary name, then renames it
 * and updates track, release and artist download flags. Shared atomic flags carry stop requests
 * across threads, and a delayed handler message stops an idle service.
 */
package uk.co.braratra.android.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.lindesay.common.text.LEStringHelper;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDIDownloadServiceListener;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.ui.SDIMain;

public class SDIDownloadService extends Service {

	/** The delay in ms to wait before finishing the service if it has no bound activities
	 * and isn't downloading. */
	private static final int IDLE_DELAY = 10000;
	
	/**
	 * Id of the single download status notification; every notify and cancel here uses it, so each
	 * post replaces the previous one.
	 */
	private static final int SDIDOWNLOADSERVICE_STATUS = 2;
	
	/**
	 * Opened in onCreate and closed in onDestroy; every queue, track, release and artist read or
	 * write goes through it.
	 */
	private SDIDbHelper mDbHelper;
	/**
	 * Application preferences from which the access token and token secret are read by name for
	 * signing each request.
	 */
	private SharedPreferences mSettings;
	/**
	 * Default preferences holding the user settings wifi_only_pref and quality_preference_list.
	 */
	private SharedPreferences mSharedPreferences;
	
	/**
	 * True while a queue pass runs; set only by compareAndSet in processDownloadQueueTask and
	 * cleared at the end of the pass, so isDownloading reflects it across threads.
	 */
	private AtomicBoolean active = new AtomicBoolean(false);
	/**
	 * Checked between queue entries and before every buffer read in saveUrlToFile; reset to false
	 * when a pass ends, so a stop request affects only the pass that is running.
	 */
	private AtomicBoolean shouldStop = new AtomicBoolean(false);
	/**
	 * Cleared after the first connectivity failure of a pass so later socket, timeout or
	 * unknown-host failures in the same pass do not repeat the message; set back to true when the
	 * pass ends.
	 */
	private AtomicBoolean shouldNotifyFailure = new AtomicBoolean(true);
	
	// This is the object that receives interactions from clients.
    private final Binder binder = new LocalBinder();
    
    /**
     * Cursor over every queue row, opened in onCreate and requeried after each queue change;
     * processDownloadQueue iterates it and reads the "sdiid" column of each row.
     */
    private Cursor mDownloadTracks = null;
    /**
     * Listeners are notified by indexed loops over this vector; addDownloadServiceListener ignores
     * duplicates.
     */
    private Vector<SDIDownloadServiceListener> mDownloadListeners = new Vector<SDIDownloadServiceListener>();
    
    
    /**
     * Id of the track being downloaded, or null between tracks; notifyListenersQueueModified uses
     * it to choose between updating and cancelling the notification.
     */
    private Long mCurrentDownloadTrackSdiId = null;
    /**
     * Last computed progress of the current track, 0 to 100; reset to 0 after each track, on every
     * exit from saveUrlToFile and at the end of a pass.
     */
    private int currentDownloadPercentage = 0;
	
    @Override
    public void onCreate() {    	
        super.onCreate();
        
        // Must exist before the queue cursor is opened at the end of this method, since that
        // cursor is read from its database.
        mDbHelper = new SDIDbHelper(this);
        
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Removes any status notification left from an earlier run of the service.
		nm.cancel(SDIDOWNLOADSERVICE_STATUS);
        
        mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), 0);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        Message msg = mDelayedStopHandler.obtainMessage();
		// First idle check: if no download is running when this message arrives IDLE_DELAY ms
		// later, the handler stops the service.
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
		
		mDownloadTracks = SDIDownloadTrack.getAllDownloadTracks(mDbHelper.getReadableDatabase());
    }
    
    @Override
	public void onDestroy() {
		// The cursor is closed before the helper because it was opened on the helper's database.
		if (mDownloadTracks != null && !mDownloadTracks.isClosed()) {
			mDownloadTracks.close();
		}
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(SDIDOWNLOADSERVICE_STATUS);
		
		// Drops pending idle-check messages so none is handled after the service is destroyed.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		
		active.set(false);
		
		super.onDestroy();
	}
    
    @Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// When idle, schedules a stop and returns true so the system calls onRebind for later
		// binds; while downloading it schedules nothing, leaving the stop to gotoIdleState at the
		// end of the pass.
		boolean retVal = false;
		if (!isDownloading()) {
			Message msg = mDelayedStopHandler.obtainMessage();
			mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
			retVal = true;
		} else {
			retVal = super.onUnbind(intent);
		}
		return retVal;
	}
	
	/**
	 * Stops the service when it receives a message and isn't downloading
	 */
	private Handler mDelayedStopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The download state is tested when the message arrives, not when it was sent, so a
			// pass started within the delay keeps the service alive.
			if(!isDownloading()) {
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(SDIDOWNLOADSERVICE_STATUS);
				stopSelf();	
			}
		}
	};
	
	/**
	 * Removing earlier messages first leaves one timer that counts from the end of the latest
	 * pass; called from the download thread, while the handler delivers the message on the thread
	 * that created the service.
	 */
	private void gotoIdleState() {
		//stop any previous timer from stopping the service
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		
		// Send message to check idle state IDLE_DELAY milliseconds in the future.
		Message msg = mDelayedStopHandler.obtainMessage();
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}
	
	public void stopDownloading() {
		// Only raises the flag: the read loop in saveUrlToFile exits at its next check, and the
		// pass skips the remaining entries and clears the flag when it ends.
		shouldStop.set(true);
	}
	
	public void addDownloadServiceListener(SDIDownloadServiceListener dsl) {
		
		// Recreates the vector if it is null; duplicates are found by equals and not added twice.
		if (mDownloadListeners == null) {
			mDownloadListeners = new Vector<SDIDownloadServiceListener>();
		}
		
		if (!mDownloadListeners.contains(dsl)) {
			mDownloadListeners.add(dsl);
		}
	}
	
	public void removeDownloadServiceListener(SDIDownloadServiceListener dsl) {
		// Does nothing when the vector is null or the listener is not registered.
		if (mDownloadListeners != null) {
			if (mDownloadListeners.contains(dsl)) {
				mDownloadListeners.remove(dsl);
			}
		}
	}
	
	public void refreshDownloadQueue() {
		// Requery makes rows saved by addTrackToQueueWithSdiId visible before listeners redraw the
		// queue.
		mDownloadTracks.requery();
		notifyListenersQueueModified();
		
		// The runnable also refuses to start while a pass is active, so a race between this check
		// and another start still yields at most one pass.
		if (!isDownloading()) {
			startDownloading();
		}
	}
	
	/**
	 * Saves a new queue row for the track with its artist names, or nothing if that sdi id is
	 * already queued; it neither requeries the cursor nor starts a pass, so callers follow it with
	 * refreshDownloadQueue.
	 */
	public void addTrackToQueueWithSdiId(long trackId, long sdiId, String trackTitle, boolean shouldQueueInPlayer) {
		//check we don't already have this in the DownloadTrack queue
		if (!isInQueue(sdiId)) {
			String trackArtists = SDITrackArtist.getArtistNamesForTrackId(mDbHelper.getReadableDatabase(), trackId);
			SDIDownloadTrack dt = new SDIDownloadTrack(
					Long.valueOf(sdiId), 
					shouldQueueInPlayer, 
					trackId,
					trackTitle,
					0L,
					trackArtists);
			
			dt.save(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
		}
	}
	
	/**
	 * True for any queue row with this sdi id, whatever its download state.
	 */
	public boolean isInQueue(long sdiId){
		return (SDIDownloadTrack.getDownloadTrackForSdiId(mDbHelper.getReadableDatabase(), sdiId) != null);
	}
	
	public SDIDownloadTrack getDownloadTrackFromQueue(long sdiId){
		return SDIDownloadTrack.getDownloadTrackForSdiId(mDbHelper.getReadableDatabase(), sdiId);
	}
	
	public boolean queueHasDownloadTracksWhichAreNotSucceeded() {
		return SDIDownloadTrack.hasUnsuccessfulDownloadTracks(mDbHelper.getReadableDatabase());
	}
	
	public boolean isCurrentlyDownloadingTrack(long sdiId) {
		boolean isDownloadingTrack = false;
		// getCurrentDownloadTrackSdiId returns a Long, so the comparison below unboxes it and
		// compares values; with no current track the result stays false.
		if (getCurrentDownloadTrackSdiId() != null) {
			if (getCurrentDownloadTrackSdiId() == sdiId) {
				isDownloadingTrack = true;
			}
			else {
				isDownloadingTrack = false;
			}
		}
		return isDownloadingTrack;
	}
	
	public boolean isDownloading() {
		return active.get();
	}
	
	/**
	 * Besides setting the flag, cancels the status notification; passing false withdraws a pending
	 * stop request.
	 */
	public void setShouldStopFlag(boolean state) {
		shouldStop.set(state);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(SDIDOWNLOADSERVICE_STATUS);
	}
	
	public void startDownloading() {
		// Each call starts a new thread, but that thread returns at once if a pass is already
		// active.
		new Thread(processDownloadQueueTask).start();
	}

	public Long getCurrentDownloadTrackSdiId() {
		return mCurrentDownloadTrackSdiId;
	}

	public void setCurrentDownloadTrackSdiId(Long downloadTrackSdiId) {
		this.mCurrentDownloadTrackSdiId = downloadTrackSdiId;
	}
	
	public int getCurrentDownloadPercentage() {
		return currentDownloadPercentage;
	}
	    
	/**
	 * Looks the row up by sdi id but deletes it by track id, then refreshes cursor and listeners;
	 * an id not in the queue changes nothing.
	 */
	public void removeDownloadFromQueue(Long sdiId) {
		SDIDownloadTrack dt = SDIDownloadTrack.getDownloadTrackForSdiId(mDbHelper.getReadableDatabase(), sdiId);
		if (dt != null) {
			SDIDownloadTrack.delete(mDbHelper.getWritableDatabase(), dt.getTrackId(), (SDIApplication)getApplication());
			mDownloadTracks.requery();
			notifyListenersQueueModified();
		}
	}
	
	public void clearDownloadQueue() {
		//make sure we've halted the current download and then delete any remainder query
		if (isDownloading()) {
			shouldStop.set(true);
		}
		// Clearing the current id first makes notifyListenersQueueModified cancel the notification
		// instead of updating it.
		mCurrentDownloadTrackSdiId = null;
		SDIDownloadTrack.deleteAll(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
		mDownloadTracks.requery();
		notifyListenersQueueModified();
	}
	
	/**
	 * Deletes the completed rows, then requeries the cursor and tells listeners the queue changed.
	 */
	public void clearCompleted() {
		SDIDownloadTrack.deleteCompleted(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
		mDownloadTracks.requery();				
		notifyListenersQueueModified();
	}
	
	public void notifyListenersQueueModified() {
		for (int j=0; j<mDownloadListeners.size(); j++) {
    		SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
    		downloadListener.queueModified();
    	}
		
		// A current track refreshes the notification with the new count of entries not yet
		// downloaded; no current track cancels it.
		if (getCurrentDownloadTrackSdiId() != null) {
			createOrUpdateDownloadNotification(SDITrack.getById(SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), getCurrentDownloadTrackSdiId(), SDITrack.TRACK_TYPE_7DI), mDbHelper.getReadableDatabase()));
		}
		else {
			createOrUpdateDownloadNotification(null);
		}
	}
	
	/**
	 * Runs a single pass over the queue on the thread started by startDownloading. When the Wi-Fi
	 * gate is not met, listeners only get notifyConnectToWifi and the queue is untouched; the
	 * runnable then clears the active flag.
	 */
	public void processDownloadQueue() {
		//check network connection and network settings and decide if we should start the download
		boolean wifiOnly = mSharedPreferences.getBoolean("wifi_only_pref", false);
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);     
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	            	

        // With wifi_only_pref false any connection is accepted and no other network is checked;
        // with it true and Wi-Fi disconnected the pass does not start.
        if (ni.isConnected() || !wifiOnly) {
			for (int j=0; j<mDownloadListeners.size(); j++) {
				SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
	    		downloadListener.downloadStarted();
			}
			
			try {
				// An empty queue makes moveToFirst false, so nothing downloads but the finally
				// block still reports downloadingComplete and schedules the idle stop.
				mDownloadTracks.requery();
				if (mDownloadTracks.moveToFirst()) {		
					// Every abort path moves the cursor to the last row; the moveToNext at the
					// bottom of the loop then leaves it after last and the loop ends.
					while (!shouldStop.get() && !mDownloadTracks.isAfterLast()) {
						//find SDIDownloadTrack object for this SDITrack
						SDIDownloadTrack dt = SDIDownloadTrack.getDownloadTrackForSdiId(
								mDbHelper.getReadableDatabase(), 
								mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("sdiid")));
						
						// A row with no matching queue object is skipped.
						if (dt != null) {
							// Entries already succeeded are skipped, so a new pass retries only
							// new and failed ones.
							if (dt.getDownloadState() != SDIDownloadTrack.DOWNLOAD_STATUS_SUCCESS) {
								//set the DownloadTrack state to in progress
								dt.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_NEW);
								dt.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
								
								boolean trackDownloadSucceeded = false;
								// Set before listeners and the notification are told, so both see
								// the track now in progress.
								setCurrentDownloadTrackSdiId(dt.getSdiId());
								SDITrack track = null;
								
								try {
									for (int j=0; j<mDownloadListeners.size(); j++) {
										SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
										downloadListener.downloadStartedForTrack(getCurrentDownloadTrackSdiId());
									}
									long trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), getCurrentDownloadTrackSdiId(), SDITrack.TRACK_TYPE_7DI);
									track = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
									
									createOrUpdateDownloadNotification(track);
									
									SDIRelease release = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase());
									
									// A value of -1 means no format has been chosen; the choice is
									// stored on the first attempt so retries reuse the same format
									// and suffix, and so find the same partial file to resume.
									long formatSdiId = dt.getFormatSdiId();
									int bitrate = -1;
									String expectedSuffix = "";
									if (-1L == formatSdiId) {
										Vector<SDIFormat> formats = SDITrackFormat.getFormatsForTrackId(trackId, mDbHelper.getReadableDatabase());
										if (formats == null || formats.size() == 0) {
											throw new IllegalStateException("Track without format");
										}
										else {
											boolean qualityHigh = false;
											// Missing or unrecognised values leave qualityHigh
											// false, so the lowest bitrate is used.
											String qualityPreference = mSharedPreferences.getString("quality_preference_list", "always_download_lowest_quality");
											if (qualityPreference.equals("always_download_lowest_quality")) {
												qualityHigh = false;
											}
											else if (qualityPreference.equals("always_download_highest_quality")) {
												qualityHigh = true;
											}
											else if (qualityPreference.equals("connection_dependent_quality")) {
												// ni is the Wi-Fi NetworkInfo, so this setting picks
												// the highest bitrate on Wi-Fi and the lowest
												// otherwise.
												if (ni.isConnected()) {
													qualityHigh = true;
												}
												else {
													qualityHigh = false;
												}
											}
											
											// The first format is always taken because bitrate
											// starts at -1; with bitrates 128 and 320, high
											// quality ends at 320 and low at 128, and a tie keeps
											// the earlier format.
											for (int i = 0; i < formats.size(); i++) {
												SDIFormat format = formats.get(i);
												
												if (qualityHigh) {
													//high quality
													if (-1 == bitrate || bitrate < format.getBitrate()) {
														formatSdiId = format.getSdiId();
														bitrate = format.getBitrate();
														expectedSuffix = format.getFileFormat().toLowerCase();
													}
												}
												else {
													//lowest quality
													if (-1 == bitrate || bitrate > format.getBitrate()) {
														formatSdiId = format.getSdiId();
														bitrate = format.getBitrate();
														expectedSuffix = format.getFileFormat().toLowerCase();
													}
												}
											}
										}
										// This message is matched in the generic catch below,
										// which removes the entry instead of failing the whole
										// queue.
										if (-1 == bitrate || -1L == formatSdiId) {
											throw new IllegalStateException("Track without format");
										}
										dt.setFormatSdiId(formatSdiId);
										dt.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									}
									else {
										// A format chosen on an earlier attempt is reloaded to
										// recover its suffix and bitrate.
										SDIFormat format = SDIFormat.getBySdiId(formatSdiId, mDbHelper.getReadableDatabase());
										expectedSuffix = format.getFileFormat().toLowerCase();
										bitrate = format.getBitrate();
									}
									
									// A file already on the card counts as success with no network
									// request.
									if (SDITrackHelper.isTrackOnSDCard(this, track.getTitle(), track.get_id(), track.getSdiId(), SDITrack.TRACK_TYPE_7DI)) {
										trackDownloadSucceeded = true;
									}
									else {
										// The client serves only the server-time request in
										// downloadTrack; the file itself is fetched through
										// URLConnection in saveUrlToFile.
										DefaultHttpClient httpClient = new DefaultHttpClient();
										trackDownloadSucceeded = downloadTrack(
											httpClient,
											mSettings.getString("ACCESS_TOKEN", ""),
											mSettings.getString("ACCESS_TOKEN_SECRET", ""),
											mDbHelper.getReadableDatabase(),
											track.getTitle(),
											formatSdiId,
											track.getSdiId(),
											release.getSdiId(),
											"." + expectedSuffix);
									}
								}
								catch (SocketException exception) {
									// Fails every queue entry and moves the cursor to last so this
									// is the final entry of the pass; shouldStop stays unset.
									SDIDownloadTrack.setAllDownloadTracksStateFail(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									if (shouldNotifyFailure.get()) {
										for (int i=0; i<mDownloadListeners.size(); i++) {
											SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
											downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), getResources().getString(R.string.connectivity_lost_try_again));
										}
									}
									mDownloadTracks.moveToLast();
									shouldNotifyFailure.set(false);
								}
								catch (SocketTimeoutException exception) {
									// Unlike a SocketException, a timeout fails only this entry
									// and the pass goes on with the next one.
									if (shouldNotifyFailure.get()) {
										for (int i=0; i<mDownloadListeners.size(); i++) {
											SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
											downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), getResources().getString(R.string.connectivity_lost_try_again));
										}
									}
									shouldNotifyFailure.set(false);
								}				
								catch (UnknownHostException exception) {
									// Fails only this entry; the listener message is sent at most
									// once per pass together with the other connectivity failures.
									if (shouldNotifyFailure.get()) {
										for (int i=0; i<mDownloadListeners.size(); i++) {
											SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
											downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), getResources().getString(R.string.connectivity_lost_try_again));
										}
									}
									shouldNotifyFailure.set(false);
								}
								catch (FileNotFoundException exception) {
									String errorMessage = null;
									//extract the service error code from the exception message
									String fullMessage = exception.getMessage();
									// The code is read from the exception message: for
									// "...errorCode=2002&errorMsg=..." the start is ten characters
									// past "errorCode=" and the end is "&errorMsg=", giving
									// "2002"; without "&errorMsg=" the four characters after the
									// start are taken.
									int errorCodeStart = fullMessage.indexOf("errorCode=") + 10;
									int errorMessageStart = fullMessage.indexOf("&errorMsg=");
									String errorCode;
									if (-1 != errorMessageStart) {
										errorCode = fullMessage.substring(errorCodeStart, errorMessageStart);
									}
									else {
										errorCode = fullMessage.substring(errorCodeStart, errorCodeStart + 4);
									}
									
									//get the title/name of the track for the FileNotFoundException error message
									Cursor trackC = SDITrack.getTrackSdiIdTitleDownloadDate(
											mDbHelper.getReadableDatabase(), 
											SDITrack.getIdForSdiIdAndType(
													mDbHelper.getReadableDatabase(), 
													getCurrentDownloadTrackSdiId(), 
													SDITrack.TRACK_TYPE_7DI));
									trackC.moveToFirst();
									StringBuffer msg = new StringBuffer(trackC.getString(trackC.getColumnIndex("title")));
									trackC.close();
									
									msg.append(": ");
									// The message becomes the track title, a colon and the text
									// for one of four known codes; this case fails only the
									// current entry.
									if (errorCode.equals(SDIConstants.SDI_SERVER_ERROR_CODE_2001)) {
										msg.append(getResources().getString(R.string.error_2001_resource_not_found));
									}
									else if (errorCode.equals(SDIConstants.SDI_SERVER_ERROR_CODE_2002)) {
										msg.append(getResources().getString(R.string.error_2002_resource_not_available));
									}
									else if (errorCode.equals(SDIConstants.SDI_SERVER_ERROR_CODE_2003)) {
										msg.append(getResources().getString(R.string.error_2003_resource_already_exists));
									}
									else if (errorCode.equals(SDIConstants.SDI_SERVER_ERROR_CODE_9001)) {
										msg.append(getResources().getString(R.string.error_9001_server_error));
									}
									
									errorMessage = msg.toString();
									
									for (int j=0; j<mDownloadListeners.size(); j++) {
										SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
										downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), errorMessage);
									}
								}
								catch (IOException exception) {
									String errorMessage = null;
									// Only the exact text "No space left on device", trimmed,
									// stops the pass and fails every entry; any other I/O error
									// fails only this entry.
									if (null != exception.getMessage() && exception.getMessage().trim().equals("No space left on device")) {
										//set the message
										errorMessage = getResources().getString(R.string.out_of_disk_error_message);
										//flag overall stop
										shouldStop.set(true);
										//fail all current downloads
										SDIDownloadTrack.setAllDownloadTracksStateFail(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
										
										for (int i=0; i<mDownloadListeners.size(); i++) {
											SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
											downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), errorMessage);
										}
									}
									else {
										for (int i=0; i<mDownloadListeners.size(); i++) {
											SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
											downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), getResources().getString(R.string.problem_occurred_during_download));
										}
									}
								}
								catch (Exception exception) {

									// A missing format removes the entry and the pass continues;
									// the free-space exception thrown by saveUrlToFile and any
									// other exception stop the pass and fail all entries.
									String errorMessage = null;
									boolean shouldFailAll = true;
									if ("Track without format".equals(exception.getMessage())) {
										errorMessage = getResources().getString(R.string.unrecognised_track_format);
										removeDownloadFromQueue(mCurrentDownloadTrackSdiId);
										shouldFailAll = false;
									}
									else if (getResources().getString(R.string.out_of_disk_error_message).equals(exception.getMessage())) {
										errorMessage = getResources().getString(R.string.out_of_disk_error_message);
									}
									else {
										errorMessage = getResources().getString(R.string.problem_occurred_during_download);
									}
									if (shouldFailAll) {
										//flag overall stop
										shouldStop.set(true);
										//fail all current downloads
										SDIDownloadTrack.setAllDownloadTracksStateFail(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
										//move to last track to stop any more downloads going on the queue
										mDownloadTracks.moveToLast();
									}
									
									for (int i=0; i<mDownloadListeners.size(); i++) {
										SDIDownloadServiceListener downloadListener = mDownloadListeners.get(i);
										downloadListener.problemDownloadingTrack(getCurrentDownloadTrackSdiId(), errorMessage);
									}

									Log.w("SDID", exception);
								}
								// Zeroed here so the failure branch below reports 0 percent to
								// listeners, resetting their progress display.
								currentDownloadPercentage = 0;
								// On success the date is stored on the queue entry and the track,
								// then the downloaded flags of its release and artists are
								// recomputed.
								if (trackDownloadSucceeded) {							
									long downloadDate = System.currentTimeMillis();
									dt.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_SUCCESS);
									dt.setDownloadDate(downloadDate);
									dt.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									//update the SDITrack object
									track.setDownloadDate(downloadDate);
									track.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									//check and update the release-album on the SDIRelease object
									Cursor rc = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), track.getReleaseId());
									try {
										boolean allTracksDownloadedForRelease = true;
										// A zero in column 7 of any row marks a track as not
										// downloaded and ends the scan; an empty cursor leaves the
										// flag true. For three tracks with one zero, the release
										// is flagged 0, and its date is set either way.
										rc.moveToFirst();
										while (!rc.isAfterLast() && allTracksDownloadedForRelease) {
											if (0L == rc.getLong(7)) {
												allTracksDownloadedForRelease = false;
											}
											rc.moveToNext();
										}
										SDIRelease release = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase());
										if (allTracksDownloadedForRelease) {
											release.setIsDownloadedFlag(1);
										}
										else {
											release.setIsDownloadedFlag(0);
										}
										
										release.setDownloadDate(downloadDate);
										release.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									}
									finally {
										if (rc != null) rc.close();
									}
									//check whether all tracks of each artist of this track are downloaded
									//and update the download date and downloaded flag of the SDIArtist objects
									Cursor ac = SDITrackArtist.getArtistsForTrack(mDbHelper.getReadableDatabase(), SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), getCurrentDownloadTrackSdiId(), SDITrack.TRACK_TYPE_7DI));
									try {
										boolean allTracksDownloadedForArtist = true;
										ac.moveToFirst();
										// Each artist of this track gets its own scan over all
										// tracks by that artist, where a zero in column 4 marks
										// one not downloaded.
										while (!ac.isAfterLast()) {
											allTracksDownloadedForArtist = true;
											Cursor atc = SDITrackArtist.getAllTracksByArtist(mDbHelper.getReadableDatabase(), ac.getLong(ac.getColumnIndex("artistid")));
											try {
												atc.moveToFirst();
												while (!atc.isAfterLast() && allTracksDownloadedForArtist) {
													if (0L == atc.getLong(4)) {
														allTracksDownloadedForArtist = false;
													}
													atc.moveToNext();
												}
											}
											finally {
												// The artist is updated inside finally, so its date
												// and flag are written even if the scan throws,
												// before its cursor is closed.
												SDIArtist artist = SDIArtist.getById(ac.getLong(ac.getColumnIndex("artistid")), mDbHelper.getReadableDatabase());
												artist.setDownloadDate(downloadDate);
												if (allTracksDownloadedForArtist) {
													artist.setIsDownloadedFlag(1);
												}
												else {
													artist.setIsDownloadedFlag(0);
												}
												artist.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
												if (atc != null) atc.close();
											}
											ac.moveToNext();
										}
									}
									finally {
										if (ac != null) ac.close();
									}
									//notify
									for (int j=0; j<mDownloadListeners.size(); j++) {
										SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
										if (track != null) {
											// A stored value of 1 for shouldQueueInPlayer is
											// passed on as true.
											downloadListener.downloadFinished(track.getTitle(), dt.getSdiId(), (1 == dt.getShouldQueueInPlayer()));
										}
									}
								} 
								else {
									// A failed attempt, including a stopped download, stores the
									// failure state so a later pass retries it.
									dt.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE);
									dt.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
									for (int j=0; j<mDownloadListeners.size(); j++) {
					    	    		SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
					    	    		if (track != null) {
					    	    			downloadListener.downloadingTrackPercentage(track.getSdiId(), currentDownloadPercentage);
					    	    		}
					    	    	}
								}										
								currentDownloadPercentage = 0;
							}
						}
						//skip the rest of the queue if a stop was requested
						if (shouldStop.get()) {
							// Placed after the per-entry handling so the entry in progress
							// finishes recording its state before the pass ends.
							mDownloadTracks.moveToLast();
						}
						//clear the current track id
						mCurrentDownloadTrackSdiId = null;
						mDownloadTracks.moveToNext();
					}
				}
			}
			catch (Exception ex) {
				// Exceptions escaping the per-entry catches, such as one from the success-path
				// updates, end the pass and are only logged.
				Log.w("7DIS", ex);
			}
			finally {
				// Runs once for every pass that passed the Wi-Fi gate and resets the shared state
				// so the next pass starts clean: no current track, flags at their defaults, no
				// notification, and an idle stop scheduled.
				currentDownloadPercentage = 0;
				mCurrentDownloadTrackSdiId = null;
				for (int j=0; j<mDownloadListeners.size(); j++) {
					SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
					downloadListener.downloadingComplete();
				}
				active.set(false);
				shouldStop.set(false);
				shouldNotifyFailure.set(true);
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(SDIDOWNLOADSERVICE_STATUS);
				gotoIdleState();
			}
		}
		else {
			for (int j=0; j<mDownloadListeners.size(); j++) {
				SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
				downloadListener.notifyConnectToWifi();
			}
		}
    }
	
    private Runnable processDownloadQueueTask = new Runnable(){
    public void run() {
    	// don't run more than one concurrent download queue process
    	if (active.compareAndSet(false, true)){
    		processDownloadQueue();
    		// Also clears the flag when processDownloadQueue returned at the Wi-Fi gate without
    		// reaching its finally block.
    		active.set(false);
    	}
    }};
	
	/**
	 * Builds an OAuth 1.0 request for the media URL and hands it to downloadTrackFile. The
	 * timestamp comes from the server through httpClient, not the device clock. The HMAC-SHA1 key
	 * is the encoded consumer secret and encoded token secret joined by "&", and the signature is
	 * URL-encoded before it is appended. Exceptions propagate to the catches in
	 * processDownloadQueue.
	 */
	public boolean downloadTrack(HttpClient httpClient, String accessToken, String accessTokenSecret,
    		SQLiteDatabase db, String trackName, Long formatSdiId, Long trackSdiId, Long releaseSdiId, String expectedSuffix) throws Exception {
		
        //get new nonce
        String nonce = SDIOauthHelper.getNonce();
        //get server time
        String timestamp = SDIOauthHelper.getServerTime(this, httpClient);
        //compile request parameters
        String encodedQueryParameters = getDownloadMediaRequestParameters(accessToken, timestamp, nonce, formatSdiId, trackSdiId, releaseSdiId);
        //prepare url
        String uri = SDIConstants.SEVEN_DIGITAL_MEDIA_STREAMING_URL;
        String sbs = SDIOauthHelper.getGetSignatureBaseString(uri, encodedQueryParameters);
        String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(sbs, Uri.encode(getString(R.string.oauth_consumer_secret)) + "&" + Uri.encode(accessTokenSecret));

        String message = uri + "?" + encodedQueryParameters + "&oauth_signature=" + URLEncoder.encode(sig,"UTF-8");
        
        return downloadTrackFile(message, trackName, trackSdiId, expectedSuffix);
	}
	
	/**
	 * The fixed parameter names appear in alphabetical order, as the OAuth signature base string
	 * needs. A null id leaves its parameter out: format 17, no release and track 5 give
	 * "formatId=17&oauth_consumer_key=...&trackId=5" around the shop-id text.
	 */
	public String getDownloadMediaRequestParameters(String accessToken, String timestamp, String nonce, Long formatSdiId, Long trackSdiId, Long releaseSdiId) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (formatSdiId != null) {
			sb.append("formatId=");
			sb.append(formatSdiId.intValue());
			sb.append("&");
		}
		sb.append("oauth_consumer_key=");
        sb.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));
		sb.append("&oauth_nonce=");
		sb.append(nonce);
		sb.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
		sb.append(timestamp);
		sb.append("&oauth_token=");
		sb.append(URLEncoder.encode(accessToken,"UTF-8"));
		if (releaseSdiId != null) {
			sb.append("&");
			sb.append("releaseId=");
			sb.append(releaseSdiId.intValue());
        }
		sb.append(SDIOauthHelper.getShopIdParameter(this));
		if (trackSdiId != null) {
			sb.append("&");
			sb.append("trackId=");
			sb.append(trackSdiId.intValue());
        }
		return sb.toString();
	}
	
	/**
	 * Returns false without a request when the external storage root is not writable. The file is
	 * written as title, "_tmp" and the track id plus suffix, and renamed only after a complete
	 * download, so a stopped download keeps its temporary name and the next attempt resumes it.
	 */
	public boolean downloadTrackFile(String downloadUrl, String trackTitle, long trackSdiId, String expectedSuffix) throws Exception {
		boolean succeeded = false;
		
		File root = Environment.getExternalStorageDirectory();

		if (root.canWrite()){
			// setup the folder to store this track
			File sdiRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
					File.separator + getString(R.string.app_name));

			if(!sdiRoot.exists()) {
				sdiRoot.mkdir();
			}
			
			File sdiTrackRoot = new File(sdiRoot.getAbsolutePath() + File.separator +
					getString(R.string.track_folder_name));
			
			if(!sdiTrackRoot.exists()) {
				sdiTrackRoot.mkdir();
			}
			
			//create the temporary local track name
			String trackName = LEStringHelper.stringToDigitsAndLatinCharacters(trackTitle);
			String filePath = sdiTrackRoot+File.separator+trackName+"_tmp"+trackSdiId;	
			
			// download to local filestore and check we got a completed file
			succeeded = saveUrlToFile(downloadUrl, filePath, trackSdiId, expectedSuffix);
			
			if (succeeded) {
				TrackFilenameFilter filenameFilter = new TrackFilenameFilter(filePath.substring(filePath.lastIndexOf(File.separator)+1));
		    	File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + getString(R.string.track_folder_name));
		    	String[] files = directory.list(filenameFilter);
		    	if (files != null && files.length != 0) {
		    		File tempFile = new File(directory+File.separator+files[0]);
			    	// For track 42 with a ".mp3" suffix, "Song_tmp42.mp3" becomes "Song_42.mp3".
			    	String newFilename = directory+File.separator+files[0].replace("_tmp"+trackSdiId+".", "_"+trackSdiId+".");
		    		tempFile.renameTo(new File(newFilename));
		    	}				
			}
		}
		return succeeded;
	}
	
	/**
	 * Streams the URL into savedFilename plus suffix, appending to any partial file. Returns false
	 * only when the stop flag ended the loop; errors propagate after the streams are closed, and
	 * closing the buffered stream flushes it.
	 */
	public boolean saveUrlToFile(String url, String savedFilename, long sdiId, String expectedSuffix) throws Exception {
		InputStream input = null;
        OutputStream outStream = null;
        boolean wasStopped = false;
        try {
            URLConnection uCon = new URL(url).openConnection();
            int bytesRead;
            
            long downloaded = 0;
            String outputPath = savedFilename + expectedSuffix;
            File outputFile = new File(outputPath);
            FileOutputStream fos;
            // resume a partial download by appending to the existing file
            if(outputFile.exists()) {
                downloaded = outputFile.length();
                // The Range header has to be set before getInputStream connects, since
                // URLConnection refuses request properties after connecting; the server is asked
                // only for bytes past those already on disk.
                uCon.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
                fos = new FileOutputStream(outputFile, true);
            } else {
                fos = new FileOutputStream(outputPath);
            }

            byte[] buf = new byte[1024];
            // A read that stalls 30 seconds throws SocketTimeoutException, which
            // processDownloadQueue treats as a failure of this track only.
            uCon.setReadTimeout(1000 * 30);

            outStream = new BufferedOutputStream(fos, 8 * 1024);

            input = uCon.getInputStream();

            float contentLength = uCon.getContentLength();
            // Content length covers only the remaining bytes, so the total adds the existing part:
            // 1,000 bytes on disk and 3,000 to come give 4,000, and after 2,000 more bytes the
            // progress is (1,000 + 2,000) / 4,000 = 75 percent.
            float totalLength = contentLength + downloaded;
            int kBytesCount = 0;
            float totalRead = 0;
            
            //check the disk has enough space for the track we are trying to write
            StatFs fileSystemStatus = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free bytes are blocks times block size; exceeding them throws the out-of-disk
            // string, which the generic catch in processDownloadQueue matches to stop the pass.
            long remaining = ((long)fileSystemStatus.getAvailableBlocks())*((long)fileSystemStatus.getBlockSize()); 
            if (remaining > 0 && contentLength > remaining) {
            	throw new Exception(getResources().getString(R.string.out_of_disk_error_message));
            }
            
            while (!shouldStop.get() && ((bytesRead = input.read(buf)) != -1)) {
                outStream.write(buf, 0, bytesRead);
                totalRead += bytesRead;
                // Counts reads rather than kilobytes, so progress goes out on the first read and
                // then every 200th read of up to 1,024 bytes each.
                if (kBytesCount % 200 == 0) {
                    float percentCalculation = (downloaded + totalRead) / totalLength;
                    currentDownloadPercentage = Math.round(percentCalculation * 100);
 					updateDownloadPercent(sdiId, currentDownloadPercentage);
                }
                kBytesCount++;
            } 
            wasStopped = shouldStop.get();
        } finally {
            currentDownloadPercentage = 0;
        	try {
                if (input != null) {
					input.close();					
				}
                if (outStream != null) {
					outStream.close();					
				}
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
		
		return !wasStopped;
	}
	
	public void updateDownloadPercent(long sdiId, int percent) {
    	// Called from the download thread, so listeners receive progress on that thread.
    	for (int j=0; j<mDownloadListeners.size(); j++) {
    		SDIDownloadServiceListener downloadListener = mDownloadListeners.get(j);
    		downloadListener.downloadingTrackPercentage(sdiId, percent);    			
    	}		
	}
	
	/**
	 * Posts or replaces the ongoing, non-clearable notification with the track title and the
	 * number of entries not yet downloaded; a null track cancels it. Tapping opens SDIMain with
	 * the track's sdi id under "sdidownloadtrack", and FLAG_UPDATE_CURRENT with request code 0
	 * makes the one pending intent carry the latest extra.
	 */
	public void createOrUpdateDownloadNotification(SDITrack track) {
		if (track != null) {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.downloadstatusbar);
				
			views.setImageViewResource(R.id.icon, R.drawable.download_animation);
			views.setTextViewText(R.id.trackname, track.getTitle());
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.sdigital));
			sb.append(" ");
			sb.append(getResources().getString(R.string.download));
			sb.append(" (");
			sb.append(SDIDownloadTrack.getCountOfDownloadTracksNotDownloaded(mDbHelper.getReadableDatabase()));
			sb.append(")");
			views.setTextViewText(R.id.queuemessage, sb.toString());
			
			Intent statusintent = new Intent(getApplicationContext(), SDIMain.class);
			statusintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			statusintent.putExtra("sdidownloadtrack", track.getSdiId());		
		
			Notification status = new Notification();
			status.contentView = views;
			status.flags |= Notification.FLAG_ONGOING_EVENT;
			status.flags |= Notification.FLAG_NO_CLEAR;
			status.icon = R.drawable.download_animation;
			status.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,statusintent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			nm.notify(SDIDOWNLOADSERVICE_STATUS, status);
		}
		else {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(SDIDOWNLOADSERVICE_STATUS);			
		}
	}
	
	/**
	 * Matches the temporary file by name prefix so it is found whatever suffix the chosen format
	 * added.
	 */
	public class TrackFilenameFilter implements FilenameFilter {
    	String prefix;
    	
    	public TrackFilenameFilter(String prefix) {
    		this.prefix = prefix;
    	}
    	
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(prefix);
		}    	
    }
	
	/**
	 * Hands clients the service object itself, so bound clients in the same process call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
        public SDIDownloadService getService() {
            return SDIDownloadService.this;
        }
    }
}
