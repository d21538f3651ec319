/*
 * Closes the more menu, then runs a LikeToggleTask built from this listener through the fragment's
 * api manager.
 */
package obverix.omlet.postactions;

import android.view.View;

class LikeClickListener implements View.OnClickListener {
    final PostDetailFragment fragment;

    LikeClickListener(PostDetailFragment f) {
        fragment = f;
    }

    public void onClick(View v) {
        fragment.hideMoreMenu();
        fragment.apiManager.run(new LikeToggleTask(LikeClickListener.this));
    }
}
