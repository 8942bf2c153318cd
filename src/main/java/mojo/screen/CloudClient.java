/*
 * Talks to a cloud service for the game. It opens and renews a session, submits scores, fetches
 * leaderboards and news, parses friend lists, redeems codes and links a Facebook identity, and
 * reports each outcome to listeners as an event. Request methods fill the shared paramBuffer with
 * key/value pairs and call queueRequest, which copies them into requestBody, adds the session
 * token, signs the request and sends it with the request type stored in the exchange's priority.
 * handleEvent later reads that type back, either to parse the reply or to pick the matching error
 * event. Every request method except login first checks isLoggedIn, and unconfirmed best scores
 * wait XOR-masked in pendingScores.
 */
package mojo.screen;

import mojo.EventDispatcher;
import mojo.Config;
import mojo.Manifest;
import mojo.ArrayUtils;
import mojo.facebook.FacebookSession;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.net.HttpExchange;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.net.Json;
import mojo.util.DataBuffer;
import mojo.util.ObjectList;
import mojo.util.ObjectMap;

public final class CloudClient extends EventDispatcher {
    /**
     * Event ids handed to listeners through dispatchEvent; most come as an error/success pair for
     * each request kind.
     */
    public static final int EVENT_ERROR = 1;

    public static final int EVENT_LOGGED_IN = 2;

    public static final int EVENT_SCORE_ERROR = 3;

    public static final int EVENT_SCORE_SENT = 4;

    public static final int EVENT_LEADERBOARD_ERROR = 5;

    public static final int EVENT_LEADERBOARD_LIST = 6;

    public static final int EVENT_NEWS_ERROR = 7;

    public static final int EVENT_NEWS_LIST = 8;
    
    public static final int EVENT_REDEEM_ERROR = 9;
    
    public static final int EVENT_REDEEM_SUCCESS = 10;
    
    public static final int EVENT_AGENT_ERROR = 11;
    
    public static final int EVENT_AGENT_UPDATED = 12;
    
    public static final int EVENT_FACEBOOK_LINK_FAILED = 13;
    
    public static final int EVENT_FACEBOOK_LINKED = 14;
    
    public static final int EVENT_FACEBOOK_ERROR = 15;
    
    public static final int EVENT_FACEBOOK_RESPONSE = 16;
    
    public static final int EVENT_FRIENDS_ERROR = 17;
    public static final int EVENT_FRIENDS_LIST = 18;

    public static final int EVENT_FRIENDS_LEAGUE_ERROR = 19;
    public static final int EVENT_FRIENDS_LEAGUE_LIST = 20;

    /**
     * Request kinds. startRequest stores them in HttpExchange.priority so that handleEvent and
     * dispatchRequestResult know which reply they hold.
     */
    private static final int TYPE_SESSION = 1;

    private static final int TYPE_AGENT = 2;

    private static final int TYPE_NEWS = 3;
    
    private static final int TYPE_REDEEM = 4;
    
    private static final int TYPE_SCORE = 5;
    
    private static final int TYPE_LEADERBOARD = 6;
    
    private static final int TYPE_FACEBOOK_AGENT = 7;
    
    private static final int TYPE_FRIENDS = 8;
    
    private static final int TYPE_FRIENDS_LEAGUES = 9;

    private String projectId;
    
    private String productId;

    private String distributionId;

    private String version;
    
    public String appKey;

    public static CloudClient instance;

    /**
     * Where the cloud service answers: the system property "cloud.url", or a port of this machine
     * where nothing listens, so that every request fails as it does offline.
     */
    public static String serverUrl = System.getProperty("cloud.url", "http://localhost:1");
    
    /**
     * Null or empty means there is no session. login clears it while a session request is in
     * flight, so isLoggedIn stays false until the reply arrives.
     */
    public String sessionToken;
    
    public String accountKey;
    
    /**
     * True from the moment login sends a session request until its reply or failure is handled;
     * while true, login sends no second request.
     */
    private boolean sessionPending;
    
    public String userName;
    
    public String userId;
    
    /**
     * Absolute time, in ArrayUtils.now units, after which the session is stale. 0 means it never
     * expires, and a 4xx reply writes 1 to force a new login.
     */
    public long sessionExpiry; 
    
    public String location;
    
