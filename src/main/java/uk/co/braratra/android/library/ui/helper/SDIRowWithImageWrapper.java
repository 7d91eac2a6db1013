/*
 * Holds a row view, looks up its release_icon image view on the first request and caches it for
 * later calls; subclasses reach the row through getRow for their own lookups.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;

import uk.co.braratra.android.R;

public class SDIRowWithImageWrapper {
	
   private ImageView cover = null;
   private View row = null;

   public SDIRowWithImageWrapper(View row) {
      this.row = row;
   }
   
   public ImageView getCoverImageView() {
   	if (cover == null) {
         cover = ((ImageView) row.findViewById(R.id.release_icon));
      }
   	return cover;
   }

   public View getRow() {
      return row;
   }
}
