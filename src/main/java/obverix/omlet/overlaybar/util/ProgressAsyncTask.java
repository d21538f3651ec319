package obverix.omlet.overlaybar.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import omlet.game.sdk.R;

/**
 * An AsyncTask that shows a "please wait" ProgressDialog only if the work takes longer than 500
 * ms, and removes it on completion or cancellation. The context must be an Activity, because the
 * delayed runnable casts it to check isFinishing.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    final protected Context context;
    ProgressDialog progressDialog;
    Handler handler;
    Runnable delayedDialogTask;

    public ProgressAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The Handler is created here, on the thread that runs onPreExecute, so the delayed
        // runnable posts back to that thread.
        handler = new Handler();
        delayedDialogTask = new Runnable() {
            @Override
            public void run() {
                if (!((Activity) context).isFinishing()) {
                    progressDialog = ProgressDialog.show(context, null, context.getString(R.string.omp_please_wait));
                }
            }
        };
        handler.postDelayed(delayedDialogTask, 500);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Removing the pending runnable before dismissing stops a dialog from appearing after the
        // task has already finished.
        handler.removeCallbacks(delayedDialogTask);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        // Guards against cancellation before onPreExecute created the handler.
        if (handler != null) {
            handler.removeCallbacks(delayedDialogTask);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
