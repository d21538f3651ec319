/*
 * Fetches the invitation link of the current identity in the background while a progress dialog is
 * shown. On the UI thread, it copies the link to the clipboard or shows a failure toast. Any Uri
 * arguments passed to execute are ignored. An API exception becomes null and leads to the failure
 * toast.
 */
package obverix.omlib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

public class GetPersonalSharingLinkTask extends AsyncTask<Uri, Void, Uri> {
    ProgressDialog progressDialog;
    Activity activity;

    public GetPersonalSharingLinkTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.just_a_moment));
    }

    protected Uri fetchInvitationLink(Uri... uris) {
        // The parameters are unused because the link comes from the identity API alone.
        try {
            return OmlibApiManager.getInstance(activity).identity().getInvitationLink();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Runs on the UI thread after the fetch. A non-null Uri is copied as plain text with a
     * confirmation toast, and null shows the failure toast.
     */
    protected void handleResult(Uri result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(result != null) {
            ClipboardManager clipboard = (ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData
                    .newPlainText("share link", result.toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(activity, R.string.copied_link_to_clipboard, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.failed_to_get_sharing_link, Toast.LENGTH_SHORT).show();
        }
        // Releases the Activity once the result is handled, since an AsyncTask instance cannot be
        // executed again.
        activity = null;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        handleResult(uri);
    }

    @Override
    protected Uri doInBackground(Uri... params) {
        return fetchInvitationLink(params);
    }
}
