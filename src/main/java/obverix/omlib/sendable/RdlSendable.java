package obverix.omlib.sendable;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Rich link message. Each setter writes one body key and returns this for chaining.
 */
public class RdlSendable extends JsonSendable {

    public RdlSendable() {
        super(ObjTypes.RDL);
    }

    /**
     * @param noun An object identifier.
     * @return This object for builder chaining.
     */
    public RdlSendable setNoun(String noun) {
        try {
            // putOpt skips null, so null keeps any earlier value. The same holds for the display
            // and callback setters.
            body.putOpt("noun", noun);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param title Title for this "link". This is analogous to HTML anchor titles.
     * @return This object for builder chaining.
     */
    public RdlSendable setDisplayTitle(String title) {
        try {
            body.putOpt("displayTitle", title);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param text Body text of this "link". This is analogous to HTML anchor contents.
     * @return This object for builder chaining.
     */
    public RdlSendable setDisplayText(String text) {
        try {
            body.putOpt("displayText", text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param caption Label to accompany the link. Analogous to an HTML caption.
     * @return This object for builder chaining.
     */
    public RdlSendable setDisplayCaption(String caption) {
        try {
            body.putOpt("displayCaption", caption);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set metadata in unstructured JSON.
     *
     * @param obj JSON object build with {@link org.json}
     * @return This object for builder chaining.
     */
    @Override
    public RdlSendable setJsonMetadata(JSONObject obj) {
        try {
            // The object is stored nested, while JsonSendable stores its string form. Null keeps
            // the earlier value.
            body.putOpt("json", obj);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Append a binary payload to this object, stored Base64-encoded.
     *
     * @param data Binary data
     * @return This object for builder chaining.
     */
    public RdlSendable setPayload(byte[] data) {
        try {
            // put replaces any earlier payload rather than adding to it. Flag 0 is Base64.DEFAULT,
            // which can insert line breaks.
            body.put("payload", Base64.encodeToString(data, 0));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set the name of the app callback.
     *
     * @param callback Identifier used by the callback app
     * @return This object for builder chaining.
     */
    public RdlSendable setCallback(String callback) {
        try {
            body.putOpt("callback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set the name of the web app callback.
     *
     * @param callback App-specific callback prefix
     * @return This object for builder chaining.
     */
    public RdlSendable setWebCallback(String callback) {
        try {
            // Stored under "webcallback", a key separate from "callback".
            body.putOpt("webcallback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Adds a thumbnail URL to display, or removes it when null.
     * @param imageUrl URL of the thumbnail image
     */
    public RdlSendable setDisplayThumbnailUrl(String imageUrl) {
        try {
            // Null removes the key here, while in the other setters null leaves the earlier value.
            if (imageUrl == null) {
                body.remove("displayThumbnailUrl");
            } else {
                body.putOpt("displayThumbnailUrl", imageUrl);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
