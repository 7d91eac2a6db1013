/*
 * Shared constants: the page size and view and tab indices, the 7digital API endpoint URLs,
 * content types, broadcast action names, media file suffixes, preference keys and their sort
 * values, tab tags, and server error code strings. The server URLs are static finals computed
 * once, when the class initialises, from system properties. Setting those properties after the
 * class has loaded therefore changes nothing. Every endpoint URL is built by appending a path to
 * either the account domain or the access domain.
 */
package uk.co.braratra.android.library;

public class SDIConstants {

    // Integer constants.
    public static final int RETURNED_PAGE_SIZE = 16;
    public static final int SDI_VARIOUS_ARTISTS_ID = 209;
    /**
     * The three view ids SDCARD_VIEW, LOGIN_VIEW and MAIN_VIEW take the distinct values 0, 1 and
     * 2, so code can switch on them.
     */
    public static final int LOGIN_VIEW = 1;
    public static final int MAIN_VIEW = 2;
    public static final int SDCARD_VIEW = 0;
    /**
     * The tab indices run 0 to 3 in the order albums, artists, tracks, downloads, so they are
     * usable as positions.
     */
    public static final int ALBUMS_TAB_INDEX = 0;
    public static final int ARTISTS_TAB_INDEX = 1;
    public static final int TRACKS_TAB_INDEX = 2;
    public static final int DOWNLOADS_TAB_INDEX = 3;
    /**
     * NOW, NEXT and LAST are distinct, ascending values starting at 1.
     */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;


    // Server Constants. The domains, the media-streaming URL and the Last.fm URL can be pointed
    // elsewhere with the JVM system properties sdi.account.domain, sdi.access.domain,
    // sdi.media.streaming.url and sdi.lastfm.url.
    public static final String SEVEN_DIGITAL_ACCOUNT_DOMAIN = System.getProperty("sdi.account.domain", "https://api.7digital.com/1.2");
    public static final String SEVEN_DIGITAL_ACCESS_DOMAIN = System.getProperty("sdi.access.domain", "https://api.7digital.com/1.2");
    /**
     * The request domain is an alias of the account domain, so the request-token and authorise
     * URLs follow sdi.account.domain, while the access-token, basket, locker and status URLs
     * follow sdi.access.domain.
     */
    public static final String SEVEN_DIGITAL_REQUEST_DOMAIN = SEVEN_DIGITAL_ACCOUNT_DOMAIN;
    public static final String SEVEN_DIGITAL_REQUEST_TOKEN_URL = SEVEN_DIGITAL_REQUEST_DOMAIN + "/oauth/requesttoken";
    public static final String SEVEN_DIGITAL_AUTHORISATION_URL  = SEVEN_DIGITAL_REQUEST_DOMAIN + "/oauth/requesttoken/authorise";
    public static final String SEVEN_DIGITAL_ACCESS_TOKEN_URL = SEVEN_DIGITAL_ACCESS_DOMAIN + "/oauth/accesstoken";
    /**
     * The user and signup URLs hang off the account domain; SDIBasketHelper builds the purchase
     * URL from USER_URL and the basket calls from BASKET_URL.
     */
    public static final String SEVEN_DIGITAL_USER_URL = SEVEN_DIGITAL_ACCOUNT_DOMAIN + "/user";
    public static final String SEVEN_DIGITAL_SIGNUP_URL = SEVEN_DIGITAL_ACCOUNT_DOMAIN + "/user/signup";
    public static final String SEVEN_DIGITAL_BASKET_URL = SEVEN_DIGITAL_ACCESS_DOMAIN + "/basket";
    public static final String SEVEN_DIGITAL_USER_LOCKER_URL = SEVEN_DIGITAL_ACCESS_DOMAIN + "/user/locker";
    public static final String SEVEN_DIGITAL_STATUS_URL  = SEVEN_DIGITAL_ACCESS_DOMAIN + "/status";
    public static final String SEVEN_DIGITAL_MEDIA_STREAMING_URL = System.getProperty("sdi.media.streaming.url", "http://media-eu.7digital.com/media/user/streamtrack");


    /**
     * The MP3 and M4A player types have the same values as the download types below, so a
     * comparison against either set gives the same match.
     */
    public static final String PLAYER_CONTENT_TYPE_MP3 =        "audio/x-mp3";
    public static final String PLAYER_CONTENT_TYPE_M4A =        "audio/x-m4a";
    public static final String PLAYER_CONTENT_TYPE_MP4 =        "audio/mp4";
    public static final String PLAYER_CONTENT_TYPE_OGG =        "audio/ogg";
    public static final String PLAYER_CONTENT_TYPE_WAV =        "audio/x-wav";
    public static final String PLAYER_CONTENT_TYPE_JPG =        "image/jpeg";

    public static final String DOWNLOAD_CONTENT_TYPE_MP3 =      "audio/x-mp3";
    public static final String DOWNLOAD_CONTENT_TYPE_M4A =      "audio/x-m4a";

    /**
     * Broadcast senders and receivers must use these exact strings; changing one breaks any
     * registration that uses the old value.
     */
    public static final String ACTION_LOCAL_MUSIC_SCAN_FINISHED    = "uk.co.braratra.library.localmusic.LOCAL_MUSIC_SCAN_FINISHED";
    public static final String ACTION_DATABASE_UPDATED             = "uk.co.braratra.library.DATABASE_UPDATED";

