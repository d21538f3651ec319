package obverix.omlib.exception;

/**
 * Signing in, or acting as the signed-in account, failed.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
