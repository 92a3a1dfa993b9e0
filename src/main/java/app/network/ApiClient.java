/*
 * Builds and posts encrypted API requests to the server and routes each reply back through a
 * ProgressCallback. Every public request method first checks network and session state, then fills
 * the shared RequestEncrypt singleton with an "ACT" name and its fields. It serializes the
 * singleton into a single "param" form field and posts it with a new AsyncHttpClient. Each post
 * carries a ResponseHandler holding the same action name. That handler decrypts the reply, checks
 * that its "ACT" matches, and calls onSuccess, onProgress or onFailure on the callback with that
 * action.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.movie.encryption.RequestEncrypt;
import com.security.videovault.application.VideoVaultApplication;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ProgressCallback;
import app.media.ServerUrl;
import app.media2.JsonHelper;
import app.media2.NetworkHelper;

/**
 * 请求接口
 */
public class ApiClient {

    /**
     * Receives every outcome of every request made through this instance, told apart only by the
     * action string each ResponseHandler passes along.
     */
    private final ProgressCallback callback;
    /**
     * Used only for the connectivity check that opens each request method.
     */
    private final Context context;

    public ApiClient(Context context, ProgressCallback callback) {
        super();

        this.context = context;
        this.callback = callback;
    }

    /**
     * Non-static inner class, so it reads the enclosing ApiClient's callback; one instance is
     * created per post and remembers the action that post was sent with.
     */
    public class ResponseHandler extends AsyncHttpResponseHandler {
        private final String action;

        /**
         * The action given here must equal the "ACT" value put into the request, because
         * parseStatus rejects any reply whose "ACT" differs from it.
         */
        ResponseHandler(String action) {
            this.action = action;
        }

        /**
         * Transport-level failures report only the action; the status code, headers, body and
         * error are dropped, so the callback cannot tell one failure cause from another.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            callback.onFailure(action);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // A null body on success produces no callback at all.
            if (responseBody != null) {
                // Decoded with the platform default charset.
                String body = new String(responseBody);
                handleBody(body);
            }
        }

        private void handleBody(String body) {
            // An empty body also ends here without any callback.
            if (TextUtils.isEmpty(body)) {
                return;
            }

            // Bodies containing "<" or ":" are dropped with no callback, so only text free of both
            // characters reaches decryption; for example a markup page or a plain JSON object such
            // as {"a":1} would be ignored here.
            if (body.contains("<") || body.contains(":")) {
                return;
            }

            // Decryption must happen first because parseStatus reads JSON from the decrypted text,
            // not from the raw body.
            String result = decryptParam(body);
            int status = parseStatus(result);
            // Only status 0 counts as success; the fixed codes parseStatus returns for bad replies
            // are all nonzero, so malformed or mismatched replies reach onProgress with that code
            // rather than onSuccess.
            if (status == 0) {
                callback.onSuccess(action, result);
            } else {
                callback.onProgress(action, status);
            }
        }

        /**
         * Maps decrypted text to a status: fewer than two keys gives 36865, a missing or different
         * "ACT" gives 36866, unparsable JSON gives 36867, otherwise the "status" field. For
         * example, with action GET_PATTERN, {"ACT":"GET_PATTERN","status":0} gives 0, while
         * {"ACT":"GET_PATTERN"} has one key and gives 36865.
         */
        private int parseStatus(String body) {
            try {
                JSONObject json = new JSONObject(body);
                // The key count is checked before "ACT", so a one-key object is reported as 36865
                // even if that key is a matching "ACT".
                if (json.length() < 2) {
                    return 36865;
                }

                String action = JsonHelper.getStringSafe(json, "ACT");
                // The comparison is case-sensitive and uses this handler's action, not the outer
                // request.
                if (!TextUtils.isEmpty(action) && this.action.equals(action)) {
                    return JsonHelper.getIntSafe(json, "status");
                } else {
                    return 36866;
                }
            } catch (JSONException e) {
                // Execution falls through to the return below, so a parse error yields 36867.
                e.printStackTrace();
            }

            return 36867;
        }

