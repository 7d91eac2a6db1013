/*
 * Computes the signature that OAuth 1.0 requests carry: key and data are taken as UTF-8 bytes, run
 * through HMAC-SHA1, and the digest is Base64 encoded with no line breaks, so it fits in a query
 * parameter.
 */
package uk.co.braratra.android.library.oauth;

import android.util.Base64;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs OAuth 1.0 requests.
 */
public class SDISHA1HashCalculator {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * The RFC 2104 HMAC-SHA1 of data under key, Base64 encoded on one line.
     */
    public static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, a null argument included, comes back as a SignatureException that keeps
            // only the cause's message.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
