/*
 * A network error marked permanent, so a retry will not help. The handler raises it for requests
 * made after dispose. The constructor that takes only a cause supplies a fixed message.
 */
package obverix.longdan.exception;

public class LongdanPermanentException extends LongdanException {
    public LongdanPermanentException(String msg, Exception cause) {
        super(msg, cause);
    }

    public LongdanPermanentException(Exception cause) {
        super("Permanent Network Error", cause);
    }

    public LongdanPermanentException(String msg) {
        super(msg);
    }

    @Override
    public boolean isNetworkError() {
        return true;
    }

    @Override
    public boolean isPermanentError() {
        return true;
    }
}
