package obverix.omlib.api;

import android.net.Uri;

import java.io.IOException;

import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener;

/**
 * Sending objects to feeds, plus listeners for sync state and delivery. Each register call has a
 * matching unregister that should get the same listener instance.
 */
public interface OmletMessagingApi {
	/**
	 * Send an object over a stream.
	 * 
	 * @param feedUri
	 * @param sendable
	 */
	void send(Uri feedUri, Sendable sendable);
	
	/**
	 * Send an object over a stream, report delivery back to the
	 * provided DeliveryListener.
	 * 
	 * @param feedUri
	 * @param sendable
	 * @param dl
	 */
	void send(Uri feedUri, Sendable sendable, MessageDeliveryListener dl);
	
	/**
	 * Register an object that will be notified when the sync state changes.
	 * 
	 * @param syncStateListener
	 */
	void registerSyncStateListener(SyncStateListener syncStateListener);
	/**
	 * Pass the same instance given to registerSyncStateListener.
	 */
	void unregisterSyncStateListener(SyncStateListener syncStateListener);
	
	/**
	 * Gives the sync state at call time without waiting for a listener callback.
	 */
	SyncStateListener.SyncState getCurrentSyncState();
	
	/**
	 * Register a listener that will fire once per delivery to/from
	 * each /device/.
	 * @param listener
	 */
	void registerDeliveryListener(MessageDeliveryListener listener);
	/**
	 * Pass the same instance given to registerDeliveryListener.
	 */
	void unregisterDeliveryListener(MessageDeliveryListener listener);

	/**
	 * Deletes a message identified by id.
	 * @param id
	 * @param forEveryone
	 */
	boolean delete(long id, boolean forEveryone);
	
	/**
	 * Increments the like count for a particular message.
	 * @param id
	 */
	void like(long id);
	
	/**
	 * Sets like count for message to zero.
	 * @param lastLocalId
	 */
	void resetLikes(long lastLocalId);

    /**
     * Signals whether the messaging activity is running or paused.
     */
    @Deprecated
    void onMessagingActivityResumed();
    @Deprecated
    void onMessagingActivityPaused();

	/**
	 * Builds a Sendable for the URL that can then be passed to send.
	 */
	Sendable storyForUrl(Uri uri) throws IOException;
}
