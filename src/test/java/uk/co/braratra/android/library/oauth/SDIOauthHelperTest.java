/*
 * Signs a request-token URL three ways and checks the status the store gives each: 200 with the
 * app's consumer secret, 401 with any other secret, and 401 when the nonce is changed after
 * signing. The base string is computed only once, so in the third case the parameters sent no
 * longer match the ones that were signed.
 */
package uk.co.braratra.android.library.oauth;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.host.SDIDevice;

@RunWith(RobolectricTestRunner.class)
public class SDIOauthHelperTest {

    @Test
    public void theStoreAcceptsTheAppsSignatureAndRefusesAnyOther() throws Exception {
        Context app = new SDIDevice(true).app;
        DefaultHttpClient client = new DefaultHttpClient();
        String uri = SDIConstants.SEVEN_DIGITAL_REQUEST_TOKEN_URL;
        String parameters = SDIOauthHelper.getTokenRequestParameters(app, client);
        String baseString = SDIOauthHelper.getGetSignatureBaseString(uri, parameters);

        // The HMAC key is the consumer secret followed by "&" with an empty token secret, the
        // OAuth 1.0 key for a request-token call.
        assertEquals(200, status(client, uri, parameters,
                SDISHA1HashCalculator.calculateRFC2104HMAC(baseString, app.getString(R.string.oauth_consumer_secret) + "&")));
        assertEquals(401, status(client, uri, parameters,
                SDISHA1HashCalculator.calculateRFC2104HMAC(baseString, "another secret&")));
        assertEquals(401, status(client, uri, parameters.replace("oauth_nonce=", "oauth_nonce=1"),
                SDISHA1HashCalculator.calculateRFC2104HMAC(baseString, app.getString(R.string.oauth_consumer_secret) + "&")));
    }

    private static int status(DefaultHttpClient client, String uri, String parameters, String signature) throws Exception {
        HttpResponse response = client.execute(new HttpGet(SDIOauthHelper.getUnsignedURL(uri, parameters) + "&oauth_signature=" + Uri.encode(signature)));
        // The body is consumed so the client's connection is released before the next request on
        // the same client.
        response.getEntity().consumeContent();
        return response.getStatusLine().getStatusCode();
    }
}
