/*
 * A connectivity failure that is not permanent, so a retry can succeed. The handler raises it for
 * "Not connected", failed connection attempts and missing synchronous responses.
 */
package obverix.longdan.exception;

public class LongdanNetworkException extends LongdanException {
    public LongdanNetworkException(String msg, Exception cause) {
        super(msg, cause);
    }

    public LongdanNetworkException(Exception cause) {
        super("Network connectivity issue", cause);
    }

    public LongdanNetworkException(String msg) {
        super(msg);
    }

    @Override
    public boolean isNetworkError() {
        return true;
    }

    @Override
    public boolean isPermanentError() {
        return false;
    }
}
