/*
 * Closes the more menu, then runs a PostLoader built from this listener through the fragment's api
 * manager.
 */
package obverix.omlet.postactions;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final PostDetailFragment fragment;

    ShareClickListener(PostDetailFragment f) {
        fragment = f;
    }

    public void onClick(View view) {
        fragment.hideMoreMenu();
        fragment.apiManager.run(new PostLoader(this));
    }
}
