/*
 * Handles a tap on the owner's delete item in the post's more menu. It collapses the menu and then
 * asks for confirmation in a dialog. OK hands control to DeletePostConfirmListener, while Cancel
 * has a null listener, so it only dismisses the dialog.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.view.View;

import omlet.game.sdk.R;

class DeletePostClickListener implements View.OnClickListener {
    final MoreMenuClickListener menuListener;

    DeletePostClickListener(MoreMenuClickListener listener) {
        menuListener = listener;
    }

    public void onClick(View v) {
        // The menu views are cleared and the more button is deselected before the dialog opens, so
        // the menu is already closed whatever the user answers.
        menuListener.fragment.moreMenuContainer.removeAllViews();
        menuListener.fragment.moreButton.setSelected(false);

        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(menuListener.fragment.getActivity());
        deleteDialogBuilder.setMessage(menuListener.fragment.getActivity().getString(R.string.omp_prompt_delete_post_msg));
        deleteDialogBuilder.setPositiveButton(menuListener.fragment.getActivity().getString(R.string.omp_dialog_ok), new DeletePostConfirmListener(this));
        deleteDialogBuilder.setNegativeButton(menuListener.fragment.getActivity().getString(R.string.omp_dialog_cancel), null);
        deleteDialogBuilder.show();
    }
}
