/*
 * Fetches the invitation link for one feed Uri in the background while a progress dialog is shown,
 * then opens a share chooser with a plain-text message that contains the link. If the fetch fails
 * or throws, it shows a failure toast instead. The caller supplies the chooser title. execute must
 * receive exactly one Uri.
 */
package obverix.omlib.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

public class SendChatSharingLinkTask extends AsyncTask<Uri, Void, Uri> {
    ProgressDialog progressDialog;
    Activity activity;
    private String chooserTitle;

    public SendChatSharingLinkTask(Activity activity, String chooserTitle) {
        this.activity = activity;
        this.chooserTitle = chooserTitle;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.just_a_moment));
    }

    protected Uri fetchInvitationLink(Uri... uris) {
        // This check is not inside the try, so a wrong argument count throws instead of returning
        // null.
        if(uris.length != 1) {
            throw new IllegalArgumentException("Requires exactly one feed uri");
        }
        Uri feedUri = uris[0];
        try {
            return OmlibApiManager.getInstance(activity).feeds().getFeedInvitationLink(feedUri);
        } catch(Exception e) {
            return null;
        }
    }

    protected void handleResult(Uri result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(result != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The subject uses the same format string as the body but with an empty argument, so
            // it carries the message text without the link.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.join_omlet_chat, new Object[]{""}));
            // The link's string form is substituted into join_omlet_chat to form the message body.
            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.join_omlet_chat, new Object[]{result.toString()}));
            activity.startActivity(Intent.createChooser(sendIntent, chooserTitle));
        } else {
            Toast.makeText(activity, R.string.failed_to_get_sharing_link, Toast.LENGTH_SHORT).show();
        }
        // The Activity is released after startActivity, so the chooser launch is unaffected.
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
