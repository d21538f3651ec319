/*
 * Decides, once the Omlib API is ready, how the upload screen handles the current account, and
 * does all of that work on the UI thread. A changed account starts a logout, an authenticated one
 * hides agreeView, and a missing Baidu account shows a toast and leaves the screen. If the screen
 * stays, the code then either hides the name fields for non-Baidu flavors, leaves when no DK user
 * id is stored, or starts an AccessCheckTask. It reads and writes the fragment's package-visible
 * views, so those views must already be created.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import obverix.omlet.overlaybar.util.BaiduGameUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

class UploadApiRunnable implements OmlibApiManager.ApiRunnable {

    final VideoUploadFragment fragment;
    UploadApiRunnable(VideoUploadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run(final OmletApi api) {
        final Activity activity = fragment.getActivity();
        // run can be called when the fragment is no longer added. In that case nothing is touched,
        // since every branch below uses its views and activity.
        if(activity == null || !fragment.isAdded()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.getAuthHelper().isAccountChanged(api)) {
                    // If already logged in with a different account, force logout first
                    fragment.agreeView.setVisibility(View.VISIBLE);
                    fragment.agreeCheckBox.setChecked(true);
                    fragment.uploadButton.setEnabled(true);

                    fragment.new LogoutTask(fragment.getActivity()).execute();
                } else if (fragment.getAuthHelper().isAuthenticated2(api)) {
                    // Hide the agree button if already authenticated
                    fragment.agreeView.setVisibility(View.GONE);
                } else {
                    // Without a Baidu account the user has to log in first
                    if ( !fragment.getAuthHelper().hasBaiduAccount() ) {
                        fragment.getAuthHelper().showLoginFirstToast();
                        if(fragment.isAdded()) {
                            activity.onBackPressed();
                        }
                        // Returning here skips the flavor checks below, so no access check starts
                        // while the screen is closing.
                        return;
                    } else {
                        fragment.agreeView.setVisibility(View.VISIBLE);
                        fragment.agreeCheckBox.setChecked(true);
                    }

                }

                if (!fragment.isBaiduFlavor()) {
                    fragment.hideNameFields();
                    fragment.uploadButton.setEnabled(true);
                } else if (TextUtils.isEmpty(BaiduGameUtil.getDkUserId(activity))) {
                    // A DK user id is required
                    if(fragment.isAdded()) {
                        Toast.makeText(activity, R.string.omp_upload_media_no_dk_id, Toast.LENGTH_LONG).show();
                        if (fragment.isAdded()) {
                            activity.onBackPressed();
                        }
                    }
                } else {
                    fragment.new AccessCheckTask(activity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

            }
        });
    }
}
