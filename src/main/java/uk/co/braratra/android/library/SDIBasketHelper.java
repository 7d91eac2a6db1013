/*
 * Builds request URLs for the basket create, add-item and basket-purchase endpoints. Each method
 * appends URL-encoded name=value pairs to a StringBuffer and returns the endpoint URL, "?" and the
 * query. Optional values are skipped when null. Parameters go in alphabetical name order, the
 * order OAuth 1.0 signing expects. Only the purchase URL is signed: it adds nonce, signature
 * method, timestamp and access token, signs with HMAC-SHA1 and appends the signature last.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;

import org.apache.http.client.HttpClient;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;

public class SDIBasketHelper {

    /**
     * With countryCode "GB" and shopId null, the result is the basket URL plus
     * "/create?country=GB&oauth_consumer_key=" and the encoded key.
     */
    public static String createBasketCreateMessage(
            Context context,
            String countryCode,
            String shopId) throws UnsupportedEncodingException, SignatureException {

        String urlString = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/create";
        StringBuffer queryParamsBuffer = new StringBuffer();

        if (countryCode != null) {
            queryParamsBuffer.append("country=");
            queryParamsBuffer.append(URLEncoder.encode(countryCode, "UTF-8"));
            // The "&" goes after country because oauth_consumer_key is always appended next, so no
            // separator is left hanging.
            queryParamsBuffer.append("&");
        }

        queryParamsBuffer.append("oauth_consumer_key=");
        queryParamsBuffer.append(URLEncoder.encode(context.getString(R.string.oauth_consumer_key), "UTF-8"));

        if (shopId != null) {
            // The leading "&" is correct here because the consumer key always comes before shopid.
            queryParamsBuffer.append("&shopid=");
            queryParamsBuffer.append(URLEncoder.encode(shopId, "UTF-8"));
        }

        return urlString + "?" + queryParamsBuffer.toString();
    }


    /**
     * basketId and releaseId are encoded unconditionally, so they must not be null, while
     * countryCode, shopId and trackId are optional and left out when null.
     */
    public static String createBasketItemAddMessage(
            Context context,
            String basketId,
            String releaseId,
            String trackId,
            String countryCode,
            String shopId) throws UnsupportedEncodingException, SignatureException {

        String urlString = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/addItem";
        StringBuffer queryParamsBuffer = new StringBuffer();

        queryParamsBuffer.append("basketId=");
        queryParamsBuffer.append(URLEncoder.encode(basketId, "UTF-8"));
        // The separator follows basketId because the next parameter, country or the consumer key,
        // always comes after it.
        queryParamsBuffer.append("&");

        if (countryCode != null) {
            queryParamsBuffer.append("country=");
            queryParamsBuffer.append(URLEncoder.encode(countryCode, "UTF-8"));
            queryParamsBuffer.append("&");
        }

        queryParamsBuffer.append("oauth_consumer_key=");
        queryParamsBuffer.append(URLEncoder.encode(context.getString(R.string.oauth_consumer_key), "UTF-8"));
        queryParamsBuffer.append("&releaseId=");
        queryParamsBuffer.append(URLEncoder.encode(releaseId, "UTF-8"));

        if (shopId != null) {
            queryParamsBuffer.append("&shopid=");
            queryParamsBuffer.append(URLEncoder.encode(shopId, "UTF-8"));
        }

        // trackId sorts last, so it is appended after shopid to keep the names in alphabetical
        // order.
        if (trackId != null) {
            queryParamsBuffer.append("&trackId=");
            queryParamsBuffer.append(URLEncoder.encode(trackId, "UTF-8"));
        }

        return urlString + "?" + queryParamsBuffer.toString();
    }

    /**
     * Unlike the other two builders, this one hits the user endpoint and signs the request with
     * the user's access token and secret.
     */
    public static String createBasketPurchaseMessage(
            Context context,
            String basketId,
            String accessToken,
            String accessTokenSecret,
            String shopId,
            HttpClient httpClient) throws UnsupportedEncodingException, SignatureException {

        String urlString = SDIConstants.SEVEN_DIGITAL_USER_URL + "/purchase/basket";
        StringBuffer queryParamsBuffer = new StringBuffer();

        // Add all required items to parameter string

        queryParamsBuffer.append("basketId=");
        queryParamsBuffer.append(URLEncoder.encode(basketId, "UTF-8"));
        queryParamsBuffer.append("&");
        queryParamsBuffer.append("oauth_consumer_key=");
        queryParamsBuffer.append(URLEncoder.encode(context.getString(R.string.oauth_consumer_key), "UTF-8"));
        queryParamsBuffer.append("&oauth_nonce=");
        queryParamsBuffer.append(SDIOauthHelper.getNonce());
        queryParamsBuffer.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
        // The timestamp comes from SDIOauthHelper.getServerTime using the supplied client, not
        // from the device clock.
        queryParamsBuffer.append(SDIOauthHelper.getServerTime(context, httpClient));
        queryParamsBuffer.append("&oauth_token=");
        queryParamsBuffer.append(URLEncoder.encode(accessToken, "UTF-8"));

        // Add optional shop id.

        if (shopId != null) {
            queryParamsBuffer.append("&shopid=");
            queryParamsBuffer.append(URLEncoder.encode(shopId, "UTF-8"));
        }

        // Create signature base string and signature.

        String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(urlString, queryParamsBuffer.toString());
        // The HMAC key is the percent-encoded consumer secret, "&", then the percent-encoded token
        // secret, the key layout OAuth 1.0 HMAC-SHA1 uses.
        String signatureString = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString,
                Uri.encode(context.getString(R.string.oauth_consumer_secret)) + "&" + Uri.encode(accessTokenSecret));
        // The signature is appended only after signing, so it never becomes part of its own base
        // string. It is percent-encoded so it travels as a single query value.
        return urlString + "?" + queryParamsBuffer.toString() + "&oauth_signature=" + Uri.encode(signatureString);
    }
}
