package uk.co.braratra.android.library.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDIDownloadServiceListener;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIReleaseAdapter;

public class SDIReleaseList extends ListActivity implements SDIDownloadServiceListener, SDIPlayerServiceListener
{
	/** 
	 * Constants for menu items
	 */
	private static final int DOWNLOAD_ALL_FOR_RELEASE_MENU_ID = Menu.FIRST + 9;
	private static final int PLAY_ALL_FOR_RELEASE = Menu.FIRST + 15;
	private static final int QUEUE_ALL_FOR_RELEASE = Menu.FIRST + 16;
	private static final int SETTINGS_MENU_ID = Menu.FIRST;
	private static final int UPDATE_FROM_LOCKER_MENU_ID = Menu.FIRST + 2;				
	private static final int GO_SHOP_MENU_ID = Menu.FIRST + 3;
	static final int RELEASE = 1;
	
	/**
	 * Preferences 
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences mSettings; // The settings for the application
	
	private int displayDensity = DisplayMetrics.DENSITY_DEFAULT; // The dpi of the device
	
	private SDIDbHelper	mDbHelper; // The db we use to store locker stuff
	private Cursor mReleases = null; // The actual list of releases
	private SDIReleaseAdapter mReleasesAdapter = null;  
	private long artistId = -1; // The id of the artist we are listing the releases for	
	private long mChosenReleaseId = -1; // The id of the release selected by the user for operations which work on individual releases
	private long mChosenReleaseSdiId = -1;
	
	// The download service
	private SDIDownloadService mDownloadService = null;
	boolean isBoundToDownloadService = false;
	
	// The background updating service for our local locker
	private SDILockerUpdateService mLockerUpdateService = null;
	boolean isBoundToLockerUpdateService = false;
	boolean isBoundToPlayerService = false;
	
	// Receives the progress broadcasts of the locker update service
	private BroadcastReceiver mLockerUpdateReceiver = null;
	
	/* Dialog displayed while queuing tracks to be downloaded */
	private ProgressDialog queueingSongsForDownloadDialog = null;
	
	// The player (may have nothing to play)
	private SDIPlayerService mPlayerService;
	
	// The views we need to update to support our user interacting with players on siblings
	private LinearLayout mPlayerInfoStrip = null; // Containing the information about what is playing
	
	// For detecting SD cards being removed from the device
	private BroadcastReceiver mUnmountReceiver = null;
	
