/*
 * Combines the account-connected and exception callbacks into one listener type.
 */
package obverix.omlib.interfaces;

public interface OnAuthenticationCompleteListener extends OnAccountConnectedListener, OnExceptionListener {
}
