/*
 * Handles the report reason chosen in the dialog by asking for confirmation; confirming calls the
 * activity's onBackPressed, and the negative button has a null listener, so it only closes the
 * dialog.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import omlet.game.sdk.R;

class ReportReasonSelectListener implements DialogInterface.OnClickListener {
	final ReportReasonClickListener parent;

	ReportReasonSelectListener(ReportReasonClickListener hh) {
		parent = hh;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// index 4 is the cancel option
		if (which != 4) {
			// Any of indexes 0 to 3 leads to the same confirmation; the picked reason is not used
			// further.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					parent.parent.fragment.getActivity());
			builder.setMessage(parent.parent.fragment.getActivity().getString(
					R.string.omp_prompt_report_post_msg));
			builder.setPositiveButton(
					parent.parent.fragment.getActivity().getString(R.string.omp_dialog_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							parent.parent.fragment.getActivity().onBackPressed();
						}
					});
			builder.setNegativeButton(parent.parent.fragment.getActivity().getString(R.string.omp_dialog_cancel),
					null);
			builder.show();
		}
	}

}
