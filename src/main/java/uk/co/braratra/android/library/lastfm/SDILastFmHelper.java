/*
 * Signs and sends Last.fm web-service calls. performLogin trades a username and password for a
 * session key and stores it in shared preferences under LASTFM_TOKEN, and sendLastfmScrobbles
 * submits up to 50 unsent scrobbles from the database using a stored session key. Both build an
 * MD5 api_sig by joining parameter names and values in sorted order and appending the API secret.
 * Each sends its request through a freshly built HttpClient, then reads the root status attribute
 * of the XML reply. Both return 0 when no error was set, otherwise a string resource id for the
 * message to show.
 */
package uk.co.braratra.android.library.lastfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIScrobble;

/*
 * Helper for Last.fm login and scrobble submission over HTTP
 */
public class SDILastFmHelper {

	
	/**
	 * Returns 0 once a session key has been saved, otherwise the string resource id of the message
	 * to show. Both arguments must be non-null since they are trimmed below.
	 */
	public static Integer performLogin(Context context, String lastfmUsername, String lastfmPassword)
	{
		// Mode 0 is private app preferences; they supply VERSION for the User-Agent and receive
		// LASTFM_TOKEN on success.
		SharedPreferences mSettings = context.getSharedPreferences(SDIHelper.getApplicationPreferencesString(context), 0);
		
		int errorMsgId = 0;
		
		try {
			
			String password 		= lastfmPassword.trim();
			String username 		= lastfmUsername.trim().toLowerCase();
			
			// The token is the lowercase hex MD5 of the trimmed lower-case username followed by
			// the hex MD5 of the password. The signature and query below carry lastfmUsername
			// exactly as passed.
			String authToken 		= MD5( username + MD5( password ) );
			
			// Signature text for auth.getMobileSession: each name followed by its value, in the
			// order api_key, authToken, method, username, then the API secret appended bare.
			StringBuffer sbs = new StringBuffer();
			sbs.append(URLEncoder.encode("api_key"));
			sbs.append(URLEncoder.encode(context.getString(R.string.lastfm_api_key)));
			sbs.append(URLEncoder.encode("authToken"));
			sbs.append(URLEncoder.encode(authToken));
			sbs.append(URLEncoder.encode("methodauth.getMobileSession"));
			sbs.append(URLEncoder.encode("username"));
			sbs.append(URLEncoder.encode(lastfmUsername));
			sbs.append(URLEncoder.encode(context.getString(R.string.lastfm_api_secret)));
			String apiSignature 	= MD5(sbs.toString());
			
			StringBuffer sb = new StringBuffer();
			sb.append(SDIConstants.LASTFM_AUTH_URL);
			sb.append("?");
			sb.append("method=auth.getMobileSession");
			sb.append("&");
			sb.append("api_key=" + URLEncoder.encode(context.getString(R.string.lastfm_api_key)));
			sb.append("&");
			sb.append("authToken=" + URLEncoder.encode(authToken));
			sb.append("&");
			sb.append("username=" + URLEncoder.encode(lastfmUsername));
			sb.append("&");
			sb.append("api_sig=" + URLEncoder.encode(apiSignature));

			// The query carries the same four parameters the signature covers, plus api_sig
			// itself, which is never part of the signed text.
			HttpGet httpLogin = new HttpGet(sb.toString());
			
	        httpLogin.setHeader("User-Agent", context.getString(R.string.app_name) + "/" + mSettings.getString("VERSION", ""));

	        // Each call builds its own scheme registry and connection manager; the 15 second
	        // connect and read timeouts apply to this login only.
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
	        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	        HttpParams httpparams = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpparams, 15000);
	        HttpConnectionParams.setSoTimeout(httpparams,15000);
	        
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpparams, schemeRegistry);			
			
			DefaultHttpClient client = new DefaultHttpClient(cm, httpparams);
			
			HttpResponse response = client.execute(httpLogin);
			
			int statusCode = response.getStatusLine().getStatusCode();
			
			// The body is read fully before shutdown closes the manager's connections. It is kept
			// as text because the 403 branch below searches it as well.
			String xml = EntityUtils.toString(response.getEntity(), "UTF-8");
			cm.shutdown();
			