        /**
         * Sets the same "extra1" entry on the shared singleton that each request sets before
         * serializing, then converts the reply with toJsonParam3; it runs on the HTTP callback,
         * using the same instance the request methods fill.
         */
        private String decryptParam(String body) {
            RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
            String param = RequestEncrypt.getInstance().toJsonParam3(body);
            return param;
        }
    }

    /**
     * add bonus free time
     * @param twitterId sent only when type is 5
     */
    public void addBonusFreeTime(int type, String twitterId) {
        // Both guards return silently, so no callback fires and the caller gets no signal that
        // nothing was sent.
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        // Every request except newUser requires a session id, which is sent as "hid".
        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        // A new client is created per call, with a user agent built from the action name.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("ADD_BONUS_FREE_TIME"));

        RequestParams params = new RequestParams();

        // All request methods share the RequestEncrypt singleton, each running init, then its put
        // calls, then putExtra, then toJsonParam2 in that order on it.
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "ADD_BONUS_FREE_TIME");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("type", String.valueOf(type));
        // "twit_id" is sent only for type 5; for any other type twitterId is ignored even if
        // given.
        if (type == 5) {
            RequestEncrypt.getInstance().put("twit_id", twitterId);
        }
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        // The whole encrypted payload travels in one form field named "param".
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        // The post is asynchronous; this method returns before any reply, and the handler's action
        // matches the "ACT" set above so the reply passes parseStatus.
        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("ADD_BONUS_FREE_TIME"));
    }

    /**
     * store receipt
     */
    public void buyKeyResult(String itemKey, String receipt, String signature, int restore) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("BUY_KEY_RESULT_ANDROID"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "BUY_KEY_RESULT_ANDROID");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("item_key", itemKey);
        RequestEncrypt.getInstance().put("receipt", receipt);
        RequestEncrypt.getInstance().put("signature", signature);
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        // restore is sent as its decimal string, for example 1 becomes "1".
        RequestEncrypt.getInstance().put("restore", Integer.toString(restore));
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        // Same action string as the "ACT" above, as the reply check requires.
        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("BUY_KEY_RESULT_ANDROID"));
    }

    /**
     * get guide info
     */
    public void getGuideAppInfo() {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("GET_GUIDE_APP_INFO"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_GUIDE_APP_INFO");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("GET_GUIDE_APP_INFO"));
    }

    /**
     * get pattern
     */
    public void getPattern() {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("GET_PATTERN"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_PATTERN");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("GET_PATTERN"));
    }

    /**
     * Request prohibited domains
     */
    public void getProhibitDomain() {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("GET_PROHIBIT_DOMAIN"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_PROHIBIT_DOMAIN");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("GET_PROHIBIT_DOMAIN"));
    }

    /**
     * Request setting info
     * @return false if the request was not sent
     */
    public boolean getSettingInfo() {
        // Unlike the void methods, this reports the guards: false means nothing was posted and no
        // callback will follow; true means only that the post was started.
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return false;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return false;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("GET_SETTING_INFO"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_SETTING_INFO");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("GET_SETTING_INFO"));

        // Reached only after client.post has been called; the outcome still arrives later through
        // the callback.
        return true;
    }

    /**
     * Register a new user; nothing is sent if a session id already exists
     * @return -1 without network, otherwise 0
     */
    public int newUser(String vaultInfo, String uid) {
        // -1 is returned only for the no-network case.
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return -1;
        }

        // Inverted guard: registration is sent only when no session id exists yet, and no "hid" is
        // put in the request.
        if (!TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return 0;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("NEW_USER"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "NEW_USER");
        RequestEncrypt.getInstance().put("platform", VideoVaultApplication.getInstance().getPlatform());
        RequestEncrypt.getInstance().put("uid", uid);
        RequestEncrypt.getInstance().put("model", VideoVaultApplication.getInstance().getUserAgentString());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().put("vault_info", vaultInfo);
        RequestEncrypt.getInstance().put("new_uid", String.valueOf(VideoVaultApplication.getInstance().getUserId()));
        RequestEncrypt.getInstance().put("build_ver", String.valueOf(VideoVaultApplication.getInstance().getVersionCode()));
        // "aid" is added only when the application returns a non-empty value; otherwise the key is
        // left out.
        if (!TextUtils.isEmpty(VideoVaultApplication.getInstance().getUserAid())) {
            RequestEncrypt.getInstance().put("aid", VideoVaultApplication.getInstance().getUserAid());
        }
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("NEW_USER"));

        // The same 0 is returned when a session id already existed and nothing was sent, so
        // callers cannot tell the two cases apart from this value.
        return 0;
    }

    /**
     * register pushToken
     */
    public void registerPushToken(String pushToken) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        // An empty or null token is dropped silently after the network and session checks.
        if (TextUtils.isEmpty(pushToken)) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("REGIST_PUSH_TOKEN"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "REGIST_PUSH_TOKEN");
        RequestEncrypt.getInstance().put("push_token", pushToken);
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("REGIST_PUSH_TOKEN"));
    }

    /**
     * restorePrevPurchase
     */
    public void restorePrevPurchase(String restoreCode) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("RESTORE_PREV_PURCHASE"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "RESTORE_PREV_PURCHASE");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        // restoreCode is put as given, with no empty check here.
        RequestEncrypt.getInstance().put("restore_code", restoreCode);
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("RESTORE_PREV_PURCHASE"));
    }

    /**
     * save download info
     */
    public void saveDownloadInfo(String para101, String para102, String para103,
                                 String para104, String para105, String para106) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("SAVE_DOWNLOAD_INFO"));

        RequestParams params = new RequestParams();

        // Only para101 is normalized from null to an empty string; the other five are put exactly
        // as passed.
        if (para101 == null) {
            para101 = "";
        }

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SAVE_DOWNLOAD_INFO");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("para101", para101);
        RequestEncrypt.getInstance().put("para102", para102);
        RequestEncrypt.getInstance().put("para103", para103);
        RequestEncrypt.getInstance().put("para104", para104);
        RequestEncrypt.getInstance().put("para105", para105);
        RequestEncrypt.getInstance().put("para106", para106);
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("SAVE_DOWNLOAD_INFO"));
    }

    /**
     * save vault info
     */
    public void setVaultInfo(String vaultInfo, int deleteStatus) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("SET_VAULT_INFO"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SET_VAULT_INFO");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        RequestEncrypt.getInstance().put("vault_info", vaultInfo);
        // deleteStatus travels as its decimal string under "del_status".
        RequestEncrypt.getInstance().put("del_status", String.valueOf(deleteStatus));
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("SET_VAULT_INFO"));
    }

    /**
     * Sync up bookmark info
     */
    public void syncBookmark(String bInfo, String bRev) {
        if (NetworkHelper.isNoNetworkConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getSessionId())) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(VideoVaultApplication.getInstance().buildRequestUserAgent("SYNC_BOOKMARK"));

        RequestParams params = new RequestParams();

        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SYNC_BOOKMARK");
        RequestEncrypt.getInstance().put("hid", VideoVaultApplication.getInstance().getSessionId());
        // Bookmark data and its revision are sent as given under "info" and "rev".
        RequestEncrypt.getInstance().put("info", bInfo);
        RequestEncrypt.getInstance().put("rev", bRev);
        RequestEncrypt.getInstance().put("ver", VideoVaultApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "EXTRA1_KEY_PLACEHOLDER");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2()); // param and value

        // Replies come back under "SYNC_BOOKMARK", matching the "ACT" set above.
        client.post(ServerUrl.getApiUrl(), params, new ResponseHandler("SYNC_BOOKMARK"));
    }
}
