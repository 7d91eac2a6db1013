/*
 * Shows the app's settings screen and carries out the account actions behind three of its entries:
 * erasing downloaded songs, signing out, and switching Last.fm scrobbling on or off. onCreate
 * binds to the locker update, player and download services, and each connection stores its live
 * service object in a field. The two erase tasks later use those objects from a background thread
 * to stop updating, playback and downloads before they delete files and data. Each erase task ends
 * the screen with its own result code for the caller, and an eject of external storage ends it
 * with a third code. Last.fm login runs as a separate background task, and a failed login reopens
 * the login dialog with an error message.
 */
package uk.co.braratra.android.library.ui;

import android.app.AlertDialog;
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
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.lastfm.SDILastFmHelper;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * Preferences for the application
 *
 */
public class SDIPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Opened in onCreate and closed in onDestroy; both erase tasks and the artist recount read and
	 * write through this helper.
	 */
	private SDIDbHelper 					mDbHelper;
	/**
	 * Default shared preferences. They hold the first SD import flag, the instructions flag and
	 * the brand music filter that the artist recount uses.
	 */
	private SharedPreferences				mSharedPreferences;
	private Preference 						version = null;
	private Preference 						signInStatus = null;
	private Preference 						removeAllSongs = null;
	private CheckBoxPreference				lastfmLogin = null;
	/**
	 * Private settings named by SDIHelper. They hold VERSION, ACCESS_TOKEN, ACCESS_TOKEN_SECRET
	 * and LASTFM_TOKEN, and an empty token string is read as signed out.
	 */
	private SharedPreferences				mSettings = null;
	/**
	 * Set and cleared by lockerUpdateServiceConnection and null until a connection is reported, so
	 * every use checks it for null.
	 */
	private SDILockerUpdateService			mLockerUpdateService = null;
	private		boolean						isBoundToPlayerService;
	/**
	 * The isBoundTo flags record that bindService was called, not that the service connected; the
	 * matching service field shows whether it connected.
	 */
	boolean									isBoundToLockerUpdateService = false;
	boolean									successfullyBoundToLockerUpdateService = false;
	private SDIPlayerService				mPlayerService = null;
	private SDIDownloadService				mDownloadService = null;
	boolean									isBoundToDownloadService = false;
	private ProgressDialog					signOutProgressDialog = null;
	private ProgressDialog					deleteFilesProgressDialog = null;
	private ProgressDialog					lastfmSigninProgressDialog = null;
	private BroadcastReceiver				mUnmountReceiver = null;
	/**
	 * The username of the last login attempt, filled into each new login dialog so a retry after
	 * an error starts with it.
	 */
	private String							lastTriedLastfmUserName = null;
	/**
	 * Kept so that onDestroy can cancel a login that is still running.
	 */
	private LastfmLoginAsyncTask			lastfmLoginTask = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered before the rest of the setup and unregistered in onDestroy.
        registerExternalStorageListener();
        addPreferencesFromResource(R.xml.preferences);

		mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mDbHelper = new SDIDbHelper(this);
		
		// The erase tasks skip any service whose connection has not arrived yet, so binding here
		// at creation gives the connections time to arrive before a user confirms an erase.
		doBindLockerUpdateService();
		doBindPlayerService();
		doBindDownloadService();
				
		version = findPreference("version_preference");
		// Shows the version label followed by the stored VERSION string, or the bare label when
		// nothing is stored.
		version.setTitle(getResources().getString(R.string.version)+" "+mSettings.getString("VERSION", ""));
		
		removeAllSongs = findPreference("remove_all_songs_and_data");
		removeAllSongs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				new AlertDialog.Builder(SDIPreferences.this)
					.setMessage(getResources().getString(R.string.remove_all_songs_and_data_question))
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// The deletion runs off the main thread; EraseFilesTask shows its own
							// progress dialog and finishes the screen when it is done.
							new EraseFilesTask().execute();
						}
					})
					.show();
				
				return true;
			}
		});
		
		signInStatus = findPreference("sign_in_status_preference");
		// The title is always sign out; whether a tap does anything depends on the token check
		// below.
		signInStatus.setTitle(R.string.sign_out);
		
		String accessToken = mSettings.getString("ACCESS_TOKEN", "");
		boolean isSignedOut = false;
		if(accessToken == null || accessToken.length() == 0)
			isSignedOut = true;
		// Only a signed-in user gets a click handler; with an empty ACCESS_TOKEN no sign-out
		// dialog is ever offered.
		if(!isSignedOut){
			signInStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					new AlertDialog.Builder(SDIPreferences.this)
					.setTitle(R.string.sign_out)
					.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_sign_out_question))
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							new EraseDatabaseTask().execute();
						}
					})
					.show();
					
					return true;
				}
			});
		}
		
		lastfmLogin = (CheckBoxPreference) findPreference("lastfm_login_preference");
		
		String lastfmToken = mSettings.getString("LASTFM_TOKEN", "");
		boolean isLastfmLoggedIn = false;
		if(lastfmToken != null && lastfmToken.length() != 0)
			isLastfmLoggedIn = true;
		// The checkbox reflects whether a Last.fm token is stored, not any saved checkbox value.
		lastfmLogin.setChecked(isLastfmLoggedIn);

		lastfmLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The token is read again at click time because a login or logout since onCreate
				// may have changed it. Each path in the dialogs then sets the checkbox to match
				// the outcome.
				String lastfmToken = mSettings.getString("LASTFM_TOKEN", "");
				boolean isLastfmLoggedIn = false;
				if(lastfmToken != null && lastfmToken.length() != 0)
					isLastfmLoggedIn = true;
				
				if(isLastfmLoggedIn)
					showLastfmLogoutDialog();
				else
					showLastfmLoginDialog(SDIPreferences.this, -1);
				
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Paired with the unregister in onPause, so the listener is active only while this screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		super.onResume();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	
		// Only switching show local music on has an effect. If no first SD card import has been
		// recorded, the locker update service is started with the local update type. Switching it
		// off, or on after an import, does nothing here.
		if(key.equals("show_local_music_preference")){
			
			boolean showLocalOnChecking = sharedPreferences.getBoolean(key, true);

            if(showLocalOnChecking){

                boolean firstSdImport = mSharedPreferences.getBoolean("pref_first_sd_card_import", false);

                if(!firstSdImport){

                    Intent localIntent = new Intent(this, SDILockerUpdateService.class);
                    localIntent.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCAL");

                    getApplicationContext().startService(localIntent);

                }
            }
		}
	}
	
	@Override
	protected void onPause() {
        super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Closes the shared helper, then releases the three service bindings and the eject
		// receiver that onCreate set up.
		mDbHelper.close();
		doUnbindLockerUpdateService();
		doUnbindPlayerService();
		doUnbindDownloadService();
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		
		// Any progress dialog still showing is dismissed so its window is not left attached to the
		// destroyed activity.
		if(signOutProgressDialog != null)
			signOutProgressDialog.dismiss();
		
		if(deleteFilesProgressDialog != null)
			deleteFilesProgressDialog.dismiss();
		
		if(lastfmSigninProgressDialog != null)
			lastfmSigninProgressDialog.dismiss();
		
		// A login still running shows no result on this destroyed screen
		if(lastfmLoginTask != null)
			lastfmLoginTask.cancel(false);
	}
	
	/**
	 * Get the version preference
	 */
	public Preference getVersion(){
		if(version == null){
			version = findPreference("version_preference");
		}
		return version;
	}
	
	/**
	 * Get the sign in status preference
	 */
	public Preference getSignInStatus(){
		if(signInStatus == null){
			signInStatus = findPreference("sign_in_status_preference");
		}
		return signInStatus;
	}
	
	private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() {

        // The cast holds because the service hands back its LocalBinder; getService gives the
        // object that the erase tasks call directly.
        public void onServiceConnected(ComponentName className,IBinder service) {
            mLockerUpdateService = ((SDILockerUpdateService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mLockerUpdateService = null;
        }
	};

	/**
	 * Bind to the locker services
	 */
	void doBindLockerUpdateService() {
		// Flag 0 does not create the service, so the connection arrives only once something else
		// has started it, for example the local import intent. Until then mLockerUpdateService
		// stays null.
		bindService(new Intent(this, SDILockerUpdateService.class), lockerUpdateServiceConnection, 0);
		// Set even before any connection arrives, so doUnbindLockerUpdateService always unbinds
		// after this call.
		isBoundToLockerUpdateService = true;
	}

	/**
	 * Release from the locker service
	 */
	void doUnbindLockerUpdateService() {
		if (isBoundToLockerUpdateService) {
			unbindService(lockerUpdateServiceConnection);
			isBoundToLockerUpdateService = false;
		}
	}
	
	/**
	 * Binds to the service to stop it during database erase set up interface
	 */
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mPlayerService = null;
		}
	};
	
	void doBindPlayerService() {
		isBoundToPlayerService=true;
		// BIND_AUTO_CREATE creates the player service if it is not running, unlike the other two
		// bindings, which pass 0.
		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindPlayerService() {
		if (isBoundToPlayerService) {
			unbindService(mPlayerServiceConnection);
			isBoundToPlayerService = false;
		}
	}
	
	/**
	 * Binds to the service to stop it during database erase set up interface
	 */
	private ServiceConnection downloadServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mDownloadService = ((SDIDownloadService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mDownloadService = null;
		}
	};
	
	void doBindDownloadService() {
		isBoundToDownloadService=true;
		// Flag 0 here too, so mDownloadService is set only if the download service is created by
		// another route.
		bindService(new Intent(this, SDIDownloadService.class), downloadServiceConnection, 0);
	}

	void doUnbindDownloadService() {
		if (isBoundToDownloadService) {
			unbindService(downloadServiceConnection);
			isBoundToDownloadService = false;
		}
	}

	public void registerExternalStorageListener(){
		// A second call changes nothing once the receiver exists.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Ejecting the media ends the screen with REMOVED_SDCARD. A mounted broadcast
					// matches the filter but is ignored.
					if(action.equals(Intent.ACTION_MEDIA_EJECT) ) {
						SDIPreferences.this.setResult(SDIMain.REMOVED_SDCARD);
						finish();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file URI as their data, so without this scheme the filter
			// would match none of them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
	/**
	 * Builds a new login dialog on every call. errorResId is a string resource shown above the
	 * fields, or -1 for none. It is called again on empty input and after a failed login, so each
	 * retry is a fresh dialog.
	 */
	private void showLastfmLoginDialog(Context context, int errorResId){
		
		LayoutInflater lastfmLoginInflater = LayoutInflater.from(context);
		View lastfmLoginDialog = lastfmLoginInflater.inflate(R.layout.lastfm_login, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(lastfmLoginDialog);
		
		final TextView errorTextView = (TextView) lastfmLoginDialog.findViewById(R.id.error_textview);
		final EditText usernameEditText = (EditText) lastfmLoginDialog.findViewById(R.id.username_edittext);
		final EditText passwordEditText = (EditText) lastfmLoginDialog.findViewById(R.id.password_edittext);
		
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		
		// The newly inflated field is empty, so the last tried username is filled in whenever one
		// exists.
		if(usernameEditText.getText().toString() != null && usernameEditText.getText().toString().trim().length() == 0 && lastTriedLastfmUserName != null)
			usernameEditText.setText(lastTriedLastfmUserName);
		
		if(-1 != errorResId)
			errorTextView.setText(errorResId);
		else
			errorTextView.setText("");
		
		builder.setTitle(R.string.enable_scrobbling);
		
		builder.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Saved before validation, so even an empty or rejected attempt sets what the next
				// dialog shows.
				lastTriedLastfmUserName = usernameEditText.getText().toString().trim();
				
				// Both fields are checked after trimming, so a password of three spaces counts as
				// empty and reopens the dialog with the invalid message instead of logging in.
				if(usernameEditText.getText().toString() == null || usernameEditText.getText().toString().trim().length() == 0
						|| passwordEditText.getText().toString() == null || passwordEditText.getText().toString().trim().length() == 0){
					
					showLastfmLoginDialog(SDIPreferences.this, R.string.invalid_username_or_password_please_try_again);
					
				} else {
					// Trimmed values are sent, so leading or trailing spaces in either field are
					// dropped.
					startLastfmLogin(usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
				}
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Cancelling leaves scrobbling off, which matches the stored token still being
				// empty.
				lastfmLogin.setChecked(false);
				dialog.dismiss();
			}
		});
		
		AlertDialog ld = builder.create();
		ld.show();
	}
	
	private void showLastfmLogoutDialog(){
		
		new AlertDialog.Builder(SDIPreferences.this)
			.setTitle(R.string.lastfm_sign_out)
			.setMessage(getResources().getString(R.string.sign_out_from_lastfm))
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancel keeps the box ticked because the token is still stored.
					lastfmLogin.setChecked(true);
				}
			})
			.setPositiveButton(getResources().getString(R.string.sign_out), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences.Editor e = mSettings.edit();
					// An empty LASTFM_TOKEN is what onCreate and the click handler read as logged
					// out.
					e.putString("LASTFM_TOKEN", "");
					e.commit();
					lastfmLogin.setChecked(false);
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Starts the Last.fm login in the background
	 */
	private void startLastfmLogin(String username, String password){
		
		lastfmLoginTask = new LastfmLoginAsyncTask();
		lastfmLoginTask.execute(username, password);
	}
	
	/**
	 * Calls SDILastFmHelper.performLogin off the main thread. The result is 0 on success; any
	 * other value is treated as a string resource id and passed to a new login dialog as its error
	 * message.
	 */
	class LastfmLoginAsyncTask extends AsyncTask<String, Void, Integer>{
		
		@Override
		protected Integer doInBackground(String... params) {
			
			String username = params[0];
			String password = params[1];
			
			Integer response = SDILastFmHelper.performLogin(SDIPreferences.this, username, password);
			
			return response.intValue();
		}

		@Override
		protected void onPostExecute(Integer result) {

			lastfmSigninProgressDialog.dismiss();

			// Success only ticks the checkbox; this class writes no LASTFM_TOKEN on login.
			if(result.intValue() != 0)
				showLastfmLoginDialog(SDIPreferences.this, result);
			else
				lastfmLogin.setChecked(true);

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Created on the main thread before the background work and kept in a field so that
			// onPostExecute and onDestroy can dismiss it.
			lastfmSigninProgressDialog = ProgressDialog.show(SDIPreferences.this, "", getResources().getString(R.string.logging_in_please_wait), true);

			super.onPreExecute();
		}
	}
	
	/**
	 * Signs the user out. It stops the services, deletes cover files whose names start with L,
	 * calls SDIDbHelper.deleteAll, then clears the stored tokens and flags and ends the screen
	 * with REMOVED_TOKEN_CODE.
	 */
	private class EraseDatabaseTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			
			//Stop the locker update process if it's running
			if(isBoundToLockerUpdateService && mLockerUpdateService != null && mLockerUpdateService.isUpdating()){
				// Asks the update to stop, then polls once a second until the service reports it
				// idle or disconnects. Only this background thread waits.
				mLockerUpdateService.stopProcessing();
				while(mLockerUpdateService != null && mLockerUpdateService.isUpdating()){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}	
			
			//Stop the player
			if(isBoundToPlayerService && mPlayerService != null){
				if(mPlayerService.isPlaying())
					mPlayerService.pausePlayer();
				// Replaces the player's queue using a null track list and index -1.
				mPlayerService.createQueueWithTracks(null, -1, false);
			}
			
			//Stop downloading
			if(isBoundToDownloadService && mDownloadService != null){
				// The download queue is cleared only while a download is active; an idle download
				// service keeps its queue.
				if(mDownloadService.isDownloading()){
					mDownloadService.stopDownloading();
					mDownloadService.clearDownloadQueue();
				}
			}
			
			String externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			try{
				
				File sdiFolder = new File(externalDirectory+File.separator+getString(R.string.app_name));
				// Only cover files whose names start with 'L' are removed, and the track folder is
				// left alone. A missing or unwritable folder skips this step without an error.
				if(sdiFolder.exists() && sdiFolder.canWrite()){
					File coverFolder = new File(externalDirectory+File.separator+getString(R.string.app_name)+File.separator+getString(R.string.cover_folder_name));
						if(coverFolder.exists() && coverFolder.canWrite()){
							String[] covers = coverFolder.list();
							for(int t=0; t<covers.length; t++){
								File cover = new File(externalDirectory+File.separator+
										getString(R.string.app_name)+File.separator+
										getString(R.string.cover_folder_name)+File.separator+
										covers[t]);
								if(cover.getName().indexOf('L') == 0)
									cover.delete();
							}
						}
					}
				
			} catch(Exception e){
				// A file error is logged and the database wipe below still runs.
				Log.w("SDP", e);
			}
			
			SDIDbHelper dbHelper = new SDIDbHelper(SDIPreferences.this);
			// deleteAll is called on the new helper with the database opened through mDbHelper.
			dbHelper.deleteAll(mDbHelper.getWritableDatabase());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(signOutProgressDialog != null)
				signOutProgressDialog.dismiss();
			
			// Clears the Last.fm token and both access-token values to the empty strings that
			// onCreate reads as signed out.
			lastfmLogin.setChecked(false);
			SharedPreferences.Editor e = mSettings.edit();
			e.putString("LASTFM_TOKEN", "");
			e.putString("ACCESS_TOKEN", "");
			e.putString("ACCESS_TOKEN_SECRET", "");
			e.commit();
			
			SharedPreferences.Editor e2 = mSharedPreferences.edit();
			// With this flag false, switching show local music on again triggers a fresh local
			// import in onSharedPreferenceChanged.
			e2.putBoolean("pref_first_sd_card_import", false);
			e2.putBoolean("SETTINGS_VIEWED_INSTRUCTIONS", false);
			e2.commit();
			
			// REMOVED_TOKEN_CODE tells the calling activity that the user signed out and the data
			// was erased. It must stay distinct from REMOVED_FILES_CODE and REMOVED_SDCARD.
			setResult(SDIMain.REMOVED_TOKEN_CODE);
			finish();
		}
		
		@Override
		protected void onPreExecute() {

			signOutProgressDialog = ProgressDialog.show(SDIPreferences.this, "", getResources().getString(R.string.signing_out_please_wait), true);
		}
	}
	
	/**
	 * Removes downloaded tracks but keeps the account. It stops the services the same way as
	 * EraseDatabaseTask, removes completed download records and every file in the track folder,
	 * resets the download dates and flags, then recomputes each artist's summary and ends with
	 * REMOVED_FILES_CODE.
	 */
	private class EraseFilesTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			
			//Stop the locker update process if it's running
			if(isBoundToLockerUpdateService && mLockerUpdateService != null && mLockerUpdateService.isUpdating()){
				mLockerUpdateService.stopProcessing();
				while(mLockerUpdateService != null && mLockerUpdateService.isUpdating()){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}	
			
			//Stop the player
			if(isBoundToPlayerService && mPlayerService != null){
				if(mPlayerService.isPlaying())
					mPlayerService.pausePlayer();
				mPlayerService.createQueueWithTracks(null, -1, false);
			}
			
			//Stop downloading
			if(isBoundToDownloadService && mDownloadService != null){
				if(mDownloadService.isDownloading()){
					mDownloadService.stopDownloading();
					mDownloadService.clearDownloadQueue();
				}
			}

			// Completed download records are removed before the files, outside the try block
			// below.
			SDIDownloadTrack.deleteCompleted(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());

			String externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// Any failure while deleting files or resetting flags is swallowed, so the task still
			// finishes and returns REMOVED_FILES_CODE.
			try{
				
				File sdiFolder = new File(externalDirectory+File.separator+getString(R.string.app_name));
				if(sdiFolder.exists()){
					File trackFolder = new File(externalDirectory+File.separator+getString(R.string.app_name)+File.separator+getString(R.string.track_folder_name));
						if(trackFolder.exists()){
							String[] tracks = trackFolder.list();
							// Each entry is deleted, then the folder; File.delete removes a folder
							// only when it is empty, so the folder goes only if every entry went.
							for(int t=0; t<tracks.length; t++){
								File track = new File(externalDirectory+File.separator+
										getString(R.string.app_name)+File.separator+
										getString(R.string.track_folder_name)+File.separator+
										tracks[t]);
								track.delete();
							}
							trackFolder.delete();
						}
					}
				
				// The per-track dates and the release and artist flags are reset before the
				// recount, so the recount reads the cleared state.
				SDITrack.resetDownloadTrackDates(mDbHelper.getWritableDatabase());
				SDIRelease.resetDownloadFlag(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
				SDIArtist.resetDownloadFlag(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
				// Recomputes each artist's dates, track count and downloaded flag from its tracks
				// after the resets.
				updateDownloadStateDateAndPurchaseDateForAllArtists(mDbHelper.getReadableDatabase(),mDbHelper.getWritableDatabase());
				
				
			} catch(Exception e){
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(deleteFilesProgressDialog != null)
				deleteFilesProgressDialog.dismiss();
			
			// REMOVED_FILES_CODE tells the caller that downloaded files were removed.
			setResult(SDIMain.REMOVED_FILES_CODE);
			finish();
		}
		
		@Override
		protected void onPreExecute() {

			deleteFilesProgressDialog = ProgressDialog.show(SDIPreferences.this, "", getResources().getString(R.string.deleting_please_wait), true);
		}
	}

	/**
	 * Updates the download state, download date, and purchase date for all artists
	 */
	public void updateDownloadStateDateAndPurchaseDateForAllArtists(SQLiteDatabase readDb, SQLiteDatabase writeDb){
		
		// For each artist that getAllArtistsNameByName returns under the brand-only filter, it
		// stores the latest download date, the latest purchase date, the track count and a
		// downloaded flag. The flag is 1 only when every track's column 4 is nonzero. Artists with
		// no tracks are left unchanged. Example: download dates 100, 300 and 200 with column 4
		// values 1, 0 and 1 give a download date of 300 and flag 0.
		Cursor c = null;
		try{
			c = SDIArtist.getAllArtistsNameByName(readDb,mSharedPreferences.getBoolean("only_show_brand_music_preference", false));
			// A null or empty artist cursor returns at once, and the outer finally still closes a
			// non-null cursor.
			if(c == null || c.getCount() == 0)
				return;

			c.moveToFirst();
			while(!c.isAfterLast()){

				Cursor tracks = null;
				try{

					boolean artistHasTracks = true;
					boolean artistIsDownloaded = true;
					long trackDownloadDate = 0;
					long trackPurchaseDate = 0;
					// Column 0 of the artist cursor is used as the artist id.
					tracks = SDITrackArtist.getAllTracksByArtist(readDb, c.getLong(0));

					try
					{
						// With no tracks both flags are false, so the finally block skips the
						// update for this artist.
						if(tracks.getCount() == 0){
							artistHasTracks = false;
							artistIsDownloaded = false;
						}

						// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop
						// body does not run.
						tracks.moveToFirst();
						while(!tracks.isAfterLast()){

							// column 4 holds the track's download state
							if(artistIsDownloaded){
								// After one track reads 0 the flag stays false, and the remaining
								// rows still feed the date maximums.
								if(0 == tracks.getLong(4)){
									artistIsDownloaded = false;
								}
							}

							// Both dates start at 0 and keep the largest value, so an artist whose
							// tracks all have date 0 keeps 0.
							long dDate = tracks.getLong(tracks.getColumnIndex("downloaddate"));
							if(trackDownloadDate < dDate){
								trackDownloadDate = dDate;
							}

							long pDate = tracks.getLong(tracks.getColumnIndex("purchasedate"));
							if(trackPurchaseDate < pDate)
								trackPurchaseDate = pDate;

							tracks.moveToNext();
						}

					}finally
					{
						// The artist is read by the same id from the read database, and its
						// updated row is written through the write database.
						SDIArtist artist = SDIArtist.getById(c.getLong(0), readDb);
						if(artistHasTracks){
							artist.setDownloadDate(trackDownloadDate);
							artist.setPurchaseDate(trackPurchaseDate);
							artist.setTrackCount(tracks.getCount());
							if(artistIsDownloaded)
								artist.setIsDownloadedFlag(1);
							else
								artist.setIsDownloadedFlag(0);
							artist.update(writeDb,(SDIApplication)getApplication());
						}
					}
				}
			    finally{
			    	// Each artist's track cursor is closed before the next artist, even if the
			    	// update threw.
			    	if(tracks != null && !tracks.isClosed())
			    		tracks.close();
			    }
                c.moveToNext();
			}
		}
		finally{
			// The artist cursor is closed on every exit, including the early return.
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}
}
