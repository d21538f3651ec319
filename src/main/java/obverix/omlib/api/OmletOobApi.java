package obverix.omlib.api;

import obverix.util.cancel.BlobListener;
import obverix.omlib.sendable.JsonSendable;

import org.json.JSONObject;

/**
 * Out-of-band messaging to identities without Omlet, such as email addresses or phone numbers. It
 * also covers the user's SMS opt-in setting.
 */
public interface OmletOobApi {
	/**
	 * Result of isMessagingAvailable. Each value other than Available names the reason messaging
	 * to the identity cannot go ahead, or that a network test is needed first.
	 */
	enum MessagingStatus {
		Available,
		LookupCancelled,
		RequiresNetworkTest,
		// An exception occurred that prevents messaging
		NetworkException,
		LocalUserNotAuthenticated,
		LocalUserOptedOut,
		RemoteUserNotAvailable,
		RemoteUserOptedOut
	}

	/**
	 * Sends a message to a non-Omlet user with the specified identity. The identity should be a string such as
	 * firstname.lastname@mail.example or a telephone number in the format +11234567890 or 1234567890
	 * (with or without country codes, respectively - note the + preceding a country code).
	 *
	 * @param identityName The identity to whom the message will be sent.
	 * @param identityType An array of possible identities for the user
	 * @param sendable The object to send
	 * @param message An optional message to send alongside the object
	 * @param json Additional JSON data for the message
	 */
	boolean send(String identityName, String[] identityType, JsonSendable sendable, String message, JSONObject json);

	/**
	 * Tests a connection and messaging status
	 */
	MessagingStatus isMessagingAvailable(String identityName, String[] identityType, boolean allowNetworkActivity, BlobListener blobListener);

	/**
	 * Tests that an identity can receive OOB messages and is available for sending
	 */
	boolean isIdentityAvailableForSending(String identityName);

	/**
	 * Sets whether the user opts into SMS.
	 */
	void setSmsParticipation(boolean allow);

	/**
	 * Returns whether the user opts into SMS.
	 */
	boolean getSmsParticipation();
}
