/*
 * Full-screen host for a SignInFragment. It builds the fragment's arguments on first creation,
 * finishes with RESULT_OK when authentication completes, and finishes with an error toast when it
 * fails.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.signin.SignInFragment;
import obverix.p.config.ConfigStrings;

import omlet.game.sdk.R;

public class SigninActivity extends Activity implements SignInFragment.SignInActivityCallbacks {

    SignInFragment signInFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_activity_signin);

        // Looks up the fragment by container id; on first creation this is overwritten by the
        // lookup by tag below.
        signInFragment = (SignInFragment) getFragmentManager().findFragmentById(R.id.webview_fragment);

        // After recreation the fragment manager restores the fragment, so arguments are built only
        // the first time.
        if (savedInstanceState == null) {
            signInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("SignInFragment");
            if (signInFragment == null) {
                signInFragment = new SignInFragment();
                Bundle args = new Bundle();

                args.putString("sso_type", ConfigStrings.getCacheKey(this));
                args.putString("sso_token", ConfigStrings.getCacheDirectory(this));
                Bundle extras = getIntent().getExtras();
                // The flavor string maps "baidu" to "BAIDU", "asus" to "ASUS" and "none" to null;
                // any other value is passed unchanged.
                String partner = getString(R.string.omp_config_flavor);
                if ("baidu".equals(partner)) {
                    partner = "BAIDU";
                } else if ("asus".equals(partner)) {
                    partner = "ASUS";
                } else if ("none".equals(partner)) {
                    partner = null;
                }
                args.putString("partner", partner);

                // The flow is copied only when the intent has extras; otherwise no "flow" key is
                // set.
                if (extras != null) {
                    args.putString("flow", extras.getString("flow"));
                }

                signInFragment.setArguments(args);
                getFragmentManager().beginTransaction().add(R.id.webview_fragment, signInFragment, "SignInFragment").commit();
            }
        }
    }

    public void onCloseButtonClicked(View view) {
        finish();
    }

    @Override
    public void onError(OmlibApiManager.Error error) {
        Toast.makeText(this, getString(R.string.oml_auth_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onAuthFinished() {
        // OmplayActivity starts this activity with startActivity, so it reads no result and checks
        // the account in onResume instead.
        setResult(RESULT_OK, null);
        finish();
    }
}
