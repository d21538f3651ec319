/*
 * Closes the more menu, then runs a LoadPostRunnable built from this listener through the
 * fragment's OmlibApiManager.
 */
package obverix.omlet.postactions;

import android.view.View;

class VideoShareClickListener implements View.OnClickListener {
    final VideoDetailsFragment fragment;

    VideoShareClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideMoreMenu();
        LoadPostRunnable runnable = new LoadPostRunnable(VideoShareClickListener.this);
        fragment.omlibManager.run(runnable);
    }
}
