package obverix.omlet.postactions;

import android.view.View;

/**
 * Closes the more menu, then hands a LikePostRunnable to the Omlib manager's run.
 */
class LikeClickListener implements View.OnClickListener {
    final VideoDetailsFragment fragment;

    LikeClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideMoreMenu();
        LikePostRunnable runnable = new LikePostRunnable(LikeClickListener.this);
        fragment.omlibManager.run(runnable);
    }
}
