/*
 * Resolves a playable link for WatchVideoActivity off the UI thread and then starts playback. The
 * loading dialog opens first. The background step writes activity.resolvedLink, either from the
 * HLS link or from a synchronous PostRequest for the blob link. The UI step plays that link once
 * the player is prepared. A failed request leaves resolvedLink unchanged, null on a first load, so
 * the final step then only closes the dialog.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

class VideoLinkLoader extends AsyncTask<Void, Void, Void> {
    VideoLinkLoader(final WatchVideoApiRunnable apiRunnable, final OmletApi api) {
        super();
        this.apiRunnable = apiRunnable;
        this.api = api;
    }

    final WatchVideoApiRunnable apiRunnable;

    final OmletApi api;

    @Override
    protected void onPreExecute() {
        apiRunnable.activity.showLoadingDialog();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            // An HLS link plays directly; otherwise the blob link is resolved by the server
            if (apiRunnable.activity.hlsLink != null) {
                apiRunnable.activity.resolvedLink = apiRunnable.activity.hlsLink;
            } else {
                final OmlibApiManager manager = (OmlibApiManager) api;
                final LongdanMessages.PostRequest longdanMessage = new LongdanMessages.PostRequest();
                longdanMessage.flag = false;
                longdanMessage.blobLink = apiRunnable.activity.blobLink;
                // Blocks this worker thread until the server answers; the URL inside the
                // response's link becomes the playback source.
                final LongdanMessages.PostResponse postResponse = manager.getLdClient().msgClient().callSynchronous(longdanMessage, LongdanMessages.PostResponse.class);
                apiRunnable.activity.resolvedLink = postResponse.link.url;
            }
        } catch (LongdanException ex) {
            Log.e("WatchVideoActivity", "Error ", ex);
            // Toasts must be shown on the UI thread, hence runOnUiThread from the background step.
            apiRunnable.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(apiRunnable.activity.getApplicationContext(), apiRunnable.activity.getString(R.string.omp_watchVideoActivity_error_loading_video), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        // With no link there is nothing to play, so only the dialog is closed.
        if (apiRunnable.activity.resolvedLink == null) {
            apiRunnable.activity.hideLoadingDialog();
            return;
        }
        apiRunnable.activity.videoView.setVideoURI(Uri.parse(apiRunnable.activity.resolvedLink));
        apiRunnable.activity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Once prepared, the video seeks to 1 ms, starts and takes focus, and only then is
                // the loading dialog closed.
                apiRunnable.activity.videoView.seekTo(1);
                apiRunnable.activity.videoView.start();
                apiRunnable.activity.videoView.requestFocus();
                apiRunnable.activity.hideLoadingDialog();
            }
        });
    }
}
