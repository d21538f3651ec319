/*
 * Signs an OmletApi session in through a legacy auth page. The token comes from ConfigStrings and
 * the uid comes from a game SDK class reached by reflection. signIn and signInWithBaidu both
 * request the "Arcade" scope for the "BAIDU" provider and act on the returned status: they accept
 * the auth details, open SigninActivity to confirm the scope link, or use the returned code.
 * LoginTask runs signInWithBaidu off the main thread behind a shared progress dialog, then runs a
 * success callback or shows a toast. The uid used for signing in is saved to shared preferences,
 * and isAccountChanged later compares against it.
 */
package obverix.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.api.OmlibApiManager;
import obverix.p.config.ConfigStrings;
import obverix.imaging.Logger;

import omlet.game.sdk.R;

public class BaiduLoginHelper {

    /**
     * Used for preferences, dialogs, toasts, string lookups and starting SigninActivity, including
     * from the blocking sign-in methods.
     */
    Context context;
    public BaiduLoginHelper(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    private CharSequence getString2(int resId) {
        return context.getString(resId);
    }

    /**
     * Thrown when hasBaiduAccount is false, or when the token or uid is null. It is an inner
     * class, so it needs a helper instance. LoginTask tells it apart from other failures with
     * instanceof to pick its toast.
     */
    public class NeedLoginException extends Exception {
        public NeedLoginException() {
            this("Need to login Baidu first!");
        }

        public NeedLoginException(String message) {
            super(message);
        }
    }

    /**
     * Passed as the first argument of getLegacyAuthPageBlocking by both sign-in methods. Only
     * signInWithBaidu passes sdkId as the fourth argument; signIn passes ConfigStrings.getCacheKey
     * instead.
     */
    String authUrl = "embedded://auth";
    static String sdkId = "bdgamesdk";
    /**
     * Preference file and key under which signInWithBaidu stores the uid it signed in with;
     * isAccountChanged reads it back.
     */
    static String loginSidKey = "baidu.login_sid";
    static String prefsName = "baidu_auth";



    /**
     * Created on the first showProgress and reused afterwards, so later calls only show it again.
     */
    ProgressDialog progressDialog;
    String pendingCode;

    /**
     * Returns 2 when signed in and the account has an "omlet" identity, 1 when signed in without
     * one, and 0 when the scope-link activity was started or a code was kept. Returns -1 on
     * LongdanException. It blocks on network calls and on a one-second sleep, so it belongs on a
     * background thread.
     */
    public int signIn(OmletApi api) throws NeedLoginException, NetworkException {
        if (hasBaiduAccount()==false)
            throw new NeedLoginException();
        if (isAuthenticated2(api)) {
            return hasOmletProfile(api) ? 2 : 1;
        } else {
            OmlibApiManager mApi = (OmlibApiManager)api;
            try {
                List<String> scope = new ArrayList<String>();
                scope.add("Arcade");
                String tmp=ConfigStrings.getCacheKey(getContext());
                String token_string=ConfigStrings.getCacheDirectory(getContext());
                LongdanMessages.LinkScopeState result = mApi.getLdClient().Auth.getLegacyAuthPageBlocking(authUrl, scope, "BAIDU", tmp, token_string, "AutoCreate");

                if (result.status.equals("SIGNED_IN")) {
                    mApi.getLdClient().Auth.acceptAuthDetails(result.authDetails);
                    return hasOmletProfile(api) ? 2 : 1;
                } else if (result.status.equals("CONFIRM_SCOPE_LINK")) {
                    startSignInActivity(getContext());
                    return 0;
                } else {
                    // Any status other than the two above stores the code and falls through to
                    // return 0.
                    pendingCode = result.code;
                }
            } catch (LongdanException e) {
                Log.e("BaiduLoginHelper", "Error authenticating", e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Sleeps one second, ignoring interruption, then scans the profile identities of the current
     * account. It returns true on the first identity whose type equals "omlet", ignoring case.
     */
    private boolean hasOmletProfile(OmletApi api) {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        String apiIdentity  = api.auth().getAccount();

        for (LongdanMessages.IdentityProvider ip : ((OmlibApiManager)api).getLdClient().Identity.lookupProfileForAccount(apiIdentity).identities) {
            if ("omlet".equalsIgnoreCase(ip.type)) {
                return true;
            }
        }

        return false;
    }


    public boolean isAuthenticated2(OmletApi api) {
        return api.auth().isAuthenticated();
    }

    /**
     * True only when authenticated and the stored uid is missing or differs from the current one.
     * When the SDK is absent the current uid is null, so a stored non-null uid counts as changed.
     */
    public boolean isAccountChanged(OmletApi api){
        if(api.auth().isAuthenticated()){
            String stored_sid=getContext().getSharedPreferences(prefsName, 0).getString(loginSidKey, null);
            String current_sid=getBaiduLoginUid();
            if(stored_sid==null || !stored_sid.equals(current_sid))
                return true;
        }
        return false;
    }

    /**
     * The dialog is indeterminate and not cancelable by the user.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getContext(), null,
                    getString2(R.string.omp_please_wait), true, false);
        } else {
            progressDialog.show();
        }
    }

    public void showLoginFirstToast() {
        Toast.makeText(getContext(), getString2(R.string.omp_login_baidu_first), Toast.LENGTH_LONG).show();
    }

    public void showRegisterFailedToast() {
        Toast.makeText(getContext(), getString2(R.string.omp_register_failed), Toast.LENGTH_LONG).show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Clearing the listener first means cancel() triggers no cancel listener that may have
            // been set on the reused dialog.
            progressDialog.setOnCancelListener(null);
            progressDialog.cancel();
        }
    }

    /**
     * True when ConfigStrings.getCacheDirectory returns non-null. That same value is passed as the
     * token to the auth page.
     */
    public boolean hasBaiduAccount() {
        return ConfigStrings.getCacheDirectory(context)==null?false:true;
    }

    public static void startSignInActivity(Context context) {
        Intent i=new Intent(context, SigninActivity.class);
        i.putExtra("flow", "UserLogin");
        context.startActivity(i);
    }

    /**
     * Calls the static no-argument getLoginUid by reflection, hence the null receiver. Each of the
     * five failure types is logged and yields null, which callers treat as not logged in.
     */
    private String getBaiduLoginUid(){
        try {
            Class<?> clazz = Class.forName("com.baidu.gamesdk.BDGameSDK");
            Method method=clazz.getMethod("getLoginUid");
            return (String)method.invoke(null);
        } catch (ClassNotFoundException e) {
            Logger.error("BaiduLoginHelper", "Baidu SDK not available", e);
        } catch (NoSuchMethodException e) {
            Logger.error("BaiduLoginHelper", "Baidu SDK not compatible", e);
        } catch (IllegalAccessException e) {
            Logger.error("BaiduLoginHelper", "Baidu SDK not valid", e);
        } catch (InvocationTargetException e) {
            Logger.error("BaiduLoginHelper", "Baidu SDK fail", e);
        } catch (ClassCastException e) {
            Logger.error("BaiduLoginHelper", "Baidu SDK invalid result", e);
        }
        return null;
    }

    /**
     * Returns true at once if already authenticated. The uid is saved before the network call, so
     * it stays stored even if authentication then fails. All three statuses return true; only a
     * LongdanException yields false.
     */
    public boolean signInWithBaidu(OmletApi api) throws NeedLoginException {
        if (isAuthenticated2(api)) {
            return true;
        }
        String token_string=ConfigStrings.getCacheDirectory(context);
        String sid=getBaiduLoginUid();
        if((token_string == null) || (sid == null))
            throw new NeedLoginException();
        getContext().getSharedPreferences(prefsName, 0).edit().putString(loginSidKey, sid).apply();
        OmlibApiManager mApi = (OmlibApiManager)api;
        try {
            List<String> scope = new ArrayList<String>();
            scope.add("Arcade");
            String tmp=sdkId;
            LongdanMessages.LinkScopeState result = mApi.getLdClient().Auth.getLegacyAuthPageBlocking(authUrl, scope, "BAIDU", tmp, token_string, "AutoCreate");

            if (result.status.equals("SIGNED_IN")) {
                mApi.getLdClient().Auth.acceptAuthDetails(result.authDetails);
                return true;
            } else if (result.status.equals("CONFIRM_SCOPE_LINK")) {
                startSignInActivity(getContext());
                return true;
            } else {
                // Reads the "k" query parameter from the returned URL (null if absent) and
                // confirms the returned code with it, passing an empty final argument.
                Uri uri = Uri.parse(result.url);
                String key = uri.getQueryParameter("k");
                String code = result.code;
                mApi.getLdClient().Auth.confirmLegacyAuthCodeBlocking(getContext(), code, key, "");
                return true;
            }
        } catch (LongdanException e) {
            Log.e("BaiduLoginHelper", "Error authenticating", e);
        }
        return false;
    }

    /**
     * The returned task is not started; the caller must execute it.
     */
    public LoginTask createLoginTask(OmlibApiManager api, Runnable onSuccess) {
        return new LoginTask(api, onSuccess);
    }

    /**
     * Flow: onPreExecute on the main thread, runLogin in the background, then onResult back on the
     * main thread.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        final OmlibApiManager manager;
        final Runnable onSuccess;
        /**
         * Set only when signInWithBaidu throws NeedLoginException. Any other failure leaves it
         * null, which selects the register-failed toast.
         */
        Exception error;
        boolean authenticated;

        LoginTask(OmlibApiManager manager, Runnable onSuccess) {
            this.manager = manager;
            this.onSuccess = onSuccess;
        }

        @Override
        protected void onPreExecute() {
            // Checked once on the main thread. If already authenticated, no dialog is shown and
            // runLogin returns true at once, so onSuccess still runs.
            authenticated = manager.auth().isAuthenticated();
            if (!authenticated) {
                showProgress();
            }
        }

        protected Boolean runLogin(Void... params) {
            if (authenticated) {
                return authenticated;
            }

            // Log in on the background thread.
            try {
                if (!signInWithBaidu(manager)) {
                    return false;
                }
            } catch (NeedLoginException le) {
                error = le;
                return false;
            }

            // After a successful sign-in, reporting waits one second; an interruption just ends
            // the wait early.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return true;
        }

        /**
         * Hides the dialog first; this is a no-op if it was never shown. onSuccess may be null.
         */
        protected void onResult(Boolean loginSuccess) {
            hideProgress();
            if (loginSuccess) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
            else {
                if (error instanceof NeedLoginException)
                    showLoginFirstToast();
                else
                    showRegisterFailedToast();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runLogin(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }
    }
}
