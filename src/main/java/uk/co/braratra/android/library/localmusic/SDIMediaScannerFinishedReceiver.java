/*
 * Reacts to whichever broadcast it is registered for. Only when the show_local_music_preference
 * setting is on (it defaults to off when unset) does it start SDILockerUpdateService, with the
 * UPDATE_TYPE extra set to the local update type.
 */
package uk.co.braratra.android.library.localmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.braratra.android.library.service.SDILockerUpdateService;

public class SDIMediaScannerFinishedReceiver extends BroadcastReceiver {
	
	private SharedPreferences mSharedPreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		// Preferences are read again on every broadcast, so a changed setting applies from the
		// next one.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
	    boolean showLocalMusic = mSharedPreferences.getBoolean("show_local_music_preference", false);	
		if ( showLocalMusic )
		{
			Intent updateServiceIntent = new Intent( context, SDILockerUpdateService.class );
			updateServiceIntent.putExtra( "uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCAL" );
			context.startService( updateServiceIntent );
		}
    }

}
