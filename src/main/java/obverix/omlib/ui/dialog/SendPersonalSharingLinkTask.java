/*
 * Fetches the identity's invitation link in the background through the supplied OmletApi while a
 * progress dialog is shown. It then opens a share chooser with a plain-text message built from a
 * fixed string, the given Omlet ID and the link. Uri arguments to execute are ignored. A fetch
 * failure shows a toast instead.
 */
package obverix.omlib.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import obverix.omlib.api.OmletApi;

import omlet.game.sdk.R;

public class SendPersonalSharingLinkTask extends AsyncTask<Uri, Void, Uri> {
    private ProgressDialog progressDialog;
    private Context context;
    private OmletApi api;
    /**
     * This ID is placed into the shared text as given and is not checked.
     */
    private String omletId;

    public SendPersonalSharingLinkTask(Context context, OmletApi api, String omletId) {
        this.context = context;
        this.api = api;
        this.omletId = omletId;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.just_a_moment));
    }

    protected Uri fetchInvitationLink(Uri... uris) {
        try {
            // The link depends only on the identity API, so the uris parameter is never read.
            return api.identity().getInvitationLink();
        } catch (Exception e) {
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
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.download_game_and_add_my_omlet_id));
            // The body reads as the download_game_and_add_my_omlet_id text, a space, the Omlet ID,
            // a space, then the link. A null ID appears as the word "null".
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_game_and_add_my_omlet_id) + " " + this.omletId + " " + result.toString());
            context.startActivity(Intent.createChooser(sendIntent, ""));
        } else {
            Toast.makeText(context, R.string.failed_to_get_sharing_link, Toast.LENGTH_SHORT).show();
        }
        // The context is cleared after the chooser starts, and this instance is not reused.
        context = null;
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
