/*
 * Handles the save button. It rejects a range whose end comes before its start, shows an
 * indeterminate progress dialog, then runs a TrimVideoTask on the fragment's video path, trim
 * start and trim end. The task is stored on the fragment so the fragment's onPause can cancel it.
 * A non-empty String result is taken as the trimmed file's path and passed to the editor activity;
 * an empty or null result shows a failure toast.
 */
package obverix.omlet.postactions;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import obverix.media.task.TaskListener;
import obverix.media.task.TrimVideoTask;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;

import omlet.game.sdk.R;

class SaveClickListener implements View.OnClickListener {
    final VideoEditFragment fragment;

    SaveClickListener(VideoEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Equal start and end pass this check; only a reversed range is rejected, and it is
        // rejected before any work starts.
        if (fragment.trimEnd < fragment.trimStart) {
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.omp_videoEditFragment_end_time_must_be_larger_than_start_time), Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(fragment.getActivity(),
                fragment.getActivity().getString(R.string.omp_videoEditFragment_processing),
                fragment.getActivity().getString(R.string.omp_videoEditFragment_please_wait), true);

        // onProgress does nothing, so the dialog stays indeterminate until a result or
        // cancellation arrives.
        fragment.trimTask = new TrimVideoTask(new TaskListener() {
            @Override
            public void onProgress(Object... values) {
            }

            @Override
            public void onResult(Object result) {
                // The result must be a String or null; TextUtils.isEmpty treats null as empty, so
                // a null result counts as a failure.
                if (TextUtils.isEmpty((String) result)) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.omp_videoEditFragment_fail_to_trim), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.omp_videoEditFragment_finished_trimming), Toast.LENGTH_SHORT).show();
                    ((VideoEditorActivity) fragment.getActivity()).setCurrentPath((String) result);
                }

                // Either outcome leaves the editor screen before the dialog is dismissed; a
                // cancellation only dismisses the dialog.
                fragment.getActivity().onBackPressed();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(Object reason) {
                progressDialog.dismiss();
            }
        });
        fragment.trimTask.execute(fragment.videoPath, fragment.trimStart, fragment.trimEnd);
    }
}
