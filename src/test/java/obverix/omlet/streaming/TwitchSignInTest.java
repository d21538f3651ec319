package obverix.omlet.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import obverix.omlet.overlaybar.util.AppPrefs;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import omlet.game.sdk.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import standin.TwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitchSignInTest {
    TwitchStandIn twitch;

    // per test: the TLS provider the client uses is installed only once a test starts
    @Before
    public void startStandIn() throws Exception {
        twitch = new TwitchStandIn("127.0.0.1");
        twitch.useAsProxy();
    }

    @After
    public void stopStandIn() throws Exception {
        // Closing after every test means the next test's setup starts a fresh TwitchStandIn.
        twitch.close();
    }

    /** Opens the sign-in screen, lets the page redirect to the given URL, and waits for the check to end. */
    TwitchSigninActivity signIn(String redirect) throws Exception {
        TwitchSigninActivity activity = Robolectric.buildActivity(TwitchSigninActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        if (redirect == null) {
            // what the browser does with the authorize page: it lands on the redirect URL
            redirect = new OkHttpClient.Builder().followRedirects(false).build()
                    .newCall(new Request.Builder().url(shadow.getLastLoadedUrl()).build()).execute().header("Location");
        }
        // The client must claim the redirect by returning true, which is how the activity takes
        // over the URL and starts checking the token.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // The loop runs up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main
        // looper so results posted from the background check can run and finish the activity.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void storesTheTokenTheAuthorizePageIssued() throws Exception {
        TwitchSigninActivity activity = signIn(null);
        String token = AppPrefs.getTwitch(activity);
        assertNotNull(token);
        // Fetching a stream key with the stored token, and getting one that starts with "live_",
        // shows the token is one the API accepts.
        assertTrue(TwitchApi.getStreamKey(token).startsWith("live_"));
    }

    @Test
    public void unknownTokenIsNotStoredAndShowsTheError() throws Exception {
        TwitchSigninActivity activity = signIn("embedded://twitch#access_token=forged&scope=user_read");
        assertNull(AppPrefs.getTwitch(activity));
        // A token the server does not know leaves AppPrefs empty and shows the oml_auth_error
        // string as the latest toast.
        assertEquals(activity.getString(R.string.oml_auth_error), ShadowToast.getTextOfLatestToast());
    }
}
