/*
 * Toggles the more menu. A click while the button is selected only closes it; otherwise the owner
 * or user menu is inflated once, cached in the fragment's moreMenuView, added to the container,
 * and the backdrop is shown.
 */
package obverix.omlet.postactions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import obverix.asynctasks.VideoDownloader;
import obverix.media.task.MediaUtil;

import omlet.game.sdk.R;

class VideoMoreMenuClickListener implements View.OnClickListener {
    final VideoDetailsFragment fragment;

    VideoMoreMenuClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The cached menu view can have only one parent, so the container is emptied before it is
        // added again.
        fragment.moreMenuContainer.removeAllViews();
        if (fragment.moreButton.isSelected()) {
            fragment.moreButton.setSelected(false);
        } else {
            // Owners get delete and save actions, other viewers get report; the choice is fixed at
            // first inflation.
            if (fragment.moreMenuView == null) {
                if (fragment.isOwnPost) {
                    fragment.moreMenuView = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.omp_more_menu_owner, null);
                    fragment.moreMenuView.findViewById(R.id.view_group_delete_post).setOnClickListener(new VideoDeletePostClickListener(VideoMoreMenuClickListener.this));
                    fragment.moreMenuView.findViewById(R.id.view_group_save_post).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.moreMenuContainer.removeAllViews();
                            fragment.moreButton.setSelected(false);

                            // The file is named after the post time, e.g. a post time of 1500
                            // gives "1500.mp4" in the movies game folder; downloadUrl comes from
                            // the fragment's LoadVideoTask.
                            String fileName = fragment.videoPost.getPostTime() + ".mp4";
                            String savePath = new File(MediaUtil.getMoviesGameFolder(fragment.getActivity()), fileName).getAbsolutePath();
                            VideoDownloader.startDownload(fragment.getActivity(), fragment.downloadUrl, savePath);
                        }
                    });
                } else {
                    fragment.moreMenuView = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.omp_more_menu_user, null);
                    fragment.moreMenuView.findViewById(R.id.view_group_report_post).setOnClickListener(new ReportReasonClickListener(VideoMoreMenuClickListener.this));
                }
            }
            fragment.moreMenuContainer.addView(fragment.moreMenuView);
            fragment.moreButton.setSelected(true);
            fragment.moreBackground.setVisibility(View.VISIBLE);
        }
    }
}
