/*
 * Shows the current track and transport controls of a player service that this screen both starts
 * and binds. onCreate requests the binding, optionally passing a one-shot path taken from the
 * intent data. When the connection arrives, onServiceConnected fills in the track details, reveals
 * the controls, starts a one-second progress loop on the shared Handler and registers this
 * activity as a listener. From then on the service pushes track changes, stops and shutdown back
 * to it. In landscape the controls fade out three seconds after creation or the last touch.
 * onDestroy clears the Handler, closes the database helper, unbinds and unregisters the eject
 * receiver.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * The activity is its own listener for the service, the seek bar, both animations and the root
 * layout's touches, so each of those registrations passes this.
 */
public class SDIPlayer extends Activity implements SDIPlayerServiceListener, SeekBar.OnSeekBarChangeListener, Animation.AnimationListener, View.OnTouchListener {
	/**
	 * The Constant MY_MUSIC_MENU_ID.
	 */
	private static final int MY_MUSIC_MENU_ID = 3;
	/**
	 * Menu ids are matched in onMenuItemSelected and must stay distinct from MY_MUSIC_MENU_ID and
	 * SETTINGS_MENU_ID.
	 */
	private static final int GO_SHOP_MENU_ID = 4;
	private static final int PLAYLIST_MENU_ID = 5;

	/**
	 * The Constant SETTINGS_MENU_ID.
	 */
	private static final int SETTINGS_MENU_ID = 1;

	/**
	 * The m play button.
	 */
	private ImageButton mPlayButton;

	/**
	 * The m previous button.
	 */
	private ImageButton mPreviousButton;

	/**
	 * The m next button.
	 */
	private ImageButton mNextButton;

	/**
	 * The m playlist button.
	 */
	private ImageButton mPlaylistButton;
	
	/**
	 * The m shuffle button.
	 */
	private ImageButton mShuffleButton;

	/**
	 * The m track title text view.
	 */
	private TextView mTrackTitleTextView;

	/**
	 * The m release title text view.
	 */
	private TextView mReleaseTitleTextView;

	/**
	 * The m artist name text view.
	 */
	private TextView mArtistNameTextView;

	/**
	 * The m release cover image view.
	 */
	private ImageView mReleaseCoverImageView;

	/**
	 * The m settings.
	 */
	private SharedPreferences mSettings;

	/**
	 * The m db helper.
	 */
	private SDIDbHelper mDbHelper;

	/**
	 * The m seek bar.
	 */
	private SeekBar mSeekBar;

	/**
	 * The m current position text view.
	 */
	private TextView mCurrentPositionTextView;

	/**
	 * The m track duration text view.
	 */
	private TextView mTrackDurationTextView;
	
	/**
	 * Touches on this root layout bring back faded controls and restart the fade timer.
	 */
	private RelativeLayout mPlayerRelativeLayout;

	/**
	 * Both layouts are hidden when the fade-out ends and shown again by onTouch.
	 */
	private LinearLayout mTrackControlsLinearLayout;
	private LinearLayout mTrackProgressLinearLayout;
	
	/** The is bound to player service. */
	private boolean isBoundToPlayerService;
	
	/** The handler. */
	private final Handler handler = new Handler();

	/** The m player service. */
	private SDIPlayerService mPlayerService = null;

	/** The display density. */
	private int displayDensity = DisplayMetrics.DENSITY_DEFAULT;
	
	/**
	 * Null while unregistered; registerExternalStorageListener only creates one when null, and
	 * onDestroy sets it back to null.
	 */
	private BroadcastReceiver mUnmountReceiver = null;
	
	/**
	 * A single fade-out instance is shared by both layouts, and onAnimationEnd recognises it by
	 * equality.
	 */
	private Animation mImageViewFadeInAnimation = null;
	private Animation mImageViewFadeOutAnimation = null;
	
	/**
	 * Holds the pending fade-out so onTouch can cancel it before scheduling a new one.
	 */
	private Runnable mStartFadeOut = null;

