/*
 * Builds a plain text message. The text is kept in a field for getText and is also written under
 * the key "text" in the JSON body.
 */
package obverix.omlib.sendable;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSendable extends JsonSendable {
    public static final String TYPE = "text";

    private String text;

    TextSendable(String body) {
        super(ObjTypes.TEXT);
        this.text = body;
        try {
            // super.body is needed because the constructor parameter named body hides the
            // inherited field.
            JSONObject content = super.body;
            // putOpt skips a null value, so null text leaves the body without a text key while
            // getText returns null.
            content.putOpt("text", body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getText() {
        return text;
    }
}