	/** 
	 * Define the callbacks for binding to our services as we are either in the 
	 * foreground, or the services themselves have crashed.
	 */
	private ServiceConnection downloadServiceConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mDownloadService = ((SDIDownloadService.LocalBinder) service).getService();
	        mDownloadService.addDownloadServiceListener(SDIReleaseList.this);
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	        mDownloadService = null;
	    }
	    
	};
	
	private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() 
	{		
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mLockerUpdateService = ((SDILockerUpdateService.LocalBinder) service).getService();
	        isBoundToLockerUpdateService = true;
	        
	        
	        // An update started before this screen was shown gets its spinner restored on connect,
	        // since its start broadcast was missed.
	        if (mLockerUpdateService.isUpdating())
				setProgressBarIndeterminateVisibility(true);
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	setProgressBarIndeterminateVisibility(false);
	        mLockerUpdateService = null;
	    }
	    
	};	
	
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	    	mPlayerService = ((SDIPlayerService.LocalBinder)service).getService();
	        mPlayerService.addPlayerServiceListener(SDIReleaseList.this);
	        	        
	        if (mPlayerService.getCurrentTrack() != null && mPlayerService.isMediaPlayerPlaying())
	        	trackPlaying(mPlayerService.getCurrentTrackId());
	        else
	        	mPlayerInfoStrip.setVisibility(View.GONE);
	        
	        if (mPlayerService.getOneShotPath() != null)
	        	trackPlayingUnknown(mPlayerService.getOneShotPath());
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {	
	        mPlayerService = null;
	    }
	    
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; the indeterminate spinner is
		// what the locker update callbacks toggle later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.release_list);
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSettings = this.getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
		displayDensity = mSettings.getInt("DISPLAY_DENSITY", DisplayMetrics.DENSITY_DEFAULT);
		
		// Connect to our services
		doBindDownloadService();
		doBindPlayerService();
		registerLockerUpdatesListener();
		
		// The helper stays open for the whole life of the activity and is closed in onDestroy.
		mDbHelper = new SDIDbHelper(this); // This will hopefully always be opened whilst the lifecycle of the activity is on
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			artistId = extras.getLong("sdiartist", -1); // Find out what we were passed
			
			// We have no sensible default if not passed either so bail
			if(-1 == artistId)
				throw new IllegalStateException("Cannot list tracks with niether artist nor release supplied.");
			else
			{
				// mReleases stays null when no extras were passed, and every later requery or
				// moveToPosition dereferences it, so this activity must always be started with an
				// "sdiartist" extra.
				mReleases = SDIRelease.getReleasesForArtist(mDbHelper.getReadableDatabase(),artistId); // Get all of the releases for the passed artist ID 	
				SDIArtist artist = SDIArtist.getById(artistId, mDbHelper.getReadableDatabase());
				
				// We should always get an artist back but have a default in case as well
				if(artist != null && artist.getName() != null)
					this.setTitle(artist.getName());
				else
					this.setTitle(R.string.unknown_artist_name);
				
				startManagingCursor(mReleases);
			}
		}					
		
		// Populate the list view
		mReleasesAdapter = new SDIReleaseAdapter(this, mReleases, ((SDIApplication) getApplication()).getCachedReleaseImageStore(), getListView());
		((SDIApplication) getApplication()).getCachedReleaseImageStore().setDisplayDensity(displayDensity);
		((SDIApplication) getApplication()).getCachedReleaseImageStore().addAdapter(mReleasesAdapter); // Register the adapter against the image store
		
		setListAdapter(mReleasesAdapter);    	    
		registerForContextMenu(getListView());
		
		// Wire up the player strip (reuse the layout from the list component)
		mPlayerInfoStrip = (LinearLayout)findViewById(R.id.nowplaying);
		mPlayerInfoStrip.setOnClickListener(new LinearLayout.OnClickListener()
		{

			public void onClick(View v) 
			{
                Intent i = new Intent(SDIReleaseList.this, SDIPlayer.class);
                startActivityForResult(i, SDIMain.VIEW_PLAYER);
			}
			
		});
		
		// Runs right after bindService is issued, and binding completes asynchronously, so
		// mPlayerService is normally still null here and the strip starts hidden;
		// onServiceConnected shows it once the service arrives.
		if (mPlayerService == null || !(mPlayerService.getCurrentTrack() != null && mPlayerService.getCurrentTrack() != null))
			mPlayerInfoStrip.setVisibility(View.GONE);
		else
			trackPlaying(mPlayerService.getCurrentTrackId());
		
		registerExternalStorageListener();
	}
	
	@Override
	public void onPause()
	{
		// Without mounted external storage the screen tears itself down by calling onDestroy
		// directly. That unbinds services and unregisters receivers, and those clean-up steps are
		// guarded so that the real onDestroy can repeat them.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			this.onDestroy();
		
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			this.onDestroy();	
		
		// If we were updating then we need to make sure we show that
		if(mLockerUpdateService != null)
		{			
			if (mLockerUpdateService.isUpdating())
				setProgressBarIndeterminateVisibility(true);
		}
		else
			doBindLockerUpdateService();
		
		// Toggle the playing strip if needed
		if (mPlayerInfoStrip != null)
		{
			// Toggle the player strip at the bottom of the screen if needed
			if (mPlayerService != null && mPlayerService.getCurrentTrack() != null && mPlayerService.isMediaPlayerPlaying())
				mPlayerInfoStrip.setVisibility(View.VISIBLE);
			else
				mPlayerInfoStrip.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mReleasesAdapter != null)
			((SDIApplication) getApplication()).getCachedReleaseImageStore().removeAdapter(mReleasesAdapter); // Unregister the adapter from the image store
		
		if(mDbHelper != null) // Database may not be currently connected
			mDbHelper.close();
		
		// We're about to be killed so don't talk to the service about anything now
		if(mDownloadService != null)
			mDownloadService.removeDownloadServiceListener(this);
		
		doUnbindDownloadService();
		
		// We're about to be killed so don't talk to the service about anything now
	    if(mPlayerService != null)
	    	mPlayerService.removePlayerServiceListener(this);
	    
		doUnbindPlayerService();
		doUnbindLockerUpdateService();	
		
		// External storage stuff
		if (mUnmountReceiver != null)
		{
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		
		// Locker update stuff
		if (mLockerUpdateReceiver != null)
		{
			unregisterReceiver(mLockerUpdateReceiver);
			mLockerUpdateReceiver = null;
		}
	}
		
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// If we have logged out or we updated the locker then redraw this page
		if(((requestCode == SDIMain.VIEW_PREFS || requestCode == SDIMain.VIEW_TRACKS) && resultCode == SDIMain.REMOVED_TOKEN_CODE))
		{
			mReleases.requery(); // Refresh the list (bit of a horrible way to do this but whatever)

	        if(mLockerUpdateService != null)
	        {	        	
	        	// A refresh that was in flight is stopped, so its progress spinner is cleared by
	        	// hand as no finish broadcast is expected.
	        	mLockerUpdateService.stopSelf();
	        	setProgressBarIndeterminateVisibility(false);
	        }
	        
			if(mSettings == null) // Need to load the access token to check this
				mSettings = this.getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
			
			String accessToken = mSettings.getString("ACCESS_TOKEN", "");
			
			// Need to log in
			if(accessToken == null || accessToken.length() == 0)
			{
				setResult(SDIMain.REMOVED_TOKEN_CODE);
				finish();
			}
		}
		else if (resultCode == SDIMain.VIEW_DOWNLOADS_CODE)
		{
			setResult(SDIMain.VIEW_DOWNLOADS_CODE);
		    finish();
		}
		else if(resultCode == SDIMain.LOCKER_UPDATE)
		{
			setResult(SDIMain.LOCKER_UPDATE);
			finish();
		}
		else if(resultCode == SDIMain.REMOVED_SDCARD)
		{
		    setResult(SDIMain.REMOVED_SDCARD);
		    finish();			
		}
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case UPDATE_FROM_LOCKER_MENU_ID:
	    	{
	    		// Refresh is not done here: LOCKER_UPDATE hands the locker update back to the caller,
	    		// which gets the same code through onActivityResult.
	    		setResult(SDIMain.LOCKER_UPDATE);
				finish();
	    		return true;
	    	}				    	
	    	case GO_SHOP_MENU_ID:
	    	{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.shop_url)));
				startActivity(i);
				return true;
	    	}
	        case SETTINGS_MENU_ID: 
	        {
	            Intent i = new Intent(this, SDIPreferences.class);
	            startActivityForResult(i, SDIMain.VIEW_PREFS);
	            return true;
	        }	    	
	        default: 
	        	return super.onMenuItemSelected(featureId, item);
	    }
	}  	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	
        menu.add(0, SETTINGS_MENU_ID, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
        menu.add(0, UPDATE_FROM_LOCKER_MENU_ID, 0, R.string.refresh).setIcon(R.drawable.refresh);
        menu.add(0, GO_SHOP_MENU_ID, 0, R.string.shop).setIcon(R.drawable.shop);
        return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;	
		populateReleasesMenu(menu, v, acmi);
	}	
	
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	return (applyMenuChoice(item) || super.onContextItemSelected(item));
    }	
	
	private void populateReleasesMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
	{
		// Columns are read by position: 3 is the local release id, 4 is the release's sdi id and 1
		// its title. These indexes must stay in step with the query in
		// SDIRelease.getReleasesForArtist.
		mReleases.moveToPosition(acmi.position); // Move to the place the user is clicking on
		mChosenReleaseId = mReleases.getLong(3);
		mChosenReleaseSdiId = mReleases.getLong(4);
		menu.setHeaderTitle(mReleases.getString(1));
		
		// The release flag decides which action is offered: a downloaded release can be played,
		// anything else can only be downloaded. Queue is offered either way.
		if(1 == mReleases.getInt(mReleases.getColumnIndex("isdownloadedflag"))) // Downloaded
			menu.add(0, PLAY_ALL_FOR_RELEASE, 0, R.string.play_all);
		else // Downloading	
			menu.add(0, DOWNLOAD_ALL_FOR_RELEASE_MENU_ID, 0, R.string.download);
		
		menu.add(0, QUEUE_ALL_FOR_RELEASE, 0, R.string.queue_all);
	}	
	
	private boolean applyMenuChoice(MenuItem item)
	{
	    /* Check whether the user wishes to be prompted for queueing */
	    boolean promptDownload = mSharedPreferences.getBoolean("prompt_when_downloading", true);
	    
		switch (item.getItemId()) 
		{
			case DOWNLOAD_ALL_FOR_RELEASE_MENU_ID:
			{
				if(promptDownload)
					showDownloadDialog(RELEASE, mChosenReleaseSdiId, false);
				else				    
				    queueTracksForDownload(RELEASE, mChosenReleaseSdiId, 0);

				return true;
			}		
			case PLAY_ALL_FOR_RELEASE:
			{
				long releasePlayAllId = mChosenReleaseId;
				Cursor tracksPlayAllReleaseC = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), releasePlayAllId);
				startManagingCursor(tracksPlayAllReleaseC); // We're in a loop below so need to be checking this
				
				tracksPlayAllReleaseC.moveToFirst();
				
				boolean foundAvailableReleaseTrack = false;
				int releaseTrackPosition = 0;
				
				while (!tracksPlayAllReleaseC.isAfterLast())
				{
					// Only downloaded tracks can be played
					if (0 != tracksPlayAllReleaseC.getLong(7))
					{							
						if (foundAvailableReleaseTrack == false)
						{
							playTrack(tracksPlayAllReleaseC.getLong(0));
						}
						else
							queueTrack(tracksPlayAllReleaseC.getLong(0));
						
						foundAvailableReleaseTrack = true;
						releaseTrackPosition++;
					}
					
					tracksPlayAllReleaseC.moveToNext();
				}
				
				// The player only opens if at least one track was playable; a release with nothing
				// downloaded gives no feedback.
				if (foundAvailableReleaseTrack)
				{
                    // Take the user to the player
                    Intent i = new Intent(SDIReleaseList.this, SDIPlayer.class);
                    startActivityForResult(i, SDIMain.VIEW_PLAYER);
				}
				
				return true;
			}			
			case QUEUE_ALL_FOR_RELEASE:
			{
			    if(promptDownload)
                    showDownloadDialog(RELEASE, mChosenReleaseSdiId, true);
                else               
                    queueTracksForDownload(RELEASE, mChosenReleaseSdiId, 1);
			    
				return true;
			}					
		}
		
		return false;
	}	
	
	@Override
    protected void onListItemClick (ListView l, View v, int position, long id)
    {
        Intent i = new Intent(this, SDITrackList.class);
        mReleases.moveToPosition(position);
        i.putExtra("sdirelease", mReleases.getLong(3));
        i.putExtra("sdiartist", artistId); // Pass through who the artist is too
        startActivityForResult(i, SDIMain.VIEW_TRACKS);
    }          
	
	void doBindDownloadService() 
	{
	    // The flag is set before binding, so doUnbindDownloadService will try to unbind even if
	    // the connection never completed.
	    isBoundToDownloadService = true;
	    
	    // Make sure the service will keep running even when this isn't in the foreground
	    startService(new Intent(this, SDIDownloadService.class));
	    bindService(new Intent(this, SDIDownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	void doUnbindDownloadService() 
	{
	    
	    if (isBoundToDownloadService) 
	    {
	    	if(mDownloadService != null)
	    		mDownloadService.removeDownloadServiceListener(this);
	    	
			unbindService(downloadServiceConnection); 
	    	isBoundToDownloadService = false;
	    }
	}
	
    public void downloadingComplete()
    {
    	runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				mReleases.requery();
			} 
		});
    }

    public void downloadStarted()
    {
    }

    public void downloadStartedForTrack(long sdiId) 
    {
    }
    
    public void downloadFinished(String trackName, long sdiId, boolean shouldQueue)
    {
    	runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				mReleases.requery();
			} 
		});    	
    }
    
    public void downloadingTrackPercentage(long sdiId, int percent)
    {
    }
    
    public void problemDownloadingTrack(long sdiId, String errorMessage)
    {
    }
    
    public void notifyConnectToWifi()
    {
    }

    @Override
    public void queueModified() 
    {
    }	
   
	void doBindLockerUpdateService() 
	{
		isBoundToLockerUpdateService = true;
	    // Flag 0 means this binding never creates the service: it only connects if a locker update
	    // is already running. Otherwise onServiceConnected never fires and the spinner stays off.
	    bindService(new Intent(this, SDILockerUpdateService.class), lockerUpdateServiceConnection, 0);
	}
	
	void doUnbindLockerUpdateService() 
	{
	    if (isBoundToLockerUpdateService) 
	    {
	        unbindService(lockerUpdateServiceConnection);
	        isBoundToLockerUpdateService = false;
	    }
	}
    
    public void registerLockerUpdatesListener()
    {
        
        if (mLockerUpdateReceiver == null)
        {
            mLockerUpdateReceiver = new BroadcastReceiver() 
            {
                @Override
                public void onReceive(Context context, Intent intent) 
                {
                    String action = intent.getAction();  

                    // The first three actions have no dot before LOCKER and STARED is spelt as
                    // shown. Matching is by exact string, so these must match the sender character
                    // for character, and each one must be listed both here and in the filter
                    // below.
                    if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED"))
                    	runOnUiThread(new Runnable() { public void run() { setProgressBarIndeterminateVisibility(false); } });
                    else if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED"))
                    	runOnUiThread(new Runnable() { public void run() { setProgressBarIndeterminateVisibility(false); } });
                    else if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED"))
                    	runOnUiThread(new Runnable() 
                		{ 
                			public void run() 
                			{ 
                				// Each processed page of the locker is shown as it arrives rather
                				// than only at the end.
                				mReleases.requery();
                			} 
                		}); 
                    else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED"))
                    	runOnUiThread(new Runnable() { public void run() { setProgressBarIndeterminateVisibility(true); } });
                }
            };
            
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED");
            iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED");
            registerReceiver(mLockerUpdateReceiver, iFilter);
        }
    }    
    
    public void showQueueSongsForDownloadDialog()
    {
    	queueingSongsForDownloadDialog = ProgressDialog.show(this, "", getResources().getString(R.string.queueing_songs), true);
    }
    
    public void queueTracksForDownload(long type, long sdiId, long shouldQueue)
    {
    	// Arguments are packed as Longs in the order type, sdi id, queue flag, where the flag is 1
    	// for true and 0 for false. doInBackground reads them back in that order.
    	new QueueSongsForDownload().execute(new Long[] {Long.valueOf(type), Long.valueOf(sdiId), Long.valueOf(shouldQueue)});
    }
    
    /* Used to deal with the actual queueing of the tracks for download */
    class QueueSongsForDownload extends AsyncTask<Long, Void, Boolean>
    {
    	long type = -1;
    	long sdiId = -1;
    	long shouldQueuel = 0;

		@Override
		protected Boolean doInBackground(Long... params)
		{
			boolean succeeded = true;

			type = params[0];
			sdiId = params[1];
			shouldQueuel = params[2];
			
			try
			{
			    // Work out whether we will queue the remaining tracks or not
			    boolean shouldQueue = (shouldQueuel == 1);
			    
				// Download each of the track in the list in turn
				if(type == RELEASE)
				{
					// Reads mChosenReleaseId from the activity rather than the sdiId passed in, so
					// it relies on the context menu having set that field for the same release.
					long releaseId = mChosenReleaseId;
					Cursor tracksC = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(),releaseId);
					startManagingCursor(tracksC); // We're in a loop below so need to be checking this
					
					tracksC.moveToFirst(); // Position the cursor
					
					Vector<Long> releasePlayTrackIds = new Vector<Long>();
					while(!tracksC.isAfterLast())
					{
						// Tracks whose column 7 is zero go to the download queue by sdi id; tracks
						// already present are collected so they can be played straight away.
						if(0 == tracksC.getLong(7))
							mDownloadService.addTrackToQueueWithSdiId(tracksC.getLong(0), tracksC.getLong(1), tracksC.getString(2), shouldQueue);
						 else
							 releasePlayTrackIds.add(tracksC.getLong(0));						
						
						tracksC.moveToNext();
					}					
					
					mDownloadService.refreshDownloadQueue();
					
					// If all of these tracks have downloaded then update the flag on the release
					if(releasePlayTrackIds.size() == tracksC.getCount())
					{
						SDIRelease release = SDIRelease.getById(releaseId, mDbHelper.getReadableDatabase());
						release.setIsDownloadedFlag(1);
						release.updateInNewThread(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
					}
					
					if(releasePlayTrackIds.size() != 0)
					{
						long[] tracksToPlay = new long[releasePlayTrackIds.size()];
						
						for(int i=0; i<releasePlayTrackIds.size(); i++)
							tracksToPlay[i] = releasePlayTrackIds.get(i).longValue();
						
						// Runs on the background thread and assumes the player service is bound; a
						// null mPlayerService throws here, which the catch below turns into a
						// false result.
						mPlayerService.addTracksToQueue(tracksToPlay);
						
						if (!mPlayerService.isMediaPlayerPlaying())
							mPlayerService.startPlayer();
					}
				}		
				
				// Downloading is started only if the service is not already running a download, so
				// queueing more tracks does not restart the current one.
				if (mDownloadService != null && !mDownloadService.isDownloading())
					mDownloadService.startDownloading();
				
			}
			catch(Exception e)
			{
				e.printStackTrace();				
				succeeded = false;
			}
			
			return succeeded;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(queueingSongsForDownloadDialog != null)
				queueingSongsForDownloadDialog.dismiss();
			
			// Make sure the download queue is notified that new members have arrived
			if (mDownloadService != null)
				mDownloadService.notifyListenersQueueModified();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			showQueueSongsForDownloadDialog();
			super.onPreExecute();
		}
    }
    
    class SDIDownloadDialogListener implements DialogInterface.OnClickListener
    { 
	    View dialogView = null;
	    
	    private long type;
	    private long sdiId;
	    private boolean shouldQueue;
	    
        public SDIDownloadDialogListener(View dialogView, long type, long sdiId, boolean shouldQueue)
        {
        	this.dialogView = dialogView;
        	
        	this.type = type;
			this.sdiId = sdiId;
			this.shouldQueue = shouldQueue;
        }

        public void onClick(DialogInterface dialog, int buttonId) 
        {
        	// The negative button shares this listener and falls through without doing anything,
        	// which cancels the request.
        	if (buttonId == DialogInterface.BUTTON_POSITIVE) 
        	{	
        		// Check whether the user wishes to be prompted for queueing again - needs to write the dialog setting
				if(getDoNotPromptAgainCheckBox().isChecked())
                {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("prompt_when_downloading", false);
                    editor.commit();
                }
				
				long shouldQueuel = 0;
				
				if(shouldQueue)
					shouldQueuel = 1;
				
        		queueTracksForDownload(type, sdiId, shouldQueuel);
                
                return;
            }            
        }
        
        public CheckBox getDoNotPromptAgainCheckBox()
        {
    		return (CheckBox) dialogView.findViewById(R.id.dont_show_this_message_again_checkbox);
    	}

		public boolean getShouldQueue() 
		{
			return shouldQueue;
		}

		public void setShouldQueue(boolean shouldQueue) 
		{
			this.shouldQueue = shouldQueue;
		} 
    }
    
    public void showDownloadDialog(long type, long sdiId, boolean shouldQueue)
    {	    
    	View downloadDialogView = LayoutInflater.from(SDIReleaseList.this).inflate(R.layout.download_prompt_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SDIReleaseList.this);
        builder.setView(downloadDialogView);
        SDIDownloadDialogListener dl = new SDIDownloadDialogListener(downloadDialogView, type, sdiId, shouldQueue);
        
        builder.setMessage(getResources().getString(R.string.download_selection_question));
        builder.setPositiveButton(R.string.ok, dl);
        builder.setNegativeButton(R.string.cancel, dl);
         
        AlertDialog ld = builder.create();
        ld.show();
    }    

	void doBindPlayerService() 
	{
		// Start the service up in case it wasn't already
	    startService(new Intent(this, SDIPlayerService.class));
	    
	    // Now bind to it so that we get the internal service object back
		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
	    isBoundToPlayerService = true;
	}
	
	void doUnbindPlayerService() 
	{
	    if (isBoundToPlayerService) 
	    {
	    	if(mPlayerService != null)
	    		mPlayerService.removePlayerServiceListener(this);
	     	
	    	unbindService(mPlayerServiceConnection);	
	    	isBoundToPlayerService = false;
	    }
	}	
	
    public void playerPositionUpdatedManually() 
    {
    }
	
    public void playerShuttingDown()
    {
    }
	
	@Override
	public void playerStopped() 
	{
	}
	
	@Override
	public void trackPlaying(long trackId) 
	{
		TextView trackTitle = (TextView) findViewById(R.id.now_playing_track_title_textview);
		TextView artistTitle = (TextView) findViewById(R.id.now_playing_artist_name_textview);
		
		// Title and artist are read from the service's current state rather than from trackId, and
		// nothing changes unless media is actually playing.
		if (mPlayerService.getCurrentTrack() != null && mPlayerService.isMediaPlayerPlaying())
		{
			trackTitle.setText(mPlayerService.getCurrentTrack().getTitle());
			artistTitle.setText(SDITrackArtist.getArtistNamesForTrackId(mDbHelper.getReadableDatabase(), mPlayerService.getCurrentTrackId()));	
			
			mPlayerInfoStrip.setVisibility(View.VISIBLE);
		}
	}	
	
	public void trackPlayingUnknown(final String oneShotPath) 
	{
		this.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				TextView trackTitle = (TextView) findViewById(R.id.now_playing_track_title_textview);
				TextView artistTitle = (TextView) findViewById(R.id.now_playing_artist_name_textview);
				
				// Only the file name is shown, the part after the last separator; a path with no
				// separator gives lastIndexOf -1, so the whole string is used.
				trackTitle.setText(oneShotPath.substring(oneShotPath.lastIndexOf(File.separator) + 1));
				artistTitle.setText(R.string.unknown_artist_name);
				
				// INVISIBLE rather than GONE keeps the strip's space in the layout while storage
				// is unavailable.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					mPlayerInfoStrip.setVisibility(View.VISIBLE);
				else
					mPlayerInfoStrip.setVisibility(View.INVISIBLE);
			} 
		});   	
	}
	
	public void playTrack(long trackId)
	{
		if (mPlayerService != null)
			mPlayerService.createQueueWithTracks(new long[] {trackId}, 0, true);
	}	
	
	public void queueTrack(long trackId)
	{
		if (mPlayerService != null)
        	mPlayerService.addTracksToQueue(new long[] {trackId});		
	}
	
	// Auto detect changes to external storage
	public void registerExternalStorageListener()
	{
		if (mUnmountReceiver == null)
		{
		    mUnmountReceiver = new BroadcastReceiver()
		    {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
					{
						// An ejected card ends this screen with REMOVED_SDCARD, which the caller
						// handles like the other pass-through result codes.
						SDIReleaseList.this.setResult(SDIMain.REMOVED_SDCARD);
					    finish();
					}
				}
		    };
		    
		    IntentFilter iFilter = new IntentFilter();
		    iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		    iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		    // Media broadcasts carry a file: data URI, and a filter without this scheme would not
		    // receive them. MOUNTED is registered but ignored in onReceive.
		    iFilter.addDataScheme("file");
		    registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
}
