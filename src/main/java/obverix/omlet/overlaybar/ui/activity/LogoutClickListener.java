/*
 * Handles the logout confirmation dialog: the positive button hands a LogoutRunnable, built with
 * this listener, to the API manager's run method, and any other button does nothing.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.content.DialogInterface;

import obverix.omlib.api.OmlibApiManager;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final OmlibApiManager mApi;
    final OmplayActivity mFrag;

    LogoutClickListener(OmplayActivity frag, OmlibApiManager api) {
        this.mFrag = frag;
        this.mApi = api;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mApi.run(new LogoutRunnable(this));
                break;
            default:
                break;
        }
    }
}
