package obverix.chatsettings;

import android.content.CursorLoader;

import obverix.imaging.OmlibUtils;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.model.OmletModel;

/**
 * Starts the unread-count loader of a ChatButtonOverlay once an account is connected.
 */
class ChatButtonAccountListener implements OnAccountConnectedListener {
	final ChatButtonOverlay overlay;
	
	ChatButtonAccountListener(ChatButtonOverlay overlay) {
		this.overlay = overlay;
	}
	
	@Override
	public void onAccountConnected(String account) {
		OmlibUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread. It skips the loader once the overlay is destroyed, and
				// it creates no second loader when the account connects again.
				if (overlay.destroyed || overlay.countLoader != null) {
					return;
				}
				// Load the unread counts of feeds without a kind.
				overlay.countLoader = new CursorLoader(overlay.context, OmletModel.Feeds.getUri(overlay.context),
						new String[] {"numUnread"},
						"kind IS NULL", null, null);
	
				// Load results arrive in overlay.onLoadComplete under loader id 5.
				overlay.countLoader.registerListener(5, overlay);
				overlay.countLoader.startLoading();
			}
		});
	}
}
