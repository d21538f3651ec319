/*
 * Once an account connects, asks the client's store item to load the default stickers, passing the
 * request through the bubble's API runner.
 */
package obverix.chatsettings;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.interfaces.OnAccountConnectedListener;

class DefaultStickerLoader implements OnAccountConnectedListener {
    final MinimizedFeedBubble bubble;

    DefaultStickerLoader(MinimizedFeedBubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onAccountConnected(String accountIdentifier) {
        bubble.api.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                // The cast relies on the runner handing over an OmlibApiManager.
                OmlibApiManager apiManager = (OmlibApiManager) api;
                apiManager.getLdClient().StoreItem.loadDefaultStickers();
            }
        });
    }
}
