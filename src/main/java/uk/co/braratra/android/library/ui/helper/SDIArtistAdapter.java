/*
 * Binds each cursor row of artists to a list row that shows the name, a colour for the downloaded
 * flag and a track count text. newView inflates the layout, attaches an SDIArtistWrapper as the
 * row tag and fills it. bindView reads that tag back when a row is reused. The wrapper looks up
 * its text views once per row and keeps them. The context must be an Activity, since newView casts
 * it to one to get its inflater.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import uk.co.braratra.android.R;

public class SDIArtistAdapter extends CursorAdapter {
	
   private Context mContext;
   
   public SDIArtistAdapter(Context context, Cursor c, int displayDensity) {
      super(context, c);
      
      // Kept for the wrapper, which reads colours and strings from its resources.
      mContext = context;
   }

   @Override
   public void bindView(View row, Context ctxt, Cursor c) {
      SDIArtistWrapper wrapper = (SDIArtistWrapper) row.getTag();
      
      wrapper.populateFrom(c);
   }

   @Override
   public View newView(Context ctxt, Cursor c, ViewGroup parent) {
      View row = ((Activity) ctxt).getLayoutInflater().inflate(R.layout.my_artist_row, parent, false);
      SDIArtistWrapper wrapper = new SDIArtistWrapper(row);
      
      row.setTag(wrapper);
      wrapper.populateFrom(c);
      
      return row;
   }

   class SDIArtistWrapper {
   	
      private TextView trackCount = null;
      private TextView artist = null;
      private View row = null;

      SDIArtistWrapper(View row) {
         this.row = row;
      }
      
      void populateFrom(Cursor c) {
      	
      	// The name is read from cursor column index 1 rather than by column name, so the query
      	// must put it second.
      	getArtistTitleTextView().setText(c.getString(1));
			// A flag of 1 draws the name green; any other value draws it light grey.
			if (c.getInt(c.getColumnIndex("isdownloadedflag")) == 1) {
				getArtistTitleTextView().setTextColor(mContext.getResources().getColor(
						R.color.sdi_green));
			} else {
				getArtistTitleTextView().setTextColor(Color.LTGRAY);
			}
				
			// Rows are reused, so visibility is reset before the count decides it; for example a
			// count of 1 gives "1 " plus the singular string, and 5 gives "5 " plus the plural
			// string.
			getTrackCountTextView().setVisibility(View.VISIBLE);
			if (1 == c.getInt(c.getColumnIndex("trackcount"))) {
				getTrackCountTextView().setText(c.getInt(c.getColumnIndex("trackcount")) + " " + mContext.getResources().getString(R.string.track));
			} else if (c.getInt(c.getColumnIndex("trackcount")) > 1) {
				getTrackCountTextView().setText(c.getInt(c.getColumnIndex("trackcount")) + " " + mContext.getResources().getString(R.string.tracks));
			} else if (c.getInt(c.getColumnIndex("trackcount")) == 0) {
				// INVISIBLE rather than GONE, so the row keeps the space of the count view.
				getTrackCountTextView().setVisibility(View.INVISIBLE);
			}  				
      }
      
      TextView getArtistTitleTextView() {
         if (artist == null) {
            artist = ((TextView) row.findViewById(R.id.artist_name_textview));
         }

         return artist;
      }

      TextView getTrackCountTextView() {
         if (trackCount == null) {
            trackCount = ((TextView) row.findViewById(R.id.track_count_textview));
         }

         return trackCount;
      }
   }
}
