/*
 * Declares accessors that expose a component's bound player service and download service
 * instances.
 */
package uk.co.braratra.android.library.ui;

import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;

public interface SDIServiceBindingInterface {
	
	public SDIPlayerService getPlayerService();
	
	public SDIDownloadService getDownloadService();
	
}
