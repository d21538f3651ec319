/*
 * Presents the share sheet fullscreen with fade transitions. The launching intent's extras are
 * handed unchanged to the share fragment. That fragment is added under the tag "shareCard" on
 * first creation and found again by that tag after a configuration change.
 */
package cards.user.cardlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cards.user.cardlib.ui.fragment.ShareFragment;

import omlet.game.sdk.R;

public class ShareUserCardActivity extends Activity {
    private ShareFragment shareFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_user_card);

        if (savedInstanceState == null) {
            shareFragment = new ShareFragment();
            // No new bundle is built here: ShareFragment reads Intent.EXTRA_TEXT and
            // Intent.EXTRA_STREAM directly from these extras, so callers must put the share text
            // there.
            shareFragment.setArguments(getIntent().getExtras());

            // Show ShareFragment
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_root, shareFragment, "shareCard")
                    .commit();
        } else {
            // Retrieve ShareFragment that's automatically restored during configuration change
            shareFragment = (ShareFragment)
                    getFragmentManager().findFragmentByTag("shareCard");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void finish() {
        super.finish();
        // Fade on close, matching the one set in onCreate.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
