package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.AsyncImageLoader;
import uk.co.braratra.android.library.SDICachedImageStore;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;

/**
 * Used to populate the ListViews. Individual rows are wrappered for speed, rather than querying. 
 *
 */
public class SDITrackAdapter extends CursorAdapter {
	
	/**
	 * One loader per adapter instance, so every row in this list shares the same loader.
	 */
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Placeholder shown while a cover loads; it is fetched once in the constructor and reused for
	 * every row.
	 */
	private Drawable proxyCover=null;
	/**
	 * Must also implement SDIServiceBindingInterface, because populateFrom casts it to that type
	 * to reach the download and player services.
	 */
	private Activity mActivity;
	/**
	 * The callback finds the row's cover view through this list by its tag, so it must be the
	 * ListView this adapter fills.
	 */
	private ListView listView;
	private SDICachedImageStore mCachedImageStore;
	/**
	 * Counts the cover loads, so each bind tags its cover view with a number of its own.
	 */
	private static long coverLoads = 0;
	
	/**
	 * Constructor.
	 * @param context The activity rendering the ListView
	 * @param c A Cursor containing the data from the DB
	 * @param cachedImageStore The image store object
	 * @param listView The ListView to be rendered into
	 */
	public SDITrackAdapter(Activity context, Cursor c, SDICachedImageStore cachedImageStore, ListView listView) {
		
		super(context, c);
		
		this.mActivity = context;
		this.listView = listView;
		mCachedImageStore = cachedImageStore;
		
		proxyCover = mActivity.getResources().getDrawable(R.drawable.cover_proxy_list);
		
		asyncImageLoader = new AsyncImageLoader(mActivity);

	}

	/**
	 * Takes a view and a cursor refereing to the data to populate that view, passes both to wrapper which populates the view
	 * @param row The view being populated
	 * @param ctxt The context doing the populating
	 * @param c A cursor refereing to the data for the view
	 */
	@Override
	public void bindView(View row, Context ctxt, Cursor c) {
		
		// The tag is always set in newView, so recycled rows already carry their wrapper.
		SDITrackWrapper wrapper = (SDITrackWrapper)row.getTag();
		wrapper.populateFrom(c);
		
	}

	/**
	 * Inflates the track row view and attaches a new wrapper for it as the view's tag
	 * @param ctxt The context doing the inflating
	 * @param c A cursor refereing to the data for the view
	 * @param parent The object that will be the parent of the inflated view
	 */
	@Override
	public View newView(Context ctxt, Cursor c, ViewGroup parent) {
		
    	// The cast assumes the inflating context is an Activity; any other context throws
    	// ClassCastException.
    	LayoutInflater inflater 	= ((Activity)ctxt).getLayoutInflater();
	    View row 					= inflater.inflate(R.layout.track_row, parent, false);
		SDITrackWrapper wrapper 	= new SDITrackWrapper(row);
		
		row.setTag(wrapper);
		
		return(row);
		
	}

	/**
	 * A class that encapsulates the data and logic for a row in the track list view
	 *
	 */
	class SDITrackWrapper extends SDIRowWithImageWrapper {

		private TextView title = null;
		private TextView artists = null;
		private ImageView nowPlayingIcon = null;
		private Bitmap releaseBitmap = null;
		
		/**
		 * Constructor
		 * Call the super first so the row view is set before using it
		 * @param row The view containing a cover image view
		 */
		SDITrackWrapper(View row) {

			super(row);

		}
		
