/*
 * A single callback that receives an account string.
 */
package obverix.omlib.interfaces;

public interface OnAccountConnectedListener {
    void onAccountConnected(String account);
}
