/*
 * Runs an HTTP server on the loopback address that answers as the music store's OAuth 1.0 API and
 * as Last.fm's API, with the accounts, lockers and Last.fm users read again from store-data.xml on
 * each start(). start() creates the one shared instance, points the app's system properties at its
 * port and reloads its data. Every request passes through handle, which sends media downloads,
 * cover images and XML calls their separate ways, turning a thrown Reply into its status and error
 * body and any other exception into a 500. A request token must be authorised with an account's
 * email and password before accessToken swaps it for an access token, and signedAccount needs that
 * access token for locker and media calls. Tests steer the server through its public fields:
 * latches that hold answers back, a refusal code for media, reachability, and the lists of
 * requests and scrobbles it has recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the music store's API and for Last.fm's, which cannot be reached from here: an
 * HTTP server on 127.0.0.1 that keeps the accounts and lockers of store-data.xml, issues OAuth 1.0
 * tokens, checks the HMAC-SHA1 signature of each signed call, serves the locker page by page, the
 * cover images and the tracks; and that signs the Last.fm user of store-data.xml in and keeps the
 * scrobbles it is sent.
 */
public class StoreStandIn {

    private static StoreStandIn running;

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int port;

    private String consumerKey;
    private String consumerSecret;
    private int maxPageSize;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Format> formats = new HashMap<>();
    private final Map<String, Token> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private String lastfmApiKey;
    private String lastfmSecret;
    private final Map<String, String> lastfmUsers = new LinkedHashMap<>();
    private final Map<String, String> lastfmSessions = new HashMap<>();
    /** The scrobbles Last.fm was sent, each as its parameters (artist, track, album, timestamp). */
    public final List<Map<String, String>> scrobbles = new ArrayList<>();
    /** While false, the store issues no request tokens, as when it is out of service. */
    public volatile boolean issuingRequestTokens;
    /** While set, media calls are refused with this error code, as when the store fails. */
    public volatile String mediaRefusal;
    /** While set, a track's second half waits for it, so that a test can see a download run. */
    public volatile CountDownLatch mediaGate;
    /** While set, locker answers wait for it, so that a test can see a sync in progress. */
    public volatile CountDownLatch lockerGate;
    /** Every request that reached the stand-in, as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    static class Account {
        final String email;
        final String password;
        final List<Element> releases = new ArrayList<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    static class Format {
        String id;
        String fileFormat;
        String bitRate;
    }

    static class Token {
        final String token;
        final String secret;
        Account account;

        Token(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    /**
     * Starts the stand-in once, points the app's URLs at it, and gives it its data afresh.
     */
    public static synchronized StoreStandIn start() throws Exception {
        if (running == null) {
            running = new StoreStandIn();
            running.listen(0);
            String base = "http://127.0.0.1:" + running.port;
            System.setProperty("sdi.account.domain", base + "/1.2");
            System.setProperty("sdi.access.domain", base + "/1.2");
            System.setProperty("sdi.media.streaming.url", base + "/media/user/streamtrack");
            System.setProperty("sdi.lastfm.url", base + "/2.0/");
        }
        running.load();
        running.setReachable(true);
        return running;
    }

