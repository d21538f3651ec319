/*
 * Toggles the post's more menu, using the more button's selected state to record whether the menu
 * is open. The first open inflates either an owner menu with delete and save items or a viewer
 * menu with a report item. That menu is kept in the fragment's moreMenu, so later opens reuse the
 * same view and its listeners.
 */
package obverix.omlet.postactions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import obverix.omlib.ui.util.Utils;
import obverix.asynctasks.BitmapLoader;
import obverix.media.task.MediaUtil;

import omlet.game.sdk.R;

class MoreMenuClickListener implements View.OnClickListener {
    final PostDetailFragment fragment;

    MoreMenuClickListener(PostDetailFragment f) {
        fragment = f;
    }

    public void onClick(View v) {
        // Runs in both branches, so the reused menu view has no parent when it is added again;
        // adding a view that still has a parent throws.
        fragment.moreMenuContainer.removeAllViews();
        if (fragment.moreButton.isSelected()) {
            fragment.moreButton.setSelected(false);
            fragment.moreBackground.setVisibility(View.GONE);
        } else {
            // Built only once; isOwnPost is set in onCreate and does not change, so the chosen
            // layout stays right for the fragment's lifetime.
            if (fragment.moreMenu == null) {
                if (fragment.isOwnPost) {
                    fragment.moreMenu = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.omp_more_menu_owner, null);
                    fragment.moreMenu.findViewById(R.id.view_group_delete_post).setOnClickListener(new DeletePostClickListener(this));
                    fragment.moreMenu.findViewById(R.id.view_group_save_post).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // If the storage permission check returns false, the tap returns with
                            // the menu still open and nothing is saved.
                            if (!Utils.checkWriteExternalStoragePermission(fragment.getActivity())) {
                                return;
                            }
                            fragment.moreMenuContainer.removeAllViews();
                            fragment.moreButton.setSelected(false);
                            // The file is named after the post time, so a post time of 1500 gives
                            // 1500.jpg in the game pictures folder; saving the same post twice
                            // uses the same path.
                            String fileName = fragment.screenshotPost.getPostTime() + ".jpg";
                            String out = new File(MediaUtil.getPicturesGameFolder(fragment.getActivity()), fileName).getAbsolutePath();
                            BitmapLoader.saveBlobLinkToFile(fragment.blobLink, out, fragment.getActivity());
                        }
                    });
                } else {
                    fragment.moreMenu = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.omp_more_menu_user, null);
                    fragment.moreMenu.findViewById(R.id.view_group_report_post).setOnClickListener(new ReportPostClickListener(this));
                }
            }
            // Opening adds the menu, marks the button selected and shows the backdrop;
            // hideMoreMenu undoes these three steps.
            fragment.moreMenuContainer.addView(fragment.moreMenu);
            fragment.moreButton.setSelected(true);
            fragment.moreBackground.setVisibility(View.VISIBLE);
        }
    }
}