    /**
     * Parameters of the most recent request, reused for every send. Session and redeem replies are
     * verified against it, so a send made in between replaces what an earlier reply is checked
     * with.
     */
    private ObjectMap requestBody;
    
    /**
     * Scratch array of alternating keys and values, with 20 slots or 10 pairs, static and so
     * shared by every instance. sendRequest copies it out before returning.
     */
    private static final String[] paramBuffer = new String[20];

    /**
     * Registers itself as the static instance, so the most recently built client is the one
     * screens use. Every pending-score slot starts at the mask, which decodes to 0, meaning
     * nothing is pending.
     */
    public CloudClient(String projectId) {
        requestBody = new ObjectMap();
    
        instance = this;
        // RequestSigner must be ready before sendRequest signs anything.
        RequestSigner.init();
        
        for (int i = 0; i < pendingScores.length; i++) {
            pendingScores[i] = 0x98badcfe;
        }

        this.projectId = projectId;
        productId = Manifest.product;
        distributionId = Manifest.distribution;
        version = Manifest.version;
        
        // Joined with hyphens; copied into accountKey when a session is granted.
        appKey = productId + "-" + distributionId + "-" + version;
    }
    
    // Pending scores are stored XOR-masked with 0x98badcfe
    public static final void storeScore(int score) {
        // Only slot 0 is updated. A score is kept only if it beats the confirmed best and the
        // decoded pending value: with best 300 and pending 0, a score of 500 stores 500 masked,
        // and a later 400 leaves it at 500.
        if (score > bestScores[0]) {
            int v = pendingScores[0] ^ 0x98badcfe;
            v = Math.max(v, score);

            pendingScores[0] = v ^ 0x98badcfe;
        }
    }

private void submitScore(int mode, int score) {
    if (!isLoggedIn()) {
        dispatchEvent(CloudClient.EVENT_SCORE_ERROR, null);
        return;
    }

	String[] q = paramBuffer;
    q[0] = "mode";
    q[1] = String.valueOf(mode);
    q[2] = "value";
    q[3] = String.valueOf(score);

    // Remembered so the success handler knows which slot to confirm and clear; a second submit
    // before the reply arrives overwrites them.
    leaderboardMode = mode;
    scoreValue = score;

    // Two key/value pairs.
    queueRequest(TYPE_SCORE, HttpRequest.POST, "/me/leaderboard", paramBuffer, 2);
}

private int leaderboardMode;
private int scoreValue;

private void dispatchRequestResult(HttpExchange exchange) {
    // priority carries the request type that startRequest set.
    int type = exchange.priority;
    int code = exchange.getResponse().getResponseCode();

    int event;
    
    // A client error invalidates the current session
    if (code >= 400 && code < 500) {
        // Any nonzero expiry that now() has passed makes isLoggedIn false, so writing 1 forces a
        // fresh login.
        sessionExpiry = 1;
    }
    
    switch (type) {
    case TYPE_SESSION:
        // Clearing this lets login send a new session request after the failure.
        sessionPending = false;
        event = EVENT_ERROR;
        break;
    case TYPE_AGENT:
        event = EVENT_AGENT_ERROR;
        break;
    case TYPE_NEWS:
        event = EVENT_NEWS_ERROR;
        break;
    case TYPE_REDEEM:
        event = EVENT_REDEEM_ERROR;
        break;
    case TYPE_SCORE:
        event = EVENT_SCORE_ERROR;
        break;
    case TYPE_LEADERBOARD:
        event = EVENT_LEADERBOARD_ERROR;
        break;
    case TYPE_FACEBOOK_AGENT:
        event = EVENT_FACEBOOK_LINK_FAILED;
        break;
    case TYPE_FRIENDS:
        event = EVENT_FRIENDS_ERROR;
        break;
    case TYPE_FRIENDS_LEAGUES:
        dispatchEvent(EVENT_FRIENDS_LEAGUE_ERROR, null);
        return;
    // Unknown types dispatch nothing.
    default:
        return;
    }

    dispatchEvent(event, null);
}

private void startRequest(int type, HttpRequest req) {
    // Because the client adds itself as a listener before send, the exchange reports back through
    // handleEvent.
    HttpExchange conn = ArrayUtils.createExchange(req, new HttpResponse());
    conn.priority = type;
    conn.addListener(this);
    conn.send();
}

