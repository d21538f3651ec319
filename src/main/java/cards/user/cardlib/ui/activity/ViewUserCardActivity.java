/*
 * Displays the user's card fullscreen through one fragment, fading in on open and out on finish.
 * The fragment gets an empty arguments bundle and is added under the tag "viewCard" only on first
 * creation. After a configuration change the restored instance is looked up by that tag instead of
 * adding a second copy.
 */
package cards.user.cardlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cards.user.cardlib.ui.fragment.ViewUserCardFragment;

import omlet.game.sdk.R;

public class ViewUserCardActivity extends Activity {

    private ViewUserCardFragment viewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_user_card);

        if (savedInstanceState == null) {
            viewFragment = new ViewUserCardFragment();
            Bundle bundle = new Bundle();
            // An empty bundle still gives the fragment a non-null getArguments().
            viewFragment.setArguments(bundle);

            // Show ViewUserCardFragment
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_root, viewFragment, "viewCard")
                    .commit();
        } else {
            // Retrieve ViewUserCardFragment that's automatically restored during configuration change
            viewFragment = (ViewUserCardFragment)
                    getFragmentManager().findFragmentByTag("viewCard");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the fade overrides the default exit transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
