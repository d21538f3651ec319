/*
 * Holds an error the server reported as a reason and a detail, with the message "reason: detail".
 * It is never a network error, and it is permanent unless the reason is exactly "UnknownError".
 */
package obverix.longdan.exception;

public class LongdanApiException extends LongdanException {
    private final String reason;
    private final String detail;

    public LongdanApiException(String reason, String detail) {
        super(reason + ": " + detail);
        this.reason = reason;
        this.detail = detail;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        return !"UnknownError".equals(reason);
    }

    public String getReason() {
        return reason;
    }

    public String getDetail() {
        return detail;
    }
}