    public int loginStep;
    
    private static final int[] bestScores = new int[4];
    public static final int[] pendingScores = new int[4];

/**
 * Writes a version byte, the slot count and the decoded pending scores, then the session and
 * profile fields and loginStep. The write order is the record layout, so a reader must consume the
 * fields in the same order.
 */
public final void saveState(DataBuffer out) {
    out.writeByte(1);
    out.writeShort(pendingScores.length);
    
    for (int i = 0; i < pendingScores.length; i++) {
        // Saved unmasked: a slot holding 500 masked is written as 500.
        int v = pendingScores[i] ^ 0x98badcfe;
        
        out.writeInt(v);
    }
    
    out.writeUTF(accountKey);
    out.writeUTF(sessionToken);
    out.writeLong(sessionExpiry);
    out.writeUTF(userId);
    out.writeUTF(userName);
    out.writeUTF(location);
    out.writeLong(DailyRewardScreen.lastSyncTime);
    out.writeByte(loginStep);
}


private String pendingName;
private String facebookId;
private String facebookName;
private String facebookFirstName;

/**
 * Builds one row per JSON object. rank is the array position starting at 0, and the row whose uid
 * equals facebookId is marked as the current user. An empty list yields an empty array.
 */
private ScoreEntry[] parseEntries(ObjectList users) {
    ScoreEntry[] friendList = new ScoreEntry[users.size];
    
    for (int i = 0; i < friendList.length; i++) {
        ObjectMap data = (ObjectMap) users.items[i];
        String uid = Json.getString(data, "uid");
        String friendName = Json.getString(data, "name");
        int friendScore = Json.getInt(data, "score", 0);
        
        ScoreEntry entry = new ScoreEntry();
        if (ArrayUtils.areEqual(facebookId, uid)) {
            entry.isCurrentUser = true;
        }
        
        entry.uid = uid;
        entry.rank = i;
        entry.score = friendScore;
        entry.name = friendName;

        friendList[i] = entry;
    }
    
    return friendList;
}

