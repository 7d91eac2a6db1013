package uk.co.braratra.android.library.player;

/**
 * Callbacks from SDIPlayerService to the screens that show what plays.
 */
public interface SDIPlayerServiceListener {

    /**
     * Implementations that touch views, as SDIPlayQueue's does, go through runOnUiThread.
     */
    public void trackPlaying(long trackId);

    /**
     * A file that is not in the library started playing.
     */
    public void trackPlayingUnknown(String oneShotPath);

    public void playerStopped();

    public void playerPositionUpdatedManually();

    public void playerShuttingDown();
}
