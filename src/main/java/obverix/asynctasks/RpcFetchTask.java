/*
 * Base for AsyncTasks that fetch one message in the background and relay start, progress and
 * result to a FetchCallback. onStart runs before the work, onProgress for each published value,
 * and onSuccess with the result, which may be null, after it. Subclasses supply doInBackground and
 * can read userId, flag and pageKey.
 */
package obverix.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmlibApiManager;

/**
 * Base task for an RPC call that reports start, progress and result to a FetchCallback.
 */
public abstract class RpcFetchTask<Result extends LongdanMessages.BaseMessage> extends AsyncTask<Void, Integer, Result> {
    protected FetchCallback<Result> listener;
    protected String userId;
    /**
     * Taken from OmlibApiManager.getInstance for the given context.
     */
    protected OmlibApiManager api;
    /**
     * Holds the clean_tag argument. The three-argument constructor leaves it false and userId
     * null.
     */
    protected boolean flag;
    protected byte[] pageKey;

    public RpcFetchTask(FetchCallback<Result> callback, String userId, Context context, boolean clean_tag, byte[] pageKey) {
        this.listener = callback;
        this.userId = userId;
        this.api = OmlibApiManager.getInstance(context);
        this.flag = clean_tag;
        this.pageKey = pageKey;
    }
    public RpcFetchTask(FetchCallback<Result> callback, Context context, byte[] pageKey) {
        this.listener = callback;
        this.api = OmlibApiManager.getInstance(context);
        this.pageKey = pageKey;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        notifyProgress(progress);
    }

    /**
     * Only the first published value is forwarded, and a null one is skipped.
     */
    protected void notifyProgress(Integer... progress) {
        if (progress[0] != null) {
            listener.onProgress(progress[0]);
        }
    }


    @Override
    protected void onPostExecute(Result result) {
        deliverResult(result);
    }

    /**
     * Also called for a null result, so listeners must handle null.
     */
    protected void deliverResult(Result result) {
        listener.onSuccess(result);
    }


}
