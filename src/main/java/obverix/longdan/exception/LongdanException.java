/*
 * Base of the library's checked exceptions. Each subclass reports whether the failure is network
 * related and whether it is permanent, so callers can decide whether to retry. isUserError
 * defaults to false.
 */
package obverix.longdan.exception;

public abstract class LongdanException extends Exception {

    public abstract boolean isNetworkError();
    public abstract boolean isPermanentError();

    public LongdanException() {
        super();
    }

    public LongdanException(Exception cause) {
        super(cause);
    }

    public LongdanException(String msg) {
        super(msg);
    }

    public LongdanException(String msg, Exception cause) {
        super(msg, cause);
    }

    public boolean isUserError() {
        return false;
    }

    public boolean isExtCertPathValidatorException() {
        // Checks the class name inside the direct cause's toString text, so only the immediate
        // cause is examined, not deeper causes.
        if ((getCause() != null) && getCause().toString().contains("ExtCertPathValidatorException")) {
            return true;
        }

        return false;
    }
}
