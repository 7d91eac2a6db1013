package uk.co.braratra.android.library.oauth;

/**
 * The status, token and token secret of an OAuth token response; each is null until set.
 */
public class SDIParsedOauthResponse {

    /**
     * A plain holder with no checks. SDICreateAccount treats any status but "ok", or a null token
     * or secret, as a failure.
     */
    private String responseStatus;
    private String token;
    private String tokenSecret;

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}
