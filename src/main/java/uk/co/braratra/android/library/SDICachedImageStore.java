/*
 * Loads release cover bitmaps for list rows on background threads and sets them on the rows' image
 * views once ready. loadImage files the row wrapper under the release id in mRowsWaitingForImages
 * and, unless that id is already in mLoadingVector, starts a thread that decodes the cover at
 * mDisplayDensity. That thread always posts a LoadedImage to a Handler on the calling thread. The
 * handler swaps in the proxy bitmap for a missing cover, caches the image, sets it on every
 * waiting row, and then clears the waiting list and the loading mark. setDisplayDensity should be
 * called before loading, because the int field otherwise stays 0 when decoding reads it.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.CursorAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.ui.helper.SDIRowWithImageWrapper;

public class SDICachedImageStore {
    /**
     * Ids with a decode in progress: the worker thread adds them and the handler removes them, so
     * the list is shared across threads.
     */
    private Vector<Long> mLoadingVector = new Vector<Long>();
    /**
     * Written only by the handler; getCachedImages exposes this live map, and callers must check
     * each reference's get() for null, since cleared entries stay in the map.
     */
    private HashMap<Long, SoftReference<LoadedImage>> mCachedImages;
    /**
     * Rows to update per release id. Both loadImage and the handler use this map, and the handler
     * runs on the thread that called loadImage.
     */
    private HashMap<Long, Vector<SDIRowWithImageWrapper>> mRowsWaitingForImages;
    /**
     * Decoded once in the constructor and shown for any release whose cover gives no bitmap.
     */
    private Bitmap proxyBitmap;
    private Context mContext;
    private Vector<CursorAdapter> mAdapters;
    private int mDisplayDensity;

    public SDICachedImageStore(Context context) {
        this.mContext = context;
        mCachedImages = new HashMap<Long, SoftReference<LoadedImage>>();
        mRowsWaitingForImages = new HashMap<Long, Vector<SDIRowWithImageWrapper>>();
        mAdapters = new Vector<CursorAdapter>();
        this.proxyBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_proxy_list);
    }

    public HashMap<Long, SoftReference<LoadedImage>> getCachedImages() {
        return mCachedImages;
    }

    public int getDisplayDensity() {
        return mDisplayDensity;
    }

    public void addAdapter(CursorAdapter adapter) {
        mAdapters.add(adapter);
    }

    public void setDisplayDensity(int displayDensity) {
        this.mDisplayDensity = displayDensity;
    }

    /**
     * The contains check guards the removal; removing an adapter that was never added does
     * nothing.
     */
    public void removeAdapter(CursorAdapter adapter) {
        if (mAdapters.contains(adapter)) {
            mAdapters.remove(adapter);
        }
    }

    /**
     * A second call for the same id while it is loading only adds its wrapper. Example: rows A and
     * B ask for id 5; A's call starts the thread, B joins the list, and when the handler runs,
     * both get the same bitmap. A wrapper already in the list is not added twice.
     */
    public void loadImage(final long releaseId, final long releaseSdiId, final int releaseType, final SDIRowWithImageWrapper wrapper) {

        // Add the row wrapper to a map such that it can be modified when the cover loads.
        if (mRowsWaitingForImages.get(releaseId) == null) {
            mRowsWaitingForImages.put(releaseId, new Vector<SDIRowWithImageWrapper>());
        }

        // We add this wrapper to the list of wrappers waiting for this image.
        if (!mRowsWaitingForImages.get(releaseId).contains(wrapper)) {
            mRowsWaitingForImages.get(releaseId).add(wrapper);
        }

        // We check here if the image is already loading and if so pass.
        if (!mLoadingVector.contains(releaseId)) {
            // Created here so it binds to the caller's Looper, which lets it touch the image views
            // safely on that thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    LoadedImage li = (LoadedImage) message.obj;
                    // If null, set default cover.
                    if (li.getBitmap() == null) {
                        // The proxy is cached too, so later lookups in mCachedImages find the
                        // proxy rather than an empty entry.
                        li = new LoadedImage(proxyBitmap, releaseId);
                    }
                    mCachedImages.put(li.getReleaseId(), new SoftReference<LoadedImage>(li));
                    if (mRowsWaitingForImages.get(releaseId) != null) {
                        for (SDIRowWithImageWrapper swrapper : mRowsWaitingForImages.get(releaseId)) {
                            swrapper.getCoverImageView().setImageBitmap(li.getBitmap());
                        }
                    }
                    // Removing the list means that a later loadImage for this id starts a new one.
                    mRowsWaitingForImages.remove(releaseId);
                    mLoadingVector.remove(releaseId);
                }
            };


            // Load the cover in the background; the handler always gets a result,
            // with a null bitmap if nothing was loaded.
            new Thread() {
                @Override
                public void run() {
                    // Java thread priorities run from 1 to 10 with 5 as normal, so 2 lets decoding
                    // yield to the UI thread.
                    setPriority(2);
                    Bitmap newBitmap = null;
                    try {
                        // The decode is skipped only when the id is already marked loading and the
                        // cache holds a live, non-null bitmap for it.
                        if (!mLoadingVector.contains(releaseId)
                                || mCachedImages.get(releaseId) == null
                                || mCachedImages.get(releaseId).get() == null
                                || mCachedImages.get(releaseId).get().getBitmap() == null) {

                            // Now we begin loading the image.
                            mLoadingVector.add(releaseId);
                            // Release type 0 is looked up by its 7digital id, type 1 by its local id.
                            if (releaseType == 0) {
                                newBitmap = SDICoverHelper.getScaledBitmapForFile(new File(SDICoverHelper.getListCoverFilenameForReleaseSdiId(mContext, releaseSdiId, mDisplayDensity)), mDisplayDensity);
                            } else if (releaseType == 1) {
                                newBitmap = SDICoverHelper.getScaledBitmapForFile(new File(SDICoverHelper.getListCoverFilenameForLocalReleaseId(mContext, releaseId, mDisplayDensity)), mDisplayDensity);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The message is sent in finally, so it goes out even after an IOException
                        // or a skipped decode. The handler therefore always clears the loading
                        // mark and the waiting rows.
                        Message message = handler.obtainMessage(0, new LoadedImage(newBitmap, releaseId));
                        handler.sendMessage(message);
                    }
                }
            }.start();
        }
    }

    /**
     * Pairs a bitmap with its release id; the bitmap can be null until the handler replaces it
     * with the proxy.
     */
    public static class LoadedImage {
        Bitmap mBitmap;
        long mReleaseId;

        LoadedImage(Bitmap bitmap, long releaseId) {
            mBitmap = bitmap;
            mReleaseId = releaseId;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Long getReleaseId() {
            return mReleaseId;
        }
    }
}
