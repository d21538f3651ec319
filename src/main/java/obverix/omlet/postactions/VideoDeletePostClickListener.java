/*
 * Handles the delete entry of the owner's more menu. It clears the menu container and deselects
 * the more button, then shows a confirmation dialog built from the fragment's activity, with
 * ShareConfirmListener on the OK button.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.view.View;

import omlet.game.sdk.R;

/**
 * Closes the more menu, then asks for confirmation. Only OK runs ShareConfirmListener; cancel just
 * dismisses the dialog.
 */
class VideoDeletePostClickListener implements View.OnClickListener {
    /**
     * Gives access to the fragment's views and activity; the dialog's OK listener receives this
     * object.
     */
    final VideoMoreMenuClickListener moreMenuListener;

    VideoDeletePostClickListener(VideoMoreMenuClickListener moreMenuListener) {
        this.moreMenuListener = moreMenuListener;
    }

    @Override
    public void onClick(View view) {
        moreMenuListener.fragment.moreMenuContainer.removeAllViews();
        moreMenuListener.fragment.moreButton.setSelected(false);

        // The fragment's activity must be non-null here, since the dialog and all three strings
        // come from it.
        AlertDialog.Builder builder = new AlertDialog.Builder(moreMenuListener.fragment.getActivity());
        builder.setMessage(moreMenuListener.fragment.getActivity().getString(R.string.omp_prompt_delete_post_msg));
        // ShareConfirmListener receives this instance as its only argument.
        builder.setPositiveButton(moreMenuListener.fragment.getActivity().getString(R.string.omp_dialog_ok), new ShareConfirmListener(VideoDeletePostClickListener.this));
        builder.setNegativeButton(moreMenuListener.fragment.getActivity().getString(R.string.omp_dialog_cancel), null);
        builder.show();
    }
}
