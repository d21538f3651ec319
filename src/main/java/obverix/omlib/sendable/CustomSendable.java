package obverix.omlib.sendable;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

/**
 * Message with a user-defined type. The type must start with "+", the same value as
 * ObjTypes.PREFIX_USER.
 */
public class CustomSendable extends JsonSendable {
    public static final String PREFIX = "+";

    public CustomSendable(String type) {
        super(type);
        // This check runs after the super call, so a null type throws NullPointerException here.
        if (!type.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Custom type must have prefix '" + PREFIX + "'.");
        }
    }

    /**
     * @param s Plain text of the message.
     * @return This object for builder chaining.
     */
    public CustomSendable setText(String s) {
        try {
            // putOpt ignores null, so passing null keeps any earlier text.
            body.putOpt("text", s);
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
    public CustomSendable setJsonMetadata(JSONObject obj) {
        try {
            // The object is stored nested, while the base class stores its string form. Null keeps
            // the earlier value instead of removing it.
            body.putOpt("json", obj);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set binary payload, stored Base64-encoded.
     *
     * @param data Binary data
     * @return This object for builder chaining.
     */
    public CustomSendable setPayload(byte[] data) {
        try {
            // Flag 0 is Base64.DEFAULT, which can insert line breaks. put replaces any earlier
            // payload.
            body.put("payload", Base64.encodeToString(data, 0));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set MIME type of the message payload.
     *
     * @param mimeType MIME string
     * @return This object for builder chaining.
     */
    public CustomSendable setMimeType(String mimeType) {
        try {
            body.putOpt("mimeType", mimeType);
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
    public CustomSendable setCallback(String callback) {
        try {
            body.putOpt("callback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Attach a file to this JSON object.
     *
     * @param attachmentUri Uri of the file attachment.
     * @return This object for builder chaining.
     */
    public CustomSendable setAttachmentUri(Uri attachmentUri) {
        try {
            // A null URI ends up as an IllegalArgumentException.
            body.putOpt("fileUrl", attachmentUri.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param thumbnailUrl The image URL of an image to be used as a thumbnail for this
     *                     message, or null to remove it.
     * @return This object for builder chaining.
     */
    public CustomSendable setThumbnailUrl(String thumbnailUrl) {
        try {
            if (thumbnailUrl == null) {
                body.remove("thumbnailUrl");
            } else {
                body.putOpt("thumbnailUrl", thumbnailUrl);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
