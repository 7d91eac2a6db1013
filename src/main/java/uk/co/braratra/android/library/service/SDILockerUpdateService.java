/*
 * Keeps the app's music database in step with two sources: a paged remote locker of purchased
 * releases, fetched with a signed OAuth HTTP GET, and the audio files that the device's MediaStore
 * lists on external storage. onHandleIntent holds a shared static wake lock while doWakefulWork
 * reads the UPDATE_TYPE extra and runs either the locker sync (startUpdating, updateLocker,
 * updateLockerReleasesAndTracks, populateLockerResponse) or the local import
 * (startUpdatingLocalMusic). Both paths share the active and shouldStop flags, mDbHelper,
 * mSettings and mUpdateType, and they report progress through STARTED, PAGE_PROCESSED, FINISHED
 * and FAILED broadcasts. Bound clients get the instance through LocalBinder so they can poll
 * isUpdating or call stopProcessing, which most loops test between items.
 */
package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.download.SDIDownloadMediaHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;

public class SDILockerUpdateService extends IntentService {
	/**
	 * Passed to the IntentService constructor, which uses it to name the single worker thread that
	 * runs onHandleIntent.
	 */
	public final static String serviceName = "LockerUpdateService";
	/**
	 * Broadcast actions for the life of a run. A receiver has to filter on these exact string
	 * values, so editing one silently disconnects any listener built on the old value.
	 */
	public final static String LOCKER_ACTION_STARTED = "uk.co.braratra.android.library.service.LOCKER_ACTION_STARED";
	public final static String LOCKER_ACTION_FINISHED = "uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED";
	public final static String LOCKER_ACTION_FAILED = "uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED";
	public final static String LOCKER_ACTION_PAGE_PROCESSED = "uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED";
	/**
	 * Extra key on a LOCKER_ACTION_FAILED broadcast; its value is an int string-resource id, not
	 * text, so a receiver must resolve it with getString.
	 */
	public final static String LOCKER_ERROR_EXTRA = "LOCKER_ERROR_EXTRA";
	/**
	 * Extra key read by doWakefulWork; its value must equal UPDATE_TYPE_LOCAL or
	 * UPDATE_TYPE_LOCKER, and any other value makes the intent a no-op.
	 */
	public final static String UPDATE_TYPE = "uk.co.braratra.android.library.service.UPDATE_TYPE";
	public final static String UPDATE_TYPE_LOCAL = "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCAL";
	public final static String UPDATE_TYPE_LOCKER = "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER";
	/**
	 * Tag given to the static wake lock created in getLock.
	 */
	public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.service.SDILockerUpdateService";
	/**
	 * Number of lockerRelease elements between PAGE_PROCESSED broadcasts. The counter is local to
	 * one populateLockerResponse call, so it restarts on every page: with 3, a page of 10 releases
	 * broadcasts after the 3rd, 6th and 9th.
	 */
	private static final int UPDATE_VIEWS_FREQUENCY = 3;
	/**
	 * Values reported by getUpdateType; the finally blocks put mUpdateType back to -1, which means
	 * no run is in progress.
	 */
	public static final int UPDATING_LOCAL = 0;
	public static final int UPDATING_7DIGITAL = 1;
	
	/**
	 * True while a run is in progress. It is atomic because bound clients read it through
	 * isUpdating on their own thread while the IntentService worker thread sets and clears it.
	 */
	private AtomicBoolean active = new AtomicBoolean(false);
	/**
	 * Set by stopProcessing from another thread. The loops and the broadcast guards check it
	 * between items, so a stop takes effect at the next check rather than mid-write.
	 */
	private AtomicBoolean shouldStop = new AtomicBoolean(false);
    private final Binder binder = new LocalBinder();
	/**
	 * Pages the server reports, as a double because it comes from Math.ceil. updateLocker sets it
	 * to 1 before paging and populateLockerResponse replaces it from each response, so the while
	 * loop's bound can change from page to page.
	 */
	private double totalPages = 1;
	/**
	 * Set by populateLockerResponse when the server's totalItems equals the local track count;
	 * once true, updateLocker stops requesting further pages.
	 */
	private boolean lockerUpToDate = false;
	private SharedPreferences mSettings;
	/**
	 * Starts at the medium density of 160 and is replaced from the DISPLAY_DENSITY preference when
	 * a local import begins; it selects the cover file names and sizes.
	 */
	private int mDisplayDensity = 160;
	/**
	 * Server time for the current page, kept in a field because it is sent as oauth_timestamp and
	 * also compared with each release's releaseDate in populateLockerResponse.
	 */
	private String timestampInSecondsSinceEpoch = "";
	/**
	 * Static so that every instance and the static acquireStaticLock share one wake lock; getLock
	 * creates it on first use.
	 */
	private static PowerManager.WakeLock lockStatic=null;
	private SDIDbHelper mDbHelper;
	private int mUpdateType = -1;
	
