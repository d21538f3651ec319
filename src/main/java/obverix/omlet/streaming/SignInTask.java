/*
 * Checks a Twitch token on a background thread while a progress dialog is shown. It fetches the
 * stream key, and only when that works does it store the token in AppPrefs. On any failure it
 * logs, cancels the dialog and shows a toast on the UI thread. In both cases onPostExecute then
 * cancels the dialog and finishes the activity.
 */
package obverix.omlet.streaming;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import obverix.omlet.overlaybar.util.AppPrefs;

import omlet.game.sdk.R;

class SignInTask extends AsyncTask<Void, Void, Void> {
    final TwitchSigninActivity activity;
    final String token;
    ProgressDialog progressDialog;

    SignInTask(TwitchSigninActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    protected void onPreExecute() {
        // The last two arguments make the dialog indeterminate and not cancelable by the user.
        progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.oml_logging_in),
                activity.getString(R.string.oml_please_wait),
                true, false);
    }

    protected Void doInBackground(Void... args) {
        try {
            String streamKey = TwitchApi.getStreamKey(token);
            if (streamKey == null) {
                // A missing key takes the same catch path as network and parse errors, so the
                // token is not stored.
                throw new RuntimeException("couldn't get stream key");
            }
            AppPrefs.setTwitch(activity, token);
        } catch (final Throwable t) {
            Log.e("TwitchSignIn", "Error authenticating", t);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    Toast.makeText(activity, R.string.oml_auth_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

    protected void finishSignIn(Void nothing) {
        progressDialog.cancel();
        activity.finish();
    }

    @Override
    protected void onPostExecute(Void nothing) {
        finishSignIn(nothing);
    }
}
