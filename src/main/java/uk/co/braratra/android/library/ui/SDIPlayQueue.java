/*
 * Binds to the player service and shows the list it returns from getPlaylist, marking the current
 * entry. The screen becomes a player listener once connected and removes itself before unbinding;
 * taps and menu choices check that the service is connected first. Only the start of a track
 * refreshes the rows, as the other callbacks do nothing here. An ejected card ends the screen
 * early.
 */
package uk.co.braratra.android.library.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistAdapter;

/**
 * Lists the player's play queue with the current entry marked; tapping an entry plays it, and the
 * menu clears the queue or turns shuffle on or off.
 */
public class SDIPlayQueue extends ListActivity implements SDIServiceBindingInterface, SDIPlayerServiceListener {

	private static final int CLEAR_PLAY_QUEUE_MENU_ID = Menu.FIRST;
	private static final int SHUFFLE_MENU_ID = Menu.FIRST + 1;

	private SDIPlayerService mPlayerService = null;
	private SDIPlaylistAdapter mPlaylistAdapter = null;
	private BroadcastReceiver mUnmountReceiver = null;

	/**
	 * The adapter is built only once the service connects, since it needs the service's playlist;
	 * until then mPlayerService is null and the list has no adapter.
	 */
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
			mPlayerService.addPlayerServiceListener(SDIPlayQueue.this);
			mPlaylistAdapter = new SDIPlaylistAdapter(SDIPlayQueue.this, R.layout.track_row, mPlayerService.getPlaylist(),
					((SDIApplication) getApplication()).getCachedReleaseImageStore(), getListView());
			setListAdapter(mPlaylistAdapter);
			// Only a position of 0 or more is selected; a negative one leaves the list at its top.
			if (mPlayerService.getQueuePosition() >= 0) {
				setSelection(mPlayerService.getQueuePosition());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Taps and menu choices check for null, so they do nothing of their own once the
			// service is gone.
			mPlayerService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		setTitle(R.string.current_play_queue);
		// The connection arrives later on the main thread, so no adapter is set when onCreate
		// returns.
		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);

		// An ejected card ends this screen with REMOVED_SDCARD, as on the other screens
		mUnmountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SDIPlayQueue.this.setResult(SDIMain.REMOVED_SDCARD);
				finish();
			}
		};
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addDataScheme("file");
		registerReceiver(mUnmountReceiver, iFilter);
	}

	@Override
	public void onDestroy() {
		// Removed before unbinding so the service keeps no reference to a destroyed screen.
		if (mPlayerService != null) {
			mPlayerService.removePlayerServiceListener(this);
		}
		unbindService(mPlayerServiceConnection);
		unregisterReceiver(mUnmountReceiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mPlayerService != null) {
			// Moving the queue position changes which row is marked current, so the rows are
			// redrawn.
			mPlayerService.setQueuePosition(position);
			mPlaylistAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CLEAR_PLAY_QUEUE_MENU_ID, 0, R.string.clear_play_queue);
		menu.add(0, SHUFFLE_MENU_ID, 0, R.string.shuffle).setIcon(R.drawable.shuffle_on);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (mPlayerService == null) {
			return super.onMenuItemSelected(featureId, item);
		}
		switch (item.getItemId()) {
			case CLEAR_PLAY_QUEUE_MENU_ID:
				// Playback is paused before the queue is replaced with one built from no tracks at
				// position -1.
				if (mPlayerService.isPlaying()) {
					mPlayerService.pausePlayer();
				}
				mPlayerService.createQueueWithTracks(null, -1, false);
				mPlaylistAdapter.notifyDataSetChanged();
				return true;
			case SHUFFLE_MENU_ID:
				mPlayerService.goToggleShuffle();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public SDIPlayerService getPlayerService() {
		return mPlayerService;
	}

	/**
	 * This screen uses no download service, so it always answers null.
	 */
	public SDIDownloadService getDownloadService() {
		return null;
	}

	public void trackPlaying(long trackId) {
		// Listener calls may arrive off the UI thread, so the redraw is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				mPlaylistAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Only a change of track needs a redraw here; the other callbacks are left empty.
	 */
	public void trackPlayingUnknown(String oneShotPath) {
	}

	public void playerStopped() {
	}

	public void playerPositionUpdatedManually() {
	}

	public void playerShuttingDown() {
	}
}
