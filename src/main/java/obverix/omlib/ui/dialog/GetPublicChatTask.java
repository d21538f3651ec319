/*
 * Finds a public chat by name and key and gets its feed Uri. It then syncs that feed's history in
 * the background and gives the Uri, or null on any failure, to the listener on the UI thread.
 * Unlike the other dialog tasks here, it shows no progress dialog.
 */
package obverix.omlib.ui.dialog;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import obverix.omlib.api.OmlibApiManager;
import obverix.imaging.Logger;

public class GetPublicChatTask extends AsyncTask<Uri, Void, Uri> {
    private OnTaskCompleted listener;
    private String chatName;
    private Integer chatKey;

    OmlibApiManager apiManager;
    Context context;

    public GetPublicChatTask(Context context, OnTaskCompleted listener, String chatName, Integer chatKey) {
        this.context = context;
        this.listener = listener;
        this.chatName = chatName;
        this.chatKey = chatKey;
        // The API manager is resolved once at construction, so clearing the context later does not
        // affect it.
        this.apiManager = OmlibApiManager.getInstance(context);
    }

    @Override
    protected void onPreExecute() {

    }

    protected Uri joinPublicChat(Uri... uris) {
        try {
            Uri uri = apiManager.feeds().getPublicChat(chatName, chatKey);
            // ContentUris.parseId takes the trailing numeric segment, so a Uri ending in /42 syncs
            // feed 42. If the sync throws, the found Uri is dropped and null is returned.
            apiManager.getLdClient().Feed.syncPublicChatHistory(ContentUris.parseId(uri), true);
            return uri;

        } catch(Exception e) {
            Logger.warn("Omlib", "Failed to join public chat", e);
            return null;
        }
    }

    protected void deliverResult(Uri result) {
        // Callers get null for any failure and must handle it.
        listener.onTaskCompleted(result);
        context = null;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        deliverResult(uri);
    }

    @Override
    protected Uri doInBackground(Uri... params) {
        return joinPublicChat(params);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(Uri response);
    }
}
