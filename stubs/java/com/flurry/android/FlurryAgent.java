package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which is not served: it records nothing and sends nothing.
 */
public final class FlurryAgent {

    /**
     * Empty here, unlike Flurry, which starts a session.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
