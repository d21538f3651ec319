/*
 * Bridges the API manager to the loader: when the manager runs it with an API, it starts a
 * VideoLinkLoader for the activity it was given.
 */
package obverix.omlet.overlaybar.ui.activity;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

class WatchVideoApiRunnable implements OmlibApiManager.ApiRunnable {
    final WatchVideoActivity activity;

    WatchVideoApiRunnable(final WatchVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run(final OmletApi api) {
        new VideoLinkLoader(this, api).execute();
    }
}
