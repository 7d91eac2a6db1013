package uk.co.braratra.android.library.ui;

import android.app.Activity;

/**
 * Signs a new account up with the store.
 */
public class SDICreateAccount extends Activity {
}