			if(statusCode == HttpStatus.SC_OK)
			{
				String sessKey = null;
				
				try {
					DocumentBuilderFactory factory 	= DocumentBuilderFactory.newInstance();
					DocumentBuilder builder 		= factory.newDocumentBuilder();
			        
					Document doc 	= builder.parse(new ByteArrayInputStream(xml.getBytes()));
					Node doctree 	= doc.getDocumentElement();
					// Success is judged by the root element's status attribute, not by the HTTP
					// code alone.
					String status 	= doctree.getAttributes().getNamedItem("status").getNodeValue();					
					
					if (status.equals("ok")) {
						if(-1 != xml.indexOf("<key>") && -1 != xml.indexOf("</key>"))
						{
							// Plus 5 skips the length of "<key>", so for "<key>abc</key>" the
							// stored key is "abc".
							sessKey 				= xml.substring(xml.indexOf("<key>")+5, xml.indexOf("</key>"));							
							SharedPreferences.Editor editor = mSettings.edit();
							editor.putString("LASTFM_TOKEN", sessKey);
							// commit writes synchronously, so a caller reading LASTFM_TOKEN right
							// after this method returns already sees the new key.
							editor.commit();
							errorMsgId = 0;
						}
						else
						{
							errorMsgId = R.string.problem_authenticating_try_again;
						}
					}
					else
					{
						errorMsgId = R.string.problem_authenticating_try_again;
					}
				}
				catch (SAXException e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (ParserConfigurationException e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (FactoryConfigurationError e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
			}
			else
			{
				// On 403 the raw body text, not a parsed error code, picks the message. The
				// default is invalid credentials, a "13" switches to the generic message and a "4"
				// switches back, so a body containing both digits ends on invalid credentials.
				if (statusCode == HttpStatus.SC_FORBIDDEN)
				{
					errorMsgId = R.string.invalid_username_or_password_please_try_again;
					if (xml.contains("13")) {
						errorMsgId = R.string.problem_authenticating_try_again;
					}
					if (xml.contains("4")) {
						errorMsgId = R.string.invalid_username_or_password_please_try_again;
					}
				}
				else
				{
					// Any status other than 200 or 403 gets the generic message.
					errorMsgId = R.string.problem_authenticating_try_again;
				}
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch(ClientProtocolException e)
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch(UnknownHostException e)
		{
			// A failed host lookup is reported as lost connectivity. As an IOException subclass,
			// it has to be caught ahead of the IOException clause.
			errorMsgId = R.string.connectivity_lost_try_again;
		}
		catch (IOException e)
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) 
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		
		return errorMsgId;
	}
	
	
	/**
	 * Submits unsent scrobbles as one track.scrobble batch and returns 0 or a message resource id.
	 * Rows are marked sent only on a 200 reply with status ok, or on a 400 with error codes 2 to
	 * 7. A 403 whose body contains "15", "14" or "9", or a 400 with code 9, clears the stored
	 * session key instead. Other statuses return 0 and leave rows unsent.
	 */
	public static int sendLastfmScrobbles(Context context, String lastfmToken, SQLiteDatabase cursorDatabase, SDIApplication app)
	{
		SharedPreferences mSettings = context.getSharedPreferences(SDIHelper.getApplicationPreferencesString(context), 0);
		
		Cursor scrobbleCursor = null;
		int errorMsgId = 0;
		
		Vector<SDIScrobble> scrobbles = new Vector<SDIScrobble>();
		try 
		{
			// The cursor is always closed, even if loading a row throws. Everything is copied into
			// scrobbles before any network work starts.
			scrobbleCursor = SDIScrobble.getAllUnsentScrobbles(cursorDatabase);
			if (scrobbleCursor.moveToFirst()) {
				while (scrobbleCursor.isAfterLast() == false) {
					SDIScrobble s = new SDIScrobble();
					s.loadFrom(scrobbleCursor);
					scrobbles.add(s);
					scrobbleCursor.moveToNext();
				}
			}
		} 
		finally 
		{
			if (scrobbleCursor != null) {
				scrobbleCursor.close();
			}
		}
		
		try 
		{
			String[] nums;
			// One request holds at most 50 scrobbles, the first 50 in cursor order.
			if (scrobbles.size() > 50) {
				nums = new String[50];
			} else {
				nums = new String[scrobbles.size()];
			}
			
			// Numbers representing the index of the song in the scrobble list
			for (int i = 0; i < nums.length; i++) {
				if (i < 10)
					nums[i] = i + "z";
				else
					nums[i] = String.valueOf(i);
			}
			// The 'z' suffix puts single digits after their two-digit siblings, as the bracketed parameter names sort
			Arrays.sort(nums);
			
			// Remove the letter 'z'
			for (int i = 0; i < nums.length; i++) {
				// Stripping leaves plain indices in bracket-sort order. With 12 scrobbles, nums
				// ends as 0, 10, 11, 1, 2, …, 9, and each field loop below walks that order.
				if (nums[i].contains("z")) {
					nums[i] = nums[i].replaceAll("z", "");
				}
			}
			
			// The blocks are added in alphabetical order of parameter name: albumArtist, album,
			// api_key, artist, method, sk, timestamp, trackNumber, track ('A' and 'N' sort before
			// '['). The signature below concatenates the pairs in list order, so any new parameter
			// has to go in its sorted place.
			List<NameValuePair> post = new ArrayList<NameValuePair>();
			
			// num is both the scrobble's position in the list and its bracket index in the
			// parameter name, so a block's entries line up with the sorted names.
			int num = 0;
			SDIScrobble s = null;
			// Adds the album artist if there is one and it's different from the artist
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				// Album artist is sent only when non-empty and different from the artist, so this
				// block may hold fewer entries than nums.
				if (s.getAlbumArtistName() != null &&
						s.getAlbumArtistName().length() != 0 &&
						(s.getAlbumArtistName().equals(s.getArtistName()) == false)) {
					post.add(new BasicNameValuePair("albumArtist[" + num + "]", s.getAlbumArtistName()));
				}
			}
			
			// Add album names
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				if (s.getAlbumName() != null && s.getAlbumName().length() != 0) {
					post.add(new BasicNameValuePair("album[" + num + "]", s.getAlbumName()));
				}
			}
			
			// Add api key
			post.add(new BasicNameValuePair("api_key", URLEncoder.encode(context.getString(R.string.lastfm_api_key))));
			
			// Add artist names
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				post.add(new BasicNameValuePair("artist[" + num + "]", s.getArtistName()));
			}
			
			// Add method name
			post.add(new BasicNameValuePair("method", "track.scrobble"));
			
			// Add API session key
			post.add(new BasicNameValuePair("sk", lastfmToken));
			
			// Add timestamps
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				post.add(new BasicNameValuePair("timestamp[" + num + "]", String.valueOf(s.getPlayTimestamp())));
			}
			
