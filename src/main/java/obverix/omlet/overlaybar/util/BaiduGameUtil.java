/*
 * Resolves and checks a user name against a remote HTTP JSON API, and caches the id, confirmed
 * name, pending name and an upload flag in the "BBS_UTIL" preferences. resolveAccount compares the
 * id in another component's preferences with the cached one, wiping the cache when they differ. It
 * then returns the cached name or asks the API with request type "1". checkName uses type "2".
 * Both go through requestApi, which performs a blocking OkHttp call, so they must run off the main
 * thread, as FetchAccountTask does.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obverix.imaging.Logger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import omlet.game.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduGameUtil {
    private static final Uri API_URI = Uri.parse("http://bbs.g.baidu.com/api/video/index.php");

    private static OkHttpClient httpClient;

    /**
     * The cache is wiped whenever the two ids differ, and TextUtils.equals treats two nulls as
     * equal. After a wipe the saved name is "", so the quick return is skipped and the API is
     * asked. A name is cached only when isRegistered() holds, so unregistered or error responses
     * are returned but not remembered.
     */
    public static BaiduGameUtil.AccountResult resolveAccount(Context context) throws IOException, JSONException {
        String duokuId = getDkUserId(context);
        String storedDuokuId = getStoredDuokuId(context);

        // If id stored doesn't match, reset stored values.
        if (!TextUtils.equals(duokuId, storedDuokuId)) {
            setSavedName(context, "");
            setStoredDuokuId(context, duokuId);
            setPendingName(context, "");
            setHasUploadedVideo(context, false);
        }

        // Quick return saved name
        String name = getSavedName(context);
        // A cached name yields a locally built ID_REGISTERED result with no network call; message
        // stays null in that case.
        if (!TextUtils.isEmpty(name)) {
            AccountResult jsonObject = new AccountResult();
            jsonObject.status = AccountResult.AccountStatus.ID_REGISTERED.ordinal();
            jsonObject.username = name;
            return jsonObject;
        }

        Map<String, String> args = new HashMap<>();
        args.put("duokuid", duokuId);
        JSONObject response = requestApi("1", args);
        AccountResult result = new AccountResult(response);
        if (result.isRegistered()) {
            setSavedName(context, result.username);
            setPendingName(context, "");
        }
        return result;
    }

    /**
     * An empty or null name fails locally with status NAME_INVALID (ordinal 3) and a resource
     * message, without contacting the API.
     */
    public static BaiduGameUtil.NameCheckResult checkName(Context context, String name) throws IOException, JSONException {
        if (TextUtils.isEmpty(name)) {
            NameCheckResult r = new NameCheckResult();
            r.status = NameCheckResult.NameCheckStatus.NAME_INVALID.ordinal();
            r.message = context.getString(R.string.omp_upload_video_name_error_empty);
            return r;
        }
        Map<String, String> args = new HashMap<>();
        args.put("username", name);
        JSONObject response = requestApi("2", args);
        return new NameCheckResult(response);
    }

    /**
     * The confirmed name takes priority; the pending name, defaulting to "", is sent only while no
     * confirmed name is saved.
     */
    public static HashMap<String, String> getUserParams(Context context) {
        HashMap<String, String> params = new HashMap<>();

        params.put("duokuid", getStoredDuokuId(context));
        if (!TextUtils.isEmpty(getSavedName(context))) {
            params.put("username", getSavedName(context));
        } else {
            params.put("username", getPendingName(context));
        }
        return params;
    }

    /**
     * True only when there is no confirmed name and no upload has been recorded; either one is
     * enough to skip name setup.
     */
    public static boolean needsNameSetup(Context context) {
        return TextUtils.isEmpty(getSavedName(context)) && !hasUploadedVideo(context);
    }

    /**
     * Reads the "dkuserid" key from the "com_dk_shared_preferences" file, which is separate from
     * this class's "BBS_UTIL" file, and returns null when the key is absent.
     */
    public static String getDkUserId(Context context) {
        return context.getSharedPreferences("com_dk_shared_preferences", Context.MODE_PRIVATE).getString("dkuserid", null);
    }

    public static String getSavedName(Context context) {
        return context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).getString("BBS_UTIL_NAME", null);
    }

    public static void setPendingName(Context context, String name) {
        context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).edit().putString("BBS_UTIL_PENDING_NAME", name).apply();
    }

    public static String getPendingName(Context context) {
        return context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).getString("BBS_UTIL_PENDING_NAME", "");
    }

    public static void setHasUploadedVideo(Context context, boolean value) {
        context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).edit().putBoolean("BBS_UTIL_HAS_UPLOADED_VIDEO", value).apply();
    }

    public static boolean hasUploadedVideo(Context context) {
        return context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).getBoolean("BBS_UTIL_HAS_UPLOADED_VIDEO", false);
    }

    private static String getStoredDuokuId(Context context) {
        return context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).getString("BBS_UTIL_DUOKU_ID", null);
    }

    private static void setStoredDuokuId(Context context, String id) {
        context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).edit().putString("BBS_UTIL_DUOKU_ID", id).apply();
    }

    private static void setSavedName(Context context, String name) {
        context.getSharedPreferences("BBS_UTIL", Context.MODE_PRIVATE).edit().putString("BBS_UTIL_NAME", name).apply();
    }

    /**
     * Builds the query as mod=User, type, then each entry of params, and issues a GET. The
     * response body is parsed as JSON whatever the HTTP status, so a non-JSON body surfaces as
     * JSONException and network failures as IOException.
     */
    private static JSONObject requestApi(String type, Map<String, String> params) throws IOException, JSONException {
        Uri.Builder uriBuilder = API_URI.buildUpon();
        uriBuilder.appendQueryParameter("mod", "User").appendQueryParameter("type", type);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        Uri uri = uriBuilder.build();

        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            // An unparseable URL is turned into an unchecked exception, so callers that catch only
            // IOException and JSONException will not catch it.
            throw new RuntimeException(e);
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = getHttpClient().newCall(request).execute();
        return new JSONObject(response.body().string());
    }

    /**
     * Creates the client lazily on first use, with 30-second read and connect timeouts. The second
     * null check inside the lock stops two racing threads from each building a client.
     */
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (OkHttpClient.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .readTimeout(30000L, TimeUnit.MILLISECONDS)
                            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    public static class BaseResponse {
        public int status;
        public String message;

        BaseResponse() {
        }

        /**
         * A null object is reported as JSONException so it reaches the same catch as a parse
         * failure. getInt and getString also throw JSONException when "status" or "message" is
         * missing.
         */
        BaseResponse(JSONObject jsonObject) throws JSONException {
            if (jsonObject == null) {
                throw new JSONException("Failed to get response");
            }
            status = jsonObject.getInt("status");
            message = jsonObject.getString("message");
        }
    }

    public static class AccountResult extends BaseResponse {
        // enum status
        public enum AccountStatus { ACCESS_ERROR, ID_REGISTERED, ID_UNREGISTERED }

        public String username;

        AccountResult() {
        }

        AccountResult(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            // "username" is read only for status 1, so its absence in other responses does not
            // throw.
            if (status == AccountStatus.ID_REGISTERED.ordinal()) {
                username = jsonObject.getString("username");
            }
        }

        public boolean isRegistered() {
            // Requires a non-empty name as well as status 1, so a registered status with an empty
            // username is not cached by resolveAccount.
            return status == AccountStatus.ID_REGISTERED.ordinal() && !TextUtils.isEmpty(username);
        }
    }

    public static class NameCheckResult extends BaseResponse {
        // enum status
        public enum NameCheckStatus { ACCESS_ERROR, NAME_EXISTED, OK, NAME_INVALID }

        NameCheckResult() {
        }

        NameCheckResult(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }
    }

    public abstract static class FetchAccountTask extends ProgressAsyncTask<Void, Void, AccountResult> {
        public FetchAccountTask(Context context) {
            super(context);
        }

        /**
         * Both failure kinds are logged and turned into a null result, so onPostExecute in
         * subclasses receives null on any IOException or JSONException. The inherited delayed
         * dialog appears if the lookup takes longer than 500 ms.
         */
        @Override
        protected AccountResult doInBackground(Void... params) {
            try {
                return resolveAccount(context);
            } catch (IOException e) {
                Logger.error("BaiduGameUtil", "Failed get name: " + e.getMessage());
            } catch (JSONException e) {
                Logger.error("BaiduGameUtil", "Failed parse json: " + e.getMessage());
            }
            return null;
        }
    }
}
