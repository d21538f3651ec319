package obverix.omlib.ui.signin;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

public class SignInFragment extends Fragment {

    /**
     * Argument keys read in onCreateView and passed unchanged to getAuthPageBlocking; any that are
     * absent stay null.
     */
    public static final String EXTRA_SSO_TYPE = "sso_type";
    public static final String EXTRA_SSO_TOKEN = "sso_token";
    public static final String EXTRA_PARTNER = "partner";
    public static final String EXTRA_FLOW = "flow";
    /**
     * Boolean argument read in onCreate; when true, a second scope is requested in addition to the
     * default one.
     */
    public static final String CHAT_SCOPE_KEY = "chatscope";

    OmlibApiManager apiManager;


    private WebView webView;
    private ProgressBar loadingProgressBar;
    /**
     * Taken from the "k" query parameter of the auth page URL. It must be set before the redirect
     * arrives, which holds because the page is only loaded after it is assigned.
     */
    String authKey;
    String authCode;

    SignInActivityCallbacks callbacks;
    /**
     * Set when onCreate finds an existing account. onCreateView then returns no view, so scopes,
     * which stay null in that case, are never used.
     */
    boolean alreadySignedIn;

    private List<String> scopes;

    /**
     * The latest confirmation task, kept so that a new redirect can cancel one that is still
     * running.
     */
    private AsyncTask<Void, Void, Void> authTask;

    private String ssoType;
    private String ssoToken;
    private String partner;
    private String flow;

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface SignInActivityCallbacks {
        void onError(OmlibApiManager.Error error);
        void onAuthFinished();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the callbacks; a failed cast is rethrown with a message
            // naming the activity.
            callbacks = (SignInActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SignInActivityCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiManager = OmlibApiManager.getInstance(getActivity());

        // An existing account ends the flow before any UI is built: the host is told auth
        // finished, and the flag stops onCreateView.
        if (apiManager.getLdClient().Auth.getAccount() != null) {
            Toast.makeText(getActivity(), R.string.oml_already_have_account, Toast.LENGTH_SHORT).show();
            callbacks.onAuthFinished();
            alreadySignedIn = true;
        } else {
            scopes = new ArrayList<>();
            // The default scope is always requested.
            scopes.add("Arcade");

            Bundle arguments = getArguments();

            if (arguments != null && arguments.getBoolean(CHAT_SCOPE_KEY, false)) {
                scopes.add("OmletChat");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (alreadySignedIn) {
            return null;
        }

        if (getArguments() != null) {
            ssoType = getArguments().getString(EXTRA_SSO_TYPE);
            ssoToken = getArguments().getString(EXTRA_SSO_TOKEN);
            partner = getArguments().getString(EXTRA_PARTNER);
            flow = getArguments().getString(EXTRA_FLOW);
        }

        final View res = inflater.inflate(R.layout.oml_sign_in_fragment_layout, container, false);

        loadingProgressBar = (ProgressBar) res.findViewById(R.id.loading_wewbview);
        webView = (WebView) res.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is the redirect target passed to getAuthPageBlocking below, and catching it
                // here is how control leaves the web page. Returning true keeps the WebView from
                // trying to load the custom scheme.
                if (url.startsWith("embedded://auth")) {
                    Uri uri = Uri.parse(url);
                    authCode = uri.getQueryParameter("code");
                    confirmAuthCode();
                    return true; // Prevent WebView from loading url
                } else {
                    // Every other URL is loaded into this same WebView instead of being handed to
                    // another app.
                    view.loadUrl(url); // Allow WebView to load url
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner whenever any page finishes, as a second path besides
                // onPostExecute below.
                loadingProgressBar.setVisibility(ProgressBar.GONE);
                webView.setVisibility(WebView.VISIBLE);
            }
        });
        new AsyncTask<Void, Void, LongdanMessages.AuthPageResponse>() {
            @Override
            protected LongdanMessages.AuthPageResponse doInBackground(Void... params) {
                try {
                    // A blocking network call, so it must stay off the main thread; hence the
                    // AsyncTask.
                    return apiManager.getLdClient().Auth.getAuthPageBlocking("embedded://auth", scopes, partner, ssoType, ssoToken, flow);
                } catch (LongdanException e) {
                    Log.e("SignInFragment", "Error authenticating", e);
                    Activity activity = getActivity();
                    // If the fragment was detached there is no activity to post to, so the error
                    // is only logged.
                    if (activity == null) {
                        return null;
                    }
                    // The callbacks touch the UI, so they are posted to the main thread. The null
                    // returned afterwards makes onPostExecute stop early.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (e instanceof LongdanNetworkException) {
                                callbacks.onError(OmlibApiManager.Error.NETWORK);
                            } else {
                                callbacks.onError(OmlibApiManager.Error.UNKNOWN);
                            }
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(LongdanMessages.AuthPageResponse auth) {
                if (auth == null) {
                    return;
                }
                loadingProgressBar.setVisibility(ProgressBar.GONE);
                webView.setVisibility(WebView.VISIBLE);
                // Example: a URL ending in ?k=abc sets authKey to "abc"; with no "k" parameter,
                // authKey stays null.
                Uri authUrl = Uri.parse(auth.url);
                authKey = authUrl.getQueryParameter("k");
                // The key is stored before this check, but the page is only loaded while the
                // fragment is still attached.
                if(getActivity() == null) {
                    return;
                }
                webView.loadUrl(auth.url);
            }
        }.execute();
        return res;
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Paired with incrementInterest in onResume, so the count rises and falls once per visible
        // period.
        apiManager.getLdClient().idpClient().decrementInterest();
    }

    @Override
    public void onResume() {
        super.onResume();

        apiManager.getLdClient().idpClient().incrementInterest();
    }

    public void confirmAuthCode() {
        // A cancelled AsyncTask does not reach onPostExecute, so only the newest confirmation can
        // call onAuthFinished.
        if (authTask != null) {
            authTask.cancel(true);
        }
        authTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            boolean failed;

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable by the user (the final true,
                // false), so it stays until this task cancels it.
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.oml_logging_in), getString(R.string.oml_please_wait), true, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sends the intercepted code together with the key taken from the auth page
                    // URL.
                    apiManager.getLdClient().Auth.confirmAuthCodeBlocking(getActivity(), authCode, authKey, "");
                } catch (LongdanException e) {
                    Log.e("SignInFragment", "Error authenticating", e);
                    // onPostExecute still runs after a caught failure, so this flag tells it not
                    // to report success.
                    failed = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if (e instanceof LongdanNetworkException) {
                                callbacks.onError(OmlibApiManager.Error.NETWORK);
                            } else {
                                // Any non-network failure is reported as an invalid access code.
                                callbacks.onError(OmlibApiManager.Error.ACCESS_CODE_INVALID);
                            }
                            Toast.makeText(getActivity(), R.string.oml_auth_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void auth) {
                progressDialog.cancel();
                if (failed) {
                    return;
                }
                callbacks.onAuthFinished();
            }
        };
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other queued AsyncTasks.
        authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
