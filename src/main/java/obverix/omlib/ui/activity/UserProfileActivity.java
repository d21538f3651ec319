/*
 * Opens a user's profile. The "account" string from the intent is passed to a UserProfileFragment
 * as its "account" argument on first creation. On recreation, the fragment is found again by its
 * "userProfile" tag instead of being rebuilt.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import obverix.omlib.ui.fragment.UserProfileFragment;

import omlet.game.sdk.R;

public class UserProfileActivity extends Activity {

    private UserProfileFragment profileFragment;
    String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oml_activity_fragment_frame);
        // getStringExtra gives null when the intent has no such extra, and that value is passed
        // through unchanged.
        account = getIntent().getStringExtra("account");

        if(savedInstanceState == null) {
            profileFragment = new UserProfileFragment();
            Bundle args = new Bundle();
            args.putString("account", account);

            profileFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.activity_root, profileFragment, "userProfile").commit();

        } else {
            profileFragment = (UserProfileFragment) getFragmentManager().findFragmentByTag("userProfile");
        }
    }
}
