package uk.co.braratra.android.library.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric stands in for TabActivity.getTabHost, TabHost and its TabSpec with a record of the tabs
 * that shows none of them; these shadows put back the real ones, so that the library's tabs show
 * and switch as on a device.
 */
public class SDITabs {

    /**
     * These shadows declare no methods, so every call goes through to the real framework class.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
