/*
 * Initialises ACRA crash reporting and builds one SDICachedImageStore from the application context
 * when the process starts. Its getters hand that store and a shared AtomicBoolean to any
 * component, so they all see the same instances.
 */
package uk.co.braratra.android.library;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class SDIApplication extends Application {
    private AtomicBoolean writingToDataBaseFlag = new AtomicBoolean(false);
    private SDICachedImageStore mCachedReleaseImageStore;

    @Override
    public void onCreate() {
        ACRA.init(this);
        mCachedReleaseImageStore = new SDICachedImageStore(getApplicationContext());
        super.onCreate();
    }

    public SDICachedImageStore getCachedReleaseImageStore() {
        return mCachedReleaseImageStore;
    }

    public AtomicBoolean getWritingToDataBaseFlag() {
        return writingToDataBaseFlag;
    }
}
