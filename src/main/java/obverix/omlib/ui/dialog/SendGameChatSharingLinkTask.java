/*
 * Fetches a feed's invitation link in the background through the OmletApi passed to the
 * constructor, while a progress dialog is shown. It then opens a share chooser with the
 * join_game_chat message and an empty chooser title. If the fetch fails or throws, it shows a
 * failure toast. execute must receive exactly one feed Uri.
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

public class SendGameChatSharingLinkTask extends AsyncTask<Uri, Void, Uri> {
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * This API instance is supplied by the caller rather than taken from a shared manager, so the
     * link is fetched through whichever instance the caller chose.
     */
    private OmletApi api;

    public SendGameChatSharingLinkTask(Context context, OmletApi api) {
        this.context = context;
        this.api = api;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.just_a_moment));
    }

    protected Uri fetchInvitationLink(Uri... uris) {
        if(uris.length != 1) {
            // A wrong count throws outside the try, so it is not turned into a null result.
            throw new IllegalArgumentException("Requires exactly one feed uri");
        }
        Uri feedUri = uris[0];
        try {
            return api.feeds().getFeedInvitationLink(feedUri);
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
            // The subject formats join_game_chat with an empty argument, and the body formats it
            // with the link's string form.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.join_game_chat, new Object[]{""}));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.join_game_chat, new Object[]{result.toString()}));
            context.startActivity(Intent.createChooser(sendIntent, ""));
        } else {
            Toast.makeText(context, R.string.failed_to_get_sharing_link, Toast.LENGTH_SHORT).show();
        }
        // Clears the context after use. This instance cannot be executed again.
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