	/**
	 * (non-Javadoc).
	 * 
	 * @param savedInstanceState the saved instance state
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);

		Uri data = getIntent().getData();

		// Only a non-empty path is forwarded as a one-shot track; otherwise the service is bound
		// without one.
		if (null != data && 0 != data.getPath().length()) {
			doBindPlayerService(data.getPath());
		} else {
			doBindPlayerService(null);
		}
		
		// The binding callback is delivered later on the main thread, so this helper already
		// exists when updateTrackView first reads from it.
		mDbHelper = new SDIDbHelper(this);

		// Get display density
		mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), 0);
		// Density defaults to DENSITY_DEFAULT when the preference is absent and later selects
		// which cover file is loaded.
		displayDensity = mSettings.getInt("DISPLAY_DENSITY", DisplayMetrics.DENSITY_DEFAULT);

		// Get the play button
		mPlayButton = (ImageButton) findViewById(R.id.pause_play_imagebutton);
		// Get the next button
		mNextButton = (ImageButton) findViewById(R.id.next_imagebutton);
		// Get the previous button
		mPreviousButton = (ImageButton) findViewById(R.id.previous_imagebutton);
		// Get the playlist button
		mPlaylistButton = (ImageButton) findViewById(R.id.now_playing_imagebutton);
		// Get the shuffle button
		mShuffleButton = (ImageButton) findViewById(R.id.shuffle_imagebutton);
		// Get the track title text view
		mTrackTitleTextView = (TextView) findViewById(R.id.track_title_textview);
		// Get the release title text view
		mReleaseTitleTextView = (TextView) findViewById(R.id.track_release_textview);
		// Get the track artist name text view
		mArtistNameTextView = (TextView) findViewById(R.id.track_artist_name_textview);
		// Get the release cover image view
		mReleaseCoverImageView = (ImageView) findViewById(R.id.cover_imageview);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Sets the cover's minimum height to the screen width, e.g. a 480-pixel-wide display gives
		// at least a 480-pixel-tall cover.
		mReleaseCoverImageView.setMinimumHeight(display.getWidth());
		
		mPlayerRelativeLayout = (RelativeLayout) findViewById(R.id.player_relativelayout);
		mTrackControlsLinearLayout = (LinearLayout) findViewById(R.id.track_controls_linearlayout);
		mTrackProgressLinearLayout = (LinearLayout) findViewById(R.id.track_progress_controls_linearlayout);
		
		mImageViewFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.imageview_fade_in);
		mImageViewFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.imageview_fade_out);
		
		mImageViewFadeInAnimation.setAnimationListener(this);
		mImageViewFadeOutAnimation.setAnimationListener(this);
		
		// The cover fades in while the controls' fade-out is scheduled three seconds ahead.
		mReleaseCoverImageView.startAnimation(mImageViewFadeInAnimation);
		
		startLayoutFadeout();
		
		mPlayerRelativeLayout.setOnTouchListener(this);

		// Get the seek bar for track position
		mSeekBar = (SeekBar) findViewById(R.id.player_progressbar);
		// Get the current position text view
		mCurrentPositionTextView = (TextView) findViewById(R.id.current_position_textview);
		// Get the duration text view
		mTrackDurationTextView = (TextView) findViewById(R.id.track_duration_textview);

		// Set up listener for toggle button
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			// The icon shows the next action: pause while playing, play while paused.
			public void onClick(View view) {
				if (mPlayerService.isPlaying()) {
					mPlayerService.pausePlayer();
					mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));
				} else {
					mPlayerService.startPlayer();
					mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
				}
			}
		});

		// Set up listener for previous button
		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayerService.goPreviousTrack();
			}
		});

		// Set up listener for next button
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayerService.goNextTrack();
			}
		});

		// Set up listener for playlist button
		mPlaylistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SDIPlayer.this, SDIPlayQueue.class);
				// The play queue's result comes back through onActivityResult.
				startActivityForResult(i, SDIMain.VIEW_PLAYLIST);
			}
		});
		
		// Set up listener for shuffle button
		mShuffleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayerService.isShuffleOn()) {
					mPlayerService.goStopShuffle();
					mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
				} else {
					mPlayerService.goStartShuffle();
					mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_on));
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(this);
		
		// Controls stay hidden until onServiceConnected makes them visible.
		findViewById(R.id.track_progress_controls_linearlayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.track_controls_linearlayout).setVisibility(View.INVISIBLE);
		
		registerExternalStorageListener();
	}
		
	public void onResume() {
		super.onResume();
		
		// mPlayerService is null until the connection arrives, so this refresh only applies once
		// bound.
		if (null != mPlayerService) {
			long id = mPlayerService.getCurrentTrackId();

			// -1 means the service has no current track id.
			if (-1 != id) {
				updateTrackView(id);
			}
			
			// Re-posts the notification only while media is actually playing, and skips it if the
			// track row cannot be found.
			if (mPlayerService.isMediaPlayerPlaying()) {
				SDITrack track = SDITrack.getById(mPlayerService.getCurrentTrackId(), mDbHelper.getReadableDatabase());
				
				if (null != track) {
					mPlayerService.createOrUpdatePlayerNotification(track);
				}
			}
		}
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	public void onDestroy() {
		// Ends the progress updates and the fade-out that are still posted
		handler.removeCallbacksAndMessages(null);

		// The database helper is closed before unbinding, so no later view refresh may read from
		// it.
		if (null != mDbHelper) {
			mDbHelper.close();
		}

		// Removes this listener from the service before the connection is dropped.
		doUnbindPlayerService();
		
		// Clearing the field after unregistering prevents a second unregister.
		if (null != mUnmountReceiver) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		
		super.onDestroy();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void playNextTrack(int id) {
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the data
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if there is an access token; if not, report the error.
		if ((SDIMain.VIEW_TRACKS == requestCode || SDIMain.VIEW_PREFS == requestCode) && SDIMain.REMOVED_TOKEN_CODE == resultCode) {
			// mSettings is reloaded here in case it was never set.
			if (null == mSettings) {
				mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), 0);
			}

			// A missing token defaults to empty, so absent and empty tokens are treated alike.
			String accessToken = mSettings.getString("ACCESS_TOKEN", "");

			if (null == accessToken || 0 == accessToken.length()) {
				// The removed-token result is only set when no token remains, but both cases
				// return to the main screen and finish.
				setResult(SDIMain.REMOVED_TOKEN_CODE);
			}

			// Show My Music
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// The main screen is started in a new task, then this player closes.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, SDIMain.class);
			startActivity(intent);

			finish();
		} else {
			// Results from other screens are passed straight back to the caller: downloads, 2 (the
			// value the My Music item also sets) and SD card removal. Any other result leaves the
			// player open.
			if (resultCode == SDIMain.VIEW_DOWNLOADS_CODE) {
				setResult(SDIMain.VIEW_DOWNLOADS_CODE);
				finish();
			}else if (resultCode == 2) {
				setResult(2);
				finish();
			}else if (resultCode == SDIMain.REMOVED_SDCARD) {
				setResult(SDIMain.REMOVED_SDCARD);
				finish();
			}
		}
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param featureId the feature id
	 * @param item the item
	 * @return true, if successful
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal;

		switch (item.getItemId()) {
			// The braces only scope each local Intent; retVal is set after them.
			case SETTINGS_MENU_ID: {
				Intent i = new Intent(this, SDIPreferences.class);
				startActivityForResult(i, SDIMain.VIEW_PREFS);
			}
				retVal = true;
				break;

			case MY_MUSIC_MENU_ID: {
				// The main screen is started only when the launching intent carried flags; either
				// way the player returns result 2 and closes.
				if(getIntent().getFlags() != 0){
					//Jump to my music
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(this,SDIMain.class);
					startActivity(intent);
				}
				setResult(2);
				finish();
			}
				retVal = true;
				break;
			case GO_SHOP_MENU_ID:{
				// The shop address comes from a string resource and opens in whatever handles
				// ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.shop_url)));
				startActivity(i);
			}
			retVal =true;
				break;
			case PLAYLIST_MENU_ID:{
				Intent i = new Intent(this, SDIPlayQueue.class);
				startActivityForResult(i, SDIMain.VIEW_PLAYLIST);
			}
			retVal =true;
				break;
			default:
				// Unknown ids go to the platform's default handling.
				retVal = super.onMenuItemSelected(featureId, item);
				break;
		}

		return retVal;
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param menu the menu
	 * @return true, if successful
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add "Settings" menu
		menu.add(0, SETTINGS_MENU_ID, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
		// Add "My Music" menu
		menu.add(0, MY_MUSIC_MENU_ID, 0, R.string.my_music).setIcon(R.drawable.library);
		// All items share group 0 and order 0, so they appear in the order added.
		menu.add(0, GO_SHOP_MENU_ID, 0, R.string.shop).setIcon(R.drawable.shop);
		menu.add(0, PLAYLIST_MENU_ID, 0, R.string.play_queue).setIcon(R.drawable.playlist_menu_icon);
		
		return true;
	}

	/** The m player service connection. */
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only because the service returns its LocalBinder when bound in the
			// same process.
			mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();

