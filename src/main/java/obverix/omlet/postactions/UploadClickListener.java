/*
 * Handles a tap on the upload button: it checks Wi-Fi and mobile connectivity, shows a warning
 * dialog when the connection calls for one, and otherwise starts the upload right away. In Baidu
 * builds whose user still needs a name, uploading goes through a NameCheckTask. That task calls
 * uploadVideo on the fragment when the name is accepted and re-enables the upload button through
 * onNameRejected. The dialog's continue button and the direct path apply the same gate, and at
 * most one of them executes the task built for this tap.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;

import obverix.omlet.overlaybar.util.BaiduGameUtil;
import obverix.omlet.overlaybar.util.NetworkFileUtil;

import omlet.game.sdk.R;

class UploadClickListener implements View.OnClickListener {
    final VideoUploadFragment fragment;

    UploadClickListener(VideoUploadFragment fragment) { this.fragment = fragment; }

    @Override
    public void onClick(View v) {
        final Activity activity = fragment.getActivity();
        if (activity == null) return;

        final boolean isScreenshot = VideoUploadFragment.SCREENSHOT_MIME_TYPE.equals(fragment.mediaType);

        boolean noWifi = !NetworkFileUtil.isNetworkConnected(activity,
                ConnectivityManager.TYPE_WIFI);

        boolean noMobile = !NetworkFileUtil.isNetworkConnected(activity,
                ConnectivityManager.TYPE_MOBILE);

        // A task is built on every tap, before the branch, so both the dialog's continue button
        // and the direct path can run it. An AsyncTask runs once, and a later tap builds a fresh
        // one.
        final VideoUploadFragment.NameCheckTask nameCheckTask = fragment.new NameCheckTask(activity, new VideoUploadFragment.NameCheckListener() {
            @Override
            public void onNameAccepted() {
                fragment.uploadVideo();
            }

            @Override
            public void onNameRejected() {
                fragment.uploadButton.setEnabled(true);
            }
        });

        // A dialog appears when there is no Wi-Fi and either there is also no mobile data or the
        // media is a clip. For example, a screenshot with mobile data only gives noWifi true,
        // noMobile false and isScreenshot true, so the condition is false and the upload starts
        // with no warning.
        if (noWifi && (noMobile || !isScreenshot)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(fragment.getString(R.string.omp_upload_warning_title_video));

            String dataMsg = fragment.getString(R.string.omp_upload_warning_msg_no_wifi_data);

            String noWifiMsg = fragment.getString(R.string.omp_upload_warning_msg_no_network_connection);

            // With no connection at all, the choices are Wi-Fi settings or cancel, and non-Baidu
            // builds close the activity either way.
            if (noMobile) {
                builder.setMessage(noWifiMsg);

                builder.setPositiveButton(fragment.getString(R.string.omp_upload_warning_option_wifi_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        if (!fragment.isBaiduFlavor()) {
                            fragment.getActivity().finish();
                        }
                    }
                });

                builder.setNegativeButton(fragment.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!fragment.isBaiduFlavor()) {
                            fragment.getActivity().finish();
                        }
                    }
                });
            } else {
                // With mobile data only, the user may continue over it or go to Wi-Fi settings.
                builder.setMessage(dataMsg);

                builder.setPositiveButton(fragment.getString(R.string.omp_upload_warning_option_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (fragment.isBaiduFlavor() && BaiduGameUtil.needsNameSetup(activity)) {
                                    // The button is disabled while the name is checked, so
                                    // repeated taps cannot start another check.
                                    fragment.uploadButton.setEnabled(false);
                                    nameCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fragment.nameEdit.getText().toString().trim());
                                } else {
                                    fragment.uploadVideo();
                                }
                            }
                        }
                );
                builder.setNegativeButton(fragment.getString(R.string.omp_upload_warning_option_wifi_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        if (!fragment.isBaiduFlavor()) {
                            fragment.getActivity().finish();
                        }
                    }
                });
            }
            builder.show();
        } else {
            if (fragment.isBaiduFlavor() && BaiduGameUtil.needsNameSetup(activity)) {
                fragment.uploadButton.setEnabled(false);
                nameCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fragment.nameEdit.getText().toString().trim());
            } else {
                fragment.uploadVideo();
            }
        }
    }
}
