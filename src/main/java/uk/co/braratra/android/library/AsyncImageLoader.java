/*
 * Loads release cover bitmaps off the UI thread and caches them as soft references in a
 * synchronized map keyed by release id. loadBitmap returns a cached bitmap at once when its
 * reference is still live; otherwise it starts a thread that decodes the cover through
 * getBitmapForRelease, stores the result and posts it to a Handler, which passes it to the
 * ImageCallback with the caller's load number. The loading vector is shared with those threads to
 * mark ids being decoded. The Handler is built inside loadBitmap, so loadBitmap must run on a
 * thread with a Looper, normally the UI thread.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import uk.co.braratra.android.library.download.SDICoverHelper;

public class AsyncImageLoader {
    private Activity mActivity;
    /**
     * Release ids whose decode thread has started and not yet finished; a Vector, so the worker
     * threads can add and remove ids under its own locking.
     */
    private Vector<Long> loading = new Vector<Long>();

    public AsyncImageLoader(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
     * reference returns null and counts as a miss.
     */
    private Map<Long, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());

    public interface ImageCallback {
        public void imageLoaded(Bitmap bitmap, Long loadNumber);
    }

    /**
     * Returns null whenever no live bitmap is cached, and the image then arrives later through
     * imageCallback. For example, if id 42 was cached but its reference was cleared, containsKey
     * is true but get() is null, so the else branch reloads it.
     */
    public Bitmap loadBitmap(final long loadNumber, final Long releaseId, final int releaseType, final long releaseSdiId, final int mDisplayDensity, final ImageCallback imageCallback) {
        if ((imageCache.containsKey(releaseId)) && (imageCache.get(releaseId).get() != null)) {
            return imageCache.get(releaseId).get();
        } else {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    // The callback receives the load number, not releaseId, and the bitmap may be
                    // null if loading failed.
                    imageCallback.imageLoaded((Bitmap) message.obj, loadNumber);
                }
            };

            new Thread() {
                @Override
                public void run() {
                    // The decode is skipped only when the id is both marked as loading and already
                    // has a live cached bitmap.
                    if (!loading.contains(releaseId) || imageCache.get(releaseId) == null || imageCache.get(releaseId).get() == null) {
                        loading.add(releaseId);
                        // A null result is still wrapped and cached, so a later loadBitmap sees a
                        // null reference and tries again.
                        SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(getBitmapForRelease(releaseType, releaseId, releaseSdiId, mDisplayDensity));
                        imageCache.put(releaseId, bitmap);
                        Message message = handler.obtainMessage(0, bitmap.get());
                        handler.sendMessage(message);
                        // The id is unmarked only after the message is queued.
                        loading.remove(releaseId);
                    }

                }
            }.start();
            return null;
        }
    }

    // Release type 0 is looked up by its 7digital id, type 1 by its local id.
    private Bitmap getBitmapForRelease(int releaseType, long releaseId, long releaseSdiId, int displayDensity) {
        // Any releaseType other than 0 or 1, or an IOException while reading the file, gives a
        // null bitmap.
        try {
            if (releaseType == 0) {
                return SDICoverHelper.getScaledBitmapForFile(new File (SDICoverHelper.getListCoverFilenameForReleaseSdiId(mActivity,  releaseSdiId, displayDensity)), displayDensity);
            } else if (releaseType == 1) {
                return SDICoverHelper.getScaledBitmapForFile(new File (SDICoverHelper.getListCoverFilenameForLocalReleaseId(mActivity, releaseId, displayDensity)), displayDensity);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
