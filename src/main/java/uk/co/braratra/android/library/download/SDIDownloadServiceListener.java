package uk.co.braratra.android.library.download;

/**
 * Callbacks for download progress, errors and queue changes.
 */
public interface SDIDownloadServiceListener {

    public void downloadingComplete();
    /**
     * percentage is the progress of the track identified by key.
     */
    public void downloadingTrackPercentage(long key, int percentage);
    public void downloadStarted();
    public void problemDownloadingTrack(long trackId, String error);
    public void notifyConnectToWifi();
    public void downloadStartedForTrack(long trackId);
    public void queueModified();
    public void downloadFinished(String file, long id, boolean clearCacheFlag);

}
