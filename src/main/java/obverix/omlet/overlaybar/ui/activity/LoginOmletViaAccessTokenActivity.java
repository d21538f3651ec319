/*
 * Full-screen host for SignInOmletFragment. It finishes with RESULT_OK when sign-in succeeds, and
 * with RESULT_CANCELED when sign-in fails or the close button is used.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import obverix.omlet.postactions.SignInOmletFragment;
import obverix.omlet.app.OmletBaseFragment;

import omlet.game.sdk.R;

public class LoginOmletViaAccessTokenActivity extends OmletBaseFragment implements SignInOmletFragment.SignInCallbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omp_activity_signin_omlet_via_accesstoken);


        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            SignInOmletFragment openFacebookFeedFragment = new SignInOmletFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.signin_omlet_fragment, openFacebookFeedFragment, "LoginOmletViaAccessTokenActivity")
                    .commit();
        }
    }

    /**
     * Closing is reported to the caller the same way as a failed sign-in.
     */
    public void onCloseButtonClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSignInSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSignInFailed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
