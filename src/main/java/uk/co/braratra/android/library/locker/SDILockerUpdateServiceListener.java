/*
 * Callbacks for a locker update: start, each processed page, failure with a message, and finish.
 */
package uk.co.braratra.android.library.locker;

public interface SDILockerUpdateServiceListener 
{

	public void updateStarted();
	public void updatePageProcessed();
	public void updateFailed( String errorMessage );
	public void updateFinished();
	
}
