package obverix.omlib.exception;

/**
 * The backend could not be reached or did not answer.
 */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
