/*
 * Closes the more menu, then hands the like action to a LikePostRunnable run through the
 * fragment's OmlibApiManager.
 */
package obverix.omlet.postactions;

import android.view.View;

class VideoLikeClickListener implements View.OnClickListener {
    final VideoDetailsFragment fragment;

    VideoLikeClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideMoreMenu();
        LikePostRunnable runnable = new LikePostRunnable(VideoLikeClickListener.this);
        fragment.omlibManager.run(runnable);
    }
}
