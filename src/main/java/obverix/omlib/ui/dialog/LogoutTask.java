/*
 * Logs out through the API in the background behind a titled progress dialog. On success it shows
 * a toast and finishes the Activity. On failure it shows a dialog whose Retry button starts a new
 * LogoutTask for the same Activity, because an AsyncTask instance cannot run twice. Exceptions are
 * logged and reported as false.
 */
package obverix.omlib.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import obverix.omlib.api.OmlibApiManager;
import obverix.imaging.Logger;

import omlet.game.sdk.R;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    ProgressDialog progressDialog;
    Activity activity;

    public LogoutTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.logging_you_out), activity.getString(R.string.just_a_moment));
    }

    protected Boolean logOut(Void... params) {
        try {
            OmlibApiManager.getInstance(activity).auth().logout();
            return true;
        } catch(Exception e) {
            Logger.warn("Omlib", "Error logging out", e);
            // Returning false instead of rethrowing lets handleResult offer a retry.
            return false;
        }
    }

    protected void handleResult(Boolean result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // logOut returns only true or false, so unboxing here never sees null.
        if(result) {
            Toast.makeText(activity, R.string.logged_out, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            // The Activity is copied into a final local because the field is set to null at the
            // end of this method, before Retry can be tapped.
            final Activity _activity = activity;
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.error_logging_out)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new LogoutTask(_activity).execute();
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }
        // Both branches have used the Activity by now. Clearing it lets the Activity be collected
        // while the alert dialog is open.
        activity = null;
    }

    @Override
    protected void onPostExecute(Boolean uri) {
        handleResult(uri);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return logOut(params);
    }
}
