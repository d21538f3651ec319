package obverix.sdk.activity;

import android.app.Activity;
import android.app.Fragment;

import obverix.sdk.app.PageFragment;

/**
 * Base of the SDK's plain full-screen activities.
 */
public class BaseActivity extends Activity {
    private ActivityHelper helper;

    public ActivityHelper getHelper() {
        if (helper == null) helper = new ActivityHelper(this);
        return helper;
    }

    /**
     * The page fragment in the content frame, or null while there is none.
     */
    public PageFragment getPageFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof PageFragment ? (PageFragment) fragment : null;
    }
}
