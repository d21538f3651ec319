/*
 * Checked exception for a rejected Omlet ID; its message carries one of the three reason codes
 * declared below.
 */
package obverix.omlib.exception;

public class OmletIdFormatException extends Exception {
    public static final String FirstWordInvalid = "FirstWordInvalid";
    public static final String AllNumberInvalid = "AllNumberInvalid";
    public static final String FormatInvalid    = "FormatInvalid";

    public OmletIdFormatException(String message) {
        super(message);
    }
}
