/*
 * Shows rows of a download cursor: a title coloured by whether a download date is set, the
 * artists, a progress bar for the track the download service is fetching now, and an icon for
 * failure or now playing. The context must be an Activity that also implements
 * SDIServiceBindingInterface. newView casts it to Activity, and populateFrom casts it to the
 * interface to reach the download and player services. The caller pushes the current percentage in
 * with setCurrentDownloadPercentage, and a row shows it the next time that row is bound. newView
 * stores a wrapper in the row tag, and bindView reads it back.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;

public class SDIDownloadTrackAdapter extends CursorAdapter {
   
   private Context mContext;
   /**
    * One value for the whole adapter; only the row whose track the download service reports as in
    * progress displays it.
    */
   int mCurrentDownloadPercentage = 0;
   
   public SDIDownloadTrackAdapter(Context context, Cursor c) {
      super(context, c);
      
      mContext = context;
   }

   public int getCurrentDownloadPercentage() {
   	return mCurrentDownloadPercentage;
   }

   public void setCurrentDownloadPercentage(int mCurrentDownloadPercentage) {
   	this.mCurrentDownloadPercentage = mCurrentDownloadPercentage;
   }

   @Override
   public void bindView(View row, Context ctxt, Cursor c) {
      SDIDownloadTrackWrapper wrapper = (SDIDownloadTrackWrapper) row.getTag();
      
      wrapper.populateFrom(c);
   }

   @Override
   public View newView(Context ctxt, Cursor c, ViewGroup parent) {
           
      View row = ((Activity) ctxt).getLayoutInflater().inflate(R.layout.download_row, parent, false);
      SDIDownloadTrackWrapper wrapper = new SDIDownloadTrackWrapper(row);
      
      row.setTag(wrapper);
   
     wrapper.populateFrom(c);
      
      return row;
   }
   
   class SDIDownloadTrackWrapper {
   	
      View row = null;
      TextView trackTitle = null;
      TextView trackArtists = null;
      ImageView nowPlayingIcon = null;
      ProgressBar progressBar = null;
      
      public SDIDownloadTrackWrapper(View row) {
         this.row = row;
      }

      void populateFrom(Cursor c) {
      
         getTrackTitle().setText(c.getString(c.getColumnIndex("title")));
         // A download date of 0 gives orange; any other value gives green.
         if (0L != c.getLong(c.getColumnIndex("downlaoddate"))) {
         	getTrackTitle().setTextColor(mContext.getResources().getColor(R.color.sdi_green));
         } else {
         	getTrackTitle().setTextColor(mContext.getResources().getColor(R.color.sdi_orange));
         }
         getTrackArtists().setText(c.getString(c.getColumnIndex("artists")));
         // Each service is checked for null before use; with no download service the bar is
         // hidden.
         if (((SDIServiceBindingInterface) mContext).getDownloadService() != null && 
         		((SDIServiceBindingInterface) mContext).getDownloadService().isCurrentlyDownloadingTrack(c.getLong(c.getColumnIndex("sdiid")))) {
         	// While the primary progress is still 0, the secondary progress is set to 3 before the
         	// percentage is applied.
         	if (getProgressBar().getProgress() == 0) {
     				getProgressBar().setSecondaryProgress(3);
     			}
         	getProgressBar().setProgress(mCurrentDownloadPercentage);
         	getProgressBar().setVisibility(View.VISIBLE);
         } else {
         	// GONE rather than INVISIBLE, so rows that are not downloading take no space for the
         	// bar.
         	getProgressBar().setVisibility(View.GONE);
         }
         // Reset first because a reused row may still show the icon of the track it held before.
         getNowPlayingIcon().setVisibility(View.INVISIBLE);
         // A failed download shows the alert icon; the now-playing check below can replace it.
         if (c.getInt(c.getColumnIndex("downloadstate")) == SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE) {
         	getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_alert));
         	getNowPlayingIcon().setVisibility(View.VISIBLE);
         } 
         
         // check, if this is the currently playing song
         if (((SDIServiceBindingInterface) mContext).getPlayerService() != null &&
         		-1L != ((SDIServiceBindingInterface) mContext).getPlayerService().getCurrentTrackId() &&
         			c.getLong(c.getColumnIndex("trackid")) == 
         				((SDIServiceBindingInterface) mContext).getPlayerService().getCurrentTrackId()) {
         	// The now-playing drawable replaces the alert because it is set last. A current track
         	// id of -1 counts as nothing playing. The match is made on the trackid column, not
         	// sdiid.
         	getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.now_playing_icon));
         	getNowPlayingIcon().setVisibility(View.VISIBLE);
         	
         }
      }      
      
      /**
       * Each getter finds its view on the first call and caches it, so a reused row calls
       * findViewById only once per view.
       */
      TextView getTrackTitle() {
         if (trackTitle == null) {
         	trackTitle = ((TextView) row.findViewById(R.id.track_title_textview));
         }

         return trackTitle;
      }

      TextView getTrackArtists() {
         if (trackArtists == null) {
         	trackArtists = ((TextView) row.findViewById(R.id.artist_names_or_release_title_textview));
         }

         return trackArtists;
      }
      
      ImageView getNowPlayingIcon() {
      	if (nowPlayingIcon == null) {
      		nowPlayingIcon = ((ImageView) row.findViewById(R.id.now_playing_icon));
      	}
      	return nowPlayingIcon;
      }
      
      ProgressBar getProgressBar() {
      	if (progressBar == null) {
      		progressBar = ((ProgressBar) row.findViewById(R.id.download_progressbar));
      	}
      	return progressBar;
      }
   }
}
