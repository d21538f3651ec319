/*
 * Receives the chosen index from the report-reason list. Any reason from index 0 to 3 shows the
 * same confirmation message, and OK on that message leaves the screen through the activity's back
 * action.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import omlet.game.sdk.R;

class ReportReasonListener implements DialogInterface.OnClickListener {
    final ReportPostClickListener reportListener;

    ReportReasonListener(ReportPostClickListener listener) {
        reportListener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The last item is "cancel"
        if (which != 4) {
            // The message dialog is a second, separate dialog, shown after the reason list has
            // handled the tap.
            AlertDialog.Builder reportPostDialogBuilder = new AlertDialog.Builder(reportListener.menuListener.fragment.getActivity());
            reportPostDialogBuilder.setMessage(reportListener.menuListener.fragment.getActivity().getString(R.string.omp_prompt_report_post_msg));
            reportPostDialogBuilder.setPositiveButton(reportListener.menuListener.fragment.getActivity().getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    reportListener.menuListener.fragment.getActivity().onBackPressed();
                }
            });
            // Cancel has a null listener, so it only dismisses the message and leaves the user on
            // the post.
            reportPostDialogBuilder.setNegativeButton(reportListener.menuListener.fragment.getActivity().getString(R.string.omp_dialog_cancel), null);
            reportPostDialogBuilder.show();
        }
    }
}
