/*
 * Handles the viewer's report item: it closes the more menu and shows a list dialog of report
 * reasons ending in a cancel entry. Whatever the user picks goes to ReportReasonListener.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.view.View;

import omlet.game.sdk.R;

class ReportPostClickListener implements View.OnClickListener {
    final MoreMenuClickListener menuListener;

    ReportPostClickListener(MoreMenuClickListener listener) {
        menuListener = listener;
    }

    public void onClick(View v) {
        menuListener.fragment.moreMenuContainer.removeAllViews();
        menuListener.fragment.moreButton.setSelected(false);
        // Five entries: four reasons at indexes 0 to 3 and Cancel at index 4. ReportReasonListener
        // treats index 4 as cancel, so the order here and that check must stay in step.
        CharSequence[] items = new CharSequence[5];
        items[0] = menuListener.fragment.getActivity().getString(R.string.omp_reportReason_indecent_content);
        items[1] = menuListener.fragment.getActivity().getString(R.string.omp_reportReason_spam);
        items[2] = menuListener.fragment.getActivity().getString(R.string.omp_reportReason_copyright_infringement);
        items[3] = menuListener.fragment.getActivity().getString(R.string.omp_reportReason_other);
        items[4] = menuListener.fragment.getActivity().getString(R.string.omp_dialog_cancel);
        AlertDialog.Builder reportPostBuilder = new AlertDialog.Builder(menuListener.fragment.getActivity());
        reportPostBuilder.setTitle(menuListener.fragment.getActivity().getString(R.string.omp_prompt_report_post_title));
        reportPostBuilder.setItems(items, new ReportReasonListener(this));
        reportPostBuilder.show();
    }
}
