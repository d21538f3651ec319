/*
 * Closes the fragment's more menu and asks the user to pick a report reason from a dialog, whose
 * choice is handled by ReportReasonSelectListener.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.view.View;

import omlet.game.sdk.R;

class ReportReasonClickListener implements View.OnClickListener {
	final VideoMoreMenuClickListener parent;

	ReportReasonClickListener(VideoMoreMenuClickListener hh) {
		parent = hh;
	}

	@Override
	public void onClick(View v) {
		// The menu is cleared and its button deselected before the dialog opens.
		parent.fragment.moreMenuContainer.removeAllViews();
		parent.fragment.moreButton.setSelected(false);
		
		// Cancel must stay last, at index 4, because ReportReasonSelectListener treats that index
		// as cancel; adding a reason shifts it.
		CharSequence[] options = { parent.fragment.getActivity().getString(R.string.omp_reportReason_indecent_content),
			parent.fragment.getActivity().getString(R.string.omp_reportReason_spam),
			parent.fragment.getActivity().getString(R.string.omp_reportReason_copyright_infringement),
			parent.fragment.getActivity().getString(R.string.omp_reportReason_other),
			parent.fragment.getActivity().getString(R.string.omp_dialog_cancel) };
	
		AlertDialog.Builder builder = new AlertDialog.Builder(
				parent.fragment.getActivity());
		builder.setTitle(parent.fragment.getActivity().getString(R.string.omp_prompt_report_post_title));
		builder.setItems(options, new ReportReasonSelectListener(this));
		builder.show();
	}
}
