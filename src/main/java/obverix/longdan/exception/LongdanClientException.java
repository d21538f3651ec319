/*
 * A client-side failure that is never a network error. Whether it is permanent is chosen when it
 * is built.
 */
package obverix.longdan.exception;

public class LongdanClientException extends LongdanException {
    /**
     * Every constructor without a flag sets this to true. Only the two constructors that take the
     * flag can mark the error as not permanent, as callSynchronous does for an interrupted wait.
     */
    private final boolean permanent;

    public LongdanClientException(Exception cause) {
        super(cause);
        permanent = true;
    }

    public LongdanClientException(String msg, Exception cause) {
        super(msg, cause);
        permanent = true;
    }

    public LongdanClientException(String msg) {
        super(msg);
        permanent = true;

    }
    
    public LongdanClientException(Exception cause, boolean permanent) {
        super(cause);
        this.permanent = permanent;
    }

    public LongdanClientException(String msg, boolean permanent) {
        super(msg);
        this.permanent = permanent;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        return permanent;
    }
}
