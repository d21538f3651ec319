package obverix.omlib.api;

import android.net.Uri;

import java.io.InputStream;
import java.util.List;

import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.RealtimeFeedEventListener;

public interface OmletFeedApi {
	/**
	 * toString returns the label, which is null for NOTHING. Code that prints or concatenates it
	 * gets null or "null" rather than text.
	 */
	enum StatusIndicator {
		NOTHING(null),
		TYPING("typing"),
		PICTURE("taking a picture"),
		AUDIO("recording audio");

		String label;
		StatusIndicator(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}

	/**
	 * Chat has a null value, so a feed with no kind string is a Chat. The other kinds map to
	 * one-letter codes.
	 */
	public enum FeedKind {
		Chat(null), Control("c"), Direct("d"), SMS("s"), Public("p");
		String value;
		FeedKind(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * This overloads rather than overrides Object.equals. It is only picked when the
		 * argument's static type is String. For example, Direct.equals("d") and Chat.equals(null)
		 * are true.
		 */
		public boolean equals(String other) {
			return (other == null && value == null) || (other != null && other.equals(value));
		}
	}

	/**
	 * Creates a new feed (stream) and returns its URI
	 */
	Uri createFeed(FeedKind kind);

	/**
	 * Invites the given accounts to the given feed (stream).
	 * @param feedUri
	 * @param accounts
	 */
	void addAccountsToFeed(Uri feedUri, String... accounts);

	/**
	 * Returns a URI to a feed between the given accounts. If a feed does not
	 * already exist, it is automatically created.
	 * @param accounts
	 */
	public Uri getOrCreateFeedWithAccounts(List<String> accounts);

	/**
	 * Returns a URI to a feed between the given accounts. If a feed does not
	 * already exist, null is returned.
	 * @param accounts
	 */
	public Uri getFixedMembershipFeed(List<String> accounts);

	/**
	 * Returns an URI containing the identity and code for a link to join the given feed (stream).
	 * @param feedUri
	 */
	Uri getFeedInvitationLink(Uri feedUri);

	/**
	 * Accepts a feed invitation with the given key from the given account. Returns
	 * the URI of the stream in the local database.
	 * @param account
	 * @param key
	 */
	Uri acceptInvitationForFeed(String account, String key) throws NetworkException;

	/**
	 * Sends an indication of the user's status within the stream by adding a transient (not persisted)
	 * object to the stream.
	 * @param streamUri
	 * @param indicator
	 */
	public void sendActiveStatusIndicator(Uri streamUri, StatusIndicator indicator);

	/**
	 * Marks the stream as read.
	 * @param streamUri
	 */
	void markFeedRead(Uri streamUri);

	/**
	 * Marks the stream as read and notifies the delivery listener of any new messages
	 * that arrive during this session.
	 * @param streamUri
	 * @param deliveryListener
	 */
	public void markFeedActive(Uri streamUri, RealtimeFeedEventListener deliveryListener);

	/**
	 * The member is named by account id, not by identity.
	 */
	void removeMemberFromFeed(Uri streamUri, String memberAccountId);

	/**
	 * Used with markFeedActive, which marks the stream read and reports new messages during a
	 * session.
	 */
	void markFeedInactive(Uri streamUri);

	/**
	 * Sets a feed's image. Returns a Uri to the image.
	 * @param streamUri
	 * @param is
	 */
	Uri setFeedImage(Uri streamUri, InputStream is);

	/**
	 * Sets a feed's name.
	 * @param streamUri
	 * @param feedName
	 */
	void setFeedName(Uri streamUri, String feedName);

	/**
	 * Sets whether a feed will notify the user of new messages
	 *
	 * @param streamUri
	 * @param value
	 */
	void enablePushNotifications(Uri streamUri, boolean value);

	/**
	 * Retrieve the most popular chat room for the given target, or join the target's
	 * default apps if no default chat exists.
	 * @param identity the identity whom the feed will advertise
	 * @param appId
	 */
	Uri getPublicChat(String identity, Integer appId) throws NetworkException;
}
