/*
 * A server failure that carries only a message and reports itself as neither a network error nor a
 * permanent one.
 */
package obverix.longdan.exception;

public class LongdanUnknownServerException extends LongdanException {
    public LongdanUnknownServerException(String string) {
        super(string);
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        return false;
    }
}
