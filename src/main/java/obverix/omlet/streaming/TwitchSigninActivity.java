package obverix.omlet.streaming;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URI;

import omlet.game.sdk.R;

/**
 * Asks the user to authenticate with Twitch, then checks that a stream key
 * can be fetched with the token and stores the token.
 */
public class TwitchSigninActivity extends Activity {
    private WebView webView;
    private ProgressBar loadingBar;
    private AsyncTask<Void, Void, Void> signInTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omp_twitch_activity_signin);
        loadingBar = (ProgressBar)findViewById(R.id.loading_wewbview);
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For example, a fragment "access_token=abc&scope=x" gives "abc&scope=x" after the
                // key, then "abc" after cutting at "&"; with no fragment or no key, token stays
                // null and is still passed on.
                if (url.startsWith("embedded://twitch")) {
                    URI uri = URI.create(url);
                    String frag = uri.getFragment();
                    int i = frag != null ? frag.indexOf("access_token=") : -1;
                    String token = null;
                    if (i >= 0) {
                        token = frag.substring(i + "access_token=".length());
                        i = token.indexOf("&");
                        if (i >= 0) {
                            token = token.substring(0, i);
                        }
                    }
                    startSignIn(token);
                    // Returning true keeps the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                } else {
                    // Other URLs are loaded here so the whole flow stays inside this WebView.
                    view.loadUrl(url);
                    return true;
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // response_type=token asks for the token in the redirect's fragment, and redirect_uri must
        // match the prefix checked in shouldOverrideUrlLoading; scopes are joined with "+".
        String url = String.format("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id=%s&redirect_uri=%s&scope=%s",
                "YOUR_TWITCH_CLIENT_ID", "embedded://twitch", "user_read+channel_read+channel_editor+chat_login");
        webView.loadUrl(url);
    }

    public void startSignIn(String token) {
        if (signInTask != null) {
            // A repeat redirect cancels the earlier task, which may interrupt its thread, and
            // cancelling stops its onPostExecute from running.
            signInTask.cancel(true);
        }
        signInTask = new SignInTask(this, token);
        signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onCloseButtonClicked(View view) {
        finish();
    }
}
