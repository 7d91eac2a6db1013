/*
 * Binds a cursor of releases to list rows that show a title, an artist line and a cover image.
 * newView inflates the row, keeps an SDIReleaseWrapper in its tag and fills it; bindView reads the
 * tag back for reused rows. Each cover starts as a placeholder drawable. It is filled either at
 * once from the loader's return value, or later by a callback that finds the image view in the
 * list by a load number tag. The context must be an Activity, as newView casts it to get its
 * inflater.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.AsyncImageLoader;
import uk.co.braratra.android.library.SDICachedImageStore;

public class SDIReleaseAdapter extends CursorAdapter {

  private Activity mActivity;
  private SDICachedImageStore mCachedImageStore;
  /**
   * Loaded once and set on each cover view before its load starts, so a rebound row does not keep
   * the cover of the release it showed before.
   */
  private Drawable proxyCover = null;
  private AsyncImageLoader asyncImageLoader;    
  private ListView listView;
  // Counts the cover loads, so each bind tags its view with a number of its own
  private static long coverLoads = 0;
  
  public SDIReleaseAdapter(Activity context, 
  												 Cursor c, 
  												 SDICachedImageStore cachedImageStore,
  												 ListView listView) {
  	
    super(context, c);
    
    mActivity = context;
    this.listView = listView;
    mCachedImageStore = cachedImageStore;
    
    proxyCover = mActivity.getResources().getDrawable(R.drawable.cover_proxy_list);
    asyncImageLoader = new AsyncImageLoader(mActivity);
  }

  @Override
  public void bindView(View row, Context ctxt, Cursor c) {
     SDIReleaseWrapper wrapper = (SDIReleaseWrapper) row.getTag();
     
     wrapper.populateFrom(c);
  }

  @Override
  public View newView(Context ctxt, Cursor c, ViewGroup parent) {

     View row = ((Activity) ctxt).getLayoutInflater().inflate(R.layout.release_row, parent, false);
     SDIReleaseWrapper wrapper = new SDIReleaseWrapper(row);
     
     row.setTag(wrapper);
     	
     wrapper.populateFrom(c);
     
     return row;
  }

  public class SDIReleaseWrapper extends SDIRowWithImageWrapper {

     private TextView release = null;
     private TextView artist = null;

     SDIReleaseWrapper(View row) {
        super(row);
     }
     
     void populateFrom(Cursor c) {
		
			getReleaseTitleTextView().setText(c.getString(c.getColumnIndex("title")));
			// A flag of 1 draws the title green; any other value draws it light grey.
			if (c.getInt(c.getColumnIndex("isdownloadedflag")) == 1) {
				getReleaseTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_green));
			} else {
				getReleaseTitleTextView().setTextColor(Color.LTGRAY);
			}
				
			// Cleared first, so a reused row shows no stale name when the query has no name
			// column.
			getArtistTitleTextView().setText("");
			// Flag 1 shows the various artists string. Otherwise the name column is used only if
			// the query has it, since getColumnIndex returns -1 for a missing column.
			if (1 == c.getInt(c.getColumnIndex("hasmultipleartistsflag"))) {
				getArtistTitleTextView().setText(R.string.various_artists);
			} else {
				if (-1 != c.getColumnIndex("name")) {
					getArtistTitleTextView().setText(c.getString(c.getColumnIndex("name")));
				}
			}
			
			if (getCoverImageView() != null) {
				if (c != null) {
					// load cached release image
					long albumId = c.getLong(c.getColumnIndex("_id"));
					long albumSdiId = c.getLong(c.getColumnIndex("sdiid"));
					int albumType = c.getInt(c.getColumnIndex("releasetype"));
      		
					// The load number tag lets a late callback find its view only if the row was
					// not rebound since.
					long loadNumber = ++coverLoads;
					getCoverImageView().setImageDrawable(proxyCover);
					getCoverImageView().setTag(Long.valueOf(loadNumber));
					
					// The loader gets the _id, releasetype and sdiid columns along with the
					// display density; a non-null return replaces the placeholder right away.
					Bitmap cachedImage = asyncImageLoader.loadBitmap(loadNumber, 
																													 albumId, 
																													 albumType, 
																													 albumSdiId,
																													 mCachedImageStore.getDisplayDensity(),
																													 new AsyncImageLoader.ImageCallback() {  
									
						// The tag passed back is the load number; a null bitmap, or no view still
						// carrying that number, leaves the list unchanged.
						@Override
						public void imageLoaded(Bitmap imageBitmap, Long tag) {
							
							// check, if imageview is still in the list
							if (listView.findViewWithTag(tag) != null && imageBitmap != null) {
								((ImageView) listView.findViewWithTag(tag)).setImageBitmap(imageBitmap);
							}
						}  
					});  
							
					if (cachedImage != null) {
						getCoverImageView().setImageBitmap(cachedImage);
					}        
				}
			}      		      
     }      

     TextView getReleaseTitleTextView() {
        if (release == null) {
           release = ((TextView) getRow().findViewById(R.id.release_title_textview));
        }

        return release;
     }

     TextView getArtistTitleTextView() {
        if (artist == null) {
           artist = ((TextView) getRow().findViewById(R.id.artist_name_textview));
        }

        return artist;
     }
  }
}
