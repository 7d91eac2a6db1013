package uk.co.braratra.android.library.ui;

import android.app.ListActivity;

/**
 * Lists the player's play queue.
 */
public class SDIPlayQueue extends ListActivity {
}
