package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import omlet.game.sdk.R;

/**
 * Base class for a task that runs off the UI thread and provides progress feedback to the user.
 * This provide standard handling of pausing and resuming a task across Activity orientation
 * changes and the display of a standard progress dialog.
 *
 * @param <TArgument> Optional argument that can be passed to execute to help parameterize a task
 * @param <TProgress> Progress type used to report back to the fragment while a task is running
 * @param <TResult> Result of the progress of this task
 */
abstract public class AsyncProgressFragment<TArgument, TProgress, TResult> extends Fragment {
    protected int actionId = -1;
    protected AsyncProgressTask currentTask;
    protected Dialog progressDialog;
    protected TResult result;

    private boolean resultDelivered;

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps currentTask, result and actionId across rotation, so the
        // running task's onPostExecute writes into the same fragment that the recreated activity
        // sees.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the task finished while the fragment was paused, the stored result is delivered here
        // once. If it is still running, the dialog dismissed in onPause is shown again.
        if (currentTask != null) {
            if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                // resultDelivered stops a second delivery when onPostExecute already delivered, or
                // on later resumes.
                if (!resultDelivered) {
                    deliverResult(actionId, result);
                    resultDelivered = true;
                }
            } else {
                showProgressDialog(actionId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog belongs to the current activity window, so it is dropped on pause. onResume
        // creates a new one if the task is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showProgressDialog(int actionId) {
        String msg = getString(R.string.just_a_moment);
        // The dialog is indeterminate and cancelable, and cancelling it finishes the whole
        // activity through cancelListener.
        Dialog dialog = ProgressDialog.show(getActivity(), null, msg, true, true);
        dialog.setOnCancelListener(cancelListener);
        progressDialog = dialog;
    }

    /**
     * Start an asynchronous task with associated progress dialog box and callback when it is
     * completed.
     * @param actionId ID of the operation (you can distinguish different types of this fragment) by
     *                 this ID.
     * @param params Input parameters
     */
    public final void startAsyncAction(int actionId, TArgument... params) {
        showProgressDialog(actionId);
        AsyncProgressTask task = createTask(actionId);
        this.resultDelivered = false;
        task.execute(params);
        // onPostExecute is posted to the UI thread, so when this is called there, both fields are
        // set before it can read actionId.
        this.currentTask = task;
        this.actionId = actionId;
    }

    protected boolean isTaskRunning() {
        return this.currentTask != null && this.currentTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    protected abstract void deliverResult(int actionId, TResult result);

    protected abstract AsyncProgressTask createTask(int actionId);

    abstract public class AsyncProgressTask extends AsyncTask<TArgument, TProgress, TResult> {
        @Override
        final protected void onPostExecute(TResult result) {
            // The result is stored before the activity check so onResume can deliver it later if
            // the fragment is detached right now.
            AsyncProgressFragment.this.result = result;

            if (getActivity() == null) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // If the fragment is not added, resultDelivered stays false and onResume delivers the
            // result instead.
            if (isAdded()) {
                resultDelivered = true;
                deliverResult(actionId, result);
            }
        }
    }
}
