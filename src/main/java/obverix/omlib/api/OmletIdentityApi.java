package obverix.omlib.api;

import android.net.Uri;

import java.io.InputStream;

import obverix.util.cancel.BlobListener;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.RawIdentity;

/**
 * Profile, invitation-link, address-book and contact operations for the current user. Both
 * lookupProfile overloads return null for an unknown identity, so results must be null-checked.
 */
public interface OmletIdentityApi {
	/**
	 * Sets the user's profile image to a custom picture
	 * read from the given stream.
	 * @param is
	 */
	void setUserProfileImage(InputStream is);

	/**
	 * Sets the user's default name (i.e., nickname)
	 * @param name
	 */
	void setUserNickname(String name);

	/**
	 * Returns an URI containing the user's identity and code for a friend link.
	 */
	Uri getInvitationLink();

	/**
	 * Grabs a list of the user's contacts and adds them to the CDN so other
	 * clients can map their identities to omlet accounts.
	 * @param listener
	 */
	void uploadAddressBook(BlobListener listener);
	
	/**
	 * Returns the profile of the identity or null if the identity could not be found
	 *
	 * @param identityName The identity string name (eg. email)
	 */
	AccountProfile lookupProfile(String identityName) throws NetworkException;

	/**
	 * Returns the profile of the identity or null if the identity could not be found
	 *
	 * @param identity
	 */
	AccountProfile lookupProfile(RawIdentity identity);

	/**
	 * Adds a direct friendship with an Omlet account using that identity's profile link
	 * and access code.
	 * @param identity
	 * @param pin
	 */
	void addContactWithPin(String identity, String pin) throws NetworkException;
}
