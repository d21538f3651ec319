/*
 * Deletes a post on the server in the background while a cancelable progress dialog is shown, then
 * hands the post to the listener or shows an error toast. A null result marks failure and true
 * marks success.
 */
package obverix.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

public class DeletePostTask extends AsyncTask<Void, Void, Boolean> {
    Activity activity;
    LongdanMessages.UserRef post;
    ProgressDialog progressDialog;
    OnPostDeletedListener listener;

    public DeletePostTask(Activity activity, LongdanMessages.UserRef post, OnPostDeletedListener listener) {
        this.activity = activity;
        this.post = post;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and cancelable; cancelling only closes the dialog, and the task keeps
        // running.
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.just_a_moment), true, true);
    }

    /**
     * Runs on the worker thread; any exception from the delete call is logged and turned into
     * null.
     */
    protected Boolean deletePost(Void... params) {
        try {
            OmlibApiManager api = OmlibApiManager.getInstance(activity);
            api.getLdClient().Games.deletePost(post);
            return true;
        } catch (Exception e) {
            Log.w("DeletePostTask", "Failed to get post info", e);
            return null;
        }
    }

    /**
     * Runs on the UI thread; the listener is optional.
     */
    protected void showResult(Boolean result) {
        progressDialog.dismiss();

        if (result != null) {
            if (listener != null) {
                listener.onPostDeleted(post);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.delete_post_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return deletePost(params);
    }

    public interface OnPostDeletedListener {
        public void onPostDeleted(LongdanMessages.UserRef post);
    }
}
