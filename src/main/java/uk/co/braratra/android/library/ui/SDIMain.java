/*
 * Runs the main library screen: a tab activity whose artists, albums, tracks and downloads tabs
 * are list views over database cursors, inside a view flipper that shows a no-card page, a login
 * page or the library. onCreate registers broadcast receivers, starts and binds the download and
 * player services, and builds the cursors and adapters through refreshCursorsForLists; the locker
 * update service is bound later, without being created by the bind. Context menus record the
 * chosen row in the mChosen fields, which applyMenuChoice and the QueueSongsForDownload task read
 * afterwards, so a menu must be populated before its choice runs. Login is a chain of AsyncTasks:
 * a request token and a signed credential check, an access token swap, an optional basket purchase
 * for a new account, then showAppropriateView. Service and broadcast callbacks requery the cursors
 * on the UI thread.
 */
package uk.co.braratra.android.library.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.SDICachedImageStore;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDIDownloadServiceListener;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIParsedOauthResponse;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIArtistAdapter;
import uk.co.braratra.android.library.ui.helper.SDIDownloadTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIReleaseAdapter;
import uk.co.braratra.android.library.ui.helper.SDITrackAdapter;

/**
 * Implements the download and player listener interfaces so the bound services can call back into
 * the activity; the two public getters near the end expose those services, or null before they
 * connect.
 */
public class SDIMain extends TabActivity implements SDIServiceBindingInterface, SDIDownloadServiceListener, SDIPlayerServiceListener {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tests VIEW_PREFS,
	 * VIEW_RELEASES, VIEW_TRACKS and VIEW_CREATE_ACCOUNT, while VIEW_PLAYER and VIEW_PLAYLIST only
	 * tag the launch.
	 */
	public static final int VIEW_PREFS = 0;
	public static final int VIEW_RELEASES = 1;
	public static final int VIEW_TRACKS = 2;
	public static final int VIEW_PLAYER = 3;
	public static final int VIEW_PLAYLIST = 4;
	public static final int VIEW_CREATE_ACCOUNT = 7;
	
	/**
	 * Result codes from child activities, all negative. REMOVED_TOKEN_CODE counts only for the
	 * prefs, releases and tracks requests, and ACCOUNT_CREATED only for VIEW_CREATE_ACCOUNT; the
	 * other handled codes apply whatever the request code.
	 */
	public static final int OBTAINED_TOKEN = -1;
	public static final int REMOVED_TOKEN_CODE = -2;
	public static final int VIEW_DOWNLOADS_CODE = -3;

	public static final int LOCKER_UPDATE = -4;
	public static final int REMOVED_FILES_CODE = -5;
	public static final int REMOVED_SDCARD = -6;
	public static final int ACCOUNT_CREATED = -7;

	/**
	 * Extra keys for the details the create-account screen returns; EMAIL also keys the remembered
	 * address in mSettings.
	 */
	public static final String EMAIL = "EMAIL";
	public static final String PASSWORD = "PASSWORD";
	
    /**
     * Selectors for what showDownloadDialog and queueTracksForDownload act on: every row of the
     * tracks list, one release, one artist or one track.
     */
    public static final int ALL = 0;

    public static final int RELEASE = 1;

    public static final int ARTIST = 2;

    public static final int TRACK = 3;
	
	/**
	 * Options menu ids. None of them equals a context menu id below, so a context item passes
	 * through the switch in onMenuItemSelected untouched and reaches super, which routes it on to
	 * onContextItemSelected.
	 */
	private static final int UPDATE_FROM_LOCKER_MENU_ID = 3;
	private static final int SETTINGS_MENU_ID = 1;
	private static final int GO_SHOP_MENU_ID = 4;

	private static final int PLAYLIST_MENU_ID = 29;

	/**
	 * Context menu id for a row of the downloads tab.
	 */
	private static final int REMOVE_FROM_QUEUE_ID = 28;
	
    /**
     * Context menu ids for artist, album and track rows, switched on in applyMenuChoice.
     */
    private static final int PLAY_TRACK_MENU_ID = 6;
    private static final int QUEUE_TRACK_MENU_ID = 7;
    private static final int DELETE_TRACK_MENU_ID = 8;
    private static final int DOWNLOAD_ALL_FOR_ARTIST_MENU_ID = 9;
    private static final int DOWNLOAD_ALL_FOR_RELEASE_MENU_ID = 10;
    private static final int DOWNLOAD_TRACK_MENU_ID = 11;
    private static final int SORT_MENU_ID = 12;
    private static final int DOWNLOAD_ALL_MENU_ID = 13;
    private static final int PLAY_ALL_FOR_ARTIST = 14;
    private static final int QUEUE_ALL_FOR_ARTIST = 15;
    private static final int PLAY_ALL_FOR_RELEASE = 16;
    private static final int QUEUE_ALL_FOR_RELEASE = 17;    

    // Downloads Menu Options
    private static final int RESTART_DOWNLOADING_MENU_ID = 23;
    private static final int CLEAR_DOWNLOAD_QUEUE_MENU_ID = 22;
    private static final int CLEAR_COMPLETED_DOWNLOAD_QUEUE_MENU_ID = 21;
    private static final int PAUSE_DOWNLOADING_MENU_ID = 24;

    /**
     * Opened in onCreate and closed in onDestroy; every cursor and entity lookup here goes through
     * it.
     */
    private SDIDbHelper mDbHelper;
    /**
     * mSettings is the app's private named preference file (tokens, email, sort types, density,
     * version); mSharedPreferences is the default file holding the download prompt, local music
     * and instructions flags.
     */
    private SharedPreferences mSettings;
    private SharedPreferences mSharedPreferences;
    
    private TextView mErrorTextView;
    private TextView mForgotPasswordTextView;

    /**
     * Set in onServiceConnected and cleared on disconnect, so uses must allow for null until the
     * binding completes.
     */
    private SDIPlayerService mPlayerService;
    
    /**
     * DENSITY_DEFAULT is the fallback until onCreate reads the real densityDpi.
     */
    private int displayDensity = DisplayMetrics.DENSITY_DEFAULT;

    /**
     * Cursors behind the four tabs, replaced by refreshCursorsForLists and the sort dialog and
     * requeried after downloads, deletes and locker updates. Columns are read by position
     * throughout; for tracks 0 is the id, 1 the sdi id, 2 the title and 7 the download date, where
     * 0 means the track is not on the phone.
     */
    private Cursor mTracks = null;
    private Cursor mReleases = null;
    private Cursor mArtists = null;
    private Cursor mDownloadTracks = null;

    /**
     * Sort keys saved as SONGS_SORT, ALBUMS_SORT and ARTISTS_SORT in mSettings;
     * refreshCursorsForLists and the sort dialog map each value to a query, with purchase date as
     * the default.
     */
    private String songsSortType = "SONGS_SORT_TYPE_PURCHASE_DATE";
    private String albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
    private String artistsSortType = "ARTISTS_SORT_TYPE_PURCHASE_DATE";
    
    /**
     * The track and release adapters are registered with the application-wide image store while in
     * use and removed before being replaced or on destroy, so the store holds only the current
     * ones.
     */
    private SDITrackAdapter mTracksAdapter = null;
    private SDIReleaseAdapter mReleasesAdapter = null;
    private SDIArtistAdapter mArtistsAdapter = null;
    private SDIDownloadTrackAdapter mDownloadTrackAdapter = null;

    private ListView mTrackListView = null;
    private ListView mReleaseListView = null;
    private ListView mArtistListView = null;
    private ListView mDownloadListView = null;

    /**
     * Now-playing strip; tapping it opens the player, and its visibility follows the player state
     * and whether storage is mounted.
     */
    private LinearLayout mPlayerInfoStrip = null;

    private LinearLayout mUpdatingLayout = null;
    
    private LinearLayout mRestartLayout = null;
    private Button mRestartUpdateButton = null;
    
    /**
     * The isBoundTo flags record that a bind was requested and guard the matching unbindService
     * calls.
     */
    private SDIDownloadService mDownloadService = null;
    boolean isBoundToDownloadService = false;
    
    /**
     * The row last picked by a click or context menu. The populate methods fill these before a
     * menu shows, and applyMenuChoice and QueueSongsForDownload read them after the choice; -1
     * means nothing chosen yet.
     */
    private long mChosenTrackId = -1;
    private long mChosenTrackSdiId = -1;
    private String mChosenTrackTitle = null;
    private long mChosenReleaseId = -1;
    private long mChosenReleaseSdiId = -1;
    private long mChosenArtistId = -1;
    private long mChosenArtistSdiId = -1;
    private long mChosenTrackDownloadDate = 0;
    private long mChosenDownloadTrackSdiId = -1;
    private int mChosenTrackType = 0;
    
    private SDILockerUpdateService mLockerUpdateService = null;
    boolean isBoundToLockerUpdateService = false;

    boolean isBoundToPlayerService = false;
    
    /**
     * Registered in onCreate only while null; onDestroy unregisters and clears each non-null one.
     */
    private BroadcastReceiver mUnmountReceiver = null;
    private BroadcastReceiver mMediaScannerReceiver = null;
    private BroadcastReceiver mLockerUpdateReceiver = null;
    
    /**
     * Shows the child chosen by showAppropriateView from SDCARD_VIEW, LOGIN_VIEW and MAIN_VIEW;
     * onPrepareOptionsMenu offers no items outside MAIN_VIEW.
     */
    private ViewFlipper viewFlipper = null;
    
    private LinearLayout noSDCardLayout = null;
    
    private TabHost tabhostLayout = null;
    
    /**
     * Kept as fields so onDestroy can dismiss a dialog a background task left open.
     */
    private ProgressDialog queueingSongsForDownloadDialog = null;
    private ProgressDialog authenticatingProgressDialog = null;
    
    /**
     * Request token obtained by SDigitalLogin and read by SwapAuthToken, so the swap depends on a
     * login having set it first.
     */
    private SDIParsedOauthResponse mRequestTokenResponse = null;
    
    private EditText emailAddressEditText = null;
    private EditText passwordEditText = null;
    private Button loginButton = null;
    private Button createAccountButton = null;
    
    final String mimetype = "text/html";
    final String encoding = "UTF-8";
    /**
     * Set after an account is created, so SwapAuthToken tries to stock the new locker.
     */
    private boolean mNewAccount = false;
    
    /**
     * Integers from the country's array resource, read by PopulateAccount as consecutive triples
     * of release id, track id and shop id.
     */
    private int[] sdiids = null;
    
    /**
     * Two-letter upper case country code worked out in SwapAuthToken and reused by PopulateAccount
     * for the basket calls.
     */
    private String countryCode = null;

    /**
     * Created while the activity is built on the main thread, so the runnables posted to it
     * (locker update start, local music check) run on the UI thread.
     */
    private final Handler handler = new Handler();
    
	/**
	 * Cached show_local_music_preference; onResume compares it with the stored value to decide
	 * whether to rebuild the cursors.
	 */
	private boolean mShowLocalMusic = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since a window feature cannot be requested once content
        // is set; it enables the title bar spinner that setProgressBarIndeterminateVisibility
        // drives.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	setContentView(R.layout.main);
    	
    	final int sdkVersion = Build.VERSION.SDK_INT;
    	
    	// The receivers go up first so storage and locker update broadcasts are caught while the
    	// rest of the screen is built.
    	registerExternalStorageListener();
    	registerLockerUpdatesListener();

    	noSDCardLayout = (LinearLayout)findViewById(R.id.no_sdcard_layout);
    	tabhostLayout = (TabHost)findViewById(android.R.id.tabhost);
    	mPlayerInfoStrip = (LinearLayout)findViewById(R.id.nowplaying);
    	
        viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
        
        // Analytics session opened here and closed in onDestroy.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        
		// Each service is started and bound; binding completes asynchronously, so mDownloadService
		// and mPlayerService stay null until their onServiceConnected runs.
		doBindDownloadService();
		
        doBindPlayerService();
        
        // The database helper has to exist before refreshCursorsForLists below, which queries
        // through it.
        mDbHelper = new SDIDbHelper(this);
        mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
        
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved sort types are restored before the first cursor build so the lists open in the
        // remembered order.
        songsSortType = mSettings.getString("SONGS_SORT", "SONGS_SORT_TYPE_PURCHASE_DATE");
        albumsSortType = mSettings.getString("ALBUMS_SORT", "ALBUMS_SORT_TYPE_PURCHASE_DATE");
        artistsSortType = mSettings.getString("ARTISTS_SORT", "ARTISTS_SORT_TYPE_PURCHASE_DATE");
        
        // The real density is stored in settings, handed to the shared image store, and later
        // passed to each SDIArtistAdapter.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayDensity = metrics.densityDpi;
        
        Editor settingsEditor = mSettings.edit();
        settingsEditor.putInt("DISPLAY_DENSITY", displayDensity);
        settingsEditor.commit();

        SDIApplication application = (SDIApplication)getApplication();
        application.getCachedReleaseImageStore().setDisplayDensity(displayDensity);
        
