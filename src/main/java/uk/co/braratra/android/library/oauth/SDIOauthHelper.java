package uk.co.braratra.android.library.oauth;

import android.content.Context;
import android.net.Uri;

import com.google.gdata.util.common.base.PercentEscaper;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;

/**
 * OAuth HMAC-SHA1 token exchange sent as GET requests with all parameters in the query string.
 */
public class SDIOauthHelper 
{
	
	/**
	 * Keeps letters, digits and -._~ and escapes everything else. false means a space becomes %20
	 * rather than '+', as OAuth signing expects.
	 */
	private static final PercentEscaper percentEncoder = new PercentEscaper("-._~", false);
	
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	/*
	 * Method to harvest a request token and secret
	 */
	public static SDIParsedOauthResponse getRequestToken( Context context, HttpClient httpClient ) throws Exception 
	{
		SDIParsedOauthResponse tokenResponse = new SDIParsedOauthResponse();
		String queryParameters = getTokenRequestParameters(context,httpClient);
		String uri = SDIConstants.SEVEN_DIGITAL_REQUEST_TOKEN_URL;
		// There is no token secret yet, so the signing key is the consumer secret followed by "&"
		// with an empty token part.
		String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(getGetSignatureBaseString(uri, queryParameters),(context.getString(R.string.oauth_consumer_secret)+"&"));
		// The signature goes into the query string, so it is URL-encoded before it is appended.
		String message = getUnsignedURL(uri, queryParameters)+"&oauth_signature="+Uri.encode(sig);
		HttpGet getMethod = new HttpGet(message);
		// Set gzip encoding for responses
   		getMethod.setHeader("Accept-Encoding", "gzip");
		HttpResponse response = httpClient.execute(getMethod);
		InputStream instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		
		// Check to see if it needs to be unzipped
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
		{	   			
			// The body is decompressed only when the server says it used gzip.
			instream = new GZIPInputStream(instream);
		}
		
		// The response as a string
		String xmlResponse = SDIHelper.convertInputStreamToString(instream);
		
		// Populate the response object
		populateRequestTokenResponseFromXMLResponse(tokenResponse, xmlResponse);
		
		return tokenResponse;
	}
	
	/*
	 * Method to harvest an access token and secret
	 */
	public static SDIParsedOauthResponse getAccessToken( Context context, HttpClient httpClient, String requestToken, String requestTokenSecret ) throws Exception 
	{
		SDIParsedOauthResponse tokenResponse = new SDIParsedOauthResponse();
		String queryParameters = getAccessTokenParameters( context, requestToken, httpClient );
		String uri = SDIConstants.SEVEN_DIGITAL_ACCESS_TOKEN_URL;
		String sbs = getGetSignatureBaseString( uri, queryParameters);
		String consumerSecret = Uri.encode(context.getString(R.string.oauth_consumer_secret));
		String tokenSecret = Uri.encode(requestTokenSecret);
		// The key is the encoded consumer secret and the encoded request-token secret, joined by
		// "&".
		String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(sbs, consumerSecret +"&"+ tokenSecret);
		String message = getUnsignedURL(uri, queryParameters)+"&oauth_signature="+Uri.encode(sig);
		HttpGet getMethod = new HttpGet(message);
		// Set gzip encoding for responses
   		getMethod.setHeader("Accept-Encoding", "gzip");
		HttpResponse response = httpClient.execute(getMethod);
		InputStream instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		
		// Check to see if it needs to be unzipped
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
		{	   			
			instream = new GZIPInputStream(instream);
		}
		
		// The response as a string
		String xmlResponse = SDIHelper.convertInputStreamToString(instream);
		
		// Populate the response object
		populateAccessTokenResponseFromXMLResponse(tokenResponse, xmlResponse);
		
		return tokenResponse;
	}
	
	/*
	 * Method to generate a nonce
	 */
	public static String getNonce() 
	{
		// A random signed long in decimal, so it may start with "-".
		return Long.toString(nonceRandom.nextLong());
	}	
	
