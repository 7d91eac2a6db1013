/*
 * Callbacks that report queue changes, download start and completion, and per-track start, errors
 * and results by sdiId, as well as a prompt to connect to Wi-Fi.
 */
package uk.co.braratra.android.library.download;

public interface SDIDownloadServiceListener {

    public void downloadingComplete();
    /**
     * percentage is the progress of the track identified by sdiId.
     */
    public void downloadingTrackPercentage(long sdiId, int percentage);
    public void downloadStarted();
    public void problemDownloadingTrack(long sdiId, String error);
    public void notifyConnectToWifi();
    public void downloadStartedForTrack(long sdiId);
    public void queueModified();
    public void downloadFinished(String trackName, long sdiId, boolean shouldQueue);

}