			// Add track info (number)
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				// A track number of -1 is left out of the block.
				if (-1 != s.getTrackNumber()) {
					post.add(new BasicNameValuePair("trackNumber[" + num + "]", String.valueOf(s.getTrackNumber())));
				}
			}
			
			// Add track names
			for (int i = 0; i < nums.length; i++) {
				num = Integer.valueOf(nums[i]).intValue();
				s = scrobbles.get(num);
				post.add(new BasicNameValuePair("track[" + num + "]", s.getTitle()));
			}
			
			StringBuffer sbs = new StringBuffer();
			
			NameValuePair nvp = null;
			// The signature text is every name followed by its value in list order, then the
			// secret. With no unsent rows it covers only api_key, method and sk, and the request
			// still goes out.
			for (int i = 0; i < post.size(); i++) {
				nvp = post.get(i);
				sbs.append(nvp.getName());
				sbs.append(nvp.getValue());
			}
			sbs.append(context.getString(R.string.lastfm_api_secret));
			
			String apiSignature = MD5(sbs.toString());
			StringBuffer sb = new StringBuffer();
			sb.append(SDIConstants.LASTFM_AUTH_URL);
			sb.append("?");
			sb.append("method=track.scrobble");
			sb.append("&");
			sb.append("api_key=" + URLEncoder.encode(context.getString(R.string.lastfm_api_key)));
			sb.append("&");
			sb.append("api_sig=" + URLEncoder.encode(apiSignature));

			// Only method, api_key and api_sig travel in the URL; the scrobble parameters go in
			// the UTF-8 form body set next.
			HttpPost httpPost = new HttpPost(sb.toString());
	        httpPost.setHeader("User-Agent", context.getString(R.string.app_name) + "/" + mSettings.getString("VERSION", ""));

		    httpPost.setEntity(new UrlEncodedFormEntity(post, HTTP.UTF_8));

	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
	        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	        HttpParams httpparams = new BasicHttpParams();
	        // Scrobble submission uses 5 second connect and read timeouts, shorter than the
	        // login's 15 seconds.
	        HttpConnectionParams.setConnectionTimeout(httpparams, 5000);
	        HttpConnectionParams.setSoTimeout(httpparams, 5000);
			
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpparams, schemeRegistry);			
			
			DefaultHttpClient client = new DefaultHttpClient(cm, httpparams);
			
			HttpResponse response = client.execute(httpPost);
			
			int statusCode = response.getStatusLine().getStatusCode();
			
			String xml = EntityUtils.toString(response.getEntity(), "UTF-8");
			cm.shutdown();
			
			if (statusCode == HttpStatus.SC_OK) 
			{				
				try {
					DocumentBuilderFactory factory 	= DocumentBuilderFactory.newInstance();
					DocumentBuilder builder 		= factory.newDocumentBuilder();
			        
					Document doc 	= builder.parse(new ByteArrayInputStream(xml.getBytes()));
					Node doctree 	= doc.getDocumentElement();
					String status 	= doctree.getAttributes().getNamedItem("status").getNodeValue();					
					
					if (status.equals("ok")) 
					{
						// An ok status marks every submitted scrobble as sent and writes it back
						// to the database; those past the first 50 wait for the next request.
						for (int i = 0; i < nums.length; i++) 
						{
							// Indexes 0 to nums.length minus 1 are the same scrobbles that were
							// submitted, just walked in list order instead of bracket order.
							s = scrobbles.get(i);
							s.setSentStatus(SDIScrobble.SCROBBLE_SENT);
							s.update(cursorDatabase, app);
						}
					}
				}
				catch (SAXException e) 
				{
					// A 200 reply that fails to parse gives the generic message and leaves every
					// row unsent.
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (ParserConfigurationException e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (FactoryConfigurationError e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
								
			} 
			else if (statusCode == HttpStatus.SC_FORBIDDEN) 
			{
				// As in login, the raw body text is searched, so any occurrence of these digit
				// strings clears the session key. The rows stay unsent.
				if (xml.contains("15") || xml.contains("14") || xml.contains("9")) {
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("LASTFM_TOKEN", "");
					editor.commit();
				}
			}
			else if (statusCode == HttpStatus.SC_BAD_REQUEST) 
			{
				try {
					DocumentBuilderFactory factory 	= DocumentBuilderFactory.newInstance();
					DocumentBuilder builder 		= factory.newDocumentBuilder();
			        
					Document doc 	= builder.parse(new ByteArrayInputStream(xml.getBytes()));
					Node doctree 	= doc.getDocumentElement();
					// A 400 reply is parsed for its status; an ok status here changes nothing.
					String status 	= doctree.getAttributes().getNamedItem("status").getNodeValue();					
					
					if (status.equals("ok")) 
					{
					
					}
					else
					{
						if (status.equals("failed")) 
						{
							// The text search only confirms an error element exists. The code
							// itself is read from the DOM below.
							int failIdx = xml.indexOf("<error code=\"");
							if(-1 != failIdx)
							{
								int scrobble_status = SDIScrobble.SCROBBLE_UNSENT;
								// The error code is taken from the root's second child node.
								Node errorNode 		= doctree.getFirstChild().getNextSibling();
								Integer errorCode 	= Integer.parseInt(errorNode.getAttributes().getNamedItem("code").getNodeValue());
								// These errors mark the scrobbles as sent so they are not retried
								if(2 == errorCode.intValue() || 3 == errorCode.intValue() || 4 == errorCode.intValue() 
								|| 5 == errorCode.intValue() || 6 == errorCode.intValue() || 7 == errorCode.intValue())
								{
									scrobble_status = SDIScrobble.SCROBBLE_SENT;

									for (int i = 0; i < nums.length; i++) 
									{
										s = scrobbles.get(i);
										s.setSentStatus(scrobble_status);
										s.update(cursorDatabase, app);
									}
								}
								else if(9 == errorCode.intValue())
								{
									// clear the stored session key
									SharedPreferences.Editor editor = mSettings.edit();
									editor.putString("LASTFM_TOKEN", "");
									editor.commit();
								}
								else if(11 == errorCode.intValue() || 16 == errorCode.intValue())
								{
									scrobble_status = SDIScrobble.SCROBBLE_UNSENT;
								}
								else
								{
									scrobble_status = SDIScrobble.SCROBBLE_UNSENT;
								}
							}
						}
					}
				}
				catch (SAXException e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (ParserConfigurationException e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
				catch (FactoryConfigurationError e) 
				{
					errorMsgId = R.string.problem_authenticating_try_again;
					e.printStackTrace();
				} 
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch(ClientProtocolException e)
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch(UnknownHostException e)
		{
			// Unlike login, this path also prints the stack trace for a failed host lookup before
			// reporting lost connectivity.
			errorMsgId = R.string.connectivity_lost_try_again;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) 
		{
			errorMsgId = R.string.problem_authenticating_try_again;
			e.printStackTrace();
		}
		
		return errorMsgId;
	}
	
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The unsigned shift and mask
	 * turn byte 0xA3 (-93) into nibble 10, giving "a3".
	 */
	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				// The second pass of the do-while formats the low nibble; two_halfs stops the loop
				// after exactly two passes per byte.
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 
	/**
	 * Returns the 32-character lowercase hex MD5 digest of text. It is used for the login token
	 * and for both API signatures.
	 */
	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException { 
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		// ISO-8859-1 gives one byte per character, so text.length() covers the whole array.
		// Characters outside that set encode as '?'.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] md5hash = md.digest();
		return convertToHex(md5hash);
	}

	
}
