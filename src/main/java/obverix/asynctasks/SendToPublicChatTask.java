/*
 * Sends one text message to a feed named by a content URI, showing a progress dialog meanwhile and
 * reporting success to the listener. The worker looks up the feed row by the id at the end of the
 * URI. A public feed is first made active, and the message goes out only after its join event
 * arrives; other feeds get the message at once. A missing feed, a join timeout or an interrupt
 * gives false, which shows a network toast.
 */
package obverix.asynctasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.RealtimeFeedEventListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.SendUtils;

import omlet.game.sdk.R;

public class SendToPublicChatTask extends AsyncTask<String, Void, Boolean> {
    ProgressDialog progressDialog;
    Uri feedUri;
    Context context;
    OnSentListener listener;
    /**
     * Both flags are written by the worker and by the join callback; together they make sure the
     * message goes out at most once and never after the wait has given up.
     */
    public boolean joined;
    public boolean interrupted;
    OmlibApiManager apiManager;

    public SendToPublicChatTask(Context context, Uri feedUri, OnSentListener onSentListener) {
        this.context = context;
        this.feedUri = feedUri;
        listener = onSentListener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.just_a_moment), true, true);
    }

    protected Boolean sendMessage(String... params) {
        apiManager = OmlibApiManager.getInstance(context);
        final String message = params[0];
        // parseId reads the last path segment as a number, so a URI ending in /42 looks up feed
        // row 42.
        OMFeed theFeed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class, ContentUris.parseId(feedUri));
        if (theFeed == null) return false;
        final Sendable sendable = SendUtils.createTextOrStory(apiManager, message);
        if (OmletFeedApi.FeedKind.Public.equals(theFeed.kind)) {
            return sendWhenJoined(sendable);
        }
        // Returns true as soon as send is called; delivery is not awaited.
        apiManager.messaging().send(feedUri, sendable);
        return true;
    }

    // Public feeds are joined first; the message is sent once the join arrives, waiting up to 7 seconds
    private boolean sendWhenJoined(final Sendable theSend) {

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            apiManager.feeds().markFeedActive(feedUri, new RealtimeFeedEventListener() {

                @Override
                public void onRealtimeMessage(Uri feedUri, List<RealtimePushObject> msgs) {
                }

                @Override
                public void onJoin(Uri feedUri) {
                    // Ignores repeated joins and any join that arrives after the timeout or
                    // interrupt.
                    if (joined || interrupted) return;
                    joined = true;
                    // Sends to the task's own feedUri, not to the callback's parameter.
                    apiManager.messaging().send(SendToPublicChatTask.this.feedUri, theSend);
                    apiManager.feeds().markFeedInactive(SendToPublicChatTask.this.feedUri);
                    latch.countDown();
                }

                @Override
                public void onLeave(Uri feedUri) {
                }
            });
            try {
                // On timeout a late onJoin is kept from sending, the feed is made inactive and false is returned.
                if (!latch.await(7, TimeUnit.SECONDS)) {
                    interrupted = true;
                    apiManager.feeds().markFeedInactive(this.feedUri);
                    return false;
                }
            } catch (InterruptedException e2) {
                // An interrupt while waiting is handled the same way as a timeout.
                interrupted = true;
                apiManager.feeds().markFeedInactive(this.feedUri);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w("SendToPublicChatTask", "Failed to get post info", e);
            return false;
        }
    }

    protected void showResult(Boolean result) {
        progressDialog.dismiss();

        // Both null and false count as not sent, and the listener is told either way.
        boolean sent = result != null && result;

        if (!sent) {
            Toast.makeText(context, "Please check your network connection and try again", Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            listener.onResult(sent);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendMessage(params);
    }

    public interface OnSentListener {
        public void onResult(boolean success);
    }
}