    @Override
    public final void handleEvent(int msg, Object src, Object value) {
        // Events come from two sources. The Facebook session is recognised by reference; for HTTP
        // exchanges, msg 1 and 2 take the error path and 3 parses the reply.
        FacebookSession facebookLogin = this.facebookLogin;
        if (src == facebookLogin) {
            switch (msg) {
            case 1:
            case 2:
                dispatchEvent(EVENT_FACEBOOK_LINK_FAILED, "Facebook login failed");
                break;
            // Event 3 delivers an access token. A changed token discards the known facebookId, and
            // without an id the link waits for the profile in event 8.
            case 3: {
                loginStep = 1;
                
                String token = facebookLogin.getAccessToken();
                
                if (!ArrayUtils.areEqual(token, facebookToken)) { 
                    facebookId = null;
                    facebookToken = token;
                }
                
                if (facebookId != null && facebookId.length() != 0) {
                    loginStep = 2;
                    sendFacebookAgent();
                }
                return;
            }
            case 7:
                notifyLoginState();
                return;
            // A profile completes step 1 only when id, name and first_name are all present. At any
            // other step it is passed on as EVENT_FACEBOOK_RESPONSE.
            case 8: {
                ObjectMap profile = Json.parseObject((String)value);
                if (profile == null) {
                    notifyLoginState();
                    return;
                }
                
                if (loginStep == 1) {
                    facebookId = Json.getString(profile, "id");
                    facebookName = Json.getString(profile, "name");
                    facebookFirstName = Json.getString(profile, "first_name");
                    if (facebookId != null && facebookName != null && facebookFirstName != null) {
                        loginStep = 2;
                        sendFacebookAgent();
                        return;
                    }
                    dispatchEvent(EVENT_FACEBOOK_LINK_FAILED, null);
                    return;
                }
                dispatchEvent(EVENT_FACEBOOK_RESPONSE, null);
                break;
            }
            default:
                break;
            }
            return;
        }

        switch (msg) {
        case 1:
        case 2:
            dispatchRequestResult((HttpExchange) src);
            break;
        case 3:
        // Any exception while parsing falls back to the failure path for the same request type.
        try {
            HttpExchange obj = (HttpExchange) src;
            int type = obj.priority;

            HttpResponse resp = obj.getResponse();
            switch (type) {
            case TYPE_SESSION: {
                sessionPending = false;

                String body = resp.getContentAsString();
                // A null result means the reply did not verify.
                ObjectMap v = RequestSigner.verify(requestBody, body);
                if (v == null) {
                    dispatchEvent(EVENT_ERROR, null);
                    return;
                }

                sessionToken = Json.getString(v, "session");
                // Defaults to 168 when missing, so expires 24 gives now plus 86,400,000. A value
                // of 0 or less is stored unchanged, and 0 means no expiry.
                sessionExpiry = Json.getInt(v, "expires", 168);
                if (sessionExpiry > 0) {
                    // expiry is given in hours
                    sessionExpiry = ArrayUtils.now() + sessionExpiry * 3600000L;
                }
                
                userId = Json.getString(v, "id");
                userName = Json.getString(v, "name");
                location = Json.getString(v, "location");
                
                // EVENT_LOGGED_IN is sent only when both token and name are present; accountKey
                // then records the appKey the session was granted for.
                if (sessionToken != null && userName != null) {
                    accountKey = this.appKey;
                    dispatchEvent(EVENT_LOGGED_IN, null);
                    return;
                }

                dispatchEvent(EVENT_ERROR, null);
                break;
            }
            case TYPE_AGENT:
                // The name sent by setAgentName is adopted only after the server accepts it.
                userName = pendingName;
                dispatchEvent(EVENT_AGENT_UPDATED, null);
                return;
            case TYPE_NEWS: {
                ObjectList items = Json.parseArray(resp.getContentAsString());
                if (items == null) {
                    dispatchEvent(EVENT_NEWS_ERROR, null);
                    return;
                }
                
                long now = ArrayUtils.now();

                AccountEntry[] list = new AccountEntry[items.size];
                for (int i = 0; i < list.length; i++) {
                    AccountEntry entry = new AccountEntry();
                    
                    ObjectMap data = (ObjectMap) items.items[i];
                    int relativeTime = Json.getInt(data, "time", 0);
                    entry.link = Json.getString(data, "link");
                    entry.title = Json.getString(data, "title");
                    entry.body = Json.getString(data, "message");
                    entry.imageKey = Json.getString(data, "picture");
                    
                    // time counts seconds before now: 60 gives a createdAt 60,000 ms ago, and the
                    // entry is seen if that is not after the last sync time.
                    entry.seen = (entry.createdAt = now - relativeTime * 1000L) <= DailyRewardScreen.lastSyncTime;
                    
                    list[i] = entry;
                }
                
                dispatchEvent(EVENT_NEWS_LIST, list);
                return;
            }
            case TYPE_REDEEM: {
                String json = resp.getContentAsString();
                ObjectMap v = RequestSigner.verify(requestBody, json);

                if (v == null) {
                    dispatchEvent(EVENT_REDEEM_ERROR, null);
                    return;
                }

                String sku = Json.getString(v, "product");

                if (sku == null) {
                    dispatchEvent(EVENT_REDEEM_ERROR, null);
                    return;
                }

                // A SKU with no local Product counts as a failed redeem.
                Product product = Product.findBySku(sku);
                if (product == null) {
                    dispatchEvent(EVENT_REDEEM_ERROR, null);
                    return;
                }

                ArrayUtils.getPurchaseService();
                // The purchase is completed locally, and listeners receive the product's name.
                PurchaseService.purchaseCompleted(product.sku);

                dispatchEvent(EVENT_REDEEM_SUCCESS, product.name);
                return;
            }
            case TYPE_SCORE: {
                // The confirmed value raises the best for that mode, and the slot is reset to the
                // mask (decoding to 0), so nothing stays pending.
                bestScores[leaderboardMode] = Math.max(bestScores[leaderboardMode], scoreValue);
                pendingScores[leaderboardMode] = 0x98badcfe;
                dispatchEvent(EVENT_SCORE_SENT, null);
                return;
            }
            case TYPE_LEADERBOARD: {
                ObjectList items = Json.parseArray(resp.getContentAsString());
                
                if (items == null) {
                    dispatchEvent(EVENT_LEADERBOARD_ERROR, null);
                    return;
                }
                
                ScoreEntry[] friendList = new ScoreEntry[items.size];
                for (int i = 0; i < friendList.length; i++) {
                    ObjectMap data = (ObjectMap) items.items[i];
                    // A nonzero me marks the viewer's row and updates userName from it. A missing
                    // rank is -1, which shows as 0 after buildRows adds 1.
                    int isCurrentUser = Json.getInt(data, "me", 0);
                    int friendRank = Json.getInt(data, "rank", -1);
                    int friendScore = Json.getInt(data, "score", 0);
                    String friendName = Json.getString(data, "name");

                    ScoreEntry entry = new ScoreEntry();
                    if (isCurrentUser != 0) {
                        entry.isCurrentUser = true;
                        userName = friendName;
                    }
                    
                    entry.rank = friendRank;
                    entry.score = friendScore;
                    entry.name = friendName;

                    friendList[i] = entry;
                }
                
                dispatchEvent(EVENT_LEADERBOARD_LIST, friendList);
                return;
            }
            case TYPE_FACEBOOK_AGENT: {
                // Step 3 means linked; from now on notifyLoginState reports a Facebook error
                // rather than a link failure.
                loginStep = 3;
                dispatchEvent(EVENT_FACEBOOK_LINKED, null);
                return;
            }
            case TYPE_FRIENDS: {
                ObjectList items = Json.parseArray(resp.getContentAsString());
                
                if (items == null) {
                    dispatchEvent(EVENT_FRIENDS_ERROR, null);
                    return;
                }
                
                dispatchEvent(EVENT_FRIENDS_LIST, parseEntries(items));
                return;
            }
            case TYPE_FRIENDS_LEAGUES: {
                ObjectList items = Json.parseArray(resp.getContentAsString());
                
                if (items == null) {
                    dispatchEvent(EVENT_FRIENDS_LEAGUE_ERROR, null);
                    return;
                }
                
                dispatchEvent(EVENT_FRIENDS_LEAGUE_LIST, parseEntries(items));
                break;
            }
            default:
                break;
            }
            return;
        } catch (Exception e) {
            dispatchRequestResult((HttpExchange) src);
        }
        break;
        default:
            break;
    }
}

