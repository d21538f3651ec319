package obverix.sdk.activity;

import android.app.Activity;

/**
 * Per-activity helper handed out by BaseActivity.getHelper().
 */
public class ActivityHelper {
    final Activity activity;

    ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
