package obverix.omlet.postactions;

import android.view.View;

/**
 * Closes the more menu, then hands a LoadPostRunnable to the Omlib manager's run.
 */
class ShareClickListener implements View.OnClickListener {
    final VideoDetailsFragment fragment;

    ShareClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideMoreMenu();
        LoadPostRunnable runnable = new LoadPostRunnable(ShareClickListener.this);
        fragment.omlibManager.run(runnable);
    }
}
