/*
 * Logs the user out through the API and then, whatever the outcome, closes the owning listener's
 * mFrag screen on the UI thread.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.util.Log;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

class LogoutRunnable implements OmlibApiManager.ApiRunnable {
    final LogoutClickListener owner;

    LogoutRunnable(final LogoutClickListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run(final OmletApi api) {
        // A failed logout is only logged, so the screen still closes below.
        try {
            api.auth().logout();
        } catch (Exception ex) {
            Log.e("omlib", "Logout failed", ex);
        }
        owner.mFrag.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.mFrag.finish();
            }
        });
    }
}