			// A known track id takes priority; otherwise a one-shot path is shown by its file
			// name.
			long id = mPlayerService.getCurrentTrackId();
			if (-1 != id) {
				updateTrackView(id);
			} else if (null != mPlayerService.getOneShotPath()) {
					trackPlayingUnknown(mPlayerService.getOneShotPath());
			}
			
			findViewById(R.id.track_progress_controls_linearlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.track_controls_linearlayout).setVisibility(View.VISIBLE);
			
			// The progress loop starts only when the service reports playing.
			if (mPlayerService.isPlaying()) {
				startPlayProgressUpdater();
			}
			// The listener is added after the initial view is populated, so pushed updates arrive
			// only once the screen is complete.
			mPlayerService.addPlayerServiceListener(SDIPlayer.this);
		}

		// Losing the service closes the player.
		public void onServiceDisconnected(ComponentName className) {
			mPlayerService = null;
			finish();
		}
	};

	/**
	 * Do bind player service.
	 */
	void doBindPlayerService(String oneShotTrackUri) {
		// startService keeps the service running beyond this binding and is the only route for the
		// one-shot extra, since the bind intent below carries no extra.
		Intent intent = new Intent(this, SDIPlayerService.class);

		if (null != oneShotTrackUri && 0 != oneShotTrackUri.length()) {
			intent.putExtra("ONE_SHOT_TRACK_URI", oneShotTrackUri);
		}

		startService(intent);

		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as binding is requested, before onServiceConnected runs.
		isBoundToPlayerService = true;
	}

	/**
	 * Do unbind player service.
	 */
	void doUnbindPlayerService() {
		// The flag makes repeated calls do nothing after the first unbind.
		if (isBoundToPlayerService) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (null != mPlayerService) {
				mPlayerService.removePlayerServiceListener(this);
			}
			// Detach our existing connection.
			unbindService(mPlayerServiceConnection);
			isBoundToPlayerService = false;
		}
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param trackId the track id
	 * @see uk.co.braratra.android.library.player.SDIPlayerServiceListener#trackPlaying(long)
	 */
	public void trackPlaying(long trackId) {
		// A new track refreshes every label and restarts the progress loop.
		updateTrackView(trackId);
		startPlayProgressUpdater();
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @param oneShotPath the path of the track being played
	 * @see uk.co.braratra.android.library.player.SDIPlayerServiceListener#trackPlayingUnknown(String)
	 */
	public void trackPlayingUnknown(String oneShotPath) {
		// Shows the text after the last separator, e.g. "/sdcard/Music/song.mp3" becomes
		// "song.mp3". A path with no separator gives lastIndexOf -1, so the whole string is shown.
		mTrackTitleTextView.setText(oneShotPath.substring(oneShotPath.lastIndexOf(File.separator) + 1));
		mReleaseTitleTextView.setText(getString(R.string.unknown_album_name));
		mArtistNameTextView.setText(R.string.unknown_artist_name);
		mTrackDurationTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(mPlayerService.getTrackDurationInSeconds()));

		if (mPlayerService.isPlaying()) {
			mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
		} else {
			mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));
		}
		if (mPlayerService.isShuffleOn()) {
			mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_on));
		} else {
			mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
		}
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @see uk.co.braratra.android.library.player.SDIPlayerServiceListener#playerStopped()
	 */
	public void playerStopped() {
		// The update is posted to the UI thread so the service may call this from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.braratra.android.library.player.SDIPlayerServiceListener#playerPositionUpdatedManually()
	 */
	public void playerPositionUpdatedManually() {
		runOnUiThread(new Runnable() {
			public void run() {
				mCurrentPositionTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(mPlayerService.getCurrentPositionInSeconds()));
			}
		});
	}
	
	/**
	 * Hides the controls before closing because the service is going away.
	 */
	public void playerShuttingDown() {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.track_progress_controls_linearlayout).setVisibility(View.INVISIBLE);
				findViewById(R.id.track_controls_linearlayout).setVisibility(View.INVISIBLE);
				
				finish();
			}
		});
	}

	/**
	 * Update track view.
	 * 
	 * @param trackId the track id
	 */
	public void updateTrackView(long trackId) {
		// If the track row no longer exists, the player unbinds and leaves the views unchanged.
		SDITrack track = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
		
		if(null == track) {
			doUnbindPlayerService();
			return;
		}

		if (null != track.getTitle()) {
			mTrackTitleTextView.setText(track.getTitle());
		} else {
			mTrackTitleTextView.setText(getResources().getString(R.string.unknown_track_name));
		}
		
		SDIRelease release = SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase());
		mReleaseTitleTextView.setText(release.getTitle());
		
		mArtistNameTextView.setText(SDITrackArtist.getArtistNamesForTrackId(mDbHelper.getReadableDatabase(), trackId));
		// Duration and position come from the service, not the database row.
		mTrackDurationTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(mPlayerService.getTrackDurationInSeconds()));

		if (mPlayerService.isPlaying()) {
			mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
		} else {
			mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));
		}
		if (mPlayerService.isShuffleOn()) {
			mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_on));
		} else {
			mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
		}

		// Set the default album cover
		String coverFilename = null;
		// The placeholder is set first, so it stays whenever no cover file is found.
		mReleaseCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.cover_proxy));

		// Covers for the TRACK_TYPE_7DI type are looked up by the release's sdi id and loaded by
		// URI below. Local covers are decoded straight from their file here.
		if (track.getTrackType() == SDITrack.TRACK_TYPE_7DI) {
			coverFilename=SDICoverHelper.getCoverFilenameForReleaseSdiId(this, SDIRelease.getById(track.getReleaseId(), mDbHelper.getReadableDatabase()).getSdiId(), displayDensity);
		} else if (track.getTrackType() == SDITrack.TRACK_TYPE_LOCAL) {
			File f = new File(SDICoverHelper.getCoverFilenameForLocalReleaseId(this, track.getReleaseId(), displayDensity));
			
			if (f.exists()) {
				mReleaseCoverImageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
			}
		}

		if (null != coverFilename && 0 != coverFilename.length()) {
			File listCoverFile = new File(coverFilename);

			if (listCoverFile.exists()) {
				mReleaseCoverImageView.setImageURI(Uri.parse(coverFilename));
			}
		}

		mCurrentPositionTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(mPlayerService.getCurrentPositionInSeconds()));
		mSeekBar.setProgress(mPlayerService.getCurrentPlayPercentage());
	}

	/**
	 * Start play progress updater.
	 */
	public void startPlayProgressUpdater() {
		// The loop continues only while both service flags report playing. Once either is false
		// nothing is re-posted, and trackPlaying or onServiceConnected starts it again.
		if (null != mPlayerService && mPlayerService.isPlaying() && mPlayerService.isMediaPlayerPlaying()) {
			int progress = mPlayerService.getCurrentPlayPercentage();

			mSeekBar.setProgress(progress);
			mCurrentPositionTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(mPlayerService.getCurrentPositionInSeconds()));

			if (mPlayerService.isPlaying()) {
				Runnable updateTimer = new Runnable() {
					public void run() {
						startPlayProgressUpdater();
					}
				};

				// Re-posts itself every 1000 ms; onDestroy removes any pending run.
				handler.postDelayed(updateTimer, 1000);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek, so the loop's own setProgress calls never move playback.
		if (fromUser) {
			mPlayerService.setCurrentPositionPercent(progress);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		// When the drag ends, the position label is refreshed through the same path the service
		// would use.
		playerPositionUpdatedManually();
	}
	
	/**
	 * Register receiver to handle and respond to external storage media removal.
	 */
	public void registerExternalStorageListener() {
		// Registers at most once per activity instance.
		if (null == mUnmountReceiver) {
			mUnmountReceiver = new BroadcastReceiver() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
				 */
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// An eject reports SD card removal to the caller and closes the player.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						// The SD Card has been removed
						SDIPlayer.this.setResult(SDIMain.REMOVED_SDCARD);
						
						finish();
					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry file-scheme data, so the filter needs this scheme to match
			// them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	public void onAnimationEnd(Animation animation) {
		// Animations do not change visibility, so the layouts are hidden once the fade-out ends.
		// The cover's fade-in also ends here and is ignored.
		if (animation.equals(mImageViewFadeOutAnimation)) {
			mTrackControlsLinearLayout.setVisibility(View.INVISIBLE);
			mTrackProgressLinearLayout.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	public void onAnimationRepeat(Animation animation) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	public void onAnimationStart(Animation animation) {
	}
	
	private void startLayoutFadeout() {
		mStartFadeOut = new Runnable() {
			public void run() {
				// Orientation is checked when the runnable fires, not when it is scheduled; in
				// portrait nothing fades.
				if (SDIPlayer.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mTrackControlsLinearLayout.startAnimation(mImageViewFadeOutAnimation);
					mTrackProgressLinearLayout.startAnimation(mImageViewFadeOutAnimation);
				}
			}
		};
		
		// Fade-out is scheduled 3000 ms ahead.
		handler.postDelayed( mStartFadeOut, 3000);	
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch shows the controls and restarts the three-second timer. Returning false leaves
		// the touch unconsumed.
		mTrackControlsLinearLayout.setVisibility(View.VISIBLE);
		mTrackProgressLinearLayout.setVisibility(View.VISIBLE);
		
		if (null != mStartFadeOut) {
			handler.removeCallbacks(mStartFadeOut);
			startLayoutFadeout();
		}
		
		return false;
	}
}