    /**
     * True only for a non-empty token whose expiry is 0 or still ahead of now.
     */
    public final boolean isLoggedIn() {
        String token = this.sessionToken;
        return token != null
                && token.length() > 0
                && (sessionExpiry == 0 || ArrayUtils.now() < sessionExpiry);
    }

/**
 * paramCount counts pairs, not array slots; the request is sent at once.
 */
private void queueRequest(int type, int method, String path,
        String[] params, int paramCount) {
    sendRequest(type, method, path, params, paramCount);
}

private void notifyLoginState() {
    dispatchEvent(loginStep < 3 ? EVENT_FACEBOOK_LINK_FAILED : EVENT_FACEBOOK_ERROR, null);
}


/**
 * When the session is valid, reports EVENT_LOGGED_IN at once. Otherwise it sends project, product,
 * distribution, language and device id, plus the old token as renew when there is one.
 */
public final void login() {
    if (isLoggedIn()) {
        dispatchEvent(EVENT_LOGGED_IN, null);
        return;
    }

    if (sessionPending) {
        // Wait for current session to be granted or denied.
        return;
    }

    String myUdid = ArrayUtils.getDeviceId();
    String lang = Config.defaultTag;

    String[] q = paramBuffer;
    q[0] = "project";
    q[1] = projectId;
    q[2] = "product";
    q[3] = productId;
    q[4] = "distribution";
    q[5] = distributionId;
    q[6] = "language";
    q[7] = lang;
    q[8] = "udid";
    q[9] = myUdid;

    // Five pairs; renew makes six.
    int count = 10;

    String prevToken = sessionToken;
    if (prevToken != null && prevToken.length() > 0) {
        // Renew existing session
        q[count++] = "renew";
        q[count++] = sessionToken;
    }

    sessionPending = true;
    // Cleared so that sendRequest adds no session parameter; the old token travels only as renew.
    sessionToken = null;
    queueRequest(TYPE_SESSION, HttpRequest.GET, "/auth/session", paramBuffer, count / 2);
}

public final void setAgentName(String name) {
    if (!isLoggedIn()) {
        dispatchEvent(EVENT_AGENT_ERROR, null);
        return;
    }
    
	String[] q = paramBuffer;
	q[0] = "name";
    q[1] = name;
    // Kept until the reply arrives; userName changes only on success.
    pendingName = name;
    queueRequest(TYPE_AGENT, HttpRequest.POST, "/me/agent", q, 1);
}

private String facebookToken;
private FacebookSession facebookLogin;

public final void redeemCode(String code) {
    if (!isLoggedIn()) {
        dispatchEvent(CloudClient.EVENT_REDEEM_ERROR, null);
        return;
    }
    
    PurchaseService service = ArrayUtils.getPurchaseService();

    // The code is sent only while a purchase service exists and is open; otherwise listeners get
    // EVENT_REDEEM_ERROR.
    if (service != null && service.isOpen()) {
        String[] q = paramBuffer;
        q[0] = "code";
        q[1] = code;

        queueRequest(CloudClient.TYPE_REDEEM, 0, "/me/redeem", q, 1);
        return;
    }
    
    dispatchEvent(CloudClient.EVENT_REDEEM_ERROR, null);
}

/**
 * Needs a session. Posts the stored facebookId to the agent endpoint, and a successful reply moves
 * loginStep to 3.
 */
private void sendFacebookAgent() {
    if (!isLoggedIn()) {
        dispatchEvent(CloudClient.EVENT_FACEBOOK_LINK_FAILED, null);
        return;
    }

    String[] q = paramBuffer;
    q[0] = "facebook";
    q[1] = facebookId;

    queueRequest(CloudClient.TYPE_FACEBOOK_AGENT, HttpRequest.POST, "/me/agent", q, 1);
}

public final void requestNews() {
    if (!isLoggedIn()) {
        dispatchEvent(EVENT_NEWS_ERROR, null);
        return;
    }

    // No parameters beyond the session.
    queueRequest(TYPE_NEWS, HttpRequest.GET, "/me/news", paramBuffer, 0);
}

public final void requestLeaderboard(int mode, int range, int limit) {
    if (!isLoggedIn()) {
        dispatchEvent(CloudClient.EVENT_LEADERBOARD_ERROR, null);
        return;
    }
    
    String[] q = paramBuffer;
    // mode is sent only when positive and limit only above 10; scope is always sent. With mode 2
    // and limit 50, count reaches 6 and (6+1)/2 gives 3 pairs; count is always even, so the
    // rounding never changes it.
    int count = 0;
    if (mode > 0) {
        q[count++] = "mode";
        q[count++] = String.valueOf(mode);
    }
    
    if (limit > 10) {
        q[count++] = "limit";
        q[count++] = String.valueOf(limit);
    }
    
    q[count++] = "scope";
    q[count++] = String.valueOf(range);
    
    queueRequest(CloudClient.TYPE_LEADERBOARD, HttpRequest.GET, "/me/leaderboard", paramBuffer, (count + 1) / 2);
}

/**
 * Returns true whenever a positive value is pending, even when submitScore then reports
 * EVENT_SCORE_ERROR for lack of a session.
 */
public final boolean flushPendingScore(int mode) {
    int value = pendingScores[mode] ^ 0x98badcfe;
    if (value > 0) {
        submitScore(mode, value);
        return true;
    }
    
    return false;
}

public static boolean hasPendingScore(int m) {
    // A decoded value of 0 or below counts as nothing pending.
    return (pendingScores[m] ^ 0x98badcfe) > 0;
}

private void sendRequest(int type, int method, String path,
        String[] params, int count) {
    ObjectMap out = requestBody;
    // Cleared first so that no key from an earlier request carries into this one.
    out.clear();
    
    for (int i = 0; i < count; i++) {
        String k = params[i * 2 + 0];
        String v  = params[i * 2 + 1];
        
        out.put(k, v);
    }
    
    String sessionToken = this.sessionToken;
    if (sessionToken != null && sessionToken.length() > 0) {
        out.put("session", this.sessionToken);
    }
    
    // Signed over the full URL and the parameter map.
    HttpRequest req = RequestSigner.sign(method,
            serverUrl + path, out);

    startRequest(type, req);
}
}