	public SDILockerUpdateService(){
		super(serviceName);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. The isHeld check stops this
	 * method from adding a second count to the reference-counted lock. If acquireStaticLock took
	 * the lock before the service started, it is already held, so nothing is acquired here and the
	 * release below drops that earlier acquisition instead.
	 */
	@Override
	protected void onHandleIntent(Intent arg0) {
		if (!getLock(getApplicationContext()).isHeld()) {
		    getLock(getApplication()).acquire();
		}
		doWakefulWork(arg0);
		if (getLock(getApplicationContext()).isHeld()) {
			getLock(getApplicationContext()).release();
		}
	}
	
	/**
	 * A null intent, a missing UPDATE_TYPE extra or an unrecognised value falls through and does
	 * nothing; the two branches run synchronously on the worker thread.
	 */
	protected void doWakefulWork(Intent intent) {
		if(intent != null && intent.getStringExtra(UPDATE_TYPE) != null){
			if (intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_LOCAL)){
				Log.i("SDI","Updating SD card music...");
				startUpdatingLocalMusic();
			} else if (intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_LOCKER)){
				startUpdating();
			}
		}
	}

    /**
     * Hands out the LocalBinder so that clients in the same process can call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent arg0) {
            return binder;
    }
	
	/**
	 * Returns the service object itself, so it only works for clients in the same process; calls
	 * made through it run on the caller's thread, not the worker thread.
	 */
	public class LocalBinder extends Binder {
        public SDILockerUpdateService getService() {
            return SDILockerUpdateService.this;
        }
	}
	
	/**
	 * Only raises the flag. Work already inside a database write or an HTTP request finishes it
	 * first, and a run that stops this way sends no FINISHED broadcast.
	 */
	public void stopProcessing() {
		shouldStop.set(true);
	}

	/**
	 * Releases the wake lock if it is still held, closes the database helper and clears active, so
	 * isUpdating reports false after the service is torn down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getLock(getApplicationContext()).isHeld()) {
			getLock(getApplicationContext()).release();
		}
		if(mDbHelper != null){
			mDbHelper.close();
		}
		active.set(false);
	}

	public boolean isUpdating() {
		return active.get();
	}

	/**
	 * Only this entry point creates mDbHelper before calling updateLocker, which uses it without a
	 * null check, so updateLocker must not be called before mDbHelper exists.
	 */
	public void startUpdating() {
		// Has something already started updating before the UI sends a duplicate?
		if(!isUpdating()){
			mDbHelper = new SDIDbHelper(this);
	        mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE);
			updateLocker();
		}
	}
	
	/**
	 * Returns UPDATING_LOCAL, UPDATING_7DIGITAL or -1 when idle, letting clients tell which kind
	 * of run isUpdating refers to.
	 */
	public int getUpdateType() {
		return mUpdateType;
	}
	
	/**
	 * Runs one locker sync. It reads the token pair, display density and resume page from
	 * mSettings, recomputes artist and release aggregates, fetches pages until the last page, an
	 * up-to-date locker or a stop request, recomputes the aggregates again and broadcasts
	 * FINISHED. Each exception type is turned into a FAILED broadcast carrying a string resource,
	 * and the finally block stores the page to resume from.
	 */
	public void updateLocker() {
        mUpdateType = UPDATING_7DIGITAL;
        
        // Stays true unless an exception is caught; it decides whether NEXT_PAGE is reset to 1 or
        // kept for a retry.
        boolean completed = true;
        // totalPages is 1 until the first response arrives, so a resumed page such as 4 would fail
        // the page <= totalPages test without this flag and nothing would be fetched.
        boolean isFirstPage = true;
		active.set(true);
		int page = 1;

		// Cleared before paging because populateLockerResponse sets it and a value left from an
		// earlier run would end the loop at once.
		lockerUpToDate = false;
		
		
		if(!shouldStop.get()){
			Intent si = new Intent(LOCKER_ACTION_STARTED);
			sendBroadcast(si);
		}
		
		SharedPreferences.Editor myEditor;
		String token;
		String tokenSecret;
		int displaydensity;
		// mSettings is still null when this method runs without startUpdating having been called
		// first.
		if(mSettings == null){
			mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE);
		}
	    // A user who has not logged in gets empty strings here; the request is still sent, and a
	    // 401 or 403 reply clears the stored pair again.
	    token 	= mSettings.getString("ACCESS_TOKEN", "");
	    tokenSecret = mSettings.getString("ACCESS_TOKEN_SECRET", "");
	    displaydensity = mSettings.getInt("DISPLAY_DENSITY", DisplayMetrics.DENSITY_MEDIUM);
	    
	    // Update the page number
	    page = mSettings.getInt("NEXT_PAGE", 1);
	    
	    try {
	    	// Aggregates are brought up to date before any network call, so release and artist
	    	// state is refreshed even if the first request fails.
	    	updateDownloadStateAndPurchaseDateForLockerArtists(mDbHelper.getReadableDatabase(), mDbHelper.getWritableDatabase());
	    	updateDownloadStateDateAndPurchaseDateForLockerReleases(mDbHelper.getReadableDatabase(), mDbHelper.getWritableDatabase());
			HttpParams param = new BasicHttpParams();
			totalPages = 1;
			// Connect and read timeouts of 30000 ms each; a timeout ends up in one of the catch
			// blocks below and the page is kept for the next run.
			HttpConnectionParams.setConnectionTimeout(param, 30000);
			HttpConnectionParams.setSoTimeout(param, 30000);
			

			// The first requested page is always fetched, whatever page was stored
			while ((page <= totalPages || isFirstPage) && !lockerUpToDate && !shouldStop.get()) {
				// A fresh client per page whose connection manager is shut down afterwards, so no
				// connection is kept open between pages.
				DefaultHttpClient httpClient = new DefaultHttpClient(param);
				updateLockerReleasesAndTracks(httpClient, token, tokenSecret, page, SDIConstants.RETURNED_PAGE_SIZE, displaydensity);
				httpClient.getConnectionManager().shutdown();
				isFirstPage = false;
				// Example: NEXT_PAGE is 2 and the first response gives totalPages 5. Pages 3, 4
				// and 5 are stored as they become next; after page 5, page is 6, nothing is stored
				// and the loop ends.
				page++;
				
				// Only a page that still exists is saved, so an interrupted run resumes at the
				// first unfetched page.
				if(page <= totalPages){
					// Store the next page to process
					SharedPreferences.Editor pageEditor = mSettings.edit();
					pageEditor.putInt("NEXT_PAGE", page); 
					pageEditor.commit();
				}
			}
			// The second pass picks up tracks, dates and deletions that the fetched pages changed.
			updateDownloadStateAndPurchaseDateForLockerArtists(mDbHelper.getReadableDatabase(), mDbHelper.getWritableDatabase());
	    	updateDownloadStateDateAndPurchaseDateForLockerReleases(mDbHelper.getReadableDatabase(), mDbHelper.getWritableDatabase());

			if(!shouldStop.get()){
				Intent i = new Intent(LOCKER_ACTION_FINISHED);
				sendBroadcast(i);
			}
		} catch (HttpResponseException hre){
			completed = false;
			// Only fire the notification if the service isn't stopping anyway
			if(hre.getStatusCode() == 403 || hre.getStatusCode() == 401) {
				// The token is no longer valid, so the user has to log in again
				myEditor = mSettings.edit();
				myEditor.putString("ACCESS_TOKEN", "");
				myEditor.putString("ACCESS_TOKEN_SECRET", "");
				myEditor.commit();
				if(!shouldStop.get()){
					Intent i = new Intent(LOCKER_ACTION_FAILED);
					i.putExtra(LOCKER_ERROR_EXTRA, R.string.authentication_failure_login_again);
					sendBroadcast(i);
				}
			}
		} catch (UnknownHostException unknownHostException) {
			completed = false;
			if(!shouldStop.get()){
				Intent i = new Intent(LOCKER_ACTION_FAILED);
				i.putExtra(LOCKER_ERROR_EXTRA, R.string.connectivity_lost_try_again);
				sendBroadcast(i);
			}
		} catch (SocketException socketException) {
			completed = false;
			if(!shouldStop.get()){
				Intent i = new Intent(LOCKER_ACTION_FAILED);
				i.putExtra(LOCKER_ERROR_EXTRA, R.string.connectivity_lost_try_again);
				sendBroadcast(i);
			}
		} catch (Exception exception) {
			completed = false;
			if(!shouldStop.get()){
				Intent i = new Intent(LOCKER_ACTION_FAILED);
				i.putExtra(LOCKER_ERROR_EXTRA, R.string.problem_occurred_during_update);
				sendBroadcast(i);
			}
		} finally {
			active.set(false);
			mUpdateType = -1;

			// Reset the next page when finished, otherwise keep the page to resume from
			if(completed){
				myEditor = mSettings.edit();
				myEditor.putInt("NEXT_PAGE", 1);
				myEditor.commit();
			} else {
				myEditor = mSettings.edit();
				myEditor.putInt("NEXT_PAGE", page);
				myEditor.commit();
			}
		}
	}

	/**
	 * Fetches and stores one locker page. Server time comes from a separate client with the same
	 * 30000 ms timeouts, the query is signed with HMAC-SHA1 keyed by the consumer and token
	 * secrets, and the body is read (gunzipped when the server says so) and handed to
	 * populateLockerResponse. A null pageNumber or pageSize leaves that parameter out of the
	 * query.
	 */
	public void updateLockerReleasesAndTracks(HttpClient client, String token, String tokenSecret, Integer pageNumber, Integer pageSize, int displaydensity) throws Exception {
		
		HttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, 30000);
		HttpConnectionParams.setSoTimeout(param, 30000);
		
		// The nonce and timestamp have to be produced before the parameter string, since both go
		// into the signed base string.
		timestampInSecondsSinceEpoch = SDIOauthHelper.getServerTime(this, new DefaultHttpClient(param));
	    String nonce = SDIOauthHelper.getNonce();

	    String encodedQueryParameters = getEncodedLockerRequestParameters(client, token, timestampInSecondsSinceEpoch, nonce, pageNumber, pageSize);

		String uri = SDIConstants.SEVEN_DIGITAL_USER_LOCKER_URL;
		// The base string is built from the same encoded parameter string that is sent, so the two
		// must not diverge or the server will reject the signature.
		String baseString = SDIOauthHelper.getGetSignatureBaseString(uri, encodedQueryParameters);
		String encodedConsumerSecret = Uri.encode(getString(R.string.oauth_consumer_secret));
		String encodedTokenSecret = Uri.encode(tokenSecret);

		// OAuth 1.0 signing key: the percent-encoded consumer secret and token secret joined by an
		// ampersand.
		String secret = encodedConsumerSecret + "&" + encodedTokenSecret;
		String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(baseString, secret);

		// The signature is appended after signing and is not part of the base string; it is
		// URL-encoded because an HMAC result in Base64 can contain plus, slash and equals signs.
		HttpGet get = new HttpGet(uri+"?" + encodedQueryParameters + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8"));
		// Only a request; the response is decompressed below only if the server's Content-Encoding
		// header says gzip.
		get.setHeader("Accept-Encoding", "gzip");
		HttpResponse httpresponse =  client.execute(get);
		// A refused token reaches updateLocker's HttpResponseException handling
		int statusCode = httpresponse.getStatusLine().getStatusCode();
		// Thrown here so that updateLocker's HttpResponseException handler can clear the stored
		// token pair; other non-success codes go on to parsing and fail there if the body is not
		// an ok response.
		if(statusCode == 401 || statusCode == 403) {
			throw new HttpResponseException(statusCode, httpresponse.getStatusLine().getReasonPhrase());
		}
		
		InputStream instream = httpresponse.getEntity().getContent();
		final Header contentEncoding = httpresponse.getFirstHeader("Content-Encoding");
	    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	    	instream = new GZIPInputStream(instream);
	    }
		// The whole page is read into memory as one string before parsing.
		String xmlResponse = SDIHelper.convertInputStreamToString(instream);
		
		populateLockerResponse(xmlResponse, client, token, tokenSecret, displaydensity);		
	}
	
	/**
	 * Builds the query string that is both signed and sent. The named parameters are appended in
	 * ascending name order, as an OAuth 1.0 signature base string expects, so a new parameter has
	 * to go in at its sorted position. The consumer key and token are URL-encoded here; the nonce
	 * and timestamp are appended as given.
	 */
	public String getEncodedLockerRequestParameters(HttpClient client, String token, String timestampInSecondsSinceEpoch, String nonce, Integer pageNumber, Integer pageSize) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		sb.append("oauth_consumer_key=");
		// oauth_consumer_key
		sb.append(URLEncoder.encode(getString(R.string.oauth_consumer_key),"UTF-8"));
		// oauth_nonce
		sb.append("&oauth_nonce=");
		sb.append(nonce);
		// oauth_signature_method
		sb.append("&oauth_signature_method=HMAC-SHA1");
		// oauth_timestamp
		sb.append("&oauth_timestamp=");
		sb.append(timestampInSecondsSinceEpoch);
		// oauth_token
		sb.append("&oauth_token=");
		sb.append(URLEncoder.encode(token,"UTF-8"));		
		// page
		if(pageNumber != null){
			sb.append("&");
			sb.append("page=");
			sb.append(pageNumber.intValue());
		}
		// pagesize
		if(pageSize != null){
			sb.append("&");
			sb.append("pageSize=");
			sb.append(pageSize.intValue());
		}
		// The text from getShopIdParameter is appended exactly as returned, after pageSize.
		sb.append(SDIOauthHelper.getShopIdParameter(this));
		return sb.toString();
	}

	
	/**
	 * Parses one locker page and writes it to the database. The root element must carry
	 * status="ok"; its locker child holds elements with pageSize, totalItems and lockerRelease
	 * children. Each lockerRelease has a release element, saved with its artists and cover images,
	 * and lockerTracks, whose tracks are saved with their artists, purchase dates and supported
	 * formats. A track left with no format is deleted. totalPages and lockerUpToDate are written
	 * as side effects that drive updateLocker's loop.
	 */
	public void populateLockerResponse(String response, HttpClient client, String token, String tokenSecret, int displaydensity) throws Exception {
		// No time zone in the pattern, so releaseDate and purchaseDate strings are read in the
		// device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		Document doc;
		Element responseE, lockerE, lockerReleaseE;
		Node responseN;
		NodeList responseNL, lockerReleasesNL, lockerReleaseNL, releaseArtists;
		int pageSizeNumber = 0;
		float totalItemsNumber = 0;
		// Parse the xml response into a Document
		if(-1 != response.indexOf("<?xml")){
			String docToParse = response.substring(response.indexOf("<?xml"));
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			try{
				// getBytes uses the platform default charset, so the bytes are parsed as that
				// encoding unless the declaration names another.
				doc = docBuilder.parse(new ByteArrayInputStream(docToParse.getBytes()));			
	
			    // Find the root element
			    responseE = doc.getDocumentElement();
	
	
			    // Get a list of all elements in the document
			    responseNL = responseE.getChildNodes();
			    NamedNodeMap responseNNM = responseE.getAttributes();
			    // A root element without a status attribute throws a NullPointerException here,
			    // which updateLocker reports as a generic problem.
			    String responseStatus = responseNNM.getNamedItem("status").getNodeValue();
			    if(responseStatus.equals("ok")) {
				    int albumsProcessed = 0;
				    for(int r=0; r < responseNL.getLength() && !shouldStop.get(); r++) {
						responseN= responseNL.item(r);
				    	if(responseN.getNodeType() == Node.ELEMENT_NODE) {
							if (responseN.getNodeName().equals("locker")) {
								lockerE=(Element)responseN;
							    // Get a list of all elements in the document
							    lockerReleasesNL = lockerE.getChildNodes();
							    for (int i=0; i < lockerReleasesNL.getLength() && !shouldStop.get(); i++) {
									Node lockerReleasesN = lockerReleasesNL.item(i);
							    	if(lockerReleasesN.getNodeType() == Node.ELEMENT_NODE) {
								    	// Example: totalItems 45 and pageSize 10 give ceil(45f /
								    	// 10) = 5 pages. totalItemsNumber is a float so the
								    	// division is not truncated before ceil.
								    	pageSizeNumber = Integer.parseInt(SDIXMLHelper.getTagValue("pageSize",(Element)lockerReleasesN));
										totalItemsNumber = Float.parseFloat(SDIXMLHelper.getTagValue("totalItems",(Element)lockerReleasesN));
										totalPages = Math.ceil(totalItemsNumber/pageSizeNumber);
										// The locker counts as up to date when the server's item
										// count equals the number of track rows held locally; then
										// no releases are read and the break below leaves the
										// locker element.
										lockerUpToDate = (totalItemsNumber == SDITrack.getTrackCount(mDbHelper.getReadableDatabase()));
								    	if(!lockerUpToDate) {
											lockerReleaseNL = ((Element)lockerReleasesN).getChildNodes();
									    	for(int j=0; j<lockerReleaseNL.getLength() && !shouldStop.get(); j++) {
												Node lockerReleaseN = lockerReleaseNL.item(j);
										    	if(lockerReleaseN.getNodeType() == Node.ELEMENT_NODE) {
										    		if(lockerReleaseN.getNodeName().equals("lockerRelease")) {
														lockerReleaseE = (Element)lockerReleaseN;
									
														NodeList lockerReleaseCNs = lockerReleaseE.getChildNodes();
														Element lockerReleaseCE;
														Node lockerReleaseCN;
														long releaseId = -1;
														// releaseId is shared by all children of this
														// lockerRelease, so tracks are linked to the release
														// only when the release element comes before
														// lockerTracks; tracks read before it get -1.
														for(int p=0; p < lockerReleaseCNs.getLength() && !shouldStop.get(); p++){
															lockerReleaseCN = lockerReleaseCNs.item(p);
															boolean shouldSkipRelease = false;
															if(lockerReleaseCN.getNodeType() == Node.ELEMENT_NODE) {
																if(lockerReleaseCN.getNodeName().equals("release")) {
																	lockerReleaseCE = (Element)lockerReleaseCN;
															
																	String rawDate = SDIXMLHelper.getTagValue("releaseDate", lockerReleaseCE);
																	if(rawDate != null && rawDate.length() != 0){
																		// Milliseconds divided by 1000 gives seconds, the
																		// same unit as the server timestamp; a release dated
																		// even one second after the server time is not
																		// stored.
																		long releaseDateInSecondSinceEpoch = sdf.parse(rawDate).getTime()/1000;
																		if(releaseDateInSecondSinceEpoch > Long.parseLong(timestampInSecondsSinceEpoch)) {
																			shouldSkipRelease = true;
																		}
																	}
															
																	// Only store releases that are already out and have an id
																	if(!shouldSkipRelease && lockerReleaseCN.getAttributes().getNamedItem("id").getNodeValue() != null && lockerReleaseCN.getAttributes().getNamedItem("id").getNodeValue().length() != 0) {
																		// The release needs a non-empty id attribute; a
																		// missing attribute throws a NullPointerException
																		// and fails the page.
																		String release_sdiid = lockerReleaseCN.getAttributes().getNamedItem("id").getNodeValue();
																		long releaseSdiIdL = Long.parseLong(release_sdiid);
																		SDIRelease releaseDb = new SDIRelease();
																		releaseDb.setTitle(SDIXMLHelper.getTagValue("title",lockerReleaseCE));
																		releaseDb.setReleaseType(SDIRelease.RELEASE_TYPE_7DI);
																		releaseDb.setType(SDIXMLHelper.getTagValue("type",lockerReleaseCE));
																		releaseDb.setVersion(SDIXMLHelper.getTagValue("version",lockerReleaseCE));
																		releaseDb.setUrl(SDIXMLHelper.getTagValue("url",lockerReleaseCE));
																		releaseDb.setImage(SDIXMLHelper.getTagValue("image",lockerReleaseCE));
																		releaseDb.setSdiId(releaseSdiIdL);
																		
																		// The lookup is by external id and release type, so
																		// the same id from a local import is a separate row.
																		if(!SDIRelease.isReleaseLocal(mDbHelper.getReadableDatabase(),releaseSdiIdL,SDIRelease.RELEASE_TYPE_7DI)){
																			releaseDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																		} else {
																			releaseDb.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																		}
																		
																		if(releaseDb.getImage() != null){
																			// Cover files are fetched only when missing, see
																			// downloadReleaseImage.
																			downloadReleaseImage(getApplicationContext(), releaseDb.getImage(), releaseDb.getSdiId(), displaydensity);
																		}

																		// Looked up after the save or update because the
																		// update branch returns no row id; the track rows
																		// below use it.
																		releaseId = SDIRelease.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),releaseSdiIdL,SDIRelease.RELEASE_TYPE_7DI);
														
																		// getElementsByTagName searches every descendant, so
																		// artist elements nested at any depth inside the
																		// release are linked.
																		releaseArtists = ((Element)lockerReleaseCN).getElementsByTagName("artist");

																		SDIArtist artistDb;
																		SDIReleaseArtist releaseArtistDb;
																		for(int n=0; n < releaseArtists.getLength() && !shouldStop.get(); n++){
																			Node releaseArtist = releaseArtists.item(n);
																			if(releaseArtist.getNodeType() == Node.ELEMENT_NODE) {
																				String releaseArtistSdiId = releaseArtist.getAttributes().getNamedItem("id").getNodeValue();
																				if(releaseArtistSdiId != null && releaseArtistSdiId.length() != 0){
																					long releaseArtistSdiIdL = Long.parseLong(releaseArtistSdiId);
																					artistDb = new SDIArtist();
																					artistDb.setName(SDIXMLHelper.getTagValue("name",(Element)releaseArtist));
																					artistDb.setSdiId(releaseArtistSdiIdL);
																					artistDb.setAppearsAs(SDIXMLHelper.getTagValue("appearsAs",(Element)releaseArtist));
																					artistDb.setUrl(SDIXMLHelper.getTagValue("url",(Element)releaseArtist));
																							
																					// Artists are inserted only when new; an artist
																					// already stored keeps its old name, appearsAs and
																					// url.
																					if(!SDIArtist.isArtistLocal(mDbHelper.getReadableDatabase(),releaseArtistSdiIdL,SDIArtist.ARTIST_TYPE_7DI)){														
																						artistDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																					}
																					long artistId = SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),releaseArtistSdiIdL,SDIArtist.ARTIST_TYPE_7DI);
	
																					releaseArtistDb = new SDIReleaseArtist();
																					releaseArtistDb.setArtistId(artistId);
																					releaseArtistDb.setReleaseId(releaseId);
																					// The join row is added once per release and artist
																					// pair, so reprocessing a page creates no
																					// duplicates.
																					if(!SDIReleaseArtist.isReleaseArtistLocal(mDbHelper.getReadableDatabase(),releaseId, artistId)){
																						releaseArtistDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																					}
																				}
																			}
																		}
																	}
																} else if(!shouldSkipRelease) {
																	if(lockerReleaseCN.getNodeName().equals("lockerTracks")) {
																		NodeList lockerTracksNL = lockerReleaseCN.getChildNodes();
																		SDITrack trackDb;
																		SDITrackArtist trackArtistDb;
																		SDIArtist artistDb;
																		SDIFormat formatDb;
																		SDITrackFormat trackFormatDb;
																		for(int k=0; k<lockerTracksNL.getLength() && !shouldStop.get(); k++){
																			// trackId carries over between the children of one
																			// lockerTrack, so purchaseDate and downloadUrls
																			// apply to the track element that precedes them; if
																			// they come first, they work on trackId -1.
																			NodeList lockerTrackNL = lockerTracksNL.item(k).getChildNodes();
																			Node lockerTrackN;
																			long trackId = -1;
																			for(int q=0; q < lockerTrackNL.getLength() && !shouldStop.get(); q++) {
																				lockerTrackN = lockerTrackNL.item(q);
																				if(lockerTrackN.getNodeType() == Node.ELEMENT_NODE) {
																					if(lockerTrackN.getNodeName().equals("track")) {
																						String track_sdiid = lockerTrackN.getAttributes().getNamedItem("id").getNodeValue();
																						// A track without an id is skipped entirely, and
																						// trackId keeps its previous value for the siblings
																						// that follow.
																						if(track_sdiid != null && track_sdiid.length() != 0){
																							long trackSdiIdL  = Long.parseLong(track_sdiid); 
																							trackDb = new SDITrack();
																							trackDb.setSdiId(trackSdiIdL);
																							trackDb.setTitle(SDIXMLHelper.getTagValue("title",(Element)lockerTrackN));
																							trackDb.setPlaycount(0);
																							trackDb.setReleaseId(releaseId);
																							trackDb.setVersion(SDIXMLHelper.getTagValue("version",(Element)lockerTrackN));
																							trackDb.setUrl(SDIXMLHelper.getTagValue("url",(Element)lockerTrackN));

																							// New tracks are inserted with a play count of 0. An
																							// existing row keeps its other fields but takes the
																							// locker's id, title, release, version and url, and
																							// its download date is recomputed from the file.
																							if(!SDITrack.isTrackLocal(mDbHelper.getReadableDatabase(),trackSdiIdL,SDITrack.TRACK_TYPE_7DI)){
																								trackDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																							} else {
																								// Track is local now so the download date needs to be set correctly
																								trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),trackSdiIdL,SDITrack.TRACK_TYPE_7DI);
																								SDITrack localTrack = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
																								localTrack.setSdiId(trackDb.getSdiId()); // The locker sdiid overrides any previous value
																								localTrack.setTitle(trackDb.getTitle());
																								localTrack.setReleaseId(trackDb.getReleaseId());
																								localTrack.setVersion(trackDb.getVersion());
																								localTrack.setUrl(trackDb.getUrl());
																								// Check that the track as retrieved from the locker does exist on the SD card and update the model as appropriate
																								if(SDITrackHelper.isTrackOnSDCard(getApplicationContext(), localTrack.getTitle(), trackId, trackSdiIdL, SDITrack.TRACK_TYPE_7DI)){
																									// The download date becomes the file's last-modified
																									// time in milliseconds; 0 marks a track not found on
																									// the card.
																									localTrack.setDownloadDate(new File(SDITrackHelper.getTrackFilename(getApplicationContext(), localTrack.getTitle(), trackId, trackSdiIdL, SDITrack.TRACK_TYPE_7DI)).lastModified());
																								} else {
																									localTrack.setDownloadDate(0);
																								}
																								localTrack.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
																							}
																							// Looked up again so both branches end with the row
																							// id used by the artist, purchase-date and format
																							// steps.
																							trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),trackSdiIdL,SDITrack.TRACK_TYPE_7DI);
																							//Add the artists
																							NodeList artists = ((Element)lockerTrackN).getElementsByTagName("artist");
																							for(int m=0; m < artists.getLength() && !shouldStop.get(); m++){
																								Node artist = artists.item(m);
																								String artist_sdiid = artist.getAttributes().getNamedItem("id").getNodeValue();
																								if(artist_sdiid != null && artist_sdiid.length() != 0){
																									long artistSdiIdL = Long.parseLong(artist_sdiid);																							

																									artistDb = new SDIArtist();
																									artistDb.setName(SDIXMLHelper.getTagValue("name",(Element)artist));
																									artistDb.setSdiId(artistSdiIdL);
																									artistDb.setAppearsAs(SDIXMLHelper.getTagValue("appearsAs",(Element)artist));
																									artistDb.setUrl(SDIXMLHelper.getTagValue("url",(Element)artist));
																							
																									if(!SDIArtist.isArtistLocal(mDbHelper.getReadableDatabase(),artistSdiIdL,SDIArtist.ARTIST_TYPE_7DI)){														
																										artistDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																									}
																									long artistId = SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),artistSdiIdL,SDIArtist.ARTIST_TYPE_7DI);
				
																									trackArtistDb = new SDITrackArtist();
																									trackArtistDb.setArtistId(artistId);
																									trackArtistDb.setTrackId(trackId);
																									if(!SDITrackArtist.isTrackArtistLocal(mDbHelper.getReadableDatabase(),trackId, artistId)){
																										trackArtistDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																									}
																								}
																							}
																						}
																					} else if(lockerTrackN.getNodeName().equals("purchaseDate")) {
																						// Reads the first purchaseDate tag under the parent
																						// lockerTrack through the helper rather than this
																						// node's own text.
																						String purchaseDateS = SDIXMLHelper.getTagValue("purchaseDate", (Element)lockerTrackN.getParentNode());
																						if(purchaseDateS != null){
																							Date purchaseDateD;
																							// An empty string leaves the purchase date
																							// untouched, and an unparseable one is ignored the
																							// same way.
																							try {
																								if(purchaseDateS.length() != 0){
																									purchaseDateD =  (sdf.parse(purchaseDateS));
																									SDITrack track = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
																									if(track != null){
																										track.setPurchaseDate(purchaseDateD.getTime());
																										track.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
																									}
																								}
																							} catch (java.text.ParseException e) {
																								//ignore
																							}
																						}
																					} else if (lockerTrackN.getNodeName().equals("downloadUrls")) {
																						NodeList downloadUrls = lockerTrackN.getChildNodes();
																						for(int l=0; l < downloadUrls.getLength() && !shouldStop.get(); l++){
																							Node downloadUrl = downloadUrls.item(l);
																							if(downloadUrl.getNodeType() == Node.ELEMENT_NODE) {
																								// Find the format elements
																								NodeList formats = ((Element)downloadUrl).getElementsByTagName("format");
																								for(int o=0; o < formats.getLength() && !shouldStop.get(); o++){
																									Node format = formats.item(o);
																									if(format.getNodeType() == Node.ELEMENT_NODE) {
																										String format_sdiid = format.getAttributes().getNamedItem("id").getNodeValue();
																										if(format_sdiid != null && format_sdiid.length() != 0){
																											long formatSdiIdL = Long.parseLong(format_sdiid);
																										
																											//First check if the format is already in the database, if not, create it
																											formatDb = new SDIFormat();
																											formatDb.setFileFormat(SDIXMLHelper.getTagValue("fileFormat",(Element)format)); 
																											formatDb.setSdiId(formatSdiIdL);
																											
																											// Stays -1 when bitRate is absent or is not a whole
																											// number.
																											formatDb.setBitrate(-1);
																											try {
																												if(SDIXMLHelper.getTagValue("bitRate",(Element)format) != null){
																													formatDb.setBitrate(Integer.parseInt(SDIXMLHelper.getTagValue("bitRate",(Element)format)));
																												}
																											} catch (NumberFormatException e){
																												// Keep the bitrate at -1
																											}
																											// Only the exact string "true" sets the flag to 1;
																											// "false" and every other value give 0.
																											if(SDIXMLHelper.getTagValue("drmFree",(Element)format).equals("true")) {
																												formatDb.setDrmfree(1);
																											} else if(SDIXMLHelper.getTagValue("drmFree",(Element)format).equals("false")) {
																												formatDb.setDrmfree(0);
																											} else {
																												formatDb.setDrmfree(0);
																											}
									
																											// Formats outside SUPPORTED_MEDIA_TYPE_CODES are
																											// neither stored nor linked, so they count toward
																											// the empty-format check below.
																											if(formatIsSupported(formatDb.getFileFormat())){			
																												if(!SDIFormat.isFormatLocal(mDbHelper.getReadableDatabase(),formatSdiIdL)){														
																													formatDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																												}
																												// The row id is looked up by external id whether the
																												// format was just inserted or already existed.
																												long formatId = SDIFormat.getIdForSdiId(mDbHelper.getReadableDatabase(),formatSdiIdL);
																									
																												//Associate this format with the track in the join table if it doesn't already exist
																												trackFormatDb = new SDITrackFormat();
																												trackFormatDb.setFormatId(formatId);
																												trackFormatDb.setTrackId(trackId);
																												if(!SDITrackFormat.isTrackFormatLocal(mDbHelper.getReadableDatabase(),trackId, formatId)){
																													trackFormatDb.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
																												}
																											}													
																										}
																									}
																								}
																								// Check if this track has any formats.  if it doesn't delete the track
																								Vector<SDIFormat> trackFormats = SDITrackFormat.getFormatsForTrackId(trackId, mDbHelper.getReadableDatabase());
																								if(trackFormats == null || trackFormats.size() == 0) {
																									// delete the track as no formats were found
																									SDITrack t = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
																									if(t != null){
																										SDITrack.delete(mDbHelper.getWritableDatabase(), trackId, (SDIApplication) getApplication());
																									}
																									// The track's artist links go too, so no join rows
																									// point at the deleted track.
																									SDITrackArtist.delete(mDbHelper.getWritableDatabase(), trackId, (SDIApplication) getApplication());
																								}
									
																							}					
																						}
																					}
																				}
																			}
																		}
																	}
																} 
															} 
														} 
													}
											    	// Counts every lockerRelease element, including ones
											    	// whose release was skipped for a future date.
											    	albumsProcessed++;
											    	// Send a message every three albums processed
											    	if(((albumsProcessed % UPDATE_VIEWS_FREQUENCY) == 0) && !shouldStop.get()){
												    	Intent intent = new Intent (LOCKER_ACTION_PAGE_PROCESSED);
												    	sendBroadcast(intent);
											    	}
												}
										    }
										} else {
											// Nothing left to fetch
											break;
										}
							    	}
								}
							}	     		
				    	}
				    }
				    // Recomputed after the whole document. If the locker held no element child,
				    // both values are still 0, 0f / 0 is NaN, and updateLocker's page <=
				    // totalPages test is false, so only the first page is fetched.
				    totalPages = Math.ceil(totalItemsNumber/pageSizeNumber);
			    } else {
			    	// An unchecked HTTP ParseException; updateLocker's general catch turns it into
			    	// a FAILED broadcast and keeps the page for a retry.
			    	throw new ParseException("Response failed due to incorrect status.");
			    }
			} catch (SAXParseException e){
				// An unparseable response fails the update, so the page is fetched again
				throw e;
			}
		}
	} 

	/**
	 * Saves two cover images for a locker release under external storage, and only when the
	 * storage root is writable. The list cover uses the given URL, switched from the _50.jpg
	 * suffix to _100.jpg on high-density screens; the large cover switches to _350.jpg. Example: a
	 * URL ending abc_50.jpg gives abc_100.jpg for the list on a high-density screen and
	 * abc_350.jpg for the large cover. A URL without _50.jpg is saved unchanged for both. A file
	 * that already exists is not fetched again.
	 */
	public void downloadReleaseImage(Context context, String downloadUrl, long sdiId, int displaydensity) {
		// Ensure that external storage can be written to
		File root = Environment.getExternalStorageDirectory();
		if(root.canWrite()){
			// Check if the expected folders exist and if they don't create them
			checkAndSetupFolders();
			String listCoverFilePath = SDICoverHelper.getListCoverFilenameForReleaseSdiId(context, sdiId, displaydensity);
			String coverFilePath = SDICoverHelper.getCoverFilenameForReleaseSdiId(context, sdiId, displaydensity);
			
			// test to see if files already exist
			File listCoverFile = new File(listCoverFilePath);
			File coverFile = new File(coverFilePath);

			String listCoverUrl = downloadUrl;
			String coverUrl = downloadUrl;
			// If the file doesn't exist go and fetch the resource
			if(!listCoverFile.exists()){
				if(displaydensity == DisplayMetrics.DENSITY_HIGH) {
					listCoverUrl = listCoverUrl.replace("_50.jpg", "_100.jpg");
				}
				SDIDownloadMediaHelper.saveUrlToFile(listCoverUrl, listCoverFilePath);
			}
			if(!coverFile.exists()){
				// Fetch the _350 version for the large cover
				coverUrl = coverUrl.replace("_50.jpg", "_350.jpg");
				SDIDownloadMediaHelper.saveUrlToFile(coverUrl, coverFilePath);
			}
		}
	}
	
	/**
	 * Creates the app folder under external storage, its cover subfolder and a .nomedia file
	 * inside the cover folder so the media scanner does not index covers as pictures. mkdir
	 * creates one level at a time, so the app folder must be made before the cover folder.
	 */
	private void checkAndSetupFolders() {
		File sdiRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + this.getString(R.string.app_name));
		if(!sdiRoot.exists()){
			sdiRoot.mkdir();
		}

		File sdiCoverRoot = new File(sdiRoot.getAbsolutePath() + File.separator + this.getString(R.string.cover_folder_name));
		if(!sdiCoverRoot.exists()){
			sdiCoverRoot.mkdir();
		}
		
		File sdiNoMediaFile = new File(sdiRoot.getAbsolutePath() + File.separator + this.getString(R.string.cover_folder_name) + File.separator + ".nomedia");
		if(!sdiNoMediaFile.exists()){
			try {
				// A failure here is only logged; the folders stay usable without the .nomedia
				// file.
				sdiNoMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Case-insensitive comparison against each entry of SUPPORTED_MEDIA_TYPE_CODES, stopping at
	 * the first match. A null fileFormat throws a NullPointerException, which fails the whole page
	 * in updateLocker.
	 */
	public boolean formatIsSupported(String fileFormat) {
		boolean isSupported = false;
		for(int i=0; i<SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length; i++) {
			if(fileFormat.toLowerCase().equals((SDIConstants.SUPPORTED_MEDIA_TYPE_CODES[i]).toLowerCase())){
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}
	
	/**
	 * For each locker artist, scans that artist's tracks to find the latest download and purchase
	 * dates, the track count and whether every track has a non-zero value in column index 4, then
	 * rewrites the artist row when the stored dates differ. An artist with no tracks is deleted.
	 * updateLocker calls this before and after fetching pages.
	 */
	private void updateDownloadStateAndPurchaseDateForLockerArtists(
			SQLiteDatabase readDb,
			SQLiteDatabase writeDb) {
		Cursor artistsC = null;
		try {
			artistsC = SDIArtist.getAllLockerArtists(readDb);
			if(artistsC.moveToFirst()){
				Cursor atc;
				SDIArtist artist;
				while(!artistsC.isAfterLast()){
					atc = null;
					try {
						boolean allTracksDownloadedForArtist = true;
						boolean artistHasTracks = true;
						long artistDownloadDate = 0;
						long artistPurchaseDate = 0;
						long trackDownloadDate, trackPurchaseDate, currentDownloadDate, currentPurchaseDate;
						// Check if there is at least one track for this artist
						atc = SDITrackArtist.getAllTracksByArtist(readDb, artistsC.getLong(artistsC.getColumnIndex("_id")));
						if(atc.moveToFirst()){
							try {
								while(!atc.isAfterLast()){
									if(0 == atc.getLong(4)){
										allTracksDownloadedForArtist = false;
									}
									// Running maximum: track download dates 100, 0 and 250 give an
									// artist download date of 250; 0 stays only when no track has
									// a date.
									trackDownloadDate = atc.getLong(atc.getColumnIndex("downloaddate"));
									if(artistDownloadDate < trackDownloadDate){
										artistDownloadDate = trackDownloadDate;
									}
									trackPurchaseDate = atc.getLong(atc.getColumnIndex("purchasedate"));
									if(artistPurchaseDate < trackPurchaseDate){
										artistPurchaseDate = trackPurchaseDate;
									}
									atc.moveToNext();
								}
							} finally {
								// The comparison with the stored dates happens in the finally
								// block, after the track scan has finished.
								currentDownloadDate = artistsC.getLong(artistsC.getColumnIndex("downloaddate"));
								currentPurchaseDate = artistsC.getLong(artistsC.getColumnIndex("purchasedate"));
								if(currentDownloadDate != artistDownloadDate || currentPurchaseDate != artistPurchaseDate && !shouldStop.get()){
									artist = SDIArtist.getById(artistsC.getLong(artistsC.getColumnIndex("_id")), readDb);
									artist.setDownloadDate(artistDownloadDate);
									artist.setPurchaseDate(artistPurchaseDate);
									if(artistHasTracks){
										// Track count is the number of rows the track cursor
										// returned for this artist.
										artist.setTrackCount(atc.getCount());

										if(allTracksDownloadedForArtist){
											artist.setIsDownloadedFlag(1);
										} else {
											artist.setIsDownloadedFlag(0);
										}
										artist.update(writeDb, (SDIApplication)getApplication());
									}
								}
							}
						} else {
							// The artist has no local tracks, check if the artist exists and if so delete it
							artist = SDIArtist.getById(artistsC.getLong(artistsC.getColumnIndex("_id")), readDb);
							// Looked up first so that delete is called only for an artist row that
							// still exists.
							if(artist != null){
								SDIArtist.delete(writeDb, artistsC.getLong(artistsC.getColumnIndex("_id")), (SDIApplication)getApplication());
							}
						}
					} finally {
						// Each per-artist cursor is closed before the next artist, so only two
						// cursors are open at once.
						if(atc != null && !atc.isClosed()){
							atc.close();
						}
					}
					artistsC.moveToNext();
				}
			}
		} finally {
			if(artistsC != null){
				artistsC.close();
			}
		}
	}

	/**
	 * Same aggregation for locker releases: the latest download and purchase dates over the
	 * release's tracks, and a downloaded flag of 1 only when every track has a non-zero value in
	 * column index 7. Example: 10 tracks with 9 non-zero values give a flag of 0. A release with
	 * no tracks is deleted along with its release-artist rows. The loop over tracks stops early
	 * when a stop is requested.
	 */
	private void updateDownloadStateDateAndPurchaseDateForLockerReleases(
			SQLiteDatabase readableDb,
			SQLiteDatabase writableDatabase) {
		Cursor releasesC = null;
		try {
			releasesC = SDIRelease.getAllLockerReleases(readableDb);
			if(releasesC.moveToFirst()){
				Cursor trackC = null;
				int trackCount;
				long releasePurchaseDate;
				long releaseDownloadDate;
				long trackDownloadDate, trackPurchaseDate, currentDownloadDate, currentPurchaseDate;
				long releaseToUpdateId;
				SDIRelease releaseToUpdate;
				while(!releasesC.isAfterLast()){
					trackC = null;
					try {
						trackC = SDITrack.getTracksForRelease(readableDb, releasesC.getLong(releasesC.getColumnIndex("_id")));
	
						if(!trackC.moveToFirst()){
							// Remove the release and its artist data as there are no tracks for it
							SDIRelease.delete(writableDatabase, releasesC.getLong(releasesC.getColumnIndex("_id")), (SDIApplication)getApplication());
							// The release-artist rows are deleted by the same release row id, so
							// no join rows are left pointing at the deleted release.
							SDIReleaseArtist.delete(writableDatabase, releasesC.getLong(releasesC.getColumnIndex("_id")), (SDIApplication)getApplication());
						} else {
							trackCount = 0;
							releaseDownloadDate = 0;
							releasePurchaseDate = 0;
							// The release to update is found from column index 3 of the first
							// track row, not from the release cursor.
							releaseToUpdateId = trackC.getLong(3);
							while(!trackC.isAfterLast() && !shouldStop.get()) {
								trackDownloadDate = trackC.getLong(trackC.getColumnIndex("downloaddate"));
								if(releaseDownloadDate < trackDownloadDate){
									releaseDownloadDate = trackDownloadDate;
								}
								trackPurchaseDate = trackC.getLong(trackC.getColumnIndex("purchasedate"));
								if(releasePurchaseDate < trackPurchaseDate){
									releasePurchaseDate = trackPurchaseDate;
								}
								// count the tracks with a non-zero value in column 7
								if(0 != trackC.getLong(7)){
									trackCount++;
								}
								trackC.moveToNext();
							}
							currentDownloadDate = releasesC.getLong(releasesC.getColumnIndex("downloaddate"));
							currentPurchaseDate = releasesC.getLong(releasesC.getColumnIndex("purchasedate"));
							// The row is rewritten only when the stored dates differ from the
							// computed ones.
							if(currentDownloadDate != releaseDownloadDate || currentPurchaseDate != releasePurchaseDate && !shouldStop.get()){
								releaseToUpdate = SDIRelease.getById(releaseToUpdateId, readableDb);
								releaseToUpdate.setDownloadDate(releaseDownloadDate);
								releaseToUpdate.setPurchaseDate(releasePurchaseDate);
								if(trackCount == trackC.getCount()){
									releaseToUpdate.setIsDownloadedFlag(1);
								} else {
									releaseToUpdate.setIsDownloadedFlag(0);
								}
								releaseToUpdate.update(writableDatabase, (SDIApplication)getApplication());
							}
						}
					} finally {
						if(trackC != null) {
							trackC.close();
						}
					}
					releasesC.moveToNext();
				}
			}
		} finally {
			if(releasesC != null){
				releasesC.close();
			}
		}
	}

	/**
	 * Imports MediaStore music in several passes over one cursor ordered by album id: distinct
	 * artists, then distinct albums with their cover images, then one release-artist link per
	 * album, then tracks with their artist links, and finally a cleanup that deletes local rows
	 * whose MediaStore id was not seen. The maps turn MediaStore ids into database row ids so each
	 * distinct artist, album or song is written once per run.
	 */
	public void startUpdatingLocalMusicByAlbum() {
        active.set(true);
        mUpdateType = UPDATING_LOCAL;
        
        if (!shouldStop.get()) {
            Intent si = new Intent(LOCKER_ACTION_STARTED);
            sendBroadcast(si);
        }
        mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE);
        mDisplayDensity = mSettings.getInt("DISPLAY_DENSITY", mDisplayDensity);
        
        mDbHelper = new SDIDbHelper(this);
        
        HashMap<Long, Long> sdCardSongSdiIdAndIds = new HashMap<Long, Long>();
        HashMap<Long, Long> sdCardAlbumSdiIdAndIds = new HashMap<Long, Long>();
        HashMap<Long, Long> sdCardArtistSdiIdAndIds = new HashMap<Long, Long>();
        // Maps album id to artist id; an album whose songs have more than one artist is switched
        // to SDI_VARIOUS_ARTISTS_ID in the release pass.
        HashMap<Long, Long> sdCardAlbumSdiIdAndArtistSdiId = new HashMap<Long,Long>();
        
        // Insert the various artists artist if it is missing
        if(-1 == SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), SDIConstants.SDI_VARIOUS_ARTISTS_ID, SDIArtist.ARTIST_TYPE_7DI)) {
        	mDbHelper.insertVariousArtistsArtist(mDbHelper.getWritableDatabase());
        }
        
		// Check if the expected folders exist and if they don't create them
		checkAndSetupFolders();
        
        Cursor lmc = null;
        try {
        	lmc = createQueryforMusicByAlbum();
        	long artistId;
        	long releaseId;
        	long artistSdiId;
        	long trackId;
        	if(lmc != null){
        		// Add all artists and releases first as a first pass
        		// Add all artists
        		if(lmc.moveToFirst()){
		        	// Each pass stops as soon as external storage is no longer mounted or a stop
		        	// is requested.
		        	while(!lmc.isAfterLast() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !shouldStop.get()){
		        		// Add the album artist if it doesn't exist already
		        		if(!sdCardArtistSdiIdAndIds.containsKey(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)))){
		        			SDIArtist artist = new SDIArtist();
		        			artist.setIsDownloadedFlag(1);
		        			artist.setArtistType(SDIArtist.ARTIST_TYPE_LOCAL);
		        			artist.setName(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		        			artist.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
		        			if (!SDIArtist.isArtistLocal(mDbHelper.getReadableDatabase(), artist.getSdiId(), SDIArtist.ARTIST_TYPE_LOCAL) && !shouldStop.get()) {
								artistId = artist.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							} else {
								artistId = SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),artist.getSdiId(), SDIArtist.ARTIST_TYPE_LOCAL);
								artist.set_id(artistId);
								artist.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							}
		        			sdCardArtistSdiIdAndIds.put(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), artistId);
		        		}
		        		lmc.moveToNext();
		        	}
        		}
        		// Add all releases
        		if(lmc.moveToFirst()){
		        	while(!lmc.isAfterLast() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !shouldStop.get()){
			        	if(!sdCardAlbumSdiIdAndIds.containsKey(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)))){
		        			SDIRelease release = new SDIRelease();
		        			release.setReleaseType(SDIRelease.RELEASE_TYPE_LOCAL);
		        			release.setIsDownloadedFlag(1);
		        			release.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
		        			release.setTitle(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM)));

							// Insert the release or update the existing one
							if (!SDIRelease.isReleaseLocal(mDbHelper.getReadableDatabase(), release.getSdiId(), SDIRelease.RELEASE_TYPE_LOCAL)) {
								releaseId = release.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							} else {
								releaseId = SDIRelease.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),release.getSdiId(), SDIRelease.RELEASE_TYPE_LOCAL);
								release.set_id(releaseId);
								release.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							}
							
							// Query for information from the album table
							Cursor lmr = null;
							try {
								// The albums table gives the path of the album art image, which
								// may be null.
								lmr = createQueryForAlbum(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
								
								if(lmr.moveToFirst()){
									String artlocation = lmr.getString(lmr.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
									String listCoverFilePath = SDICoverHelper.getListCoverFilenameForLocalReleaseId(this, releaseId, mDisplayDensity);
									File listCoverFile = new File(listCoverFilePath);
									String coverFilePath = SDICoverHelper.getCoverFilenameForLocalReleaseId(this, releaseId, mDisplayDensity);
									File coverFile = new File(coverFilePath);
									
									// Covers are regenerated only when at least one of the two
									// files is missing; each is scaled to a square of the size set
									// for the display density, ignoring aspect ratio, and written
									// as JPEG at quality 100.
									if(!listCoverFile.exists() || !coverFile.exists()){
										Bitmap bm = null;
										if(artlocation != null){
											release.setImage(artlocation);
											release.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
											bm = BitmapFactory.decodeFile(artlocation);
										}
										if(bm != null){
											FileOutputStream fos;
	
											int toWidth = SDICoverHelper.getListCoverSize(mDisplayDensity);											
											Bitmap sizedBitmap = Bitmap.createScaledBitmap(bm, toWidth, toWidth, false);
											if(sizedBitmap != null){
												try {
													fos = new FileOutputStream(listCoverFilePath);
													if(!shouldStop.get()) {
														sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
													}
													fos.close();
													release.setImage(listCoverFilePath);
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}
	
											toWidth = SDICoverHelper.getCoverSize(mDisplayDensity);
											sizedBitmap = Bitmap.createScaledBitmap(bm, toWidth, toWidth, false);
											if(sizedBitmap != null){
												try {
													fos = new FileOutputStream(coverFilePath);
													if(!shouldStop.get()) {
														sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
													}
													fos.close();
													release.setImage(coverFilePath);
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}
										}
									}
								}
							} finally {
								if(lmr !=null){
									lmr.close();
								}
								lmr = null;
							}
			        		// add the release sdi id and id to the map, overwrite any duplicate
		        			sdCardAlbumSdiIdAndIds.put(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), releaseId);
			        		// add the release sdi id and artist sdi id to a map, we'll fix it later if it actually has multiple artists
		        			sdCardAlbumSdiIdAndArtistSdiId.put(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
		        		} else {
		        			// release exists in our db and we need to detect if this release actually has multiple artists
		        			if(sdCardAlbumSdiIdAndArtistSdiId.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))) != lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)) && sdCardAlbumSdiIdAndArtistSdiId.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))) != SDIConstants.SDI_VARIOUS_ARTISTS_ID) {
		        				// Release has multiple artists, use the various artists id
		        				sdCardAlbumSdiIdAndArtistSdiId.put(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), (long) SDIConstants.SDI_VARIOUS_ARTISTS_ID);
		        			}
		        		}
		        		lmc.moveToNext();
		        	}
        		}
        		// Now add all releaseArtists
        		for(Long releaseSdiIdL : sdCardAlbumSdiIdAndArtistSdiId.keySet()){
        			artistSdiId = sdCardAlbumSdiIdAndArtistSdiId.get(releaseSdiIdL);
        			releaseId = SDIRelease.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),releaseSdiIdL, SDIRelease.RELEASE_TYPE_LOCAL);
        			artistId = SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), artistSdiId, SDIArtist.ARTIST_TYPE_LOCAL);
        			if(!SDIReleaseArtist.isReleaseArtistLocal(mDbHelper.getReadableDatabase(), releaseId, artistId)){
			        	SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
	        			releaseArtist.setReleaseId(releaseId);
	        			releaseArtist.setArtistId(artistId);
		        		releaseArtist.save(mDbHelper.getWritableDatabase(), (SDIApplication) getApplication());
        			}
        		}

	        	if(lmc.moveToFirst()){
	        		// Add all tracks and trackArtists
	        		while(!lmc.isAfterLast() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !shouldStop.get()){
	        			// The song id is a MediaStore row id; a repeat id only gets its artist
	        			// link checked.
	        			if(!sdCardSongSdiIdAndIds.containsKey(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID)))){
		        			SDITrack track = new SDITrack();
		        			track.setTrackType(SDITrack.TRACK_TYPE_LOCAL);
			        		track.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID)));
		        			// The release row id comes from the map filled in the release pass,
		        			// keyed by album id.
		        			track.setReleaseId(sdCardAlbumSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));
		        			track.setTitle(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		        			// If the user has changed the track in any way since the media store was last updated, this will be the old data.
			        		track.setTrackNumber(lmc.getInt(lmc.getColumnIndex(MediaStore.Audio.Media.TRACK)));
		        			// The file's last-modified time and size are stored when the file
		        			// exists; otherwise the track keeps the SDITrack defaults.
		        			File f = new File(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.DATA)));
		        			if(f != null && !shouldStop.get()) {
		        				if(f.exists()){
		        					track.setDownloadDate(f.lastModified());
		        					track.setSize(f.length());
		        				}
		        			}

		        			if (!SDITrack.isTrackLocal(mDbHelper.getReadableDatabase(), track.getSdiId(), SDITrack.TRACK_TYPE_LOCAL)) {
								trackId = track.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							} else {
								trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),track.getSdiId(), SDITrack.TRACK_TYPE_LOCAL);
								track.set_id(trackId);
								track.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
							}
		        			// Add it to the map
		        			sdCardSongSdiIdAndIds.put(track.getSdiId(), trackId);
		        			if(!SDITrackArtist.isTrackArtistLocal(mDbHelper.getReadableDatabase(), sdCardSongSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID))), sdCardArtistSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))))){
			        			SDITrackArtist trackArtist = new SDITrackArtist();
			        			trackArtist.setArtistId(sdCardArtistSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))));
			        			trackArtist.setTrackId(sdCardSongSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID))));
			        			trackArtist.save(mDbHelper.getWritableDatabase(), (SDIApplication) getApplication());
		        			}
	        			} else {
		        			if(!SDITrackArtist.isTrackArtistLocal(mDbHelper.getReadableDatabase(), sdCardSongSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID))), sdCardArtistSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))))){
			        			SDITrackArtist trackArtist = new SDITrackArtist();
			        			trackArtist.setArtistId(sdCardArtistSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))));
			        			trackArtist.setTrackId(sdCardSongSdiIdAndIds.get(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID))));
			        			trackArtist.save(mDbHelper.getWritableDatabase(), (SDIApplication) getApplication());
		        			}
	        			}
	        			lmc.moveToNext();
		        	}
	        	}

	        	Log.i("SDI","Clean up SD card music...");
	        	// Cleanup Phase, remove all releases, artists and tracks from the models that were previously present but can no longer be found on the file system
	        	if(!shouldStop.get()){
	        		Cursor releasesCursor = null;
		        	try{
		        		releasesCursor = SDIRelease.getAllReleasesSdiIdByType(mDbHelper.getReadableDatabase(), SDIRelease.RELEASE_TYPE_LOCAL);
		        		if(releasesCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!releasesCursor.isAfterLast()){
		        				// Any local release whose MediaStore album id was not seen in this
		        				// run is removed, release-artist rows first and then the release.
		        				if(!sdCardAlbumSdiIdAndIds.containsKey(releasesCursor.getLong(releasesCursor.getColumnIndex("sdiid")))){
		        					idToRemove = releasesCursor.getLong(releasesCursor.getColumnIndex("_id"));
		        					SDIReleaseArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
			        				SDIRelease.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				releasesCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
						if(releasesCursor != null && !releasesCursor.isClosed()){
							releasesCursor.close();
						}
					}
		        	releasesCursor = null;
		        	Cursor artistsCursor = null;
		        	try{
		        		artistsCursor = SDIArtist.getAllArtistsSdiIdByType(mDbHelper.getReadableDatabase(), SDIArtist.ARTIST_TYPE_LOCAL);
		        		if(artistsCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!artistsCursor.isAfterLast()){
		        				// Artist links in both join tables are deleted before the artist
		        				// row, so neither table points at a removed artist.
		        				if(!sdCardArtistSdiIdAndIds.containsKey(artistsCursor.getLong(artistsCursor.getColumnIndex("sdiid")))){
		        					idToRemove = artistsCursor.getLong(artistsCursor.getColumnIndex("_id"));
		        					SDITrackArtist.deleteForArtist(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        					SDIReleaseArtist.deleteForArtist(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
			        				SDIArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				artistsCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
		        		if(artistsCursor != null && !artistsCursor.isClosed()){
		        			artistsCursor.close();
		        		}
		        	}
		        	artistsCursor = null;
		        	Cursor tracksCursor = null;
		        	try{
		        		tracksCursor = SDITrack.getAllTracksTitleSdiIdByType(mDbHelper.getReadableDatabase(), SDITrack.TRACK_TYPE_LOCAL);
		        		if(tracksCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!tracksCursor.isAfterLast()){
		        				// Tracks not seen in this run lose their artist links and then
		        				// their row.
		        				if(!sdCardSongSdiIdAndIds.containsKey(tracksCursor.getLong(tracksCursor.getColumnIndex("sdiid")))){
		        					idToRemove = tracksCursor.getLong(tracksCursor.getColumnIndex("_id"));
		        					SDITrackArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        					SDITrack.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				tracksCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
		        		if(tracksCursor != null && !tracksCursor.isClosed()){
		        			tracksCursor.close();
		        		}
		        	}
		        	tracksCursor = null;
		        	
		        	Log.i("SDI","Completed updating SD card music...");

			        // Send notification that import has finished
			        if(!shouldStop.get()){
				    	Intent intent = new Intent (LOCKER_ACTION_FINISHED);
				    	sendBroadcast(intent);
			        }
        		}
        	}
        } catch (SQLiteException e) {
        	return;
        } finally {
        	if(lmc != null && !lmc.isClosed()){
        		lmc.close();
        	}
        	lmc = null;

			// Update the current state of the service status
			mUpdateType = -1;
        	active.set(false);
        }
	}
	
	/**
	 * Audio rows flagged as music, excluding any file whose path contains the app folder name
	 * followed by the track folder name, with wildcards on both sides of the LIKE pattern. Ordered
	 * by album id so each album's songs are adjacent.
	 */
	private Cursor createQueryforMusicByAlbum(){
		ContentResolver cr = getContentResolver();
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "+ MediaStore.Audio.Media.DATA +" NOT LIKE ?";
		String[] selectionArgs = new String[]{ "%" + this.getString(R.string.app_name) + File.separator + this.getString(R.string.track_folder_name) + "%"};
		String[] projection = new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK};
		String sortOrder = MediaStore.Audio.Media.ALBUM_ID + " ASC";
		return cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Takes the shared lock from outside the service; with reference counting on, it stays held
	 * until a matching release in onHandleIntent or onDestroy.
	 */
	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Synchronized and static so that concurrent callers create only one lock. Reference counting
	 * means every acquire needs its own release before the lock is actually let go.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}
	
	/**
	 * Imports MediaStore music in one pass over a title-ordered cursor. Each song saves or updates
	 * its album release, generates missing covers, saves its artist with a song count, links
	 * release, artist and track, and collapses a release with more than one artist onto the
	 * various-artists row. A PAGE_PROCESSED broadcast goes out every 10 rows, and a cleanup
	 * removes local releases, artists and tracks whose MediaStore ids were not recorded. On the
	 * first run only, cover files whose names start with L are deleted beforehand.
	 */
	public void startUpdatingLocalMusic() {
        active.set(true);
        mUpdateType = UPDATING_LOCAL;

		checkAndSetupFolders();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Default shared preferences, unlike mSettings; the flag makes the cover deletion below
        // happen once per install.
        boolean hasImportedSDCardMusic = mSharedPreferences.getBoolean("pref_first_sd_card_import", false);
        if(!hasImportedSDCardMusic){
	        String externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	        try{
		        File sdiFolder = new File(externalDirectory + File.separator + this.getString(R.string.app_name));
		        if(sdiFolder.exists() && sdiFolder.canWrite()){
		        	File coverFolder = new File(externalDirectory + File.separator + this.getString(R.string.app_name) + File.separator + this.getString(R.string.cover_folder_name));
		        	if(coverFolder.exists() && coverFolder.canWrite()){
		        		String[] covers = coverFolder.list();
		        		// list() returns null when the folder cannot be read; the
		        		// NullPointerException that follows is caught below and only logged.
		        		for(int t=0; t<covers.length; t++){
				        	File cover = new File(externalDirectory + File.separator + this.getString(R.string.app_name) + File.separator + this.getString(R.string.cover_folder_name) + File.separator + covers[t]);
				        	// Only files whose name begins with the character L are removed; other
				        	// covers are kept.
				        	if(cover.getName().indexOf('L') == 0){
				        		cover.delete();
				        	}
		        		}
		        	}
		        }
	        }catch(Exception e){
	        	Log.w("SDP", e);
	        }
	        // The flag is set even if the deletion failed, so it is not attempted again.
	        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
	        prefsEditor.putBoolean("pref_first_sd_card_import", true);
	        prefsEditor.commit();
        }
        
        
        if (!shouldStop.get()) {
            Intent si = new Intent(LOCKER_ACTION_STARTED);
            sendBroadcast(si);
        }
        mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE);
        mDisplayDensity = mSettings.getInt("DISPLAY_DENSITY", mDisplayDensity);
        
        mDbHelper = new SDIDbHelper(this);
        
        int tracksProcessed = 0;
		// Every MediaStore id seen in this run is recorded here, once per song row, so an album or
		// artist id appears once for each of its songs; the cleanup only tests membership.
		Vector<Long> sdCardSongIds = new Vector<Long>();
		Vector<Long> sdCardAlbumIds = new Vector<Long>();
		Vector<Long> sdCardArtistIds = new Vector<Long>();

        // Insert the various artists artist if it is missing
        if(-1 == SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), SDIConstants.SDI_VARIOUS_ARTISTS_ID, SDIArtist.ARTIST_TYPE_7DI)) {
        	mDbHelper.insertVariousArtistsArtist(mDbHelper.getWritableDatabase());
        }
        

        
        Cursor lmc = null;
        try {
        	lmc = createQueryforMusic();
        	long artistId;
        	long releaseId;
        	long trackId;
        	if(lmc != null){
	        	if(lmc.moveToFirst()){
		        	while(!lmc.isAfterLast() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !shouldStop.get()){
		        		String location = lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.DATA));
		        		
		        		// A row with a null or blank file path is skipped and its song id is never
		        		// recorded, so cleanup deletes any stored track for it.
		        		if(location != null && location.trim().length() != 0){
		        			if(!shouldStop.get()){
		        				// add release and return id
			        			SDIRelease release = new SDIRelease();
			        			release.setReleaseType(SDIRelease.RELEASE_TYPE_LOCAL);
			        			release.setIsDownloadedFlag(1);
			        			release.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			        			release.setTitle(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
			        			sdCardAlbumIds.add(release.getSdiId());
			        			if (!SDIRelease.isReleaseLocal(mDbHelper.getReadableDatabase(), release.getSdiId(), SDIRelease.RELEASE_TYPE_LOCAL)) {
									releaseId = release.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
								} else {
									releaseId = SDIRelease.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),release.getSdiId(), SDIRelease.RELEASE_TYPE_LOCAL);
									release.set_id(releaseId);
									release.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
								}
			        			
								// A releaseId of -1 skips the cover, artist and track steps for
								// this row.
								if(-1 != releaseId && !shouldStop.get()){
									Cursor lmr = null;
									try{
										lmr = createQueryForAlbum(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
										
										if(lmr != null && lmr.moveToFirst()){
								        	if(!shouldStop.get()){
												String artlocation = lmr.getString(lmr.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
												String listCoverFilePath = SDICoverHelper.getListCoverFilenameForLocalReleaseId(this, releaseId, mDisplayDensity);
												File listCoverFile = new File(listCoverFilePath);
												String coverFilePath = SDICoverHelper.getCoverFilenameForLocalReleaseId(this, releaseId, mDisplayDensity);
												File coverFile = new File(coverFilePath);
												
												if(!listCoverFile.exists() || !coverFile.exists()){
													Bitmap bm = null;
													if(artlocation != null){
														release.setImage(artlocation);
														release.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
														bm = BitmapFactory.decodeFile(artlocation);
													}
													if(bm != null){
														FileOutputStream fos;
						
														int toWidth = SDICoverHelper.getListCoverSize(mDisplayDensity);											
														Bitmap sizedBitmap = Bitmap.createScaledBitmap(bm, toWidth, toWidth, false);
														if(sizedBitmap != null){
															try {
																fos = new FileOutputStream(listCoverFilePath);
																if(!shouldStop.get()) {
																	sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
																}
																fos.close();
																release.setImage(listCoverFilePath);
															} catch (IOException e1) {
																e1.printStackTrace();
															}
														}
						
														toWidth = SDICoverHelper.getCoverSize(mDisplayDensity);
														sizedBitmap = Bitmap.createScaledBitmap(bm, toWidth, toWidth, false);
														if(sizedBitmap != null){
															try {
																fos = new FileOutputStream(coverFilePath);
																if(!shouldStop.get()) {
																	sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
																}
																fos.close();
																release.setImage(coverFilePath);
															} catch (IOException e1) {
																e1.printStackTrace();
															}
														}
													}
												}
								        	}
										}
									} finally {
										if(lmr !=null && !lmr.isClosed()){
											lmr.close();
										}
									}
								}
								
								if(-1 != releaseId && !shouldStop.get()){
									SDIArtist artist = new SDIArtist();
			        				artist.setIsDownloadedFlag(1);
			        				artist.setArtistType(SDIArtist.ARTIST_TYPE_LOCAL);
			        				artist.setName(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			        				artist.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			        				sdCardArtistIds.add(artist.getSdiId());
			        				
			        				Cursor ac = null;
			        				try{
			        					// Counts every MediaStore audio row with this artist id,
			        					// without the IS_MUSIC and folder filters of the main
			        					// query, so it can be higher than the number of tracks
			        					// imported for the artist.
			        					ac = createQueryForArtistSongs(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));

			        					if(ac != null && ac.moveToFirst()){
			        						artist.setTrackCount(ac.getCount());
			        					}
			        				} finally {
			        					if(ac != null && !ac.isClosed()){
			        						ac.close();
				        				}
			        				}
			        				
			        				if (!SDIArtist.isArtistLocal(mDbHelper.getReadableDatabase(), artist.getSdiId(), SDIArtist.ARTIST_TYPE_LOCAL) && !shouldStop.get()) {
										artistId = artist.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
			        				} else {
										artistId = SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),artist.getSdiId(), SDIArtist.ARTIST_TYPE_LOCAL);
										artist.set_id(artistId);
										artist.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
			        				}
			        				
									if(-1 != artistId && !shouldStop.get()){
										SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
					        			releaseArtist.setArtistId(artistId);
					        			releaseArtist.setReleaseId(releaseId);
					        			if(!SDIReleaseArtist.isReleaseArtistLocal(mDbHelper.getReadableDatabase(), releaseId, artistId)){
						        			releaseArtist.save(mDbHelper.getWritableDatabase(), (SDIApplication) getApplication());
					        			}
					        			
										Cursor ras = null;
										try {
											ras = SDIReleaseArtist.getArtistsForRelease(mDbHelper.getReadableDatabase(), releaseId);
											// Release has multiple artists
											if(ras != null && !shouldStop.get() && ras.moveToFirst() && ras.getCount() > 1){
												release.setHasMultipleArtistsFlag(1);
												release.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
												SDIReleaseArtist.deleteForRelease(mDbHelper.getWritableDatabase(), releaseId, (SDIApplication) getApplication());
								    			
												SDIReleaseArtist variousArtistsReleaseArtist = new SDIReleaseArtist();
												variousArtistsReleaseArtist.setArtistId(SDIArtist.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), SDIConstants.SDI_VARIOUS_ARTISTS_ID, SDIArtist.ARTIST_TYPE_7DI));
												variousArtistsReleaseArtist.setReleaseId(releaseId);
						    					if(!SDIReleaseArtist.isReleaseArtistLocal(mDbHelper.getReadableDatabase(), releaseId, artistId) && !shouldStop.get()){
						    						variousArtistsReleaseArtist.save(mDbHelper.getWritableDatabase(), (SDIApplication) getApplication());
						    					}
											}
										} finally {
											if(ras != null){
												ras.close();
											}
											ras = null;
										}
										
					        			
					        			SDITrack track = new SDITrack();
					        			track.setTrackType(SDITrack.TRACK_TYPE_LOCAL);
						        		track.setSdiId(lmc.getLong(lmc.getColumnIndex(MediaStore.Audio.Media._ID)));
					        			track.setReleaseId(releaseId);
					        			track.setTitle(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.TITLE)));
						        		track.setTrackNumber(lmc.getInt(lmc.getColumnIndex(MediaStore.Audio.Media.TRACK)));
					        			File f = new File(lmc.getString(lmc.getColumnIndex(MediaStore.Audio.Media.DATA)));
					        			if(f != null && !shouldStop.get()) {
					        				if(f.exists()){
					        					track.setDownloadDate(f.lastModified());
					        					track.setSize(f.length());
					        				}
					        			}
					        			// Recorded before the save, so a song whose save fails is
					        			// still treated as present by the cleanup.
					        			sdCardSongIds.add(track.getSdiId());
					        			if (!SDITrack.isTrackLocal(mDbHelper.getReadableDatabase(), track.getSdiId(), SDITrack.TRACK_TYPE_LOCAL)) {
											trackId = track.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
										} else {
											trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(),track.getSdiId(), SDITrack.TRACK_TYPE_LOCAL);
											track.set_id(trackId);
											track.update(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
										}
					        			
										SDITrackArtist trackArtist = new SDITrackArtist();
					        			trackArtist.setArtistId(artistId);
					        			trackArtist.setTrackId(trackId);
					        			if(!SDITrackArtist.isTrackArtistLocal(mDbHelper.getReadableDatabase(), trackId, artistId)){
					        				trackArtist.save(mDbHelper.getWritableDatabase(),(SDIApplication)getApplication());
					        			}
									}
								}
		        			}
		        		}
		        		lmc.moveToNext();
		        		tracksProcessed++;
		        		// tracksProcessed counts every cursor row, skipped ones included: 25 rows
		        		// broadcast after the 10th and the 20th.
		        		if((tracksProcessed % 10) == 0 && !shouldStop.get()){
					    	Intent intent = new Intent (LOCKER_ACTION_PAGE_PROCESSED);
					    	sendBroadcast(intent);
		        		}
		        	}
	        	}
	        	
	        	Log.i("SDI","Clean up SD card music...");
	        	if(!shouldStop.get()){
	        		// Cleanup Phase, remove all releases, artists and tracks from the models that were previously present but can no longer be found on the file system
	        		Cursor releasesCursor = null;
		        	try{
		        		releasesCursor = SDIRelease.getAllReleasesSdiIdByType(mDbHelper.getReadableDatabase(), SDIRelease.RELEASE_TYPE_LOCAL);
		        		if(releasesCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!releasesCursor.isAfterLast()){
		        				// Vector.contains compares Long values with equals, so the long
		        				// read from the cursor is boxed and matched by value.
		        				if(!sdCardAlbumIds.contains(releasesCursor.getLong(releasesCursor.getColumnIndex("sdiid")))){
		        					idToRemove = releasesCursor.getLong(releasesCursor.getColumnIndex("_id"));
		        					SDIReleaseArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
			        				SDIRelease.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				releasesCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
						if(releasesCursor != null && !releasesCursor.isClosed()){
							releasesCursor.close();
						}
					}
		        	releasesCursor = null;
		        	Cursor artistsCursor = null;
		        	try{
		        		artistsCursor = SDIArtist.getAllArtistsSdiIdByType(mDbHelper.getReadableDatabase(), SDIArtist.ARTIST_TYPE_LOCAL);
		        		if(artistsCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!artistsCursor.isAfterLast()){
		        				if(!sdCardArtistIds.contains(artistsCursor.getLong(artistsCursor.getColumnIndex("sdiid")))){
		        					idToRemove = artistsCursor.getLong(artistsCursor.getColumnIndex("_id"));
		        					SDITrackArtist.deleteForArtist(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        					SDIReleaseArtist.deleteForArtist(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
			        				SDIArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				artistsCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
		        		if(artistsCursor != null && !artistsCursor.isClosed()){
		        			artistsCursor.close();
		        		}
		        	}
		        	artistsCursor = null;
		        	Cursor tracksCursor = null;
		        	try{
		        		tracksCursor = SDITrack.getAllTracksTitleSdiIdByType(mDbHelper.getReadableDatabase(), SDITrack.TRACK_TYPE_LOCAL);
		        		if(tracksCursor.moveToFirst()){
		        			Long idToRemove;
		        			while(!tracksCursor.isAfterLast()){
		        				if(!sdCardSongIds.contains(tracksCursor.getLong(tracksCursor.getColumnIndex("sdiid")))){
		        					idToRemove = tracksCursor.getLong(tracksCursor.getColumnIndex("_id"));
		        					SDITrackArtist.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        					SDITrack.delete(mDbHelper.getWritableDatabase(), idToRemove, (SDIApplication)getApplication());
		        				}
		        				tracksCursor.moveToNext();
		        			}
		        		}
		        	}
		        	finally{
		        		if(tracksCursor != null && !tracksCursor.isClosed()){
		        			tracksCursor.close();
		        		}
		        	}
		        	tracksCursor = null;
		        	
		        	Log.i("SDI","Completed updating SD card music...");
		        	
		            // Send notification that import has finished
		            if(!shouldStop.get()){
				    	Intent intent = new Intent (LOCKER_ACTION_FINISHED);
				    	sendBroadcast(intent);
		            }
	        	}
        	}
        } catch (SQLiteException e) {
        	return;
        } finally {
        	if(lmc != null && !lmc.isClosed()){
        		lmc.close();
        	}
        	lmc = null;

			// Update the current state of the service status
			mUpdateType = -1;
        	active.set(false);
        }
	}
	

	/**
	 * Same filter and columns as createQueryforMusicByAlbum, ordered by title instead, so songs of
	 * one album may be far apart and each song row handles its own release.
	 */
	private Cursor createQueryforMusic(){
		ContentResolver cr = getContentResolver();
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "+ MediaStore.Audio.Media.DATA +" NOT LIKE ?";
		String[] selectionArgs = new String[]{ "%" + this.getString(R.string.app_name) + File.separator + this.getString(R.string.track_folder_name) + "%"};
		String[] projection = new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK};
		String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
		return cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Returns at most the album's art path for the given MediaStore album id; callers must close
	 * the cursor and handle a null path.
	 */
	private Cursor createQueryForAlbum(long albumId){
		ContentResolver cr = getContentResolver();
		String selection = MediaStore.Audio.Albums._ID + "=?";
		String[] selectionArgs = new String[] { String.valueOf(albumId) };
		String[] projection = new String[]{ MediaStore.Audio.Albums.ALBUM_ART };
		return cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	/**
	 * Only the _ID column is needed, since callers use just the row count.
	 */
	private Cursor createQueryForArtistSongs(long artistId){
		ContentResolver cr = getContentResolver();
		String selection = MediaStore.Audio.Media.ARTIST_ID + "=?";
		String[] selectionArgs = new String[] { String.valueOf(artistId) };
		String[] projection = new String[]{ MediaStore.Audio.Media._ID };
		return cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
	}
}