    private void listen(int onPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /**
     * An unreachable stand-in refuses connections, as a store that cannot be reached does.
     */
    public synchronized void setReachable(boolean reachable) throws IOException {
        if (!reachable && server != null) {
            server.stop(0);
            server = null;
        } else if (reachable && server == null) {
            listen(port);
        }
    }

    synchronized void load() throws Exception {
        accounts.clear();
        formats.clear();
        requestTokens.clear();
        accessTokens.clear();
        lastfmUsers.clear();
        lastfmSessions.clear();
        scrobbles.clear();
        requests.clear();
        lockerGate = null;
        issuingRequestTokens = true;
        mediaRefusal = null;
        mediaGate = null;
        Element store;
        try (InputStream in = StoreStandIn.class.getResourceAsStream("store-data.xml")) {
            store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        consumerKey = store.getAttribute("consumerKey");
        consumerSecret = store.getAttribute("consumerSecret");
        maxPageSize = Integer.parseInt(store.getAttribute("maxPageSize"));
        Element lastfm = (Element) store.getElementsByTagName("lastfm").item(0);
        lastfmApiKey = lastfm.getAttribute("apiKey");
        lastfmSecret = lastfm.getAttribute("secret");
        NodeList users = lastfm.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            lastfmUsers.put(user.getAttribute("name"), user.getAttribute("password"));
        }
        NodeList formatElements = store.getElementsByTagName("format");
        for (int i = 0; i < formatElements.getLength(); i++) {
            Element e = (Element) formatElements.item(i);
            Format format = new Format();
            format.id = e.getAttribute("id");
            format.fileFormat = e.getAttribute("fileFormat");
            format.bitRate = e.getAttribute("bitRate");
            formats.put(format.id, format);
        }
        NodeList accountElements = store.getElementsByTagName("account");
        for (int i = 0; i < accountElements.getLength(); i++) {
            Element e = (Element) accountElements.item(i);
            Account account = new Account(e.getAttribute("email"), e.getAttribute("password"));
            NodeList releases = e.getElementsByTagName("release");
            for (int r = 0; r < releases.getLength(); r++) {
                account.releases.add((Element) releases.item(r));
            }
            accounts.put(account.email, account);
        }
    }

    /**
     * Forgets every token it issued, as a store that restarted does.
     */
    public synchronized void forgetTokens() {
        requestTokens.clear();
        accessTokens.clear();
    }

    public String email() {
        return accounts.keySet().iterator().next();
    }

    public String password() {
        return accounts.get(email()).password;
    }

    public String lastfmUser() {
        return lastfmUsers.keySet().iterator().next();
    }

    public String lastfmPassword() {
        return lastfmUsers.get(lastfmUser());
    }

    // ---- HTTP

    static class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Each answer closes its connection, so that no client reuses one the stand-in dropped
        exchange.getResponseHeaders().set("Connection", "close");
        int status = 200;
        String contentType = "text/xml; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
            }
            Map<String, String> params = parameters(exchange);
            if (path.equals("/media/user/streamtrack")) {
                media(exchange, params);
                return;
            } else if (path.startsWith("/covers/")) {
                contentType = "image/jpeg";
                body = cover(path);
            } else {
                body = xml(route(exchange, path, params)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            body = xml(reply.body).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = xml("<response status=\"error\"><error code=\"9001\"><errorMessage>" + e + "</errorMessage></error></response>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String route(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        switch (path) {
            case "/1.2/status":
                requireConsumer(params);
                return "<response status=\"ok\" version=\"1.2\"><serverTime>" + isoTime(new Date()) + "Z</serverTime></response>";
            case "/1.2/oauth/requesttoken":
                return requestToken(exchange, params);
            case "/1.2/oauth/requesttoken/authorise":
                return authorise(exchange, params);
            case "/1.2/oauth/accesstoken":
                return accessToken(exchange, params);
            case "/1.2/user/locker":
                return locker(exchange, params);
            case "/1.2/user/signup":
                return signup(exchange, params);
            case "/2.0/":
                return lastfm(params);
            default:
                throw new Reply(404, error(2001, "Resource not found: " + path));
        }
    }

    private synchronized String requestToken(HttpExchange exchange, Map<String, String> params) throws Exception {
        verify(exchange, params, "");
        if (!issuingRequestTokens) {
            throw new Reply(503, error(9001, "Service unavailable"));
        }
        Token token = new Token(newSecret(), newSecret());
        requestTokens.put(token.token, token);
        return "<response status=\"ok\" version=\"1.2\"><oauth_request_token><oauth_token>" + token.token
                + "</oauth_token><oauth_token_secret>" + token.secret + "</oauth_token_secret></oauth_request_token></response>";
    }

    private synchronized String authorise(HttpExchange exchange, Map<String, String> params) throws Exception {
        verify(exchange, params, "");
        Token token = requestTokens.get(params.get("token"));
        if (token == null) {
            throw new Reply(401, error(2002, "Unknown request token"));
        }
        Account account = accounts.get(params.get("username"));
        if (account == null || !account.password.equals(params.get("password"))) {
            throw new Reply(401, error(2002, "Invalid username or password"));
        }
        token.account = account;
        return "<response status=\"ok\" version=\"1.2\" />";
    }

    private synchronized String accessToken(HttpExchange exchange, Map<String, String> params) throws Exception {
        Token requestToken = requestTokens.get(params.get("oauth_token"));
        if (requestToken == null) {
            throw new Reply(401, error(2002, "Unknown request token"));
        }
        verify(exchange, params, requestToken.secret);
        if (requestToken.account == null) {
            throw new Reply(401, error(2002, "Request token not authorised"));
        }
        requestTokens.remove(requestToken.token);
        Token token = new Token(newSecret(), newSecret());
        token.account = requestToken.account;
        accessTokens.put(token.token, token);
        return "<response status=\"ok\" version=\"1.2\"><oauth_access_token><oauth_token>" + token.token
                + "</oauth_token><oauth_token_secret>" + token.secret + "</oauth_token_secret></oauth_access_token></response>";
    }

    /**
     * Adds an account, signed for with a request token; an email that the store holds is refused.
     */
    private synchronized String signup(HttpExchange exchange, Map<String, String> params) throws Exception {
        Token requestToken = requestTokens.get(params.get("oauth_token"));
        if (requestToken == null) {
            throw new Reply(401, error(2002, "Unknown request token"));
        }
        verify(exchange, params, requestToken.secret);
        String email = params.get("username");
        if (accounts.containsKey(email)) {
            throw new Reply(400, error(2003, "An account with this email address already exists"));
        }
        accounts.put(email, new Account(email, params.get("password")));
        return "<response status=\"ok\" version=\"1.2\"><user><email>" + escape(email) + "</email></user></response>";
    }

    /**
     * The account of the access token that signed the call.
     */
    synchronized Account signedAccount(HttpExchange exchange, Map<String, String> params) throws Exception {
        Token token = accessTokens.get(params.get("oauth_token"));
        if (token == null) {
            throw new Reply(401, error(2002, "Unknown access token"));
        }
        verify(exchange, params, token.secret);
        return token.account;
    }

    private String locker(HttpExchange exchange, Map<String, String> params) throws Exception {
        Account account = signedAccount(exchange, params);
        CountDownLatch gate = lockerGate;
        if (gate != null) {
            gate.await(20, TimeUnit.SECONDS);
        }
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int pageSize = Math.min(maxPageSize, Integer.parseInt(params.getOrDefault("pageSize", "10")));
        String base = "http://127.0.0.1:" + port;
        StringBuilder xml = new StringBuilder("<response status=\"ok\" version=\"1.2\"><locker><lockerReleases>");
        xml.append("<page>").append(page).append("</page><pageSize>").append(pageSize).append("</pageSize><totalItems>")
                .append(account.releases.size()).append("</totalItems>");
        for (int r = (page - 1) * pageSize; r < Math.min(page * pageSize, account.releases.size()); r++) {
            Element release = account.releases.get(r);
            String artist = artistXml(release);
            xml.append("<lockerRelease><release id=\"").append(release.getAttribute("id")).append("\">")
                    .append(tag("title", release.getAttribute("title"))).append(tag("version", ""))
                    .append(tag("type", release.getAttribute("type")))
                    .append(tag("url", base + "/releases/" + release.getAttribute("id")))
                    .append(tag("image", base + "/covers/" + release.getAttribute("id") + "_50.jpg"))
                    .append(tag("releaseDate", release.getAttribute("releaseDate"))).append(artist)
                    .append("</release><lockerTracks>");
            NodeList tracks = release.getElementsByTagName("track");
            for (int t = 0; t < tracks.getLength(); t++) {
                Element track = (Element) tracks.item(t);
                xml.append("<lockerTrack><track id=\"").append(track.getAttribute("id")).append("\">")
                        .append(tag("title", track.getAttribute("title"))).append(tag("version", ""))
                        .append(tag("url", base + "/tracks/" + track.getAttribute("id"))).append(artistXml(track))
                        .append("</track>").append(tag("purchaseDate", track.getAttribute("purchaseDate")))
                        .append("<downloadUrls>");
                for (String formatId : track.getAttribute("formats").split(" ")) {
                    Format format = formats.get(formatId);
                    xml.append("<downloadUrl>").append(tag("url", base + "/media/user/streamtrack?trackId=" + track.getAttribute("id")))
                            .append("<format id=\"").append(format.id).append("\">").append(tag("fileFormat", format.fileFormat))
                            .append(tag("bitRate", format.bitRate)).append(tag("drmFree", "true")).append("</format></downloadUrl>");
                }
                xml.append("</downloadUrls></lockerTrack>");
            }
            xml.append("</lockerTracks></lockerRelease>");
        }
        return xml.append("</lockerReleases></locker></response>").toString();
    }

    /**
     * Serves a track of the signed account's locker in the asked format, from the asked byte on
     * for a Range request; refuses any other by redirecting to a URL carrying the error, which
     * answers 404.
     */
    private void media(HttpExchange exchange, Map<String, String> params) throws Exception {
        Account account = signedAccount(exchange, params);
        String trackId = params.get("trackId");
        String formatId = params.get("formatId");
        String refusal = mediaRefusal;
        Element track = null;
        for (Element release : account.releases) {
            NodeList tracks = release.getElementsByTagName("track");
            for (int t = 0; t < tracks.getLength(); t++) {
                if (((Element) tracks.item(t)).getAttribute("id").equals(trackId)) {
                    track = (Element) tracks.item(t);
                }
            }
        }
        if (refusal == null && track == null) {
            refusal = "2001";
        } else if (refusal == null && !(" " + track.getAttribute("formats") + " ").contains(" " + formatId + " ")) {
            refusal = "2002";
        }
        if (refusal != null) {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/media/refused?errorCode=" + refusal
                    + "&errorMsg=" + URLEncoder.encode("Track " + trackId + " refused", StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] bytes = mediaBytes(trackId, formatId);
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/x-mp3");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = Math.max(from, bytes.length / 2);
            out.write(bytes, from, half - from);
            out.flush();
            CountDownLatch gate = mediaGate;
            if (gate != null) {
                gate.await(20, TimeUnit.SECONDS);
            }
            out.write(bytes, half, bytes.length - half);
        }
    }

    /**
     * The bytes of a track in a format: the same for the same track and format, different for
     * another.
     */
    public static byte[] mediaBytes(String trackId, String formatId) {
        byte[] bytes = new byte[64 * 1024];
        // The track's bytes are 64 KiB of seeded pseudo-random data, not encoded audio, although
        // they are served as audio/x-mp3; only the seed, built from the track and format ids,
        // tells one download from another.
        new Random(Long.parseLong(trackId) * 100 + Long.parseLong(formatId)).nextBytes(bytes);
        return bytes;
    }

    private String artistXml(Element owner) {
        String id = owner.getAttribute("artist");
        NodeList artists = owner.getOwnerDocument().getElementsByTagName("artist");
        for (int i = 0; i < artists.getLength(); i++) {
            Element artist = (Element) artists.item(i);
            if (artist.getAttribute("id").equals(id)) {
                return "<artist id=\"" + id + "\">" + tag("name", artist.getAttribute("name")) + tag("appearsAs", artist.getAttribute("name"))
                        + tag("url", "http://127.0.0.1:" + port + "/artists/" + id) + "</artist>";
            }
        }
        throw new IllegalStateException("No artist " + id);
    }

    private byte[] cover(String path) throws Exception {
        Matcher m = Pattern.compile("/covers/(\\d+)_(\\d+)\\.jpg").matcher(path);
        if (!m.matches()) {
            throw new Reply(404, error(2001, "No such cover"));
        }
        int size = Integer.parseInt(m.group(2));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Each cover is a single-colour square whose side is the number in the path and whose
        // colour comes from the release id, so the image shows no real artwork.
        g.setColor(new Color((int) (Long.parseLong(m.group(1)) * 2654435761L) & 0xFFFFFF));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---- Last.fm

    /**
     * auth.getMobileSession and track.scrobble, each signed with api_sig: the MD5 of the sorted
     * parameters' names and values followed by the shared secret.
     */
    private synchronized String lastfm(Map<String, String> params) throws Exception {
        if (!lastfmApiKey.equals(params.get("api_key"))) {
            throw new Reply(403, lastfmError(10, "Invalid API key"));
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("api_sig") && !e.getKey().equals("format") && !e.getKey().equals("callback")) {
                signed.append(e.getKey()).append(e.getValue());
            }
        }
        if (!md5(signed + lastfmSecret).equals(params.get("api_sig"))) {
            throw new Reply(403, lastfmError(13, "Invalid method signature supplied"));
        }
        if ("auth.getMobileSession".equals(params.get("method"))) {
            String user = params.get("username").toLowerCase();
            String password = lastfmUsers.get(user);
            if (password == null || !md5(user + md5(password)).equals(params.get("authToken"))) {
                throw new Reply(403, lastfmError(4, "Invalid authentication token supplied"));
            }
            String key = newSecret();
            lastfmSessions.put(key, user);
            return "<lfm status=\"ok\"><session><name>" + escape(user) + "</name><key>" + key + "</key><subscriber>0</subscriber></session></lfm>";
        } else if ("track.scrobble".equals(params.get("method"))) {
            String user = lastfmSessions.get(params.get("sk"));
            if (user == null) {
                throw new Reply(403, lastfmError(9, "Invalid session key - Please re-authenticate"));
            }
            int accepted = 0;
            while (params.containsKey("track[" + accepted + "]")) {
                Map<String, String> scrobble = new HashMap<>();
                scrobble.put("user", user);
                for (String name : new String[] {"artist", "track", "album", "albumArtist", "timestamp", "trackNumber"}) {
                    if (params.containsKey(name + "[" + accepted + "]")) {
                        scrobble.put(name, params.get(name + "[" + accepted + "]"));
                    }
                }
                scrobbles.add(scrobble);
                accepted++;
            }
            // Every track[i] sent in the call is counted as accepted and ignored is always 0;
            // nothing checks timestamps or the number of tracks, whereas Last.fm can ignore
            // scrobbles and report why.
            return "<lfm status=\"ok\"><scrobbles accepted=\"" + accepted + "\" ignored=\"0\"></scrobbles></lfm>";
        }
        throw new Reply(400, lastfmError(3, "Invalid Method - No method with that name in this package"));
    }

    static String lastfmError(int code, String message) {
        return "<lfm status=\"failed\"><error code=\"" + code + "\">" + escape(message) + "</error></lfm>";
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- OAuth 1.0

    private void requireConsumer(Map<String, String> params) throws Reply {
        if (!consumerKey.equals(params.get("oauth_consumer_key"))) {
            throw new Reply(401, error(2002, "Unknown consumer key"));
        }
    }

    /**
     * Checks the HMAC-SHA1 signature of a call against the consumer secret and the token secret.
     */
    void verify(HttpExchange exchange, Map<String, String> params, String tokenSecret) throws Exception {
        requireConsumer(params);
        String expected = sign(exchange.getRequestMethod(), "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getRawPath(), params, consumerSecret, tokenSecret);
        if (!expected.equals(params.get("oauth_signature"))) {
            throw new Reply(401, error(2002, "Invalid signature"));
        }
    }

    /**
     * The OAuth 1.0 signature of a request: the sorted, encoded parameters (all but the signature)
     * signed with "consumer secret&token secret".
     */
    private static String sign(String method, String url, Map<String, String> params, String consumerSecret, String tokenSecret)
            throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                sorted.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String baseString = method + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 asks. */
    static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }

    /** The query's parameters, and a form body's, decoded. */
    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        addParameters(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParameters(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParameters(Map<String, String> params, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String isoTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String error(int code, String message) {
        return "<response status=\"error\" version=\"1.2\"><error code=\"" + code + "\"><errorMessage>" + escape(message)
                + "</errorMessage></error></response>";
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + body;
    }
}
