/*
 * Shows the intro screen fullscreen with a fade when opening and closing. The intro fragment is
 * added under the tag "intro" only when there is no saved state. On recreation it is looked up by
 * that tag, since the fragment keeps its instance across configuration changes.
 */
package cards.user.cardlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cards.user.cardlib.ui.fragment.IntroFragment;

import omlet.game.sdk.R;

public class IntroActivity extends Activity {
    private IntroFragment introFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the fade pair as this activity's opening transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_user_card);

        if (savedInstanceState == null) {
            introFragment = new IntroFragment();
            Bundle bundle = new Bundle();
            introFragment.setArguments(bundle);

            // Show IntroFragment
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_root, introFragment, "intro")
                    .commit();
        } else {
            // Retrieve IntroFragment that's automatically retained during configuration change
            introFragment = (IntroFragment)
                    getFragmentManager().findFragmentByTag("intro");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish() so the same fade replaces the default closing
        // transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