		/**
		 * Populate the widgets in the view
		 * @param c The cursor pointing at a database record
		 */
		void populateFrom(Cursor c) {

			
			// Columns are read by position: 0 track id, 1 download-queue id, 2 title, 3 release
			// id, 4 release SDI id, 5 release type, 7 downloaded flag, 9 artist names.
			getTrackTitleTextView().setText(c.getString(2));

			// With ten columns or fewer, a recycled row keeps the artist text it was last given.
			if(c.getColumnCount()>10) {
				// The artist names column is only present in the wider cursors
				getArtistsTitleTextView().setText(c.getString(9));
			}

			// Rows are recycled, so the icon is hidden first and then shown only when one of the
			// checks below applies.
			getNowPlayingIcon().setVisibility(View.GONE);
			
			if(null!=((SDIServiceBindingInterface)mActivity).getDownloadService() 
					&& ((SDIServiceBindingInterface)mActivity).getDownloadService().isInQueue(c.getLong(1))) {
				
				// The track is in the download queue
				
				if(0 != c.getLong(7)){
					
					// Make text green for already-downloaded
					getTrackTitleTextView().setTextColor((mActivity.getResources().getColor(R.color.sdi_green)));

				} else {
					
					// Make text orange for being-downloaded/not-yet-downloaded
					getTrackTitleTextView().setTextColor((mActivity.getResources().getColor(R.color.sdi_orange)));
										
					getNowPlayingIcon().setImageDrawable(mActivity.getResources().getDrawable(R.drawable.download_list_icon));
					getNowPlayingIcon().setVisibility(View.VISIBLE);
					
				}
				
				// This runs after the downloaded check, so a track being downloaded right now is
				// orange even when flag 7 is set.
				if(((SDIServiceBindingInterface)mActivity).getDownloadService().isCurrentlyDownloadingTrack(c.getLong(1))) {
					// Make text orange for being-downloaded/not-yet-downloaded
					getTrackTitleTextView().setTextColor((mActivity.getResources().getColor(R.color.sdi_orange)));					
				}
				
			} else {
				
				if(0 != c.getLong(7)){
					
					// Downloaded files, green text
					getTrackTitleTextView().setTextColor((mActivity.getResources().getColor(R.color.sdi_green)));

				} else{
				
					// Not downloaded, not in download queue, light grey text
					getTrackTitleTextView().setTextColor(Color.LTGRAY);
											
				}
				
			}

			
			// This track is playing, add the volume icon 
			if(null!=((SDIServiceBindingInterface)mActivity).getPlayerService() 
					&& -1!=((SDIServiceBindingInterface)mActivity).getPlayerService().getCurrentTrackId()
					&& c.getLong(0)==((SDIServiceBindingInterface)mActivity).getPlayerService().getCurrentTrackId()) {
								
								// This comes after the download branch, so the now-playing icon
								// replaces the download icon on the same view. A current id of -1
								// means nothing is playing.
								getNowPlayingIcon().setImageDrawable(mActivity.getResources().getDrawable(R.drawable.now_playing_icon));
								getNowPlayingIcon().setVisibility(View.VISIBLE);
			}		
						
			if(null!=getCoverImageView() && null!=c) {
				
				long releaseId = c.getLong(3);
				long releaseSdiId = c.getLong(4);
				int releaseType = c.getInt(5);
				
				// The load number serves as a per-bind key; a recycled row gets a new key, so a late
				// result for its old track can no longer find it.
				long loadNumber = ++coverLoads;
				// The placeholder is set first so a recycled row never shows the previous track's
				// cover while loading.
				getCoverImageView().setImageDrawable(proxyCover);
				getCoverImageView().setTag(loadNumber);
				
				Bitmap cachedImage = asyncImageLoader.loadBitmap(
						loadNumber,
						releaseId,
						releaseType,
						releaseSdiId,
						mCachedImageStore.getDisplayDensity(), 
						new AsyncImageLoader.ImageCallback(){
				        @Override
				        public void imageLoaded(Bitmap imageBitmap, Long tag) {
				        	// findViewWithTag returns null once the row has been rebound or
				        	// scrolled away, and the result is then dropped.
				        	if(null!=listView.findViewWithTag(tag) && null!=imageBitmap) {
				        		((ImageView)listView.findViewWithTag(tag)).setImageBitmap(imageBitmap);
				        	}
				        }
				});
				
				// A non-null return means the image was already available, so it is set at once
				// and no callback is needed.
				if(null!=cachedImage) {
					getCoverImageView().setImageBitmap(cachedImage); 					
				}
				
			}

			return;
		}
		
		/**
		 * Return the view local title view member, finding it by id first if necessary
		 * @return A TextView containing the track title 			
		 */
		TextView getTrackTitleTextView(){
			
			if(null==title) {
				title = (TextView)getRow().findViewById(R.id.track_title_textview);
			}
			
			return(title);
			
		}
		
		/**
		 * Return the view local artist name view member, finding it by id first if necessary
		 * @return A TextView containing the string of artist names
		 */
		TextView getArtistsTitleTextView(){
			
			if(null==artists) {
				artists = (TextView)getRow().findViewById(R.id.artist_names_or_release_title_textview);
			}
			
			return(artists);
			
		}
		
		/**
		 * Return the view local now playing icon member, finding it by id first if necessary
		 * @return A ImageView containing the volume icon.
		 */
		ImageView getNowPlayingIcon(){
			
			if(null==nowPlayingIcon) {
				nowPlayingIcon = (ImageView)getRow().findViewById(R.id.now_playing_icon);
			}
			
			return(nowPlayingIcon);
			
		}
		
		/**
		 * Return the view local bitmap member, creating it if necessary
		 * @return A bitmap decoded from the project drawable resources
		 */
		Bitmap getReleaseBitmap() {
			
			if(null==releaseBitmap) {
				
				// Decoded once per wrapper and kept for that wrapper's life.
				releaseBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.cover_proxy_list);
				
			}
			
			return(releaseBitmap);
			
		}

	}

}