        // The installed version name is saved under VERSION; if the package lookup fails the
        // previous value stays.
        try {
			settingsEditor.putString("VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			settingsEditor.commit();
	      } 
	      catch (PackageManager.NameNotFoundException e){
	  }
        
        // Create account and login UI
        emailAddressEditText = (EditText)findViewById(R.id.email_edittext);
        // Prefills the address saved by onPause or by a successful login.
        emailAddressEditText.setText(mSettings.getString(EMAIL, ""));
        passwordEditText = (EditText)findViewById(R.id.password_edittext);
        loginButton = (Button)findViewById(R.id.login_button);
        createAccountButton = (Button)findViewById(R.id.create_account_button);
        mErrorTextView = (TextView)findViewById(R.id.error_textview);
        mForgotPasswordTextView = (TextView)findViewById(R.id.forgot_password_textview);
                
        emailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        
        // Both the button and the Enter key pass the two fields to login, which validates before
        // any network work starts.
        loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
            	login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
			}
		});
        
        passwordEditText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter logs in, so one press sends one request;
				// returning false lets the field still handle the key.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
				}
				return false;
			}
		});

        // The create-account screen answers with ACCOUNT_CREATED plus EMAIL and PASSWORD extras,
        // which onActivityResult uses to log in.
        createAccountButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SDIMain.this, SDICreateAccount.class);
				startActivityForResult(i, VIEW_CREATE_ACCOUNT);
			}
		});
        
        // Initialize tab elements
        final OnTabChangeListener updatingTabChangeListener = new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
                // The updating banner is hidden on the downloads tab and shown on the other tabs
                // only while the locker update service reports an update in progress.
                if(mUpdatingLayout != null)
                {
                	if(tabId.equals("DOWNLOADS_TAB"))
                	{
                		mUpdatingLayout.setVisibility(View.GONE);
                	}
                	else if(mLockerUpdateService != null && mLockerUpdateService.isUpdating())
                	{
                    	mUpdatingLayout.setVisibility(View.VISIBLE);
                	}
                }
			}
		};
        // This listener is replaced further down by one that delegates to it, so the banner logic
        // still runs on every tab change.
        tabhostLayout.setOnTabChangedListener(updatingTabChangeListener);
        
        mTrackListView = (ListView)findViewById(R.id.tracks);
        mReleaseListView = (ListView)findViewById(R.id.releases);
        mArtistListView = (ListView)findViewById(R.id.artists);
        mDownloadListView = (ListView)findViewById(R.id.downloads);
        
		// Read before the first cursor build so the queries include or leave out local music as
		// stored.
		mShowLocalMusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
		refreshCursorsForLists(false);
        
		mTrackListView.setOnItemClickListener(onTrackListClick);
        
        mReleaseListView.setOnItemClickListener(onReleaseListClick);
        
        mArtistListView.setOnItemClickListener(onArtistListClick);
        
        mDownloadListView.setOnItemClickListener(onDownloadTrackListClick);
        
        // One handler serves all four lists; onCreateContextMenu picks the populate method from
        // the current tab tag, not from the view.
        registerForContextMenu(mArtistListView);
        registerForContextMenu(mReleaseListView);
        registerForContextMenu(mTrackListView);
        registerForContextMenu(mDownloadListView);
        
        // Tabs are added in this order, so their indices are 0 artists, 1 albums, 2 tracks and 3
        // downloads; TRACKS_TAB_INDEX and DOWNLOADS_TAB_INDEX address tabs by these positions.
        TabHost.TabSpec spec = getTabHost().newTabSpec("ARTISTS_TAB");
        spec.setContent(R.id.artists);
        spec.setIndicator(getResources().getString(R.string.artists), getResources().getDrawable(R.drawable.artist));
        getTabHost().addTab(spec);
        spec = getTabHost().newTabSpec("ALBUMS_TAB");
        spec.setContent(R.id.releases);
        spec.setIndicator(getResources().getString(R.string.albums), getResources().getDrawable(R.drawable.release));
        getTabHost().addTab(spec);
        spec = getTabHost().newTabSpec("TRACKS_TAB");
        spec.setContent(R.id.tracks);
        spec.setIndicator(getResources().getString(R.string.tracks), getResources().getDrawable(R.drawable.song));
        getTabHost().addTab(spec);
        spec = getTabHost().newTabSpec("DOWNLOADS_TAB");
        spec.setContent(R.id.downloads);
        spec.setIndicator(getResources().getString(R.string.downloads), getResources().getDrawable(R.drawable.download_tab_icon));
        getTabHost().addTab(spec);
        
        // Tracks is the starting tab unless the launch names a download.
        getTabHost().setCurrentTab(SDIConstants.TRACKS_TAB_INDEX);
        
		if(getIntent().getExtras() != null)
		{
			// The sdidownloadtrack extra is only compared with -1; the scroll itself follows the
			// download service's current track, and downloadServiceConnection repeats it once the
			// service is available.
			long currentDownloadTrackSdiId = getIntent().getExtras().getLong("sdidownloadtrack", -1);
			if(-1 != currentDownloadTrackSdiId)
			{
				// A launch that names a current download opens the downloads tab.
				getTabHost().setCurrentTab(SDIConstants.DOWNLOADS_TAB_INDEX);
				moveDownloadListToShowCurrent();
			}
		}
		
        // Replaces the listener set above; it runs the banner logic and, on the downloads tab,
        // scrolls to the current download.
        getTabHost().setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updatingTabChangeListener.onTabChanged(tabId);
		        if(tabId.equals("DOWNLOADS_TAB"))
		        {
		           moveDownloadListToShowCurrent();
		        }
			}
		});
        
        mPlayerInfoStrip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(SDIMain.this, SDIPlayer.class); 
                startActivityForResult(intent, VIEW_PLAYER);	
			}
		});
        
        // Binding is asynchronous, so this check normally finds no service yet and hides the
        // strip; mPlayerServiceConnection repeats it once connected.
        if(mPlayerService != null && mPlayerService.getCurrentTrack() != null)
        {
        	trackPlaying(mPlayerService.getCurrentTrackId());
        }
        else
        {
        	mPlayerInfoStrip.setVisibility(View.GONE);
        }

		// Without mounted external storage the tabs and strip are hidden for the no-card page, and
		// showAppropriateView then flips to SDCARD_VIEW.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
			tabhostLayout.setVisibility(View.GONE);
			mPlayerInfoStrip.setVisibility(View.GONE);
			noSDCardLayout.setVisibility(View.VISIBLE);
        }
		else
		{
			noSDCardLayout.setVisibility(View.GONE);
		}
		
		// false skips the post-login work, so only the flipper child is chosen.
		showAppropriateView(false);     
    }

    @Override
    public void onPause()
    {
        // Saves the typed email only when non-empty, so a blank field does not erase the
        // remembered address, plus the three sort types that onCreate and onResume read back.
        if(mSettings != null)
        {
	        Editor settingsEditor = mSettings.edit();

	        if(emailAddressEditText.getText().toString() != null && emailAddressEditText.getText().toString().length() != 0)
        	{
	        	settingsEditor.putString(EMAIL, emailAddressEditText.getText().toString());
	        }

        	settingsEditor.putString("SONGS_SORT", songsSortType);
        	settingsEditor.putString("ALBUMS_SORT", albumsSortType);
        	settingsEditor.putString("ARTISTS_SORT", artistsSortType);

        	settingsEditor.commit();
        }

        super.onPause();
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		
        // If the locker update service is bound, the spinner and banner show when it is
        // mid-update; otherwise it is bound without being started, and its connection callback
        // shows them if an update is running.
        if(mLockerUpdateService != null)
        {
            if(mLockerUpdateService.isUpdating())
            {
	            setProgressBarIndeterminateVisibility(true);
        	    addUpdatingToTabs();
            }
        }
        else
        {
        	doBindLockerUpdateService(false);
        }
        
		// Rebuilds every cursor only when the local music preference changed since it was last
		// seen, for example after switching it in settings.
		boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
		if(showLocalmusic != mShowLocalMusic)
		{
			mShowLocalMusic = showLocalmusic;
			refreshCursorsForLists(!showLocalmusic);
		}
		
		// With storage mounted the tabs come back; the strip shows only while the player is
		// actually playing, a stricter test than the current-track check in onCreate.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
			if(tabhostLayout != null)
			{
				tabhostLayout.setVisibility(View.VISIBLE);
			}
			if(noSDCardLayout != null)
			{
				noSDCardLayout.setVisibility(View.GONE);
			}
			if(mPlayerInfoStrip != null)
			{
				if(	mPlayerService != null 
					&& mPlayerService.getCurrentTrack() != null
					&& mPlayerService.isMediaPlayerPlaying()
				)
		        {
					mPlayerInfoStrip.setVisibility(View.VISIBLE);
		        }
				else
				{
					mPlayerInfoStrip.setVisibility(View.GONE);
				}
			}
        }
		
		// mSettings is recreated if missing before the sort types are read back.
		if(mSettings == null)
		{
        	mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
		}
		
        songsSortType = mSettings.getString("SONGS_SORT", "SONGS_SORT_TYPE_PURCHASE_DATE");
        albumsSortType = mSettings.getString("ALBUMS_SORT", "ALBUMS_SORT_TYPE_PURCHASE_DATE");
        artistsSortType = mSettings.getString("ARTISTS_SORT", "ARTISTS_SORT_TYPE_PURCHASE_DATE");
	}
	
    @Override
	public void onDestroy()
	{
    	// Dismisses any progress dialog a background task left open before the window goes away.
    	if(queueingSongsForDownloadDialog != null)
		{
			queueingSongsForDownloadDialog.dismiss();
		}

		if(authenticatingProgressDialog != null)
		{
			authenticatingProgressDialog.dismiss();
		}
		
		// The image store belongs to the application and outlives the activity, so the adapters
		// are unregistered here.
		if(mReleasesAdapter != null)
		{
			SDIApplication application = (SDIApplication)getApplication();
			application.getCachedReleaseImageStore().removeAdapter(mReleasesAdapter);
		}
		if(mTracksAdapter != null)
		{
			SDIApplication application = (SDIApplication)getApplication();
			application.getCachedReleaseImageStore().removeAdapter(mTracksAdapter);
		}
		
		if(mDbHelper != null) {
			mDbHelper.close();
		}
		
		// Listeners are removed before unbinding so the services stop calling into the destroyed
		// activity.
		if(mDownloadService != null) {
			mDownloadService.removeDownloadServiceListener(this);
		}
		
		if(mPlayerService != null) {
			mPlayerService.removePlayerListener(this);
		}

		doUnbindPlayerService();
		doUnbindLockerUpdateService();
		doUnbindDownloadService();

		if(mUnmountReceiver != null)
		{
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}

		if(mMediaScannerReceiver != null)
		{
			unregisterReceiver(mMediaScannerReceiver);
			mMediaScannerReceiver = null;
		}

		if(mLockerUpdateReceiver != null)
		{
			unregisterReceiver(mLockerUpdateReceiver);
			mLockerUpdateReceiver = null;
		}

		FlurryAgent.onEndSession(this);
		
        super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// A removed token reported by settings, releases or tracks requeries the lists, stops any
		// locker update and reruns showAppropriateView, which shows LOGIN_VIEW once ACCESS_TOKEN
		// is empty.
		if((   requestCode == VIEW_PREFS || requestCode == VIEW_RELEASES 
			|| requestCode == VIEW_TRACKS)
			&& resultCode == REMOVED_TOKEN_CODE
		)
		{
			mTracks.requery();
	        mArtists.requery();
	        mReleases.requery();
	        if(mLockerUpdateService != null)
	        {
	        	mLockerUpdateService.stopSelf();
	    		setProgressBarIndeterminateVisibility(false);
	        }
	        if(mSettings == null)
	        {
	        	mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
	        }
	        showAppropriateView(false);
		}
		else if(resultCode == VIEW_DOWNLOADS_CODE)
		{
			// Switches to the downloads tab, refreshes it and scrolls to the current download.
			getTabHost().setCurrentTab(SDIConstants.DOWNLOADS_TAB_INDEX);
			updateDownloadTrackList();
			moveDownloadListToShowCurrent();
		}
		else if(resultCode == LOCKER_UPDATE)
		{
	        // The spinner shows at once; when the update service is not bound, it is bound and the
	        // update start is posted.
	        setProgressBarIndeterminateVisibility(true);
			if(mLockerUpdateService == null)
            {
            	doBindLockerUpdateService(true);
            }
		}
		else if(resultCode == REMOVED_FILES_CODE)
		{
			// Files removed elsewhere only require the three library cursors to be requeried.
			mTracks.requery();
	        mArtists.requery();
	        mReleases.requery();
		}
		else if(resultCode == REMOVED_SDCARD)
		{
			// Storage removed while a child screen was open: the tabs and strip hide and the
			// no-card page shows.
			tabhostLayout.setVisibility(View.GONE);
			mPlayerInfoStrip.setVisibility(View.GONE);
			noSDCardLayout.setVisibility(View.VISIBLE);
		}
		else if(requestCode == VIEW_CREATE_ACCOUNT && resultCode == ACCOUNT_CREATED)
		{
            // Clears earlier errors, marks the account as new for SwapAuthToken, and logs in with
            // the returned details by way of the two fields.
            mErrorTextView.setText("");
            mErrorTextView.setVisibility(View.GONE);
            mForgotPasswordTextView.setText("");
            mForgotPasswordTextView.setVisibility(View.GONE);
		    mNewAccount = true;
		    Bundle loginDetails = data.getExtras();
		    final String email = loginDetails.getString(EMAIL);
		    final String password = loginDetails.getString(PASSWORD);
		    emailAddressEditText.setText(email);
		    passwordEditText.setText(password);
		    login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
		}
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        switch (item.getItemId()) {    
        case UPDATE_FROM_LOCKER_MENU_ID:
        	// Clears the restart footer first; an update is started here only when the service is
        	// not yet bound, through doBindLockerUpdateService(true).
        	removeRestartFooterFromLists();
            if(mLockerUpdateService == null)
            {
            	doBindLockerUpdateService(true);
            }
            
        	return true;
        case SETTINGS_MENU_ID:
            Intent i = new Intent(this, SDIPreferences.class);
            startActivityForResult(i, VIEW_PREFS);
        	return true;
        case GO_SHOP_MENU_ID:
            // Opens the shop address from resources in whichever app handles the VIEW action.
            i = new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.shop_url)));
    	    startActivity(i);
        	return true;

        case PLAYLIST_MENU_ID:
        	
        	// Opens the play queue only when the player holds at least one track; otherwise a
        	// toast says nothing is queued.
        	if(mPlayerService != null && mPlayerService.getPlaylist().size() > 0)
        	{
        		startActivityForResult(new Intent(this, SDIPlayQueue.class), VIEW_PLAYLIST);
        	}
        	else
        	{
        		Toast.makeText(this, getResources().getString(R.string.no_songs_queued), Toast.LENGTH_SHORT).show();
        	}
        	return true;
        case CLEAR_COMPLETED_DOWNLOAD_QUEUE_MENU_ID:
        	if(mDownloadService != null)
        	{
        		mDownloadService.clearCompleted();
        	}
        	return true;
        case CLEAR_DOWNLOAD_QUEUE_MENU_ID:
        	if(mDownloadService != null)
        	{
        		mDownloadService.clearDownloadQueue();
        	}
        	return true;
        case RESTART_DOWNLOADING_MENU_ID:
        	// Restarts downloading only when the service is bound and idle.
        	if(mDownloadService != null && !mDownloadService.isDownloading())
        	{
        		mDownloadService.startDownloading();
        	}
        	else
        	{
        		Toast.makeText(this, getResources().getString(R.string.already_downloading), Toast.LENGTH_SHORT).show();
        	}
        	return true;
        case PAUSE_DOWNLOADING_MENU_ID:
        	if(mDownloadService != null)
        	{
        		// Pausing works through the service's stop flag.
        		mDownloadService.setShouldStopFlag(true);
        	}
        	return true;
        case SORT_MENU_ID:
	    	// Preselects the current order for the open tab. Example: on the tracks tab with
	    	// SONGS_SORT_TYPE_DOWNLOAD_DATE the items are recently purchased, recently downloaded,
	    	// A to Z, so index becomes 1. If no sort type matches, index stays -1 and no item is
	    	// checked.
	    	String tag = getTabHost().getCurrentTabTag();
	        AlertDialog.Builder builder = new AlertDialog.Builder(SDIMain.this);
	        builder.setTitle(getResources().getString(R.string.sort_by));
	        int index = -1;
            Vector<String> items = new Vector<String>();
            for(int x = 0; x < getSortDialogItems().length; x++)
            {
                items.add(getSortDialogItems()[x]);
            }
            // Only has atoz, so select that one
            if(1 == items.size())
            {
                index = 0;
            }
            else if(tag.equals("TRACKS_TAB"))
	        {
        	    if(songsSortType.equals("SONGS_SORT_TYPE_ATOZ"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.atoz));
        	    }
        	    else if(songsSortType.equals("SONGS_SORT_TYPE_PURCHASE_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_purchased));
        	    }
        	    else if(songsSortType.equals("SONGS_SORT_TYPE_DOWNLOAD_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_downloaded));
        	    }
			}
	        else if(tag.equals("ALBUMS_TAB"))
			{
	            if(albumsSortType.equals("ALBUMS_SORT_TYPE_ATOZ"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.atoz));
        	    }
        	    else if(albumsSortType.equals("ALBUMS_SORT_TYPE_PURCHASE_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_purchased));
        	    }
        	    else if(albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_downloaded));
        	    }
			}
	        else if(tag.equals("ARTISTS_TAB"))
	        {
        	    if(artistsSortType.equals("ARTISTS_SORT_TYPE_ATOZ"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.atoz));
        	    }
        	    else if(artistsSortType.equals("ARTISTS_SORT_TYPE_PURCHASE_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_purchased));
        	    }
        	    else if(artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE"))
        	    {
        	        index = items.indexOf(getResources().getString(R.string.recently_downloaded));
        	    }
	        }
		
	        // On a choice both adapters leave the image store, the open tab gets a new cursor and
	        // adapter in that order, and both are added back, so the untouched adapter is
	        // registered again too.
	        builder.setSingleChoiceItems(getSortDialogItems(), index, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
			    	String tag = getTabHost().getCurrentTabTag();
			    	SDICachedImageStore imageStore = ((SDIApplication)getApplication()).getCachedReleaseImageStore();
			    	imageStore.removeAdapter(mTracksAdapter);
			    	imageStore.removeAdapter(mReleasesAdapter);
	                // The chosen label is matched against resource strings, so these labels and
	                // the ones getSortDialogItems builds must come from the same resources.
	                String orderBy = getSortDialogItems()[item];
			        if(orderBy.equals(getString(R.string.atoz)))
	                {
			        	if(tag.equals("TRACKS_TAB"))
			        	{
			        		// Each branch records the sort type that onPause saves, builds the
			        		// sorted cursor, lets the activity manage it and swaps in a new
			        		// adapter.
			        		songsSortType = "SONGS_SORT_TYPE_ATOZ";
			        		mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByTitle(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mTracks);
			        	    mTracksAdapter = new SDITrackAdapter(SDIMain.this, mTracks, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mTrackListView);
			        	    mTrackListView.setAdapter(mTracksAdapter);
					        mTracks.requery();
			        	}
			        	else if(tag.equals("ALBUMS_TAB"))
			        	{
			        		albumsSortType = "ALBUMS_SORT_TYPE_ATOZ";
			        		mReleases = SDIRelease.getAllReleasesTitleArtistNameByTitle(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mReleases);
			        	    mReleasesAdapter = new SDIReleaseAdapter(SDIMain.this, mReleases, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mReleaseListView);
			        	    mReleaseListView.setAdapter(mReleasesAdapter);
					        mReleases.requery();
			        	}
			        	else if(tag.equals("ARTISTS_TAB"))
			        	{
			        		artistsSortType = "ARTISTS_SORT_TYPE_ATOZ";
			        		mArtists = SDIArtist.getAllArtistsNameByName(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mArtists);
			        	    mArtistsAdapter = new SDIArtistAdapter(SDIMain.this, mArtists, displayDensity);
			        	    mArtistListView.setAdapter(mArtistsAdapter);
					        mArtists.requery();
			        	}
	                }
			        else if(orderBy.equals(getResources().getString(R.string.recently_downloaded)))
	                {
			        	if(tag.equals("TRACKS_TAB"))
			        	{
			        		songsSortType = "SONGS_SORT_TYPE_DOWNLOAD_DATE";
			        		mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByDownloadDateDesc(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mTracks);
			        	    mTracksAdapter = new SDITrackAdapter(SDIMain.this, mTracks, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mTrackListView);
			        	    mTrackListView.setAdapter(mTracksAdapter);
					        mTracks.requery();
			        	}
			        	else if(tag.equals("ALBUMS_TAB"))
			        	{
			        		albumsSortType = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE";
			        		mReleases = SDIRelease.getAllReleasesTitleArtistNameByDownloadDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mReleases);
			        	    mReleasesAdapter = new SDIReleaseAdapter(SDIMain.this, mReleases, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mReleaseListView);
			        	    mReleaseListView.setAdapter(mReleasesAdapter);
					        mReleases.requery();
			        	}
			        	else if(tag.equals("ARTISTS_TAB"))
			        	{
			        		artistsSortType = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE";
			        		mArtists = SDIArtist.getAllArtistsNameByDownloadDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mArtists);
			        	    mArtistsAdapter = new SDIArtistAdapter(SDIMain.this, mArtists, displayDensity);
			        	    mArtistListView.setAdapter(mArtistsAdapter);
					        mArtists.requery();
			        	}
	                }
			        else if(orderBy.equals(getResources().getString(R.string.recently_purchased)))
	                {
			        	if(tag.equals("TRACKS_TAB"))
			        	{
			        		songsSortType = "SONGS_SORT_TYPE_PURCHASE_DATE";
			        		mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByPurchaseDateDesc(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mTracks);
			        	    mTracksAdapter = new SDITrackAdapter(SDIMain.this, mTracks, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mTrackListView);
			        	    mTrackListView.setAdapter(mTracksAdapter);
					        mTracks.requery();
			        	}
			        	else if(tag.equals("ALBUMS_TAB"))
			        	{
			        		albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
			        		mReleases = SDIRelease.getAllReleasesTitleArtistNameByPurchaseDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mReleases);
			        	    mReleasesAdapter = new SDIReleaseAdapter(SDIMain.this, mReleases, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mReleaseListView);
			        	    mReleaseListView.setAdapter(mReleasesAdapter);
					        mReleases.requery();
			        	}
			        	else if(tag.equals("ARTISTS_TAB"))
			        	{
			        		artistsSortType = "ARTISTS_SORT_TYPE_PURCHASE_DATE";
			        		mArtists = SDIArtist.getAllArtistsNameByPurchaseDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
			        		startManagingCursor(mArtists);
			        	    mArtistsAdapter = new SDIArtistAdapter(SDIMain.this, mArtists, displayDensity);
			        	    mArtistListView.setAdapter(mArtistsAdapter);
					        mArtists.requery();
			        	}
	                }
			        imageStore.addAdapter(mTracksAdapter);
			        imageStore.addAdapter(mReleasesAdapter);
	                // Closes the dialog once the new order is in place.
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
        
            return true;
        case DOWNLOAD_ALL_MENU_ID:
        	// Download all either asks first or queues at once, depending on
        	// prompt_when_downloading, which the dialog's checkbox can switch off.
        	boolean promptDownload = mSharedPreferences.getBoolean("prompt_when_downloading", true);
        	
        	if(promptDownload)
        	{
        		showDownloadDialog(ALL, -1, false);
        	}
        	else
        	{
        		queueTracksForDownload(ALL, -1, 0);
        	}

        	return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Three sort labels for the library tabs in the order purchased, downloaded, A to Z, and only
     * A to Z for any other tab. The sort dialog calls this several times and indexes the result,
     * so the order must stay the same between calls.
     */
    public String[] getSortDialogItems()
    {
    	String tag = getTabHost().getCurrentTabTag();
    	String[] sortItems;
    	
    	if(tag.equals("TRACKS_TAB") || tag.equals("ALBUMS_TAB") || tag.equals("ARTISTS_TAB"))
    	{
        	sortItems = new String[] { getResources().getString(R.string.recently_purchased), 
        		               		   getResources().getString(R.string.recently_downloaded),
        		               		   getResources().getString(R.string.atoz) };
    	}
    	else
    	{
        	sortItems = new String[] { getResources().getString(R.string.atoz) };
    	}
    	
    	return sortItems;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Rebuilt every time the menu opens, so the items follow the current tab and download
    	// state.
    	menu.clear();
    	
    	// Outside the library view, returning true with no items leaves the menu empty.
    	if(viewFlipper.getDisplayedChild() != SDIConstants.MAIN_VIEW)
    	{
            return true;
    	}
    	else
    	{
            menu.add(0, PLAYLIST_MENU_ID, 0, R.string.play_queue).setIcon(R.drawable.playlist_menu_icon);
	        menu.add(0, SETTINGS_MENU_ID, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
	        menu.add(0, UPDATE_FROM_LOCKER_MENU_ID, 0, R.string.refresh).setIcon(R.drawable.refresh);
	        menu.add(0, GO_SHOP_MENU_ID, 0, R.string.shop).setIcon(R.drawable.shop);
        
	        String tag = getTabHost().getCurrentTabTag();
	        
	    	// The downloads tab swaps the library items for queue controls.
	    	if(tag.equals("DOWNLOADS_TAB"))
	    	{

	        	menu.clear();
	            menu.add(0, PLAYLIST_MENU_ID, 0, R.string.play_queue).setIcon(R.drawable.playlist_menu_icon);
		    	menu.add(0, CLEAR_DOWNLOAD_QUEUE_MENU_ID, 0, R.string.clear_all).setIcon(R.drawable.clear_all_downloads);
		    	menu.add(0, CLEAR_COMPLETED_DOWNLOAD_QUEUE_MENU_ID, 0, R.string.clear_completed).setIcon(R.drawable.clear_completed_downloads);

	    		// Pause while downloading, resume when tracks remain that have not succeeded, and
	    		// neither when the queue is done.
	    		if(mDownloadService.isDownloading())
		        {
			    	menu.add(0, PAUSE_DOWNLOADING_MENU_ID, 0, R.string.pause).setIcon(R.drawable.pause_downloads);
		        }
	    		else if(mDownloadService.queueHasDownloadTracksWhichAreNotSucceeded())
		        {
			    	menu.add(0, RESTART_DOWNLOADING_MENU_ID, 0, R.string.resume).setIcon(R.drawable.resume_downloads);
		        }		    	
	  
		    	menu.add(0, GO_SHOP_MENU_ID, 0, R.string.shop).setIcon(R.drawable.shop);
		        menu.add(0, SETTINGS_MENU_ID, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
		        menu.add(0, UPDATE_FROM_LOCKER_MENU_ID, 0, R.string.refresh).setIcon(R.drawable.refresh);
		    	
	    	}
	    	else
	    	{
		    	// Sort is always listed but enabled only on the three library tabs.
		    	if(tag.equals("TRACKS_TAB") || tag.equals("ALBUMS_TAB") || tag.equals("ARTISTS_TAB"))
		    	{
			    	menu.add(0, SORT_MENU_ID, 0, R.string.sort).setIcon(R.drawable.sort);
		    	}
		    	else
		    	{
		    		// Menu item, but can't sort
			    	menu.add(0, SORT_MENU_ID, 0, R.string.sort).setIcon(R.drawable.sort).setEnabled(false);		    		
		    	}
		
		    	// Download all stays disabled until the download service has connected.
		    	if(mDownloadService != null)
		        {
			    	menu.add(0, DOWNLOAD_ALL_MENU_ID, 0, R.string.download_all).setIcon(R.drawable.downloadall);
		        }
		    	else
		    	{
			    	menu.add(0, DOWNLOAD_ALL_MENU_ID, 0, R.string.download_all).setIcon(R.drawable.downloadall).setEnabled(false);	    		
		    	}
	    	}
	    	
            return super.onPrepareOptionsMenu(menu);
    	}
    }

    /**
     * Scrolls the downloads list to the row whose sdiid matches the service's current download. It
     * requeries the cursor and walks it; on a match it selects that position and jumps to the last
     * row, so the following moveToNext ends the loop. Example: a match at row 2 of 10 selects
     * position 2 and the loop stops after one more step.
     */
    private void moveDownloadListToShowCurrent()
    {
    	if(mDownloadService != null)
    	{
	    	if(mDownloadService.getCurrentDownloadTrackSdiId() != null)
	    	{
	    		long sdiId = mDownloadService.getCurrentDownloadTrackSdiId();
	    		
				mDownloadTracks.requery();
	            if(mDownloadTracks != null && mDownloadTracks.moveToFirst())
	            {
	            	while(!mDownloadTracks.isAfterLast())
	            	{
	            		if(sdiId == mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("sdiid")))
	                	{
	            			mDownloadListView.setSelection(mDownloadTracks.getPosition());
	            			mDownloadTracks.moveToLast();
	                	}
	            		mDownloadTracks.moveToNext();
	            	}				            		
	            }
	    	}
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The current tab decides which cursor the row position indexes, because the menu info
		// position is a row within that tab's list.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String tag = getTabHost().getCurrentTabTag();
        if(tag.equals("TRACKS_TAB"))
        {
        	populateTracksMenu(menu, v, acmi);
        }
        else if(tag.equals("ARTISTS_TAB"))
        {
        	populateArtistsMenu(menu, v, acmi);
        }
        else if(tag.equals("ALBUMS_TAB"))
        {
        	populateReleasesMenu(menu, v, acmi);
        }
        else if(tag.equals("DOWNLOADS_TAB"))
        {
        	populateDownloadsMenu(menu, v, acmi);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {    	
    	// applyMenuChoice returns true for the ids it handles; anything else goes to super.
    	return applyMenuChoice(item) || super.onContextItemSelected(item);
    }
    
    private void populateTracksMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
    {
    	// Records the row's id, sdi id, title, download date and type before building the menu. A
    	// non-zero download date offers play and queue, plus removal for TRACK_TYPE_7DI tracks; a
    	// zero date offers download and queue.
    	int position = acmi.position;
    	mTracks.moveToPosition(position);
    	mChosenTrackId = mTracks.getLong(0);
    	mChosenTrackSdiId = mTracks.getLong(1);
    	mChosenTrackTitle = mTracks.getString(2);
    	mChosenTrackDownloadDate = mTracks.getLong(7);
    	mChosenTrackType = mTracks.getInt(5);
    	
        menu.setHeaderTitle(mChosenTrackTitle);
        if(0 != mChosenTrackDownloadDate)
        {
        	menu.add(0, PLAY_TRACK_MENU_ID, 0, R.string.play);
	    	menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);
	    	if(mChosenTrackType == SDITrack.TRACK_TYPE_7DI)
	    	{
	    		menu.add(0, DELETE_TRACK_MENU_ID, 0, R.string.remove_from_phone);
	    	}
        }
        else
        {
        	menu.add(0, DOWNLOAD_TRACK_MENU_ID, 0, R.string.download);
	    	menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);
        }
    }
    
    /**
     * Artist rows hold the id in column 0, the name in 1 and the sdi id in 2; an isdownloadedflag
     * of 1 offers play, any other value download, and queue is offered either way.
     */
    private void populateArtistsMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
    {
    	int position = acmi.position;
    	mArtists.moveToPosition(position);
    	mChosenArtistId = mArtists.getLong(0);
    	mChosenArtistSdiId = mArtists.getLong(2);
    	
        menu.setHeaderTitle(mArtists.getString(1));
        if(1 == mArtists.getInt(mArtists.getColumnIndex("isdownloadedflag")))
        {
        	menu.add(0, PLAY_ALL_FOR_ARTIST, 0, R.string.play);
        }
        else
        {
        	menu.add(0, DOWNLOAD_ALL_FOR_ARTIST_MENU_ID, 0, R.string.download);
        } 
        menu.add(0, QUEUE_ALL_FOR_ARTIST, 0, R.string.add_to_play_queue);
    }
    
    /**
     * Release rows hold the title in column 0, the id in 3 and the sdi id in 4, with the same
     * play-or-download choice as artists.
     */
    private void populateReleasesMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
    {
    	int position = acmi.position;
    	mReleases.moveToPosition(position);
    	mChosenReleaseId = mReleases.getLong(3);
    	mChosenReleaseSdiId = mReleases.getLong(4);
    	
        menu.setHeaderTitle(mReleases.getString(0));
        if(1 == mReleases.getInt(mReleases.getColumnIndex("isdownloadedflag")))
        {
        	menu.add(0, PLAY_ALL_FOR_RELEASE, 0, R.string.play);
        }
        else
        {
        	menu.add(0, DOWNLOAD_ALL_FOR_RELEASE_MENU_ID, 0, R.string.download);
        }
        menu.add(0, QUEUE_ALL_FOR_RELEASE, 0, R.string.add_to_play_queue);
    }
    
    /**
     * Only the sdi id is kept, since removal from the download queue is keyed by it.
     */
    private void populateDownloadsMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
    {
    	mDownloadTracks.moveToPosition(acmi.position);
    	mChosenDownloadTrackSdiId = mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("sdiid"));
    	menu.add(0, REMOVE_FROM_QUEUE_ID, 0, R.string.remove_track_from_queue);
    }
    
    /**
     * Acts on a context menu choice using the row saved by the populate methods. Handled ids
     * return true; REMOVE_FROM_QUEUE_ID and unknown ids return false, so onContextItemSelected
     * also hands them to super.
     */
    private boolean applyMenuChoice(MenuItem item)
    {
    	// Read once per choice; when true, download requests go through showDownloadDialog instead
    	// of straight into the service.
    	boolean promptDownload = mSharedPreferences.getBoolean("prompt_when_downloading", true);

        switch (item.getItemId()) {
        case DELETE_TRACK_MENU_ID:
        	// For an existing file, the release's and each track artist's downloaded flags are
        	// cleared and the track's download date is zeroed before the file is deleted; if a
        	// database call throws SQLiteException the delete is skipped and a toast asks to try
        	// again.
        	String filename = SDITrackHelper.getTrackFilename(this, mChosenTrackTitle, mChosenTrackId, mChosenTrackSdiId, mChosenTrackType);
        	if(filename != null && 0 != filename.length())
            {
                File trackToDelete = new File(filename);
                if (trackToDelete.exists()) 
                {
                	long releaseId = SDITrack.getById(mChosenTrackId, mDbHelper.getReadableDatabase()).getReleaseId();
                	SDIRelease release = SDIRelease.getById(releaseId, mDbHelper.getReadableDatabase());
                	release.setIsDownloadedFlag(0);
                	try {
                    	release.updateInNewThread(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());	                    	
                    	Cursor trackArtists = SDITrackArtist.getArtistsForTrack(mDbHelper.getReadableDatabase(), mChosenTrackId);
                    	if(trackArtists != null && (0 != trackArtists.getCount())) 
                		{
                			startManagingCursor(trackArtists);
                			trackArtists.moveToFirst();
                			while (!trackArtists.isAfterLast()) {
                				SDIArtist artist = SDIArtist.getById(trackArtists.getLong(0), mDbHelper.getReadableDatabase());
                				artist.setIsDownloadedFlag(0);
                				artist.updateInNewThread(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
                    			trackArtists.moveToNext();
                    		}
                		}
                    	SDITrack track = SDITrack.getById(mChosenTrackId, mDbHelper.getReadableDatabase());
                    	track.setDownloadDate(0);
                    	track.update(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
                    	
                    	trackToDelete.delete();
                	}
                	catch (SQLiteException e)
                	{
                		Toast.makeText(this, getResources().getString(R.string.delete_failed_try_again), Toast.LENGTH_SHORT).show();
                	}

                }
                
                // Reset the download state if the track is in the download queue
                if(mDownloadService != null && mDownloadService.isInQueue(mChosenTrackSdiId))
                {
                	SDIDownloadTrack downloadTrack = mDownloadService.getDownloadTrackFromQueue(mChosenTrackSdiId);
                    // DOWNLOAD_STATUS_NEW resets the queued entry before it is taken out of the
                    // queue below.
                    downloadTrack.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_NEW);		                        	
                }
            	// The lists are requeried whether or not a file existed, and the entry leaves the
            	// download queue last.
            	mTracks.requery();
            	mReleases.requery();
            	mArtists.requery();
                if(mDownloadService != null) {
                	mDownloadService.removeDownloadFromQueue(mChosenTrackSdiId);
                }
            }
        	else
        	{
        		// No file name for the track, so just clear its download date
            	SDITrack track = SDITrack.getById(mChosenTrackId, mDbHelper.getReadableDatabase());
            	track.setDownloadDate(0);
            	track.updateInNewThread(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
        	}
            
            return true;
        case PLAY_TRACK_MENU_ID:
        	// Playing loads the whole tracks list into the player and starts at the chosen row.
        	loadUpTrackListTracks();
            
            return true;
        case DOWNLOAD_TRACK_MENU_ID:
            if(promptDownload)
        	{
        		showDownloadDialog(TRACK, mChosenTrackSdiId, false);
        	}
        	else
        	{
                // Without the prompt the track goes straight into the download queue, with false
                // so it is not added to the play queue when it finishes.
                mDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, false);
                mDownloadService.refreshDownloadQueue();
        	}
            mTracks.requery();
            
            return true;
        case QUEUE_TRACK_MENU_ID:
        	// A downloaded track joins the play queue now; an undownloaded one is downloaded with
        	// shouldQueue true, and downloadFinished appends it to the play queue when it arrives.
        	if(0 != mChosenTrackDownloadDate)
        	{
            	queueTrack(mChosenTrackId);
        	}
        	else
        	{
                if(promptDownload)
            	{
            		showDownloadDialog(TRACK, mChosenTrackSdiId, true);
            	}
            	else
            	{
                    mDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, true);
                    mDownloadService.refreshDownloadQueue();
            	}
        	}
            mTracks.requery();
            
            return true;
        case DOWNLOAD_ALL_FOR_ARTIST_MENU_ID:
            if(promptDownload)
        	{
        		showDownloadDialog(ARTIST, mChosenArtistSdiId, false);
        	}
        	else
        	{
        		queueTracksForDownload(ARTIST, mChosenArtistSdiId, 0);
            }
        	
            return true;
        case PLAY_ALL_FOR_ARTIST:
        	// The first downloaded track replaces the play queue through playTrack and later ones
        	// are appended, in the order of the artist's track cursor; the player opens only if at
        	// least one was downloaded. Example: download dates 0, t, t play the second track and
        	// queue the third.
        	long artistPlayAllId = mChosenArtistId;
        	Cursor trackPlayAllArtistsC = SDITrackArtist.getAllTracksByArtist(mDbHelper.getReadableDatabase(), artistPlayAllId);
	    	startManagingCursor(trackPlayAllArtistsC);
            if(trackPlayAllArtistsC.moveToFirst())
            {
                boolean foundAvailableArtistTrack = false;
                int artistTrackPosition = 0;
                while(!trackPlayAllArtistsC.isAfterLast())
                {
                	long trackId = trackPlayAllArtistsC.getLong(1);
                    Cursor track = SDITrack.getTrackSdiIdTitleDownloadDate(mDbHelper.getReadableDatabase(), trackId);
                    startManagingCursor(track);
                    track.moveToFirst();
            		
            		if(0 != track.getLong(3))
                    {
                    	if(!foundAvailableArtistTrack)
                    	{
                    		playTrack(track.getLong(track.getColumnIndex("_id")));
                    	}
                    	else
                    	{
                    		queueTrack(track.getLong(track.getColumnIndex("_id")));
                    	}
                    	foundAvailableArtistTrack = true;
                    	artistTrackPosition++;
                    }
                    
                	trackPlayAllArtistsC.moveToNext();
                }
                if(foundAvailableArtistTrack)
                {
                    Intent intent = new Intent(this, SDIPlayer.class); 
                    startActivityForResult(intent, VIEW_PLAYER);
                }
            }
            
            return true;
        case QUEUE_ALL_FOR_ARTIST:
            // If the artist is downloaded then queue its tracks, otherwise offer to download them
            if(0 != SDIArtist.getById(mChosenArtistId, mDbHelper.getReadableDatabase()).getIsDownloadedFlag())
        	{

            	Cursor ats = SDITrack.getTracksForArtist(mDbHelper.getReadableDatabase(), mChosenArtistId);
    			startManagingCursor(ats);
    			if(ats.moveToFirst())
    			{
                	// Sized from the row count and filled by cursor position, so index i holds row
                	// i.
                	long[] trackIds = new long[ats.getCount()];
    				while(!ats.isAfterLast())
                	{
                    	trackIds[ats.getPosition()] = ats.getLong(ats.getColumnIndex("_id"));
                    	ats.moveToNext();
                	}
                	queueTracksInPlayQueue(trackIds);
    			}
        	}
            else
            {
            	if(promptDownload)
            	{
            		showDownloadDialog(ARTIST, mChosenArtistSdiId, true);
            	}
            	else
            	{
            		queueTracksForDownload(ARTIST, mChosenArtistSdiId, 1);
            	}
            }
            
            return true;
        case DOWNLOAD_ALL_FOR_RELEASE_MENU_ID:
            if(promptDownload)
        	{
        		showDownloadDialog(RELEASE, mChosenReleaseSdiId, false);
        	}
        	else
        	{
        		queueTracksForDownload(RELEASE, mChosenReleaseSdiId, 0);
        	}
            
            return true;
        case PLAY_ALL_FOR_RELEASE:
        	// Same pattern as the artist case, reading the release's tracks directly, with the id
        	// in column 0 and the download date in column 7.
        	long releasePlayAllId = mChosenReleaseId;
        	Cursor tracksPlayAllReleaseC = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), releasePlayAllId);
	    	startManagingCursor(tracksPlayAllReleaseC);
            if(tracksPlayAllReleaseC.moveToFirst())
            {
                boolean foundAvailableReleaseTrack = false;
                int releaseTrackPosition = 0;
                while(!tracksPlayAllReleaseC.isAfterLast())
                {
                	if(0 != tracksPlayAllReleaseC.getLong(7))
                    {
                    	if(!foundAvailableReleaseTrack)
                    	{
                    		playTrack(tracksPlayAllReleaseC.getLong(0));
                    	}
                    	else
                    	{
                    		queueTrack(tracksPlayAllReleaseC.getLong(0));
                    	}
                    	foundAvailableReleaseTrack = true;
                    	releaseTrackPosition++;
                    }
                    
                	tracksPlayAllReleaseC.moveToNext();
                }
                if(foundAvailableReleaseTrack)
                {
                    Intent intent = new Intent(this, SDIPlayer.class); 
                    startActivityForResult(intent, VIEW_PLAYER);
                }
            }
            
            return true;
        case QUEUE_ALL_FOR_RELEASE:
            // If the release is downloaded then queue its tracks, otherwise offer to download them
            if(0 != SDIRelease.getById(mChosenReleaseId, mDbHelper.getReadableDatabase()).getIsDownloadedFlag())
        	{
            	Cursor rts = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), mChosenReleaseId);
    			startManagingCursor(rts);
    			if(rts.moveToFirst())
    			{
                	long[] trackIds = new long[rts.getCount()];
    				while(!rts.isAfterLast())
                	{
                    	trackIds[rts.getPosition()] = rts.getLong(rts.getColumnIndex("_id"));
                    	rts.moveToNext();
                	}
                	queueTracksInPlayQueue(trackIds);
    			}
        	}
            else
            {
            	if(promptDownload)
            	{
            		showDownloadDialog(RELEASE, mChosenReleaseSdiId, true);
            	}
            	else
            	{
            		queueTracksForDownload(RELEASE, mChosenReleaseSdiId, 1);
            	}
            }
            
            return true;
        // This case has no return of its own, so control leaves the switch and reaches return
        // false.
        case REMOVE_FROM_QUEUE_ID:
        	if(mDownloadService != null)
            {
                mDownloadService.removeDownloadFromQueue(mChosenDownloadTrackSdiId);
            }
        }
        
        return false;		
    }
    
    /**
     * Replaces the player queue with every downloaded row of the tracks cursor, in list order, and
     * starts at the chosen track. Rows with download date 0 are skipped without taking a position.
     * Example: rows A (0), B (t), C (t) with C chosen give B at 0 and C at 1, qposition 1 and a
     * final size of 2; if the chosen row is not downloaded, play starts at 0.
     */
    public void loadUpTrackListTracks()
    {
        long selectedTrackId = mChosenTrackId;
        
        // The full row count serves as a first size; it is cut to the number actually added after
        // the player starts.
        mPlayerService.setQueueSize(mTracks.getCount());
        int position = 0;
        int qposition = 0;
        mTracks.moveToFirst();
        while(!mTracks.isAfterLast())
        {
        	if(0 != mTracks.getLong(7))
        	{
        		if(mTracks.getLong(0) == selectedTrackId)
        		{
        			qposition = position;
        		}
                // Arguments are id, position, sdi id, type, release id from column 3, title,
                // artists from column 9, download date and release sdi id from column 4, matching
                // the values loadUpDownloadTracks passes.
                mPlayerService.addTrackWithPosition(mTracks.getLong(0), position, mTracks.getLong(1), mTracks.getInt(5), mTracks.getLong(3), mTracks.getString(2), mTracks.getString(9), mTracks.getLong(7), mTracks.getLong(4));
                position++;
        	}
        	mTracks.moveToNext();
        }
        mPlayerService.setQueuePosition(qposition);
        mPlayerService.startPlayer();
        mPlayerService.setQueueSize(position);
        Intent i = new Intent(this, SDIPlayer.class);
		startActivityForResult(i, VIEW_PLAYER);
    }
    
    /**
     * Same as loadUpTrackListTracks for the downloads cursor and its order: only rows in
     * DOWNLOAD_STATUS_SUCCESS with a non-zero downlaoddate enter the queue, type goes in as 0, and
     * the release id and its sdi id are looked up per row from the track.
     */
    public void loadUpDownloadTracks(long selectedTrackId)
    {
        mPlayerService.setQueueSize(mDownloadTracks.getCount());
        int position = 0;
        int qposition = 0;
        mDownloadTracks.moveToFirst();
        while(!mDownloadTracks.isAfterLast())
    	{
    		if(mDownloadTracks.getInt(mDownloadTracks.getColumnIndex("downloadstate")) == SDIDownloadTrack.DOWNLOAD_STATUS_SUCCESS
    			&& mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("downlaoddate")) != 0
    		)
    		{
    			if(mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")) == selectedTrackId)
        		{
        			qposition = position;
        		}
    			long releaseId = SDITrack.getById(mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")), mDbHelper.getReadableDatabase()).getReleaseId();
            	mPlayerService.addTrackWithPosition(mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")), position, mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("sdiid")), 0, releaseId,
            								 mDownloadTracks.getString(mDownloadTracks.getColumnIndex("title")),
            								 mDownloadTracks.getString(mDownloadTracks.getColumnIndex("artists")),
            								 mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("downlaoddate")),
            								 SDIRelease.getById(releaseId, mDbHelper.getReadableDatabase()).getSdiId());
                
                position++;
    		}
    		mDownloadTracks.moveToNext();
    	}
    	mPlayerService.setQueuePosition(qposition);
        mPlayerService.startPlayer();
        mPlayerService.setQueueSize(position);
    	Intent i = new Intent(this, SDIPlayer.class);
		startActivityForResult(i, VIEW_PLAYER);
    }
    
    /**
     * Pushes the service's current percentage into the adapter, then requeries on the UI thread so
     * the rows redraw; service callbacks call this from other threads.
     */
    public void updateDownloadTrackList()
    {
    	if(mDownloadService != null)
    	{
    		mDownloadTrackAdapter.setCurrentDownloadPercentage(mDownloadService.getCurrentDownloadPercentage());
		
			runOnUiThread(new Runnable() {
				public void run() {
					mDownloadTracks.requery();
				}
			});	
    	}
    }

    /**
     * Opens the release list for the tapped artist, passing the row id from column 0 as sdiartist.
     */
    private OnItemClickListener onArtistListClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent i = new Intent(SDIMain.this, SDIReleaseList.class);            
            
            mArtists.moveToPosition(position);
            i.putExtra("sdiartist", mArtists.getLong(0));
            startActivityForResult(i, VIEW_RELEASES);
        }
    };
    
    /**
     * Opens the track list for the tapped album, passing the release id from column 3 as
     * sdirelease.
     */
    private OnItemClickListener onReleaseListClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent i = new Intent(SDIMain.this, SDITrackList.class);            
            
            mReleases.moveToPosition(position);
            i.putExtra("sdirelease", mReleases.getLong(3));
            startActivityForResult(i, VIEW_TRACKS);
        }
    };

    /**
     * A tap on a downloaded track plays it; when it is already the current track the player opens
     * without rebuilding the queue. An undownloaded track not yet queued is offered or queued for
     * download, and one already queued switches to the downloads tab.
     */
    private OnItemClickListener onTrackListClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            mTracks.moveToPosition(position);
            mChosenTrackId = mTracks.getLong(0);
            mChosenTrackSdiId = mTracks.getLong(1);
            mChosenTrackTitle = mTracks.getString(2);
            mChosenTrackDownloadDate = mTracks.getLong(7); 
                        
            if(0 != mChosenTrackDownloadDate)
            {
               // If we're NOT still on the same track, then load up the
               // new track list and play
               if(mPlayerService != null)
               {
                   if(mPlayerService.getCurrentTrackId() != mTracks.getLong(0))
                   {
                       loadUpTrackListTracks();
                   }
                   else
                   {
                       Intent i = new Intent(SDIMain.this, SDIPlayer.class); 
                       startActivityForResult(i, VIEW_PLAYER);
                   }
               }
            }
            else {
				if (!mDownloadService.isInQueue(mChosenTrackSdiId)) {

					boolean promptDownload = mSharedPreferences
							.getBoolean("prompt_when_downloading", true);
					if (promptDownload) {
						showDownloadDialog(TRACK, mChosenTrackSdiId, false);
					} else {
						mDownloadService.addTrackToQueueWithSdiId(
								mChosenTrackId, mChosenTrackSdiId,
								mChosenTrackTitle, false);
						mDownloadService.refreshDownloadQueue();
						mTracks.requery();
					}
				} else {
					getTabHost().setCurrentTab(SDIConstants.DOWNLOADS_TAB_INDEX);
				}
            }
        }
    };    
    
    /**
     * A finished download plays, rebuilding the queue from the downloads list unless it is already
     * current, in which case paused playback resumes first. A row in any other state restarts the
     * downloader when idle.
     */
    private OnItemClickListener onDownloadTrackListClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	mDownloadTracks.moveToPosition(position);
        	long downloadTrackId = mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid"));
        	
        	if(mDownloadTracks.getInt(mDownloadTracks.getColumnIndex("downloadstate")) == SDIDownloadTrack.DOWNLOAD_STATUS_SUCCESS)
        	{
               // If we're NOT still on the same track, then load up the
               // new track list and play
               if(mPlayerService != null)
               {
                   if(mPlayerService.getCurrentTrackId() != downloadTrackId)
                   {
                	   loadUpDownloadTracks(downloadTrackId);
                   }
                   else
                   {
                	   // Resume playback if paused
            		   if(!mPlayerService.isMediaPlayerPlaying())
        	           {
            			   mPlayerService.startPlayer();
        	           }
            		   
                       Intent i = new Intent(SDIMain.this, SDIPlayer.class); 
                       startActivityForResult(i, VIEW_PLAYER);
                   }
               }
        	}
        	else
        	{
            	if(!mDownloadService.isDownloading())
            	{
            		mDownloadService.startDownloading();
            	}        		
        	}
        }        	
    };
	
	private ServiceConnection downloadServiceConnection = new ServiceConnection() {

		// LocalBinder hands over the service object directly. The activity then registers as
		// listener, fills the downloads list and, for a launch naming a download, scrolls to the
		// current one, because the scroll in onCreate ran before the service was available.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mDownloadService = ((SDIDownloadService.LocalBinder) service).getService();
            mDownloadService.addDownloadServiceListener(SDIMain.this);          
            
            if(mDownloadService != null)
            {
                updateDownloadTrackList();
            }
            
    		if(getIntent().getExtras() != null)
    		{
    			long currentDownloadTrackSdiId = getIntent().getExtras().getLong("sdidownloadtrack", -1);
    			if(-1 != currentDownloadTrackSdiId)
    			{
    				moveDownloadListToShowCurrent();
    			}
    		}
		}

		public void onServiceDisconnected(ComponentName className) {
			mDownloadService = null;
		}
	};
	
    /**
     * Starting as well as binding keeps the service running after onDestroy unbinds, until the
     * service is stopped.
     */
    void doBindDownloadService() {
        isBoundToDownloadService = true;
        getApplicationContext().startService(new Intent(getApplicationContext(), SDIDownloadService.class));
        bindService(new Intent(this, SDIDownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the listener before unbinding; the flag ensures unbindService follows an earlier
     * bind.
     */
    void doUnbindDownloadService() {
        if (isBoundToDownloadService) {
            if(mDownloadService != null)
            {
                mDownloadService.removeDownloadServiceListener(SDIMain.this);
            }
            
            unbindService(downloadServiceConnection);
            isBoundToDownloadService = false;
        }
    }
    
	/**
	 * Clears the progress figure and refreshes every list on the UI thread, since downloaded dates
	 * and flags have changed.
	 */
	public void downloadingComplete() {
		mDownloadTrackAdapter.setCurrentDownloadPercentage(0);

		runOnUiThread(new Runnable() {
			public void run() {
				updateDownloadTrackList();
				mTracks.requery();
		        mReleases.requery();
		        mArtists.requery();
			}
		});	
	}

	public void downloadStarted() {

	}

	/**
	 * Refreshes the downloads list on the UI thread so the newly started row shows its state.
	 */
	public void downloadStartedForTrack(final long sdiId) {

        runOnUiThread(new Runnable() {
			public void run() {
		        updateDownloadTrackList();
			}
		});	

	}

	/**
	 * With shouldQueue set, the finished track's sdi id is resolved to its row id and appended to
	 * the play queue, completing a queue request made before the track was downloaded.
	 */
	public void downloadFinished(String trackName, final long sdiId, final boolean shouldQueue) {
		
    	mDownloadTrackAdapter.setCurrentDownloadPercentage(0);

		runOnUiThread(new Runnable() {
			public void run() {
				updateDownloadTrackList();
				mTracks.requery();
		        mReleases.requery();
		        mArtists.requery();
		        if(shouldQueue)
		        {
		        	long trackId = SDITrack.getById(SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), sdiId, SDITrack.TRACK_TYPE_7DI), mDbHelper.getReadableDatabase()).get_id();
				    queueTrack(trackId);
		        }
			}
		});	
	}

	/**
	 * The percent argument is not passed on; updateDownloadTrackList reads the percentage from the
	 * service instead.
	 */
	public void downloadingTrackPercentage(final long sdiId, int percent) {
    	
        runOnUiThread(new Runnable() {
			public void run() {
                updateDownloadTrackList();
			}
		});	
	}
	
	/**
	 * Refreshes the list, clears the progress figure and shows the service's message as a toast.
	 */
	public void problemDownloadingTrack(final long sdiId, final String errorMessage) {
		
        runOnUiThread(new Runnable() {
			public void run() {
                updateDownloadTrackList();
		    	mDownloadTrackAdapter.setCurrentDownloadPercentage(0);
		    	Toast.makeText(SDIMain.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});	
	}

	/**
	 * Asks the user to connect to wifi and requeries the tracks list so the row states update.
	 */
	public void notifyConnectToWifi() {

        runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SDIMain.this, getResources().getString(R.string.connect_to_wifi), Toast.LENGTH_SHORT).show();
		        mTracks.requery();

			}
		});	

	}
	
	/**
	 * Refreshes downloads, artists and tracks after the queue changes.
	 */
	public void queueModified() {
        runOnUiThread(new Runnable() {
			public void run() {
		        updateDownloadTrackList();
		        mArtists.requery();
		        mTracks.requery();
			}
		});	
	}

    /**
     * Shown from QueueSongsForDownload.onPreExecute and dismissed in its onPostExecute.
     */
    public void showQueueSongsForDownloadDialog() {
    	queueingSongsForDownloadDialog = ProgressDialog.show(SDIMain.this, "", getResources().getString(R.string.queueing_songs), true);
    }
    
    /**
     * All three are longs because the task's parameter type is Long: type is ALL, RELEASE, ARTIST
     * or TRACK, and shouldQueue is 1 to add tracks to the play queue once downloaded, otherwise 0.
     */
    public void queueTracksForDownload(final long type, final long sdiId, final long shouldQueue)
    {    	
		new QueueSongsForDownload().execute(type, sdiId, shouldQueue);
    }
    
    private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	mLockerUpdateService = ((SDILockerUpdateService.LocalBinder)service).getService();
			// Marks the binding as live; if an update is already running the spinner and banner
			// appear.
			isBoundToLockerUpdateService = true;
            
			if(mLockerUpdateService.isUpdating())
			{
		        setProgressBarIndeterminateVisibility(true);
		    	addUpdatingToTabs();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
        	setProgressBarIndeterminateVisibility(false);
    		mLockerUpdateService = null;
		}
	};
	
	/**
	 * Starts a locker update unless one is already running, in which case it checks again every
	 * 3000 ms until that one ends, so this runnable does not start a second update over a running
	 * one. Starting clears the restart footer, shows the spinner and passes the locker update
	 * type, not the local one.
	 */
	final Runnable startLockerUpdateService = new Runnable() {
		public void run() {
			if((mLockerUpdateService != null && !mLockerUpdateService.isUpdating()) || mLockerUpdateService == null)
			{
				removeRestartFooterFromLists();
				setProgressBarIndeterminateVisibility(true);
				Intent intent = new Intent(getApplicationContext(), SDILockerUpdateService.class);
				intent.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER");
				getApplicationContext().startService(intent);
			}
			else
			{
                if(mLockerUpdateService == null)
                {
    			    // If the LockerUpdateService is null then bind to it
    			    doBindLockerUpdateService(false);
                }
                handler.postDelayed(startLockerUpdateService, 3000);
			}
		}
	};
    
    /**
     * Flag 0 instead of BIND_AUTO_CREATE means the bind does not create the service; the
     * connection arrives once something starts it, such as startLockerUpdateService, which
     * shouldStart posts with no delay.
     */
    void doBindLockerUpdateService(boolean shouldStart) {
		isBoundToLockerUpdateService = true;
        if(shouldStart)
        {
			handler.postDelayed(startLockerUpdateService, 0);
        }
		bindService(new Intent(this, SDILockerUpdateService.class), lockerUpdateServiceConnection, 0);
    }

    /**
     * Unbinds only when a bind was requested, and clears the flag.
     */
    void doUnbindLockerUpdateService() {
        if (isBoundToLockerUpdateService) {
        	unbindService(lockerUpdateServiceConnection);
            isBoundToLockerUpdateService = false;
        }
    }
    
    /**
     * The banner text follows the update type, syncing the library or loading local music; with no
     * bound service nothing shows.
     */
    public void addUpdatingToTabs()
    {
    	mUpdatingLayout = (LinearLayout)findViewById(R.id.updating_layout);
    	if(mLockerUpdateService != null)
    	{
        	if(mLockerUpdateService.getUpdateType() == SDILockerUpdateService.UPDATING_7DIGITAL)
        	{
        		((TextView)mUpdatingLayout.findViewById(R.id.refreshing_textview)).setText(R.string.syncing_brand_library);
        	}
        	else if(mLockerUpdateService.getUpdateType() == SDILockerUpdateService.UPDATING_LOCAL)
        	{
        		((TextView)mUpdatingLayout.findViewById(R.id.refreshing_textview)).setText(R.string.loading_local_music);
        	}
        	mUpdatingLayout.setVisibility(View.VISIBLE);
    	}
    }

    public void removeUpdatingFromTabs()
    {
    	mUpdatingLayout = (LinearLayout)findViewById(R.id.updating_layout);
    	mUpdatingLayout.setVisibility(View.GONE);
    }

    /**
     * Shown after a failed update; its button hides the footer and starts an update when the
     * service is unbound, otherwise only rebinds.
     */
    public void addRestartLayoutToLists()
    {
    	mRestartLayout = (LinearLayout)findViewById(R.id.restart_update_layout);
    	mRestartUpdateButton = (Button)mRestartLayout.findViewById(R.id.restart_update_button);
    	mRestartUpdateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				removeRestartFooterFromLists();
				if(mLockerUpdateService == null)
				{
					doBindLockerUpdateService(true);
				}
				else
				{
					doBindLockerUpdateService(false);
				}
			}
		});
    	mRestartLayout.setVisibility(View.VISIBLE);
    }
    
    public void removeRestartFooterFromLists()
    {
    	mRestartLayout = (LinearLayout)findViewById(R.id.restart_update_layout);
    	mRestartLayout.setVisibility(View.GONE);
    }
        
    /**
     * Asks before downloading, with a checkbox to stop asking; SDIDownloadDialogListener holds the
     * request until OK is pressed, and Cancel does nothing.
     */
    public void showDownloadDialog(long type, long sdiId, boolean shouldQueue)
    {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.download_prompt_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        SDIDownloadDialogListener listener = new SDIDownloadDialogListener(dialogView, type, sdiId, shouldQueue);
        
        builder.setMessage(getResources().getString(R.string.download_selection_question)).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener);
        AlertDialog downloadDialog = builder.create();
		downloadDialog.show();        
    }
    
    /**
     * Carries one download request through the dialog and turns the shouldQueue flag into the 1 or
     * 0 that queueTracksForDownload expects.
     */
    class SDIDownloadDialogListener implements DialogInterface.OnClickListener {

		View dialogView = null;
		
    	private long type;
    	private long sdiId;
    	private boolean shouldQueue;
    	
		public SDIDownloadDialogListener(View dialogView, long type, long sdiId, boolean shouldQueue) {
			super();
			this.dialogView = dialogView;
			this.type = type;
			this.sdiId = sdiId;
			this.shouldQueue = shouldQueue;
		}

		public void onClick(DialogInterface dialog, int buttonId) {
			// BUTTON1 is the positive button; a ticked checkbox turns prompt_when_downloading off
			// before queueing, and the negative button matches nothing here.
			if(buttonId == DialogInterface.BUTTON1)
        	{
        		// Update preference
				if(getDoNotPromptAgainCheckBox().isChecked())
				{
	        		Editor editor = mSharedPreferences.edit();
	        		editor.putBoolean("prompt_when_downloading", false);
	        		editor.commit();
				}
				// Queue tracks
				long shouldQueuel = 0;
				if(shouldQueue)
				{
					shouldQueuel = 1;
				}
	            queueTracksForDownload(type, sdiId, shouldQueuel);
        	}
		}

		public CheckBox getDoNotPromptAgainCheckBox() {
			return (CheckBox)dialogView.findViewById(R.id.dont_show_this_message_again_checkbox);
		}

		public boolean getShouldQueue() {
			return shouldQueue;
		}

		public void setShouldQueue(boolean shouldQueue) {
			this.shouldQueue = shouldQueue;
		}
	}
    
    /**
     * Queues tracks off the UI thread behind a progress dialog. Parameters are type, sdi id and
     * shouldQueue in that order; any exception is printed and the result becomes false, and
     * onPostExecute runs the same way either way.
     */
    class QueueSongsForDownload extends AsyncTask<Long, Void, Boolean> {

    	long type = -1;
    	long sdiId = -1;
    	long shouldQueuel = 0;
    	
		@Override
		protected Boolean doInBackground(Long... params) {
			boolean succeeded = true;
			
        	type = params[0];
        	sdiId = params[1];
        	shouldQueuel = params[2];
        	
			boolean shouldQueue = shouldQueuel == 1;
		
            try {
	            // ALL walks the whole tracks cursor and queues every track with download date 0,
	            // none of them for play.
	            if(type == ALL)
	            {
	                mTracks.moveToFirst();
	                while(!mTracks.isAfterLast())
	                {
	                    if(mDownloadService != null)
	                    {
		                    if(0 == mTracks.getLong(7))
		                    {
		                        mDownloadService.addTrackToQueueWithSdiId(mTracks.getLong(0), mTracks.getLong(1), mTracks.getString(2), false);
		                    }
	                    }
	                    mTracks.moveToNext();
	                }
	            }
	            else if(type == RELEASE)
	            {
	            	// RELEASE uses mChosenReleaseId from the context menu, not the sdi id
	            	// argument. Undownloaded tracks go to the download queue, and downloaded ones
	            	// are collected so that, with shouldQueue set, they enter the play queue at
	            	// once.
	            	long releaseId = mChosenReleaseId;
	            	Cursor tracksC = SDITrack.getTracksForRelease(mDbHelper.getReadableDatabase(), releaseId);
	    	    	startManagingCursor(tracksC);
	            	if(tracksC.moveToFirst())
		            {
	                	Vector<Long> releasePlayTrackIds = new Vector<Long>();

	                	// Queue tracks that aren't downloaded yet for download and collect
	                	// the downloaded ones for the play queue
	                    while(!tracksC.isAfterLast())
	                    {
	                        if(0 == tracksC.getLong(7))
	                        {
	                            mDownloadService.addTrackToQueueWithSdiId(tracksC.getLong(0), tracksC.getLong(1), tracksC.getString(2), shouldQueue);
	                        }
	                        else
	                        {
	                        	releasePlayTrackIds.add(tracksC.getLong(0));
	                        }
	                    	tracksC.moveToNext();
	                    }
	                    
	                    if(shouldQueue && (0 != releasePlayTrackIds.size()))
	                    {
		                    long[] tracksToPlay = new long[releasePlayTrackIds.size()];
		                    for(int i = 0; i < releasePlayTrackIds.size(); i++)
		                    {
		                    	tracksToPlay[i] = releasePlayTrackIds.get(i);
		                    }
	                        mPlayerService.addTracksToQueue(tracksToPlay);
	                    }
		            }
	            }
	            else if(type == ARTIST)
	            {
	            	// ARTIST works the same way from mChosenArtistId, taking track id, sdi id and
	            	// title from columns 1 to 3 of the track-artist cursor and the download date
	            	// from column 3 of a per-track cursor.
	            	long artistId = mChosenArtistId;
	            	Cursor trackArtistsC = SDITrackArtist.getAllTracksByArtist(mDbHelper.getReadableDatabase(), artistId);
	    	    	startManagingCursor(trackArtistsC);
	            	trackArtistsC.moveToFirst();

	            	Vector<Long> artistPlayTrackIds = new Vector<Long>();
	            	
	            	while(!trackArtistsC.isAfterLast())
	                {
	                	long trackId = trackArtistsC.getLong(1);
	                    Cursor track = SDITrack.getTrackSdiIdTitleDownloadDate(mDbHelper.getReadableDatabase(), trackId); 
	                    startManagingCursor(track);
	                    track.moveToFirst();
	            		
	            		if(0 == track.getLong(3))
	                    {
	            			mDownloadService.addTrackToQueueWithSdiId(trackArtistsC.getLong(1), trackArtistsC.getLong(2), trackArtistsC.getString(3), shouldQueue);
	                    }
	            		else
	            		{
	            			artistPlayTrackIds.add(trackArtistsC.getLong(1));
	            		}
	                    
	                	trackArtistsC.moveToNext();
	                }	   
	            	
	                // If every track was already downloaded, mark the artist as downloaded
	            	if(artistPlayTrackIds.size() == trackArtistsC.getCount())
	                {
	                    SDIArtist artist = SDIArtist.getById(artistId, mDbHelper.getReadableDatabase());
	                    artist.setIsDownloadedFlag(1);
	                    artist.updateInNewThread(mDbHelper.getWritableDatabase(), (SDIApplication)getApplication());
	                }
	            	
                    if(shouldQueue && (0 != artistPlayTrackIds.size()))
                    {
	                    long[] tracksToPlay = new long[artistPlayTrackIds.size()];
	                    for(int i = 0; i < artistPlayTrackIds.size(); i++)
	                    {
	                    	tracksToPlay[i] = artistPlayTrackIds.get(i);
	                    }
                        mPlayerService.addTracksToQueue(tracksToPlay);
                    }
	            }	                
	            else if(type == TRACK)
	            {
	            	// TRACK resolves the sdi id to a row among TRACK_TYPE_7DI tracks to get its id
	            	// and title.
	            	long trackId = SDITrack.getIdForSdiIdAndType(mDbHelper.getReadableDatabase(), sdiId, SDITrack.TRACK_TYPE_7DI);
	            	SDITrack track = SDITrack.getById(trackId, mDbHelper.getReadableDatabase());
	            	mDownloadService.addTrackToQueueWithSdiId(track.get_id(), sdiId, track.getTitle(), shouldQueue);
	            }

                // After queueing, the service's queue is refreshed and downloading starts if it is
                // idle.
                mDownloadService.refreshDownloadQueue();
	            if(mDownloadService != null && !mDownloadService.isDownloading())
	        	{
	        		mDownloadService.startDownloading();
	        	}
			 }
		     catch(Exception e) {
		    	 e.printStackTrace();
		    	 succeeded = false;
		     }

		     return succeeded;
		}
		
        @Override
        protected void onPostExecute(Boolean result) {
			if(queueingSongsForDownloadDialog != null)
			{
				queueingSongsForDownloadDialog.dismiss();
			}
            // Listeners learn of the new queue once the dialog has closed; a download-all then
            // moves to the downloads tab.
            mDownloadService.notifyListenersQueueModified();
            if(type == ALL)
            {
                // After a download-all, the view switches to the downloads tab.
                getTabHost().setCurrentTab(SDIConstants.DOWNLOADS_TAB_INDEX);
            }
            
        	super.onPostExecute(result);
        }
		
        @Override
        protected void onPreExecute() {
			showQueueSongsForDownloadDialog();
		    
            super.onPreExecute();
        }
    }
    
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	        mPlayerService = ((SDIPlayerService.LocalBinder)service).getService();
	        // Registers as player listener and syncs the strip: a current track fills it,
	        // otherwise it hides, and a one-shot path then replaces the title with the file name.
	        // A track that is playing also refreshes the player notification.
	        mPlayerService.addPlayerServiceListener(SDIMain.this);
	        
	        if(mPlayerService.getCurrentTrack() != null)
	        {
		        trackPlaying(mPlayerService.getCurrentTrackId());
	        }
	        else
	        {
	        	mPlayerInfoStrip.setVisibility(View.GONE);
	        }
	        
	        if(mPlayerService.getOneShotPath() != null)
	        {
	        	trackPlayingUnknown(mPlayerService.getOneShotPath());
	        }
	        
	        if(mPlayerService.isMediaPlayerPlaying())
	        {
	        	SDITrack track = SDITrack.getById(mPlayerService.getCurrentTrackId(), mDbHelper.getReadableDatabase());
	        	if(track != null) 
	        	{
	    			mPlayerService.createOrUpdatePlayerNotification(track);
	        	}
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        // Because it is running in our same process, we should never
	        // see this happen.
	    	mPlayerService = null;
	        
	    	isBoundToPlayerService = false;
	    }
    };

    /**
     * Started and bound like the download service, so playback carries on after this activity
     * unbinds.
     */
    void doBindPlayerService() {
		getApplicationContext().startService(new Intent(getApplicationContext(), SDIPlayerService.class));
    	bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        isBoundToPlayerService = true;
    }

    void doUnbindPlayerService() {
        if (isBoundToPlayerService) {
            if(mPlayerService != null) {
                mPlayerService.removePlayerServiceListener(this);
            }
        	unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }

    /**
     * Replaces the play queue with this one track and starts it; does nothing while the player is
     * unbound.
     */
    public void playTrack(long trackId)
    {        	
    	if(mPlayerService != null)
    	{
            mPlayerService.createQueueWithTracks(new long[] { trackId }, 0, true);
    	}
    }
    
    /**
     * Appends one track to the play queue; does nothing while unbound.
     */
    public void queueTrack(long trackId)
    {
    	if(mPlayerService != null)
    	{
            mPlayerService.addTracksToQueue(new long[] { trackId });
    	}
    }
    
    /**
     * Shuffle is switched off first when on, so the new queue plays in the given order from
     * position.
     */
    public void createNewQueueAndStartFromTrack(long[] tracks, int position, boolean shouldPlay) 
    {
    	if(mPlayerService != null)
    	{
	    	if(mPlayerService.isShuffleOn())
	    	{
	    		mPlayerService.goToggleShuffle();
	    	}
			mPlayerService.createQueueWithTracks(tracks, position, shouldPlay);	  
    	}
    }
    
    public void queueTracksInPlayQueue(long[] tracks)
    {
    	if(mPlayerService != null)
    	{
            mPlayerService.addTracksToQueue(tracks);
    	}
    }

	/**
	 * Fills the strip with the current track's title and artist names on the UI thread; without
	 * mounted storage the strip turns INVISIBLE, keeping its space, rather than GONE. The tracks
	 * list is requeried so the playing row redraws, and the downloads list is refreshed.
	 */
	public void trackPlaying(long trackId) {
    	final TextView trackTitle = (TextView)findViewById(R.id.now_playing_track_title_textview);
    	final TextView artistTitle = (TextView)findViewById(R.id.now_playing_artist_name_textview);
       	runOnUiThread(new Runnable() {
			public void run() {
				if(mPlayerService.getCurrentTrack() != null)
				{
			        trackTitle.setText(mPlayerService.getCurrentTrack().getTitle());
			        artistTitle.setText(SDITrackArtist.getArtistNamesForTrackId(mDbHelper.getReadableDatabase(), mPlayerService.getCurrentTrackId()));
			        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			        {
			            mPlayerInfoStrip.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	mPlayerInfoStrip.setVisibility(View.INVISIBLE);
			        }
					mTracks.requery();	
				}
			}		
		});
    	updateDownloadTrackList();
    }
	
	/**
	 * For a file played from outside the library, shows the part of the path after the last
	 * separator and an unknown-artist label. Example: a/b/c.mp3 shows c.mp3; a path with no
	 * separator shows whole, since lastIndexOf gives -1.
	 */
	public void trackPlayingUnknown(final String oneShotPath) {
       	runOnUiThread(new Runnable() {
			public void run() {
		    	final TextView trackTitle = (TextView)findViewById(R.id.now_playing_track_title_textview);
		    	final TextView artistTitle = (TextView)findViewById(R.id.now_playing_artist_name_textview);
				
				trackTitle.setText(oneShotPath.substring(oneShotPath.lastIndexOf(File.separator) + 1));
				artistTitle.setText(R.string.unknown_artist_name);
			        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			        {
			            mPlayerInfoStrip.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	mPlayerInfoStrip.setVisibility(View.INVISIBLE);
			        }
			}
		});
    }
	
	public void playerStopped() {

	}

	public void playerPositionUpdatedManually() {


	}
	
	public void playerShuttingDown() {

	}
	
	/**
	 * Mounting restores the tabs and strip, ejecting hides them for the no-card page. The file
	 * data scheme is needed because media broadcasts carry a file URI, and a filter with no scheme
	 * does not match intents that have data.
	 */
	public void registerExternalStorageListener()
	{
		if(mUnmountReceiver == null)
		{
			mUnmountReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			    	String action = intent.getAction();
		            if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
		            {
		            	// SD card has been remounted.
		            	// Change to main view.
		    			tabhostLayout.setVisibility(View.VISIBLE);
		    			noSDCardLayout.setVisibility(View.GONE);
				        if(mPlayerService != null && mPlayerService.getCurrentTrack() != null)
				        {
					        trackPlaying(mPlayerService.getCurrentTrackId());
				        }
				        else
				        {
				        	mPlayerInfoStrip.setVisibility(View.GONE);
				        }
		            }
		            else if (action.equals(Intent.ACTION_MEDIA_EJECT))
		    	    {
		            	// The SD card is being removed, so hide the tabs
		            	// and show the missing SD card layout.
		            	tabhostLayout.setVisibility(View.GONE);
		            	mPlayerInfoStrip.setVisibility(View.GONE);
		            	noSDCardLayout.setVisibility(View.VISIBLE);
			        }
			    }
			};
			
	        // Add the filter for unmounting removable media
	        IntentFilter iFilter = new IntentFilter();
	        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	        iFilter.addDataScheme("file");
	        registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
	/**
	 * Follows the locker update service through four broadcast actions, matched by the exact
	 * strings registered below, and moves every UI change onto the UI thread.
	 */
	public void registerLockerUpdatesListener()
	{
		if(mLockerUpdateReceiver == null)
		{
			mLockerUpdateReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, final Intent intent) {
			    	String action = intent.getAction();
		            if(action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED"))
		            {
	                	// Failure: stops the spinner, swaps the banner for the restart footer,
	                	// queues the local music check when enabled, and toasts the string
	                	// resource id in LOCKER_ERROR_EXTRA, where -1 means none; an
	                	// authentication failure reruns showAppropriateView so the flipper is
	                	// chosen again.
	                	runOnUiThread(new Runnable() {
							public void run() {
    			                setProgressBarIndeterminateVisibility(false);
                    			removeUpdatingFromTabs();
                    			addRestartLayoutToLists();
                    			Bundle extras = intent.getExtras();
                    			
        			            if(mSharedPreferences.getBoolean("show_local_music_preference", false))
        			            {
        			                handler.postDelayed(checkLocalMusic, 0);
        			            }
                    			
        			            if(extras != null && -1 != extras.getInt("LOCKER_ERROR_EXTRA", -1))
        			            {
        			            	int errorMessage = extras.getInt("LOCKER_ERROR_EXTRA");

        			            	Toast.makeText(SDIMain.this, errorMessage, Toast.LENGTH_SHORT).show();
        			                if(errorMessage == R.string.authentication_failure_login_again)
        			                {
        						        showAppropriateView(false);		                	
        			                }
        			            }
							}
						});
		            }
		            else if (action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED"))
		    	    {
	                	// Finished: refreshes the three library lists and, with local music on,
	                	// queues the local music check.
	                	runOnUiThread(new Runnable() {
							public void run() {
    			                setProgressBarIndeterminateVisibility(false);
                    			removeUpdatingFromTabs();
                            	mTracks.requery();
                            	mReleases.requery();
                            	mArtists.requery();
                            	
                                if(mSharedPreferences.getBoolean("show_local_music_preference", false))
        			            {
        			                handler.postDelayed(checkLocalMusic, 0);
        			            }
							}
						});
			        }
		            else if(action.equals("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED"))
		            {
	                	// Each processed page requeries the lists so results appear while the
	                	// update is still running.
	                	runOnUiThread(new Runnable() {
							public void run() {
						            mTracks.requery();
					                mReleases.requery();
					                mArtists.requery();
							}
						});
			        }
		            else if(action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED"))
		            {
	                	// Started: binds without starting so the banner can read the update type,
	                	// and shows the spinner.
	                	runOnUiThread(new Runnable() {
							public void run() {
    			                removeRestartFooterFromLists();
    			            	setProgressBarIndeterminateVisibility(true);
    			            	doBindLockerUpdateService(false);
    		    		    	addUpdatingToTabs();
							}
						});
		            }
			    }
			};
				        
	        // Add the filter for the locker update actions
	        IntentFilter iFilter = new IntentFilter();
	        iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FAILED");
	        iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_FINISHED");
	        iFilter.addAction("uk.co.braratra.android.library.serviceLOCKER_ACTION_PAGE_PROCESSED");
	        iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED");
	        registerReceiver(mLockerUpdateReceiver, iFilter);
		}
	}
	
    /**
     * Starts a local music import only when none has been done, per pref_first_sd_card_import, and
     * no locker update is running; while one runs it checks again every 2000 ms.
     */
    final Runnable checkLocalMusic = new Runnable() {
		public void run() {
			if((mLockerUpdateService != null && !mLockerUpdateService.isUpdating()) || mLockerUpdateService == null)
			{
	            boolean hasImportedSDCardMusic = mSharedPreferences.getBoolean("pref_first_sd_card_import", false);
	        	if(!hasImportedSDCardMusic)
		    	{
		             Intent intent = new Intent(SDIMain.this, SDILockerUpdateService.class);
		             intent.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCAL");
		             getApplicationContext().startService(intent);
		    	}
			}
			else
			{
                handler.postDelayed(checkLocalMusic, 2000);
			}
		}
	};

	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public SDIDownloadService getDownloadService() {
		return mDownloadService;
	}
	
	public SDIPlayerService getPlayerService() {
		return mPlayerService;
	}
	
	/**
	 * With hasJustLoggedIn, shows the spinner, posts the locker update start 2000 ms later and, on
	 * first use, shows the instructions dialog, whose OK leads to the local music question. In
	 * every case the flipper child is then chosen.
	 */
	private void showAppropriateView(boolean hasJustLoggedIn)
    {
        if(hasJustLoggedIn)
        {
	        setProgressBarIndeterminateVisibility(true);

	        handler.postDelayed(startLockerUpdateService, 2000);

	        if(!mSharedPreferences.getBoolean("SETTINGS_VIEWED_INSTRUCTIONS", false))
		    {
		        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SDIMain.this);
		        dialogBuilder.setTitle(getResources().getString(R.string.sdigital));
		        		        
		        // Each coloured word is spanned from the length before it was appended to the
		        // length after. Example: with 120 characters already built and a 5-character word,
		        // the span covers 120 to 125.
		        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			        // First paragraph
			        stringBuilder.append(getResources().getString(R.string.introduction1));
			        stringBuilder.append("\n\n");
		    
			        // Second paragraph
			        stringBuilder.append(getResources().getString(R.string.introduction2));
			        stringBuilder.append(" ");
			        int firstLength = stringBuilder.length();
			        stringBuilder.append(getResources().getString(R.string.green));
			        int secondLength = stringBuilder.length();
			        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sdi_green)), firstLength, secondLength, Spanned.SPAN_COMPOSING);
			        stringBuilder.append(" ");
			        stringBuilder.append(getResources().getString(R.string.introduction3));
			        stringBuilder.append("\n\n");
			        
			        // List of buttons & what the colours mean
			        firstLength = stringBuilder.length();
			        stringBuilder.append(getResources().getString(R.string.capital_orange));
			        secondLength = stringBuilder.length();
			        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sdi_orange)), firstLength, secondLength, Spanned.SPAN_COMPOSING);
			        stringBuilder.append(" ");
			        stringBuilder.append(getResources().getString(R.string.equals_downloading));
			        stringBuilder.append("\n");
			        firstLength = stringBuilder.length();
			        stringBuilder.append(getResources().getString(R.string.capital_green));
			        secondLength = stringBuilder.length();
			        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sdi_green)), firstLength, secondLength, Spanned.SPAN_COMPOSING);
			        stringBuilder.append(" ");
			        stringBuilder.append(getResources().getString(R.string.equals_ready_to_play));
		        dialogBuilder.setMessage(stringBuilder);
		        
		        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Update the preference so that the prompt isn't shown again
		        		Editor prefsEditor = mSharedPreferences.edit();
		        		// Saved on OK so the instructions appear only once.
		        		prefsEditor.putBoolean("SETTINGS_VIEWED_INSTRUCTIONS", true);
		        		prefsEditor.commit();
		        		
		        		// Show the local music dialog
		        		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SDIMain.this);
		        		dialogBuilder.setTitle(R.string.local_music_library);
		        		dialogBuilder.setMessage(R.string.do_you_want_to_import_your_local_music_library);
		        		
		        		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
		    					// Turn on the local music preference
			                	Editor prefsEditor = mSharedPreferences.edit();
			                	// Yes turns local music on and rebuilds the cursors to include it;
			                	// the import check runs now if the update service is bound and
			                	// idle, otherwise when a locker update reports finished or failed.
			                	prefsEditor.putBoolean("show_local_music_preference", true);
			                	prefsEditor.commit();
			                	mShowLocalMusic = true;
			                	refreshCursorsForLists(false);
						        if(mLockerUpdateService != null && !mLockerUpdateService.isUpdating())
						        {
						            handler.postDelayed(checkLocalMusic, 0);
						        }
							}
						});
		        		
		        		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
		    					// Turn off the local music preference
			                	Editor prefsEditor = mSharedPreferences.edit();
			                	prefsEditor.putBoolean("show_local_music_preference", false);
			                	prefsEditor.commit();
							}
						});

		        		dialogBuilder.show();
		        		
		        		// Get rid of the instructions
						dialog.dismiss();
					}
				});
		        
		        dialogBuilder.show();
      		}		    
        }
        
	    // The flipper children are addressed with SDCARD_VIEW for no card, LOGIN_VIEW for login
	    // and MAIN_VIEW for the library. Reordering the layout children changes what each shows.
	    String accessToken = mSettings.getString("ACCESS_TOKEN", "");
        // Storage is checked first, so with no card SDCARD_VIEW shows even when a token exists;
        // after that an empty ACCESS_TOKEN means the login view.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	// Show SD card missing layout
    		viewFlipper.setDisplayedChild(SDIConstants.SDCARD_VIEW);
        }
        // No access token yet
        else if(accessToken == null || accessToken.length() == 0)
        {
    		viewFlipper.setDisplayedChild(SDIConstants.LOGIN_VIEW);
        }
        else
        {
    		viewFlipper.setDisplayedChild(SDIConstants.MAIN_VIEW);
        }
    }
    
    /**
     * Clears old errors, then checks the address in the email field; an invalid one shows an error
     * with no network call, a valid one starts SDigitalLogin with the arguments.
     */
    public void login(String email, String password)
    {        
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
        mForgotPasswordTextView.setText("");
        mForgotPasswordTextView.setVisibility(View.GONE);
                    
        if(!SDIHelper.validEmailAddress(emailAddressEditText.getText().toString()))
        {
            mErrorTextView.setText(getString(R.string.invalid_email_address_try_again));
            mErrorTextView.setVisibility(View.VISIBLE);
        }
        else
        {
        	new SDigitalLogin().execute(email, password);
        }
    }
    
    public void swapAuthToken()
    {
        new SwapAuthToken().execute();
    }

    public void populateAccountWithTracks()
    {
        new PopulateAccount().execute();
    }
    
    /**
     * First login step, run off the UI thread. It fetches an OAuth request token, then sends the
     * credentials in a signed GET and accepts them when the reply contains status ok. The result
     * is 0 on success or the string resource id of the error, which onPostExecute shows.
     */
    class SDigitalLogin extends AsyncTask<String, Void, Integer>
	{
		protected Integer doInBackground(String... params)
		{
			int errorMessage = 0;
            
	    	String email = params[0];
	    	String password = params[1];

	        // Obtain the request token
	    	try {
	    		// The request token is kept in a field for SwapAuthToken.
	    		mRequestTokenResponse = SDIOauthHelper.getRequestToken(SDIMain.this, new DefaultHttpClient());
	    		
	            if(mRequestTokenResponse != null && mRequestTokenResponse.getResponseStatus() != null && 
	               mRequestTokenResponse.getResponseStatus().equals("ok") && 
	               mRequestTokenResponse.getToken() != null && mRequestTokenResponse.getTokenSecret() != null)
	            {
		            try {
			            if(mRequestTokenResponse == null)
			            {
			            	errorMessage = R.string.problem_authenticating_try_again;
			            } 
			            else
			            { 
				    		try {
				    			HttpParams httpParams = new BasicHttpParams();
				        		// Thirty second connect and read timeouts for the credential
				        		// check.
				        		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);						
				        		HttpConnectionParams.setSoTimeout(httpParams, 30000);
				    			HttpClient client = new DefaultHttpClient(httpParams); 
				    			
								String uri = SDIConstants.SEVEN_DIGITAL_AUTHORISATION_URL;
							
								StringBuffer queryParameters = new StringBuffer();
							    // Parameters are appended already sorted by name, as OAuth 1.0
							    // needs for the signature base string; one added out of order
							    // would make the signature no longer match.
							    queryParameters.append("oauth_consumer_key=");
						    	queryParameters.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8")); 
						    	queryParameters.append("&oauth_nonce=");
						    	queryParameters.append(SDIOauthHelper.getNonce());
						    	queryParameters.append("&oauth_signature_method=HMAC-SHA1");
						    	queryParameters.append("&oauth_timestamp=");
						    	queryParameters.append(SDIOauthHelper.getServerTime(SDIMain.this, client));
				
						    	queryParameters.append("&password=");
						    	queryParameters.append(URLEncoder.encode(password, "UTF-8"));
                            
						    	// The shop id parameter sits between password and token to keep
						    	// the sort, and no ampersand is added before it here.
						    	queryParameters.append(SDIOauthHelper.getShopIdParameter(SDIMain.this));

						    	queryParameters.append("&token=");
						    	queryParameters.append(URLEncoder.encode(mRequestTokenResponse.getToken(), "UTF-8"));
						    	
						    	queryParameters.append("&username=");
						    	queryParameters.append(URLEncoder.encode(email, "UTF-8"));
				
						    	String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(uri, queryParameters.toString());
				
						    	// The HMAC-SHA1 key is the encoded consumer secret followed by an
						    	// ampersand with no token secret after it.
						    	String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, 
						    			URLEncoder.encode(getString(R.string.oauth_consumer_secret), "UTF-8") + "&");
				
								// The signature is added after the signed parameters, encoded
								// again for the URL.
								String message = uri + "?" + queryParameters.toString() + "&oauth_signature=" + URLEncoder.encode(signature, "UTF-8");						
								
								HttpGet getMethod = new HttpGet(message);
								// Asks for gzip and unwraps the stream only when the reply's
								// Content-Encoding says gzip.
								getMethod.setHeader("Accept-Encoding", "gzip");
	
								HttpResponse response = client.execute(getMethod);
		
								InputStream instream = response.getEntity().getContent();
								Header contentEncoding = response.getFirstHeader("Content-Encoding");
								if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
									instream = new GZIPInputStream(instream);
								}
		
								String xmlResponse = SDIHelper.convertInputStreamToString(instream);
				
					            // Success is detected by substring rather than XML parsing; on
					            // success the email is saved.
					            if(xmlResponse.contains("response status=\"ok\""))
					            {	            	
						        	Editor editor = mSettings.edit();
						        	editor.putString(EMAIL, email);
						        	editor.commit();
					            }
					            else
					            {
					            	errorMessage = R.string.authentication_failed_try_again;
					            }
				    		} catch (Exception e) {
			                    errorMessage = R.string.problem_authenticating_try_again;	    			
				    		}
			            }
		        	}
		        	catch(Exception se)
		        	{
	            		errorMessage = R.string.problem_authenticating_try_again;
		        	}
	            }
            }
	    	catch(HttpResponseException e)
        	{
    			// The catches map failures to messages: HTTP status errors and anything unexpected
    			// mean the process could not start, unknown host and socket errors mean lost
    			// connectivity.
    			errorMessage = R.string.unable_to_start_authentication_process;
        	}
    		catch(UnknownHostException e)
        	{
    			errorMessage = R.string.connectivity_lost_try_again;
        	}
        	catch(SocketException se)
        	{
    			errorMessage = R.string.connectivity_lost_try_again;
        	}
            catch(Exception e)
            {
    			errorMessage = R.string.unable_to_start_authentication_process;
            }
	    	
	       	return errorMessage;
		}
		
		protected void onPostExecute(Integer result)
		{
			// On error the dialog closes and the message shows, with a forgot-password link after
			// a rejected password. On success the dialog stays up while SwapAuthToken runs, and
			// that task dismisses it.
			if(result != 0)
		    {
				if(authenticatingProgressDialog != null)
				{
					authenticatingProgressDialog.dismiss();
				}
				
	            mErrorTextView.setText(result);
	            mErrorTextView.setVisibility(View.VISIBLE);
	            
	            if(result == R.string.authentication_failed_try_again)
	            {
                    // The movement method routes taps to the link spans, making the text
                    // clickable.
                    SpannableString link = new SpannableString(getText(R.string.forgot_password_link));
                    mForgotPasswordTextView.setText(link);
                    mForgotPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    mForgotPasswordTextView.setTextSize(18.0f);
                    mForgotPasswordTextView.setLinksClickable(true);
                    mForgotPasswordTextView.setAutoLinkMask(Linkify.WEB_URLS);
                    mForgotPasswordTextView.setVisibility(View.VISIBLE);
	            }
		    }
		    else
		    {
		        swapAuthToken();
		    }
			
			super.onPostExecute(result);			
		}
		
		protected void onPreExecute()
		{
	        // Hide the keyboard
	        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
	
	        authenticatingProgressDialog = ProgressDialog.show(SDIMain.this, "", getString(R.string.authenticating_please_wait), true);
			
			super.onPreExecute();
		}
	}
    
    /**
     * Second login step: trades the request token and secret from SDigitalLogin for an access
     * token, saved with its secret in mSettings, where showAppropriateView later reads
     * ACCESS_TOKEN. The result is 0 or an error string id.
     */
    class SwapAuthToken extends AsyncTask<Void, Void, Integer>
	{
		protected Integer doInBackground(Void... params)
		{
            int errorMessage = 0;
            
            try {
            	if(mSettings == null)
    	        {
    	        	mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(SDIMain.this), Context.MODE_PRIVATE);
    	        }
            	
        		SDIParsedOauthResponse accessResponse = null;
                accessResponse = SDIOauthHelper.getAccessToken(SDIMain.this, new DefaultHttpClient(), mRequestTokenResponse.getToken(), mRequestTokenResponse.getTokenSecret());
                if(accessResponse.getToken() != null)
                {
	                Editor settingsEditor = mSettings.edit();
	                settingsEditor.putString("ACCESS_TOKEN", accessResponse.getToken());
	                settingsEditor.putString("ACCESS_TOKEN_SECRET", accessResponse.getTokenSecret());
	                settingsEditor.commit();
            	}
            } catch (HttpResponseException e) {
                errorMessage = R.string.unable_to_retrieve_access_token;
            }
        	catch(UnknownHostException e)
        	{
        		errorMessage = R.string.connectivity_lost_try_again;
        	}
        	catch(SocketException se)
        	{
        		errorMessage = R.string.connectivity_lost_try_again;
        	}
            catch(Exception e)
            {
                errorMessage = R.string.unable_to_retrieve_access_token;
            }
            
            return errorMessage;
		}
		
		protected void onPostExecute(Integer result)
		{
			// Closes the dialog SDigitalLogin opened.
			if(authenticatingProgressDialog != null)
            {
                authenticatingProgressDialog.dismiss();
            }
            if(result != 0)
            {
                mErrorTextView.setText(result);
                mErrorTextView.setVisibility(View.VISIBLE);
            }
            else
            {
            	// New brand account, populate locker
			    if(mNewAccount && getApplicationInfo().packageName.equals("uk.co.braratra.android"))
			    {
			    	// Only a newly created account in the app with this package name is stocked.
			    	// The country comes from the network ISO code, else the SIM code, and needs
			    	// two letters; for example network gb becomes GB and the array resource named
			    	// GB is loaded.
			    	countryCode = null;
			        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			        String networkCountry = telephonyManager.getNetworkCountryIso();
			        String simCountry = telephonyManager.getSimCountryIso();
			        if(networkCountry != null && networkCountry.length() == 2)
			        { 
			        	countryCode = networkCountry.toUpperCase();
			        }
			        if(countryCode == null)
			        {
			            if(simCountry != null && simCountry.length() == 2)
			            { 
			            	countryCode = simCountry.toUpperCase();
			            }
			        }
			        
					if(countryCode != null)
					{
						try {
							// getIdentifier gives 0 when no such array exists and getIntArray then
							// throws NotFoundException, which clears countryCode so the view shows
							// without stocking.
							sdiids = getResources().getIntArray(getResources().getIdentifier(countryCode, "array", getPackageName()));
						} catch (Resources.NotFoundException e) {
							countryCode = null;
						}
						
						// Stocking runs only with a country and a non-empty array; otherwise the
						// post-login view shows at once.
						if(countryCode != null && sdiids != null && 0 != sdiids.length)
						{
					        populateAccountWithTracks();
						}
						else
						{
	            			showAppropriateView(true);
						}
					}
					else
					{
            			showAppropriateView(true);
					}
			    }
			    else
			    {
			    	// If it's not a brand account, or an existing brand account, just set view
        			showAppropriateView(true);
			    }
            }
		    
			super.onPostExecute(result);			
		}
		
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
 
    /**
     * Third step for a new account: creates a basket, adds each triple from sdiids, purchases it
     * with the stored access token, then shows the post-login view. Only a missing basket id is
     * reported; failures of single items or of the purchase are printed and passed over.
     */
    class PopulateAccount extends AsyncTask<Void, Void, Integer>
    {
    	ProgressDialog addingTracksDialog;
    	
    	int errorMessage = 0;
    	
    	@Override
    	protected Integer doInBackground(Void... params) {
    		
    		String basketId = null;
        	try {
        		// The basket is created with the third array entry, the first triple's shop id.
        		String createBasketMessage = SDIBasketHelper.createBasketCreateMessage(SDIMain.this, countryCode, String.valueOf(sdiids[2]));
    	        HttpGet getMethod = new HttpGet(createBasketMessage);
				getMethod.setHeader("Accept-Encoding", "gzip");
		    	HttpClient client = new DefaultHttpClient(); 
		    	
				HttpResponse response = client.execute(getMethod);
		
				InputStream instream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
	
				String xmlResponse = SDIHelper.convertInputStreamToString(instream);
				if(xmlResponse.contains("response status=\"ok\""))
				{
					// The id is cut from the raw XML: 11 is the length of basket id=" so the start
					// lands just after the quote, and the end is the quote before ><itemCount.
					// Example: <basket id="ab12"><itemCount gives ab12.
					int basketCodeStart = xmlResponse.indexOf("basket id=\"") + 11;
					int basketCodeStop = xmlResponse.indexOf("\"><itemCount");
					basketId = xmlResponse.substring(basketCodeStart, basketCodeStop);
				}
	    	} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (SignatureException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
        	if(basketId != null)
        	{
				// Each pass reads three consecutive entries, and the two extra increments plus the
				// loop's own step advance i by three. Example: r1, t1, s1, r2, t2, s2 give two
				// items, read at i 0 and 3.
				for(int i = 0; i < sdiids.length; i++)
				{
					int releaseId = sdiids[i];
					int trackId = sdiids[i+1];
					int shopId = sdiids[i+2];
					i++;
					i++;
					
					try {
						String addItemMessage = SDIBasketHelper.createBasketItemAddMessage(SDIMain.this, basketId, String.valueOf(releaseId), String.valueOf(trackId), countryCode, String.valueOf(shopId));
						HttpGet getMethod = new HttpGet(addItemMessage);
						getMethod.setHeader("Accept-Encoding", "gzip");

						// Timeout settings
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 30000);						
						HttpConnectionParams.setSoTimeout(httpParams, 30000);
						
						HttpClient client = new DefaultHttpClient(httpParams); 
							
						HttpResponse response = client.execute(getMethod);
				
						InputStream instream = response.getEntity().getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							instream = new GZIPInputStream(instream);
						}
				
						String xmlResponse = SDIHelper.convertInputStreamToString(instream);
						if(xmlResponse.contains("response status=\"ok\""))
						{
							
						}						
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (SignatureException e1) {
						e1.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
                // The purchase is signed with the access token and secret SwapAuthToken saved.
                if(sdiids.length != 0)
                {
                	try {
                		HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 30000);						
						HttpConnectionParams.setSoTimeout(httpParams, 30000);
						HttpClient client = new DefaultHttpClient(httpParams); 

						String purchaseBasketMessage = SDIBasketHelper.createBasketPurchaseMessage(SDIMain.this, basketId, mSettings.getString("ACCESS_TOKEN", ""), mSettings.getString("ACCESS_TOKEN_SECRET", ""), String.valueOf(sdiids[2]), client);
						HttpGet getMethod = new HttpGet(purchaseBasketMessage);
						getMethod.setHeader("Accept-Encoding", "gzip");
				
						HttpResponse response = client.execute(getMethod);
				
						InputStream instream = response.getEntity().getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							instream = new GZIPInputStream(instream);
						}
				
						String xmlResponse = SDIHelper.convertInputStreamToString(instream);
						if(xmlResponse.contains("response status=\"ok\""))
						{
							
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (SignatureException e1) {
						e1.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
        	}
        	else 
        	{
        		errorMessage = R.string.problem_creating_basket;
        	}
            
            return errorMessage;	 
    	}

        @Override
        protected void onPostExecute(Integer result) {
        	// On success showAppropriateView(true) starts the post-login flow; on error the
        	// message shows under the login form.
        	if(addingTracksDialog != null)
        	{
        		addingTracksDialog.dismiss();
        	}
        	if(result != 0)
            {
	            mErrorTextView.setText(result);
	            mErrorTextView.setVisibility(View.VISIBLE);
            }
            else
            {
    			showAppropriateView(true);
            }
            
        	super.onPostExecute(result);
        }
		
        @Override
        protected void onPreExecute() {
        	addingTracksDialog = ProgressDialog.show(SDIMain.this, "", getString(R.string.populating_locker, true));
            
        	super.onPreExecute(); 
        }
    }

    /**
     * Builds the four tab cursors in their saved orders, honouring mShowLocalMusic, lets the
     * activity manage them and swaps in fresh adapters. Old track and release adapters leave the
     * shared image store before the new ones join, so the store holds only adapters over live
     * cursors.
     */
    private void refreshCursorsForLists(boolean shouldRefreshImages)
    {
    	// get sorted cursors
        if(songsSortType.equals("SONGS_SORT_TYPE_ATOZ"))
        {
            mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByTitle(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(songsSortType.equals("SONGS_SORT_TYPE_PURCHASE_DATE"))
        {
            mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByPurchaseDateDesc(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(songsSortType.equals("SONGS_SORT_TYPE_DOWNLOAD_DATE"))
        {
            mTracks = SDITrack.getAllTracksTitleArtistNameReleaseTitleByDownloadDateDesc(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        startManagingCursor(mTracks);
        
        if(albumsSortType.equals("ALBUMS_SORT_TYPE_ATOZ"))
        {
        	mReleases = SDIRelease.getAllReleasesTitleArtistNameByTitle(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(albumsSortType.equals("ALBUMS_SORT_TYPE_PURCHASE_DATE"))
        {
        	mReleases = SDIRelease.getAllReleasesTitleArtistNameByPurchaseDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE"))
        {
        	mReleases = SDIRelease.getAllReleasesTitleArtistNameByDownloadDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }        
        startManagingCursor(mReleases);

        if(artistsSortType.equals("ARTISTS_SORT_TYPE_ATOZ"))
        {
            mArtists = SDIArtist.getAllArtistsNameByName(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(artistsSortType.equals("ARTISTS_SORT_TYPE_PURCHASE_DATE"))
        {
            mArtists = SDIArtist.getAllArtistsNameByPurchaseDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }
        else if(artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE"))
        {
            mArtists = SDIArtist.getAllArtistsNameByDownloadDate(mDbHelper.getReadableDatabase(), mShowLocalMusic);
        }        
        startManagingCursor(mArtists);
        
        // The downloads cursor has a single fixed order, reversed.
        mDownloadTracks = SDIDownloadTrack.getAllDownloadTracksReversed(mDbHelper.getReadableDatabase());
        startManagingCursor(mDownloadTracks);

        if(mReleasesAdapter != null)
        {
        	SDIApplication application = (SDIApplication)getApplication();
        	application.getCachedReleaseImageStore().removeAdapter(mReleasesAdapter);
        }
        if(mTracksAdapter != null)
        {
        	SDIApplication application = (SDIApplication)getApplication();
        	application.getCachedReleaseImageStore().removeAdapter(mTracksAdapter);
        }
	    mTracksAdapter = new SDITrackAdapter(this, mTracks, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mTrackListView);					        	    
	    mReleasesAdapter = new SDIReleaseAdapter(this, mReleases, ((SDIApplication)getApplication()).getCachedReleaseImageStore(), mReleaseListView);	
	    // Artist adapters take the screen density rather than the image store.
	    mArtistsAdapter = new SDIArtistAdapter(this, mArtists, displayDensity);	
        mDownloadTrackAdapter = new SDIDownloadTrackAdapter(this, mDownloadTracks);
        
        if(mReleasesAdapter != null)
        {
        	SDIApplication application = (SDIApplication)getApplication();
        	application.getCachedReleaseImageStore().addAdapter(mReleasesAdapter);
        }
        if(mTracksAdapter != null)
        {
        	SDIApplication application = (SDIApplication)getApplication();
        	application.getCachedReleaseImageStore().addAdapter(mTracksAdapter);
        }
        mTrackListView.setAdapter(mTracksAdapter);
    	mTrackListView.setFastScrollEnabled(true);

        mReleaseListView.setAdapter(mReleasesAdapter);
    	mReleaseListView.setFastScrollEnabled(true);
    	
        mArtistListView.setAdapter(mArtistsAdapter);
    	mArtistListView.setFastScrollEnabled(true);
	    
        mDownloadListView.setAdapter(mDownloadTrackAdapter);
    	mDownloadListView.setFastScrollEnabled(true);
    }
}
