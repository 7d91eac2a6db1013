/*
 * Backs a ListView of playlist tracks held in a Vector of SDIPlaylistTracklistItem, reusing row
 * views through a RowWrapper kept in each row tag. For each position, getView fills the title, its
 * colour and the artists from the item. It also marks the row whose index equals the player
 * service queue position, and starts a cover load through AsyncImageLoader. A cover shows a
 * placeholder first. A bitmap returned at once replaces it directly, and one delivered later by
 * callback is matched to its image view by a load number tag searched within the list. The
 * activity must implement SDIServiceBindingInterface, and its player service must be available
 * while rows are drawn.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.AsyncImageLoader;
import uk.co.braratra.android.library.SDICachedImageStore;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;

public class SDIPlaylistAdapter extends ArrayAdapter<SDIPlaylistTracklistItem> {

  private Activity mActivity;
  private Vector<SDIPlaylistTracklistItem> tracks;
  private SDICachedImageStore mCachedImageStore;
  private ListView listView;
  private AsyncImageLoader asyncImageLoader;
  /**
   * Loaded once in the constructor and shared by every row as the image shown while a cover loads.
   */
  private Drawable proxyCover = null;  
  // Counts the cover loads, so each bind tags its view with a number of its own
  private static long coverLoads = 0;
  
  public SDIPlaylistAdapter(Activity context, int resourceId,
  																	Vector<SDIPlaylistTracklistItem> tracks,
  																	SDICachedImageStore cachedImageStore,
  																	ListView listView) {
      
		super(context, resourceId, tracks);
		
		mActivity = context;
		this.tracks = tracks;
		mCachedImageStore = cachedImageStore;
		this.listView = listView;
     
    asyncImageLoader = new AsyncImageLoader(mActivity);
    
    proxyCover = mActivity.getResources().getDrawable(R.drawable.cover_proxy_list);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
     // convertView is null only for a fresh row, which is then inflated and given a new wrapper;
     // otherwise the wrapper stored in its tag is reused.
     View row = convertView;
     RowWrapper wrapper = null;

     if (row == null) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        row = inflater.inflate(R.layout.track_row, parent, false);
        wrapper = new RowWrapper(row);
        row.setTag(wrapper);
     } else {
        wrapper = (RowWrapper) row.getTag();
     }

     wrapper.getTrackTitle().setText(tracks.get(position).getTrackTitle());
     // A download date of 0 draws the title light grey; any other value draws it green.
     if (0L != tracks.get(position).getDownloadDate()) {
     	wrapper.getTrackTitle().setTextColor(mActivity.getResources().getColor(R.color.sdi_green));
     } else {
     	wrapper.getTrackTitle().setTextColor(Color.LTGRAY);
     }
     wrapper.getTrackArtistNames().setText(tracks.get(position).getArtistNames());
     
     // Hidden first because a reused row may have been the playing one. It shows again only when
     // the queue position is not -1 and equals this position, so queue position 3 marks the fourth
     // row.
     wrapper.getNowPlayingIcon().setVisibility(ImageView.INVISIBLE);
     if (-1 != ((SDIServiceBindingInterface) mActivity).getPlayerService().getQueuePosition() &&
     		position == ((SDIServiceBindingInterface) mActivity).getPlayerService().getQueuePosition()) {
     	wrapper.getNowPlayingIcon().setVisibility(ImageView.VISIBLE);
     }

   	// Skipped when the inflated row has no cover view, because getCoverImageView then returns
   	// null.
   	if (wrapper.getCoverImageView() != null) {
   	  // load cached release image
      long releaseId = tracks.get(position).getReleaseId();
      long releaseSdiId = tracks.get(position).getReleaseSdiId();
      int releaseType = tracks.get(position).getTrackType();
      
      // Incremented before use, so the first load gets 1 and, within this class, no two binds
      // share a number.
      long loadNumber = ++coverLoads;
      wrapper.getCoverImageView().setImageDrawable(proxyCover);
      // The load number tags the image view; a later bind of the same view replaces the tag, so
      // a late callback for an older load finds no view and is dropped.
      wrapper.getCoverImageView().setTag(Long.valueOf(loadNumber));

      // A non-null return replaces the placeholder at once; otherwise the row keeps the
      // placeholder until the callback supplies an image.
      Bitmap cachedImage = asyncImageLoader.loadBitmap(loadNumber, 
      																								 releaseId, 
      																								 releaseType, 
      																								 releaseSdiId, 
      		 																							 mCachedImageStore.getDisplayDensity(),  
      		 																							 new AsyncImageLoader.ImageCallback() { 
                // The tag passed back is the load number; a null bitmap, or no view still carrying
                // that number, leaves the list unchanged.
                @Override											                                        
                public void imageLoaded(Bitmap imageBitmap, Long tag) {  
                
                	// check, if imageview is still in the list
                	if (listView.findViewWithTag(tag) != null && imageBitmap != null) {
                		((ImageView) listView.findViewWithTag(tag)).setImageBitmap(imageBitmap);
                	}
                }  
          });  
          
          if (cachedImage != null) {
          	wrapper.getCoverImageView().setImageBitmap(cachedImage);
          }
   	}     

     return row;
  }
  
	/**
	 * Walks the list in order and returns the index of the first item whose track id matches; when
	 * none matches it returns 0.
	 */
	public int getPositionForPlayQueueItemWithTrackId(long trackId) {

		for (SDIPlaylistTracklistItem pqi : tracks) {
			if (pqi.getTrackId() == trackId) {
				return tracks.indexOf(pqi);
			}
		}
		return 0;
	}
  
  /**
   * Adds the title, artist and now-playing views to the shared cover lookup, finding each once per
   * row and caching it.
   */
  class RowWrapper extends SDIRowWithImageWrapper {
     
     TextView trackTitle = null;
     TextView trackArtistNames = null;
     ImageView nowPlayingIcon = null;
     ImageView sdCardImageView = null;
     Bitmap releaseBitmap = null;
     
     public RowWrapper(View row) {
        super(row);
     }

     public TextView getTrackTitle() {
        if (trackTitle == null) {
           trackTitle = ((TextView) getRow().findViewById(R.id.track_title_textview));
        }
        return trackTitle;
     }
          
     public TextView getTrackArtistNames() {
        
        if (trackArtistNames == null) {
           trackArtistNames = ((TextView) getRow().findViewById(R.id.artist_names_or_release_title_textview));
        }
        return trackArtistNames;
     }

     public ImageView getNowPlayingIcon() {
        
        if (nowPlayingIcon == null) {
           nowPlayingIcon = ((ImageView) getRow().findViewById(R.id.now_playing_icon));
        }
        return nowPlayingIcon;
     }
  }
}