	/*
	 * Method to form the parameter string for a token request
	 */
	public static String getTokenRequestParameters(Context context, HttpClient client) 
	{
		// The base string signs this string exactly as built, so the parameters must stay in
		// sorted name order. shopid comes last because it sorts after every oauth_ name.
		StringBuffer sb = new StringBuffer();
		sb.append("oauth_consumer_key="); 
		sb.append(context.getString(R.string.oauth_consumer_key));
		sb.append("&oauth_nonce=");
		sb.append(getNonce());
		sb.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
		sb.append(getServerTime( context, client ));
		
		// If shopId is set, add to the request parameters
		sb.append( getShopIdParameter( context ) );
		
		return sb.toString();
	}
	
	/*
	 * Method to get the server time
	 */
	public static String getServerTime(Context context,HttpClient client) 
	{			
		// Set up the request
		String serverUrl = SDIConstants.SEVEN_DIGITAL_STATUS_URL;
		// Reads <serverTime> from the status response by plain string search and returns epoch
		// seconds. Any failure falls back to the device clock.
		String consumerKey = context.getResources().getString(R.string.oauth_consumer_key);
		String getServerTimeUri = serverUrl+"?oauth_consumer_key="+ consumerKey;
		HttpGet httpGet = new HttpGet(getServerTimeUri);
		String responseTimeString = "";
		
		// Do the request, awkward.. but works
		try 
		{
			HttpResponse response = new DefaultHttpClient().execute(httpGet);
			String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			int responseStart = responseBody.indexOf("<serverTime>");
			int responseEnd = responseBody.indexOf("</serverTime>",responseStart);
			if (-1 != responseStart) 
			{
				// 12 is the length of "<serverTime>". A missing closing tag gives an end of -1,
				// which throws and is caught, so the string stays empty.
				responseTimeString = responseBody.substring(responseStart+12,responseEnd);
			}
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		
		// Format it correctly
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone gmt = TimeZone.getTimeZone("GMT+00:00");
		sdf.setTimeZone(gmt);
		String time;
		try 
		{
			Date date = sdf.parse(responseTimeString);
			time = String.valueOf(date.getTime());
		} 
		catch (ParseException e) 
		{
			// An empty or badly formed time cannot be parsed, so the device's current time is
			// used.
			time = String.valueOf(System.currentTimeMillis());
		}
		
		// Remove milliseconds from string
		return time.substring(0,time.length()-3);
	}
	
	/*
	 * Method to get manual authentication parameter string from oauth parameters
	 */
	public static String getManualAuthenticationParameters(String token, String callback) 
	{
		// Token and callback are appended as given, without encoding.
		StringBuffer sb = new StringBuffer();
		sb.append("oauth_token="); 
		sb.append(token);
		sb.append("&oauth_callback=");
		sb.append(callback);
		return sb.toString();
	}
	
	/*
	 * Method to form the parameter string for a access token request
	 */
	public static String getAccessTokenParameters(Context context,String requestToken,HttpClient client) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("oauth_consumer_key="); 
		sb.append(URLEncoder.encode(context.getString(R.string.oauth_consumer_key)));
		sb.append("&oauth_nonce=");
		sb.append(getNonce());
		sb.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
		sb.append(getServerTime(context,client));
		// oauth_token sorts after oauth_timestamp, which keeps the signed order sorted.
		sb.append("&oauth_token=");
		sb.append(requestToken);
		
		// If shopId is set, add to the request parameters
		sb.append( getShopIdParameter( context ) );
		
		return sb.toString();
	}
	
