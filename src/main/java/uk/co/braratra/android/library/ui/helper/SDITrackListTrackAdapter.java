package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;

/**
 * Used to populate the track list track ListViews. Individual rows are wrappered for speed, rather than querying. 
 *
 */
public class SDITrackListTrackAdapter extends CursorAdapter {
	
	/**
	 * Must be an Activity implementing SDIServiceBindingInterface, because newView and
	 * populateFrom cast it to both.
	 */
	private Context mContext;
	
	/**
	 * Constructor.
	 * @param context The activity rendering the ListView
	 * @param c A Cursor containing the data from the DB
	 */
	public SDITrackListTrackAdapter(Context context, Cursor c) {
		
		super(context, c);
		mContext = context;

	}

	/**
	 * Takes a view and a cursor refereing to the data to populate that view, passes both to wrapper which populates the view
	 * @param row The view being populated
	 * @param ctxt The context doing the populating
	 * @param c A cursor refereing to the data for the view
	 */
	@Override
	public void bindView(View row, Context ctxt, Cursor c) {
		
		// Every row gets its wrapper as its tag in newView.
		SDITrackWrapper wrapper = (SDITrackWrapper)row.getTag();
		wrapper.populateFrom(c);
		
	}

	/**
	 * Inflates the tracklist_track_row view and calls wrapper with that view and a cursor which wrapper uses to populate the view
	 * @param ctxt The context doing the inflating
	 * @param c A cursor refereing to the data for the view
	 * @param parent The object that will be the parent of the inflated view
	 */
	@Override
	public View newView(Context ctxt, Cursor c, ViewGroup parent) {
		
    	LayoutInflater inflater = ((Activity)ctxt).getLayoutInflater();		
	    View row = inflater.inflate(R.layout.tracklist_track_row, parent, false);
		SDITrackWrapper wrapper = new SDITrackWrapper(row);
		
		row.setTag(wrapper);
		// The row is filled here as well as in bindView, so populateFrom may run twice for a new
		// row.
		wrapper.populateFrom(c);
		return(row);
		
	}

	/**
	 * A class that encapsulates the data and logic for a row in the track list view
	 *
	 */
	class SDITrackWrapper {

		private TextView title = null;
		private View row = null;
		private ImageView nowPlayingIcon = null;
		
		/**
		 * Constructor
		 * @param row The row view
		 */
		SDITrackWrapper(View row) {

			// Child views are looked up lazily from this row and then cached.
			this.row = row;
						
		}
		
		/**
		 * Populate the widgets in the view
		 * @param c The cursor pointing at a database record
		 */
		void populateFrom(Cursor c) {
			
			// Columns are read by position: 0 track id, 1 download-queue id, 2 title, 7 downloaded
			// flag.
			getTrackTitleTextView().setText(c.getString(2));
			// Hidden first because rows are recycled; the checks below decide whether to show it
			// again.
			getNowPlayingIcon().setVisibility(View.GONE);
			
			if(null!=((SDIServiceBindingInterface)mContext).getDownloadService() 
					&& ((SDIServiceBindingInterface)mContext).getDownloadService().isInQueue(c.getLong(1))) {
				
				// The track is in the download queue
				
				if(0 != c.getLong(7)){
					
					// Make text green for already-downloaded
					getTrackTitleTextView().setTextColor((mContext.getResources().getColor(R.color.sdi_green)));

				} else {
					
					// Make text orange for being-downloaded/not-yet-downloaded
					getTrackTitleTextView().setTextColor((mContext.getResources().getColor(R.color.sdi_orange)));
										
					getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_list_icon));
					getNowPlayingIcon().setVisibility(View.VISIBLE);
					
				}

				// Checked after the downloaded flag, so an active download is always orange.
				if(((SDIServiceBindingInterface)mContext).getDownloadService().isCurrentlyDownloadingTrack(c.getLong(1))) {
					// Make text orange for being-downloaded/not-yet-downloaded
					getTrackTitleTextView().setTextColor((mContext.getResources().getColor(R.color.sdi_orange)));					
				}
				
			} else {
				
				if(0 != c.getLong(7)){
					
					// Downloaded files, green text
					getTrackTitleTextView().setTextColor((mContext.getResources().getColor(R.color.sdi_green)));

				} else{
				
					// Not downloaded, not in download queue, light grey text
					getTrackTitleTextView().setTextColor(Color.LTGRAY);
											
				}
				
			}
			
			// This track is playing, add the volume icon 
			if(null!=((SDIServiceBindingInterface)mContext).getPlayerService() 
					&& -1!=((SDIServiceBindingInterface)mContext).getPlayerService().getCurrentTrackId()
					&& c.getLong(0)==((SDIServiceBindingInterface)mContext).getPlayerService().getCurrentTrackId()) {
								
								// This overrides any download icon set above. A current id of -1
								// means nothing is playing.
								getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.now_playing_icon));
								getNowPlayingIcon().setVisibility(View.VISIBLE);
            }
			
			return;
		}
		
		/**
		 * Return the view local title view member, finding it by id first if necessary
		 * @return A TextView containing the track title 			
		 */
		TextView getTrackTitleTextView(){
			
			if(null==title) {
				// The lookup runs once and the result is cached for this wrapper's row.
				title = (TextView)row.findViewById(R.id.track_title_textview);
			}
			
			return(title);
			
		}
		
		/**
		 * Return the view local now playing icon member, finding it by id first if necessary
		 * @return A ImageView containing the volume icon.
		 */
		ImageView getNowPlayingIcon(){
			
			if(null==nowPlayingIcon) {
				nowPlayingIcon = (ImageView)row.findViewById(R.id.now_playing_icon);
			}
			
			return(nowPlayingIcon);
			
		}

	}

}