    /**
     * Each of these five codes has a matching MEDIA_FILE_SUFFIX and PLAYER_CONTENT_TYPE constant.
     */
    public static final String[] SUPPORTED_MEDIA_TYPE_CODES = {"MP3", "M4A", "MP4", "OGG", "WAV"};

    public static final String MEDIA_FILE_SUFFIX_MP3 = ".mp3";
    public static final String MEDIA_FILE_SUFFIX_M4A = ".m4a";
    public static final String MEDIA_FILE_SUFFIX_MP4 = ".mp4";
    public static final String MEDIA_FILE_SUFFIX_OGG = ".ogg";
    public static final String MEDIA_FILE_SUFFIX_WAV = ".wav";

    /**
     * These are storage keys, so renaming a value leaves previously saved data under the old key
     * where it will no longer be read.
     */
    public static final String SETTINGS_KEY_REQUEST_TOKEN_SECRET =  "REQUEST_TOKEN_SECRET";
    public static final String SETTINGS_KEY_REQUEST_TOKEN =         "REQUEST_TOKEN";
    public static final String SETTINGS_KEY_ACCESS_TOKEN =          "ACCESS_TOKEN";
    public static final String SETTINGS_KEY_ACCESS_TOKEN_SECRET =   "ACCESS_TOKEN_SECRET";
    public static final String SETTINGS_SYNC_NEXT_PAGE =            "NEXT_PAGE";
    public static final String SETTINGS_DISPLAY_DENSITY =           "DISPLAY_DENSITY";
    public static final String SETTINGS_ALBUMS_SORT =               "ALBUMS_SORT";
    public static final String SETTINGS_ARTISTS_SORT =              "ARTISTS_SORT";
    public static final String SETTINGS_SONGS_SORT =              "SONGS_SORT";

    public static final String SETTINGS_VERSION =                   "VERSION" ;
    public static final String SETTINGS_EMAIL =                     "EMAIL" ;

    public static final String LASTFM_AUTH_URL = System.getProperty("sdi.lastfm.url", "https://ws.audioscrobbler.com/2.0/");
    public static final String SETTINGS_KEY_LASTFM_TOKEN =          "LASTFM_TOKEN";

    public static final String SETTINGS_VIEWED_INSTRUCTIONS =                   "SETTINGS_VIEWED_INSTRUCTIONS";

    public static final String SETTINGS_FIRST_SD_CARD_IMPORT        = "pref_first_sd_card_import";

    /**
     * Albums, artists and songs share the same three sort options; each value carries its list's
     * prefix, so values never collide across lists.
     */
    public static final String SETTINGS_ALBUMS_SORT_TYPE_PURCHASE_DATE = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
    public static final String SETTINGS_ALBUMS_SORT_TYPE_DOWNLOAD_DATE = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE";
    public static final String SETTINGS_ALBUMS_SORT_TYPE_ATOZ          = "ALBUMS_SORT_TYPE_ATOZ";

    public static final String SETTINGS_ARTISTS_SORT_TYPE_PURCHASE_DATE = "ARTISTS_SORT_TYPE_PURCHASE_DATE";
    public static final String SETTINGS_ARTISTS_SORT_TYPE_DOWNLOAD_DATE = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE";
    public static final String SETTINGS_ARTISTS_SORT_TYPE_ATOZ          = "ARTISTS_SORT_TYPE_ATOZ";

    public static final String SETTINGS_SONGS_SORT_TYPE_PURCHASE_DATE = "SONGS_SORT_TYPE_PURCHASE_DATE";
    public static final String SETTINGS_SONGS_SORT_TYPE_DOWNLOAD_DATE = "SONGS_SORT_TYPE_DOWNLOAD_DATE";
    public static final String SETTINGS_SONGS_SORT_TYPE_ATOZ          = "SONGS_SORT_TYPE_ATOZ";
    // The Tab tags.

    public static final String SONGS_TAB =                       "TRACKS_TAB";
    /**
     * SONGS_TAB, above, uses the tag string TRACKS_TAB, so tabs are looked up by these values
     * rather than by the constant names.
     */
    public static final String ALBUMS_TAB =                      "ALBUMS_TAB";
    public static final String ARTISTS_TAB =                     "ARTISTS_TAB";
    public static final String DOWNLOADS_TAB =                   "DOWNLOADS_TAB";
    public static final String NO_SDCARD_TAB =                   "NO_SDCARD_TAB";

    // 7D Server error codes.

    public static final String SDI_SERVER_ERROR_CODE_9001      = "9001";
    /**
     * The error codes are strings, so they can be compared directly with codes read from server
     * response text.
     */
    public static final String SDI_SERVER_ERROR_CODE_7001      = "7001";
    public static final String SDI_SERVER_ERROR_CODE_7002      = "7002";
    public static final String SDI_SERVER_ERROR_CODE_7003      = "7003";
    public static final String SDI_SERVER_ERROR_CODE_2001      = "2001";
    public static final String SDI_SERVER_ERROR_CODE_2002      = "2002";
    public static final String SDI_SERVER_ERROR_CODE_2003      = "2003";



}
