package obverix.omlib.api;

import java.util.List;

import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.RawIdentity;

/**
 * Login, logout and linked-identity management for the Longdan account. getAccount returns null
 * when nobody is logged in, so check it or isAuthenticated before using the account.
 */
public interface OmletAuthApi {
	/**
	 * @return the Longdan account or null if not logged in.
	 */
	String getAccount();

	/**
	 * Logs into the app with an account from an external server.
	 * @param service the service name
	 * @param authToken the auth token for the service
	 * @param listener a listener to respond to the authentication result
	 */
	void authenticateWithServiceToken(String service, String authToken, OnAuthenticationCompleteListener listener);

	/**
	 * Determines whether the user is logged in
	 * @return whether the user is authenticated
	 */
	boolean isAuthenticated();

	/**
	 * Adds a listener to be notified when the account is connected to the network.
	 * @param listener an {@link OnAccountConnectedListener}
	 */
	void addOnAccountConnectedListener(OnAccountConnectedListener listener);

	/**
	 * Removes a listener that was notified when the account is connected to the network.
	 * @param listener an {@link OnAccountConnectedListener}
	 */
	void removeOnAccountConnectedListener(OnAccountConnectedListener listener);

	/**
	 * Logs out the current account.
	 */
	void logout() throws AuthenticationException;

	/**
	 * Returns all the {@link RawIdentity}s the user has logged into previously.
	 * @return a list of {@link RawIdentity}s
	 */
	List<RawIdentity> getLinkedIdentities();

	/**
	 * Unlinks a particular identity, removing any credentials and access tokens
	 * that had been stored.
	 * @param identity the identity to unlink
	 * @throws AuthenticationException
	 * @throws NetworkException
	 */
	void unlinkIdentity(RawIdentity identity) throws AuthenticationException, NetworkException;
}
