package obverix.omlib.api;

/**
 * Entry point that groups the client's endpoint families. Each accessor returns the sub-API for
 * one area, while connect and disconnect control the Longdan client's network connection.
 */
public interface OmletApi {
	/**
	 * Provides access to endpoints related to logging into and out of Omlet
	 * @return an {@link OmletAuthApi}
	 */
	OmletAuthApi auth();
	
	/**
	 * Provides access to endpoints related to a user's identity, contacts, and
	 * profiles.
	 * @return an {@link OmletIdentityApi}
	 */
	OmletIdentityApi identity();
	
	/**
	 * Provides access to endpoints for creating and accessing live feeds, including chats,
	 * streams, and feed metadata
	 * @return an {@link OmletFeedApi}
	 */
	OmletFeedApi feeds();
	
	/**
	 * Provides access to endpoints for the sending messages and receiving messages 
	 * and their deliveries
	 * @return an {@link OmletMessagingApi}
	 */
	OmletMessagingApi messaging();
	
	/**
	 * Provides access to endpoints to retrieve Omlet files and thumbnails
	 * @return an {@link OmletBlobApi}
	 */
	OmletBlobApi blobs();
	
	/**
	 * Connects the Longdan client
	 */
	void connect();
	
	/**
	 * Disconnects the Longdan client.
	 */
	void disconnect();
}