	/*
	 * Method to read shop id from resources and return the parameter for the header
	 */
	public final static String getShopIdParameter( Context context )
	{   	
    	// Returns "" when the shop_id resource is empty. Otherwise it returns "&shopid=" plus the
    	// encoded id, with a leading "&" so it can be appended directly.
    	String shopId = context.getString( R.string.shop_id );
    	if ( null == shopId || 0 == shopId.length() )
    	{
    		shopId = "";
    	}
    	else
    	{
    		try 
    		{
    			shopId = "&shopid=" + URLEncoder.encode( shopId, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
				shopId = "";
			}
    	}
    	
    	return shopId;
	}
	
	/*
	 * Method to create the signature string required for and oauth GET request
	 */
	public static String getGetSignatureBaseString(String uri, String queryParameters) 
	{
		// METHOD&uri&params, with the parameter string escaped as a whole. For example "a=1&b=2"
		// becomes "a%3D1%26b%3D2".
		StringBuffer sb = new StringBuffer();
		sb.append("GET&"); 
		sb.append(SDIOauthHelper.percentEncoder.escape(uri));
		sb.append("&");
		sb.append(SDIOauthHelper.percentEncoder.escape(queryParameters));
		return sb.toString();
	}
	
	/*
	 * Method to create the signature string required for and oauth POST request
	 */
	public static String getPostSignatureBaseString(String uri, String queryParameters) 
	{
		// URLEncoder turns a space into '+', leaves '*' alone and escapes '~'. That differs from
		// the GET encoder for these characters.
		StringBuffer sb = new StringBuffer();
		sb.append("POST&"); 
		sb.append(URLEncoder.encode(uri));
		sb.append("&");
		sb.append(URLEncoder.encode(queryParameters));
		return sb.toString();
	}
	
	/*
	 * Method to get the full unsigned endpoint url
	 */
	public static String getUnsignedURL(String uri, String queryParameters) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(uri); 
		sb.append("?");
		sb.append(queryParameters);
		return sb.toString();
	}
	
	/*
	 * Method to parse a request token XML response
	 */
	public static void populateRequestTokenResponseFromXMLResponse(SDIParsedOauthResponse tokenResponse,String xmlResponse) throws Exception 
	{
		// Read in the XML and create a document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The root element must carry a status attribute; without one this throws a
		// NullPointerException.
		DocumentBuilder db = dbf.newDocumentBuilder();
		Reader reader = new CharArrayReader(xmlResponse.toCharArray());
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(reader);
		Document doc = db.parse(inStream);
		
		// Populate status
		Node response = doc.getDocumentElement();
		tokenResponse.setResponseStatus(response.getAttributes().getNamedItem("status").getNodeValue());
		
		// Get the entries
		Node nNode;
		Element eElement;
		NodeList oauthRequestTokens = doc.getElementsByTagName("oauth_request_token");
		
		// With several token elements the last one wins. With none, token and secret stay unset.
		for (int i = 0; i < oauthRequestTokens.getLength(); i++) 
		{
			nNode = oauthRequestTokens.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				eElement = (Element) nNode;
				
				// Set the two response objects
				tokenResponse.setToken(SDIXMLHelper.getTagValue("oauth_token", eElement));
				tokenResponse.setTokenSecret(SDIXMLHelper.getTagValue("oauth_token_secret", eElement));
			}
		}
	}
	
	/*
	 * Method to parse an access token XML response
	 */
	public static void populateAccessTokenResponseFromXMLResponse(SDIParsedOauthResponse tokenResponse,String xmlResponse) throws Exception 
	{
		// Read in the XML and create a document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Same parsing as the request-token response, but it reads oauth_access_token elements.
		DocumentBuilder db = dbf.newDocumentBuilder();
		Reader reader = new CharArrayReader(xmlResponse.toCharArray());
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(reader);
		Document doc = db.parse(inStream);
		
		// Populate status
		Node response = doc.getDocumentElement();
		tokenResponse.setResponseStatus(response.getAttributes().getNamedItem("status").getNodeValue());

		// Seek out the relvant nodes
		Node nNode;
		Element eElement;
		NodeList oauthRequestTokens = doc.getElementsByTagName("oauth_access_token");
		
		for (int i = 0; i < oauthRequestTokens.getLength(); i++) 
		{
			nNode = oauthRequestTokens.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				eElement = (Element) nNode;
				
				// Populate response
				tokenResponse.setToken(SDIXMLHelper.getTagValue("oauth_token", eElement));
				tokenResponse.setTokenSecret(SDIXMLHelper.getTagValue("oauth_token_secret", eElement));
			}
		}
	}

}
