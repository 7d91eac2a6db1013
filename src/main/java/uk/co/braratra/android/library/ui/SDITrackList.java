/*
 * Shows the tracks of one release, optionally narrowed to one artist, lets the user play, queue,
 * download or delete each track, and keeps a now-playing strip in step with the player. onCreate
 * reads the release and artist ids from the launching intent, queries the track cursor, and binds
 * the download, player and locker-update services, whose connections fill the service fields
 * asynchronously. List clicks and the context menu copy the chosen row into the mChosen fields,
 * which applyMenuChoice and loadUpTracksAndStartPlayingSelected then act on. Download, player and
 * locker broadcasts requery the shared cursor on the UI thread, and results passed to setResult
 * tell the calling screen why this one closed.
 */
package uk.co.braratra.android.library.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.download.SDIDownloadServiceListener;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter;

/**
 * Activity that owns the track cursor and the three service bindings; it registers itself as both
 * a download and a player listener, so the listener registrations must be removed before the
 * matching services are unbound.
 */
public class SDITrackList extends ListActivity implements SDIServiceBindingInterface,
		SDIDownloadServiceListener, SDIPlayerServiceListener {

	// Menu identifiers
	private static final int SETTINGS_MENU_ID = Menu.FIRST;
	/**
	 * Option and context menu ids; they only have to be distinct from each other within the menus
	 * built here.
	 */
	private static final int GO_SHOP_MENU_ID = Menu.FIRST + 3;
	private static final int UPDATE_FROM_LOCKER_MENU_ID = Menu.FIRST + 2;
	private static final int PLAY_TRACK_MENU_ID = Menu.FIRST + 5;
	private static final int DELETE_TRACK_MENU_ID = Menu.FIRST + 7;
	private static final int DOWNLOAD_TRACK_MENU_ID = Menu.FIRST + 10;
	private static final int QUEUE_TRACK_MENU_ID = Menu.FIRST + 13;

	// Default shared preferences
	private SharedPreferences mSharedPreferences;

	// Application settings
	private SharedPreferences mSettings;

	// Database adapter
	private SDIDbHelper mDbHelper;

	// Cursor containing track list with download dates provided
	private Cursor mTracks = null;

	// Tracklist adapter
	private SDITrackListTrackAdapter mTrackListTracksAdapter = null;

	private LinearLayout mPlayerInfoStrip = null;
	private ImageView mReleaseCoverImageView = null;
	private TextView mReleaseTitleTextView = null;
	private TextView mArtistNameTextView = null;

	// Download service
	private SDIDownloadService mDownloadService = null;
	private SDIPlayerService mPlayerService;

	// Stores current display density
	// Useful for getting correct cover size
	//
	// Starts with out an initial knowledge of the density
	// Try and get from settings
	private int displayDensity = DisplayMetrics.DENSITY_DEFAULT;

	/**
	 * The -1 sentinel means the extra was absent; onCreate uses it to pick between a release
	 * listing and an artist-on-release listing.
	 */
	private long releaseId = -1;
	private long artistId = -1;

	// Bunch of variables to get the track context menu populated
	private long mChosenTrackId = -1;
	/**
	 * The track type is only set by populateTracksMenu, which is also the only route to
	 * DELETE_TRACK_MENU_ID, the one branch that reads it.
	 */
	private int mChosenTrackType = 0;
	private long mChosenTrackSdiId = -1;
	private String mChosenTrackTitle = null;
	/**
	 * Zero means the track is not on the device; a non-zero value selects the play, queue and
	 * delete branches throughout this class.
	 */
	private long mChosenTrackDownloadDate = 0;

	// Services
	private SDILockerUpdateService mLockerUpdateService = null;

	// Binding flags to services
	boolean isBoundToLockerUpdateService = false;
	/**
	 * Bind flags guard unbindService, which is reached from both onActivityResult and onDestroy,
	 * so a second unbind of the same connection is skipped.
	 */
	private boolean isBoundToDownloadService = false;
	boolean isBoundToPlayerService = false;

	// Locker update broadcast receiver
	private BroadcastReceiver mLockerUpdateReceiver = null;

	// Broadcast receiver for unmount events
	private BroadcastReceiver mUnmountReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, otherwise the framework
		// rejects it; it provides the spinner toggled during locker updates.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.untabbed_track_list);

		mReleaseCoverImageView = (ImageView) findViewById(R.id.release_cover_imageview);
		mReleaseTitleTextView = (TextView) findViewById(R.id.release_title_textview);
		mArtistNameTextView = (TextView) findViewById(R.id.artist_name_textview);

		// Binding is asynchronous, so mDownloadService stays null until downloadServiceConnection
		// runs; code below and the click handlers test for null before using it.
		doBindDownloadService();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Private settings file holding the access token and display density, kept separate from
		// the default preferences that store prompt_when_downloading.
		mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this),
				Context.MODE_PRIVATE);

		// Register a broadcast listener
		registerLockerUpdatesListener();

		// Get the density from preferences
		displayDensity = mSettings.getInt("DISPLAY_DENSITY", DisplayMetrics.DENSITY_DEFAULT);

		// The player service is started as well as bound, so it keeps running after this screen
		// unbinds.
		doBindPlayerService();

		mDbHelper = new SDIDbHelper(this);

		Bundle extras = getIntent().getExtras();
		// Without extras mTracks stays null and no adapter is set, leaving an empty list.
		if (extras != null) {
			releaseId = extras.getLong("sdirelease", -1);
			artistId = extras.getLong("sdiartist", -1);

			// A missing release id throws; a release id with no artist id lists every track of the
			// release, e.g. releaseId 12 with artistId -1 queries getTracksForRelease(12) and
			// titles the screen with the release title alone.
			if (-1 == releaseId || -1 == artistId) {
				if (-1 == releaseId) {
					throw new IllegalStateException(
							"Cannot list tracks with neither artist nor release supplied.");
				} else {

					// Tracks of the whole release; the artist line comes from the artists attached
					// to the release.
					mTracks =
							SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), releaseId);

					SDIRelease release =
							SDIRelease.getById(releaseId, mDbHelper.getReadableDatabase());

					if (release != null) {
						setTitle(release.getTitle());
						populateCover(release);
						mReleaseTitleTextView.setText(release.getTitle());
						mArtistNameTextView
								.setText(SDIReleaseArtist.getArtistNameForReleaseId(mDbHelper
										.getReadableDatabase(), releaseId, this));
					} else {
						// An id that matches no stored release closes the screen instead of
						// showing an empty header.
						finish();
					}

				}
			} else {
				// Both ids present: only that artist's tracks on the release, and the title joins
				// them, e.g. artist "A" and release "B" give "A, B".
				mTracks =
						SDITrack.getTracksByArtistForRelease(mDbHelper.getReadableDatabase(),
								releaseId, artistId);

				SDIRelease release =
						SDIRelease.getById(releaseId, mDbHelper.getReadableDatabase());

				SDIArtist artist = SDIArtist.getById(artistId, mDbHelper.getReadableDatabase());

				setTitle(artist.getName() + ", " + release.getTitle());
				populateCover(release);
				mReleaseTitleTextView.setText(release.getTitle());
				mArtistNameTextView.setText(artist.getName());
			}

			// Handing the cursor to the activity makes its lifecycle deactivate and requery it
			// alongside the screen.
			if (mTracks != null) {
				startManagingCursor(mTracks);
			}
		}

		if (mTracks != null) {
			mTrackListTracksAdapter = new SDITrackListTrackAdapter(this, mTracks);
			setListAdapter(mTrackListTracksAdapter);
		}

		// Long presses on list rows route through onCreateContextMenu to populateTracksMenu.
		registerForContextMenu(getListView());

		mPlayerInfoStrip = (LinearLayout) findViewById(R.id.nowplaying);

		// Tapping the now-playing strip opens the player screen under the VIEW_PLAYER request
		// code.
		mPlayerInfoStrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(SDITrackList.this, SDIPlayer.class);
				// VIEW_PLAYER is used for every launch of the player from this screen.
				SDITrackList.this.startActivityForResult(myIntent, SDIMain.VIEW_PLAYER);
			}
		});

		// While the player service is still unconnected the strip is hidden here;
		// mPlayerServiceConnection shows it once the service reports a playing track.
		if (null != mPlayerService && null != mPlayerService.getCurrentTrack()) {
			trackPlaying(mPlayerService.getCurrentTrackId());
		} else {
			mPlayerInfoStrip.setVisibility(View.GONE);
		}

		registerExternalStorageListener();

	}

	@Override
	public void onPause() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			onDestroy();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			onDestroy();
		}

		// The download binding may have been dropped by onServiceDisconnected, so it is
		// re-established on each resume.
		if (mDownloadService == null) {
			doBindDownloadService();
		}

		// A connected locker service that is mid-update restores the title-bar spinner; an
		// unconnected one is bound, and its connection callback sets the spinner instead.
		if (mLockerUpdateService != null) {
			if (mLockerUpdateService.isUpdating()) {
				setProgressBarIndeterminateVisibility(true);
			}
		} else {
			// Binding without auto-create only connects when the locker service is already
			// running, so this does not start an update.
			doBindLockerUpdateService();
		}

		// The strip reflects only active playback; a loaded but paused track hides it.
		if (mPlayerInfoStrip != null) {
			if (null != mPlayerService && null != mPlayerService.getCurrentTrack()
					&& mPlayerService.isMediaPlayerPlaying()) {
				mPlayerInfoStrip.setVisibility(View.VISIBLE);
			} else {
				mPlayerInfoStrip.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDbHelper != null) {
			mDbHelper.close();
		}

		if (mDownloadService != null) {
			mDownloadService.removeDownloadServiceListener(this);
		}

		// Listener removal comes before unbinding because the service keeps a reference to this
		// activity through its listener registration.
		doUnbindDownloadService();

		if (mPlayerService != null) {
			mPlayerService.removePlayerServiceListener(this);
		}

		doUnbindPlayerService();

		doUnbindLockerUpdateService();

		// Receivers are nulled after unregistering so the register methods can add them again and
		// a repeated teardown does not unregister twice.
		if (mLockerUpdateReceiver != null) {
			unregisterReceiver(mLockerUpdateReceiver);
			mLockerUpdateReceiver = null;
		}

		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REMOVED_TOKEN_CODE from the settings screen makes this screen stop the locker update,
		// detach from the services and, when no access token is left, close with the same result.
		if (requestCode == SDIMain.VIEW_PREFS && resultCode == SDIMain.REMOVED_TOKEN_CODE) {
			// The track list is requeried first so rows reflect whatever the settings screen
			// changed.
			mTracks.requery();

			if (mLockerUpdateService != null) {
				mLockerUpdateService.stopSelf();
				setProgressBarIndeterminateVisibility(false);
			}

			if (mDownloadService != null) {
				mDownloadService.removeDownloadServiceListener(this);
			}

			if (mPlayerService != null) {
				doUnbindPlayerService();
			}

			// The settings reference is reloaded when absent so the access-token check below can
			// read it.
			if (mSettings == null) {
				mSettings = getSharedPreferences(
						SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
			}

			String accessToken = mSettings.getString("ACCESS_TOKEN", "");

			// Without an access token, leave this screen
			if (accessToken == null || accessToken.length() == 0) {
				setResult(SDIMain.REMOVED_TOKEN_CODE);
				finish();
			}
		}
	}

	/**
	 * Sets the header cover for a release; the placeholder is drawn first so that any failure
	 * below leaves it visible.
	 */
	public void populateCover(SDIRelease requestedRelease) {

		mReleaseCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.cover_proxy_list));

		Bitmap bmCover = null;

		// Catalogue releases look the cover up by their catalogue id, local releases by their
		// database id, and both scale to the stored display density; any other release type keeps
		// the placeholder.
		if (requestedRelease.getReleaseType() == SDIRelease.RELEASE_TYPE_7DI) {
			try {
				bmCover =
						SDICoverHelper.getScaledBitmapForFile(new File(SDICoverHelper
								.getListCoverFilenameForReleaseSdiId(this,
										requestedRelease.getSdiId(), displayDensity)),
								displayDensity);
			} catch (IOException e) {
				// Do nothing - no cover image
			}
		} else if (requestedRelease.getReleaseType() == SDIRelease.RELEASE_TYPE_LOCAL) {
			try {
				bmCover =
						SDICoverHelper.getScaledBitmapForFile(new File(SDICoverHelper
								.getListCoverFilenameForLocalReleaseId(this,
										requestedRelease.get_id(), displayDensity)), displayDensity);
			} catch (IOException e) {
				// Do nothing - no cover image
			}
		}

		// A null bitmap, from an IOException or an unsupported type, leaves the placeholder in
		// place.
		if (bmCover != null) {
			mReleaseCoverImageView.setImageBitmap(bmCover);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
			case SETTINGS_MENU_ID: {
				i = new Intent(this, SDIPreferences.class);
				startActivityForResult(i, SDIMain.VIEW_PREFS);
				return true;
			}
			case UPDATE_FROM_LOCKER_MENU_ID: {
				// LOCKER_UPDATE asks the caller to run the locker refresh. This screen then closes.
				setResult(SDIMain.LOCKER_UPDATE);
				finish();
				return true;
			}
			case GO_SHOP_MENU_ID: {
				// Opens the shop page held in the string resources with the system's default
				// handler for that URL.
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.shop_url)));
				startActivity(i);
				return true;
			}
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Options are rebuilt each time the menu is created, so the three items are added in this
		// fixed order.
		menu.add(0, SETTINGS_MENU_ID, 0, R.string.settings).setIcon(
				R.drawable.ic_menu_preferences);

		menu.add(0, UPDATE_FROM_LOCKER_MENU_ID, 0, R.string.refresh).setIcon(R.drawable.refresh);

		menu.add(0, GO_SHOP_MENU_ID, 0, R.string.shop).setIcon(R.drawable.shop);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// List views supply AdapterContextMenuInfo, whose position indexes the same cursor backing
		// the adapter.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		populateTracksMenu(menu, v, acmi);
	}

	private void populateTracksMenu(ContextMenu menu, View v, AdapterView.AdapterContextMenuInfo acmi) {

		// Column layout used here and in onListItemClick: 0 local id, 1 catalogue id, 2 title, 5
		// track type, 7 download date.
		mTracks.moveToPosition(acmi.position);

		mChosenTrackId = mTracks.getLong(0);
		mChosenTrackSdiId = mTracks.getLong(1);
		mChosenTrackTitle = mTracks.getString(2);
		mChosenTrackDownloadDate = mTracks.getLong(7);
		mChosenTrackType = mTracks.getInt(5);

		menu.setHeaderTitle(mChosenTrackTitle);

		// Downloaded tracks offer play, queue and delete; others offer download and queue, so
		// DELETE and PLAY are only reachable for downloaded rows.
		if (0 != mChosenTrackDownloadDate) {
			menu.add(0, PLAY_TRACK_MENU_ID, 0, R.string.play);
			menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);
			menu.add(0, DELETE_TRACK_MENU_ID, 0, R.string.remove_from_phone);
		} else {
			menu.add(0, DOWNLOAD_TRACK_MENU_ID, 0, R.string.download);
			menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Unhandled ids fall through to the superclass so other context menu items still work.
		return (applyMenuChoice(item) || super.onContextItemSelected(item));
	}

	private boolean applyMenuChoice(MenuItem item) {

		switch (item.getItemId()) {
			case PLAY_TRACK_MENU_ID: {
				loadUpTracksAndStartPlayingSelected();
				return true;
			}

			case DELETE_TRACK_MENU_ID: {

				// The file path is derived from the chosen title, ids and type; an empty or null
				// path means there is no file to remove.
				String trackAbsPath =
						SDITrackHelper.getTrackFilename(this, mChosenTrackTitle, mChosenTrackId,
								mChosenTrackSdiId, mChosenTrackType);

				// With a file present, the release, its artists and the track are marked not
				// downloaded before the file is removed; an existing path whose file is gone
				// changes nothing in the database.
				if (null != trackAbsPath && 0 != trackAbsPath.length()) {
					File trackToDelete = new File(trackAbsPath);

					if (trackToDelete.exists()) {

						// The release is found through the track's release id, then its downloaded
						// flag is cleared on a background thread.
						SDIRelease release =
								SDIRelease.getById(SDITrack.getById(mChosenTrackId,
										mDbHelper.getReadableDatabase()).getReleaseId(), mDbHelper
										.getReadableDatabase());
						release.setIsDownloadedFlag(0);
						try {
							release.updateInNewThread(mDbHelper.getWritableDatabase(),
									(SDIApplication) getApplication());

							// Each artist linked to the track also has its downloaded flag
							// cleared; an empty or null cursor skips the loop.
							Cursor artistsOnRelease =
									SDITrackArtist.getArtistsForTrack(mDbHelper.getReadableDatabase(),
											mChosenTrackId);
							if (null != artistsOnRelease && artistsOnRelease.getCount() != 0) {
								startManagingCursor(artistsOnRelease);
								artistsOnRelease.moveToFirst();
								while (!artistsOnRelease.isAfterLast()) {
									SDIArtist artist =
											SDIArtist.getById(artistsOnRelease.getLong(0),
													mDbHelper.getReadableDatabase());
									artist.setIsDownloadedFlag(0);
									artist.updateInNewThread(mDbHelper.getWritableDatabase(),
											(SDIApplication) getApplication());

									artistsOnRelease.moveToNext();
								}
							}

							// The track update runs on this thread, so an SQLiteException here is
							// caught and the toast is shown.
							SDITrack trackToUpdate =
									SDITrack.getById(mChosenTrackId, mDbHelper.getReadableDatabase());
							trackToUpdate.setDownloadDate(0);
							trackToUpdate.update(mDbHelper.getWritableDatabase(),
									(SDIApplication) getApplication());
							// The file is removed last, so a database failure above leaves it in
							// place and the user can retry.
							trackToDelete.delete();
						} catch (SQLiteException sqle) {
							Toast.makeText(this,
									getResources().getString(R.string.delete_failed_try_again),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {

					// No path could be built, so only the download date is cleared, which returns
					// the row to the not-downloaded state.
					SDITrack trackToUpdate =
							SDITrack.getById(mChosenTrackId, mDbHelper.getReadableDatabase());
					trackToUpdate.setDownloadDate(0);
					trackToUpdate.updateInNewThread(mDbHelper.getWritableDatabase(),
							(SDIApplication) getApplication());

				}

				// Any pending download for the track is also dropped so a deleted track is not
				// fetched again by a queued job.
				mTracks.requery();

				if (mDownloadService != null) {
					mDownloadService.removeDownloadFromQueue(mChosenTrackSdiId);
				}

				return true;
			}

			case DOWNLOAD_TRACK_MENU_ID: {
				// Passes false as the last argument, unlike the queue branch below, and refreshes
				// the queue so the new entry is picked up.
				if (mDownloadService != null) {
					mDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId,
							mChosenTrackTitle, false);
					mDownloadService.refreshDownloadQueue();
				}
				mTracks.requery();
				return true;
			}

			case QUEUE_TRACK_MENU_ID: {
				// A downloaded track goes straight onto the player queue; a missing one goes
				// through the download path with true as the last argument.
				if (0 != mChosenTrackDownloadDate) {
					queueTrack(mChosenTrackId);
				} else {
					// The prompt preference defaults to true and is turned off by the dialog's
					// checkbox in SDIDownloadDialogListener.
					boolean promptDownloadTrack =
							mSharedPreferences.getBoolean("prompt_when_downloading", true);
					if (promptDownloadTrack) {
						showDownloadDialog(new long[] { mChosenTrackSdiId }, true);
					} else {
						mDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId,
								mChosenTrackTitle, true);
						mDownloadService.refreshDownloadQueue();
					}
				}
				mTracks.requery();
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the same columns as populateTracksMenu, except the track type, which this path
		// never needs.
		mTracks.moveToPosition(position);
		mChosenTrackId = mTracks.getLong(0);
		mChosenTrackSdiId = mTracks.getLong(1);
		mChosenTrackTitle = mTracks.getString(2);
		mChosenTrackDownloadDate = mTracks.getLong(7);

		// A downloaded track either reopens the player, when it is already the current track, or
		// rebuilds the queue from this list; with no player connection the tap does nothing.
		if (0 != mChosenTrackDownloadDate) {

			if (mPlayerService != null) {

				if (mPlayerService.getCurrentTrackId() == mTracks.getLong(0)) {
					Intent myIntent = new Intent(this, SDIPlayer.class);
					startActivityForResult(myIntent, SDIMain.VIEW_PLAYER);
				} else {
					loadUpTracksAndStartPlayingSelected();
				}
			}
		} else {
			// A track that is not downloaded and already waiting in the download queue closes this
			// screen with VIEW_DOWNLOADS_CODE rather than being queued twice.
			if (!mDownloadService.isInQueue(mChosenTrackSdiId)) {
				boolean promptDownloadTrack =
						mSharedPreferences.getBoolean("prompt_when_downloading", true);
				if (promptDownloadTrack) {
					showDownloadDialog(new long[] { mChosenTrackSdiId }, false);
				} else {
					mDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId,
							mChosenTrackTitle, false);
					mDownloadService.refreshDownloadQueue();
					mTracks.requery();
				}
			} else {
				setResult(SDIMain.VIEW_DOWNLOADS_CODE);
				finish();
			}

		}
	}

	public void loadUpTracksAndStartPlayingSelected() {

		// Builds the player queue from downloaded rows only, numbering them densely. For rows with
		// download dates 0, d1, d2, 0, d3 where the third row is chosen, positions become 0, 1, 2,
		// queuePos is 1 and the final queue size is 3.
		int counter = 0;
		int queuePos = 0;
		// The whole loop compares against this one fixed chosen id.
		long chosenTrackId = this.mChosenTrackId;

		// The size is first set to the full row count as an upper bound, then trimmed to the real
		// count after playback starts.
		mPlayerService.setQueueSize(mTracks.getCount());

		mTracks.moveToFirst();

		while (!mTracks.isAfterLast()) {

			// Rows with a zero download date are skipped without advancing counter, which keeps
			// queue positions contiguous.
			if (0 != mTracks.getLong(7)) {
				if (mTracks.getLong(0) == chosenTrackId) {
					queuePos = counter;
				}
				// Columns 3 and 4 are passed through as read; the artist text comes from the
				// header view, not the row.
				mPlayerService.addTrackWithPosition(mTracks.getLong(0), counter, mTracks.getLong(1),
						mTracks.getInt(5), mTracks.getLong(3), mTracks.getString(2), mArtistNameTextView
								.getText().toString(), mTracks.getLong(7), mTracks.getLong(4));
				counter++;
			}
			mTracks.moveToNext();
		}

		// A chosen id missing from the downloaded rows leaves queuePos at 0, so playback starts
		// with the first downloaded track.
		mPlayerService.setQueuePosition(queuePos);

		mPlayerService.startPlayer();
		mPlayerService.setQueueSize(counter);

		Intent myIntent = new Intent(this, SDIPlayer.class);
		startActivityForResult(myIntent, SDIMain.VIEW_PLAYER);
	}

	public void playTrack(long trackId) {
		if (mPlayerService != null) {
			// Replaces the queue with the single track at position 0; nothing happens while the
			// player is unconnected.
			mPlayerService.createQueueWithTracks(new long[] { trackId }, 0, true);
		}
	}

	/**
	 * The download service runs in this process, so its binder is cast to LocalBinder to get the
	 * service object, and this activity subscribes to its events.
	 */
	private ServiceConnection downloadServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mDownloadService = ((SDIDownloadService.LocalBinder) service).getService();
			mDownloadService.addDownloadServiceListener(SDITrackList.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			mDownloadService = null;
		}
	};

	void doBindDownloadService() {
		isBoundToDownloadService = true;
		// The flag is set before bindService returns a connection, so the unbind path guards on
		// the bind request rather than on mDownloadService being non-null.
		bindService(new Intent(SDITrackList.this, SDIDownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindDownloadService() {
		// The listener is removed before unbinding because the service holds a reference to this
		// activity.
		if (isBoundToDownloadService) {
			if (mDownloadService != null) {
				mDownloadService.removeDownloadServiceListener(this);
			}
			unbindService(downloadServiceConnection);
			isBoundToDownloadService = false;
		}
	}

	public void downloadingComplete() {
		// Download callbacks requery on the UI thread because the cursor feeds the visible list
		// adapter.
		runOnUiThread(new Runnable() {
			public void run() {
				mTracks.requery();
			}
		});
	}

	public void downloadStarted() {

	}


	public void downloadStartedForTrack(long trackSdiId) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTracks.requery();
			}
		});
	}

	public void downloadingTrackPercentage(long trackSdiId, int percentage) {

	}

	public void downloadFinished(String downloadedTrackTitle, long trackSdiId, boolean wasQueued) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTracks.requery();
			}
		});
	}

	public void problemDownloadingTrack(long trackSdiId, String errorMessage) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTracks.requery();
			}
		});
	}

	public void notifyConnectToWifi() {
		runOnUiThread(new Runnable() {
			public void run() {
				mTracks.requery();
			}
		});
	}

	public void queueModified() {

	}

	/**
	 * Locker service connection: mirrors the service's updating state onto the title-bar spinner
	 * when it connects and clears the spinner when it disconnects.
	 */
	private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mLockerUpdateService =
					((SDILockerUpdateService.LocalBinder) service).getService();
			isBoundToLockerUpdateService = true;

			if (mLockerUpdateService.isUpdating()) {
				setProgressBarIndeterminateVisibility(true);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			setProgressBarIndeterminateVisibility(false);
			mLockerUpdateService = null;
		}
	};

	void doBindLockerUpdateService() {
		isBoundToLockerUpdateService = true;
		// A flags value of 0 omits BIND_AUTO_CREATE, so the binding attaches only to an already
		// running locker service.
		bindService(new Intent(SDITrackList.this, SDILockerUpdateService.class), lockerUpdateServiceConnection, 0);
	}

	void doUnbindLockerUpdateService() {
		if (isBoundToLockerUpdateService) {
			unbindService(lockerUpdateServiceConnection);
			isBoundToLockerUpdateService = false;
		}
	}

	public void registerLockerUpdatesListener() {
		if (mLockerUpdateReceiver == null) {
			// Maps locker broadcasts to UI: failure and finish hide the spinner, a processed page
			// requeries the list, and the start action shows the spinner; each step is posted to
			// the UI thread.
			mLockerUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED")) {
						SDITrackList.this.runOnUiThread(new Runnable() {
							public void run() {
								setProgressBarIndeterminateVisibility(false);
							}
						});
					} else if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED")) {
						SDITrackList.this.runOnUiThread(new Runnable() {
							public void run() {
								setProgressBarIndeterminateVisibility(false);
							}
						});
					} else if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED")) {
						SDITrackList.this.runOnUiThread(new Runnable() {
							public void run() {
								mTracks.requery();
							}
						});
					} else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED")) {
						SDITrackList.this.runOnUiThread(new Runnable() {
							public void run() {
								setProgressBarIndeterminateVisibility(true);
							}
						});
					}
				}
			};
			// The filter strings must match the receiver's comparisons character for character, or
			// the action is never delivered or never handled.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED");
			iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED");
			registerReceiver(mLockerUpdateReceiver, iFilter);
		}
	}

	/**
	 * Click handler shared by both dialog buttons; only the positive button acts, so cancel simply
	 * closes the dialog.
	 */
	class SDIDownloadDialogListener implements DialogInterface.OnClickListener {
		View dialogView = null;
		private long[] trackSdiIds;
		private boolean shouldQueue;

		public SDIDownloadDialogListener(View dialogView) {
			this.dialogView = dialogView;
		}

		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// Ticking the checkbox stores prompt_when_downloading as false, so later clicks
				// and queue requests add downloads directly without this dialog.
				if (getDoNotPromptAgainCheckBox().isChecked()) {
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putBoolean("prompt_when_downloading", false);
					e.commit();
				}
				// Each catalogue id is resolved to its local track as the catalogue track type,
				// then queued with the shouldQueue flag chosen when the dialog was shown.
				for (int x = 0; x < getTrackSdiIds().length; x++) {
					SDITrack currentTrack =
							SDITrack.getById(SDITrack.getIdForSdiIdAndType(mDbHelper
									.getReadableDatabase(), getTrackSdiIds()[x],
									SDITrack.TRACK_TYPE_7DI), mDbHelper.getReadableDatabase());
					mDownloadService.addTrackToQueueWithSdiId(currentTrack.get_id(),
							getTrackSdiIds()[x], currentTrack.getTitle(), getShouldQueue());
				}
				// One refresh after the loop covers all the ids added to the download queue.
				mDownloadService.refreshDownloadQueue();
				mTracks.requery();
			}
		}

		public CheckBox getDoNotPromptAgainCheckBox() {
			return (CheckBox) dialogView.findViewById(R.id.dont_show_this_message_again_checkbox);
		}

		public long[] getTrackSdiIds() {
			return trackSdiIds;
		}

		public void setTrackSdiIds(long[] trackSdiIds) {
			this.trackSdiIds = trackSdiIds;
		}

		public boolean getShouldQueue() {
			return shouldQueue;
		}

		public void setShouldQueue(boolean shouldQueue) {
			this.shouldQueue = shouldQueue;
		}
	}

	/**
	 * Shows the download confirmation; the track ids and queue flag are stored on the listener
	 * before show, so a button click always finds them set.
	 */
	public void showDownloadDialog(long[] trackSdiIds, boolean shouldQueue) {

		View dialogView =
				LayoutInflater.from(SDITrackList.this).inflate(R.layout.download_prompt_dialog,
						null);

		AlertDialog.Builder builder = new AlertDialog.Builder(SDITrackList.this);
		builder.setView(dialogView);
		SDIDownloadDialogListener dl = new SDIDownloadDialogListener(dialogView);
		builder.setMessage(getResources().getString(R.string.download_selection_question));
		builder.setPositiveButton(R.string.ok, dl);
		builder.setNegativeButton(R.string.cancel, dl);

		dl.setTrackSdiIds(trackSdiIds);
		dl.setShouldQueue(shouldQueue);

		AlertDialog ld = builder.create();
		ld.show();
	}

	/**
	 * Player connection: registers this activity for player events and sets the now-playing strip
	 * from the current state, preferring a one-shot path label when the service reports one.
	 */
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();

			mPlayerService.addPlayerServiceListener(SDITrackList.this);

			if (mPlayerService.getCurrentTrack() != null && mPlayerService.isMediaPlayerPlaying()) {
				trackPlaying(mPlayerService.getCurrentTrackId());
			} else {
				mPlayerInfoStrip.setVisibility(View.GONE);
			}

			// A non-null one-shot path runs after the track check, so its label overwrites the
			// strip text set by trackPlaying.
			if (mPlayerService.getOneShotPath() != null) {
				trackPlayingUnknown(mPlayerService.getOneShotPath());
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mPlayerService = null;
		}
	};

	void doBindPlayerService() {
		// Starting before binding keeps the player service alive when this screen unbinds, so
		// playback continues after the list closes.
		startService(new Intent(this, SDIPlayerService.class));
		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		isBoundToPlayerService = true;
	}

	void doUnbindPlayerService() {
		// The flag makes the unbind from onActivityResult and the later one from onDestroy safe to
		// run in sequence.
		if (isBoundToPlayerService) {
			if (mPlayerService != null) {
				mPlayerService.removePlayerServiceListener(this);
			}
			unbindService(mPlayerServiceConnection);
			isBoundToPlayerService = false;
		}
	}

	public void queueTrack(long trackId) {
		if (mPlayerService != null) {
			mPlayerService.addTracksToQueue(new long[] { trackId });
		}
	}

	public void trackPlaying(long trackId) {
		TextView trackTitleTextView = (TextView) findViewById(R.id.now_playing_track_title_textview);
		TextView artistNameTextView = (TextView) findViewById(R.id.now_playing_artist_name_textview);
		// The strip is filled only while a track is both loaded and playing; the cursor is
		// requeried either way so rows redraw against the new player state.
		if (null != mPlayerService.getCurrentTrack() && mPlayerService.isMediaPlayerPlaying()) {
			trackTitleTextView.setText(mPlayerService.getCurrentTrack().getTitle());
			artistNameTextView.setText(SDITrackArtist.getArtistNamesForTrackId(mDbHelper
					.getReadableDatabase(), mPlayerService.getCurrentTrackId()));
			mPlayerInfoStrip.setVisibility(View.VISIBLE);
		}
		mTracks.requery();
	}

	public void trackPlayingUnknown(final String oneShotPath) {

		runOnUiThread(new Runnable() {
			public void run() {
				TextView trackTitleTextView =
						(TextView) findViewById(R.id.now_playing_track_title_textview);
				TextView artistNameTextView =
						(TextView) findViewById(R.id.now_playing_artist_name_textview);

				// Shows the file name after the last separator, e.g. "/mnt/sdcard/music/song.mp3"
				// gives "song.mp3"; a path without a separator gives lastIndexOf -1, so the whole
				// string is shown.
				trackTitleTextView.setText(oneShotPath.substring(oneShotPath
						.lastIndexOf(File.separator) + 1));
				artistNameTextView.setText(R.string.unknown_artist_name);

				// With storage unmounted the strip keeps its space but hides its content.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mPlayerInfoStrip.setVisibility(View.VISIBLE);
				} else {
					mPlayerInfoStrip.setVisibility(View.INVISIBLE);
				}
			}
		});
	}


	public void playerStopped() {

	}


	public void playerShuttingDown() {

	}

	public void playerPositionUpdatedManually() {

	}

	public void registerExternalStorageListener() {
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Media-mounted events are also delivered but ignored; only eject closes the
					// screen.
					if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
						// REMOVED_SDCARD tells the caller that storage was ejected while this list
						// was open.
						SDITrackList.this.setResult(SDIMain.REMOVED_SDCARD);
						finish();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file URI, so without this data scheme the filter would
			// match neither action.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	public SDIDownloadService getDownloadService() {
		return mDownloadService;
	}

	public SDIPlayerService getPlayerService() {
		return mPlayerService;
	}

}
