package obverix.omlib.sendable;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.omlib.client.ClientMessagingUtils;
import obverix.omlib.interfaces.Sendable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a message with structured and unstructured metadata. This class is
 * the base class for more sophisticated messages.
 */
public class JsonSendable implements Sendable {

    public static final String SENDABLE = "Sendable";
    public static final String KEY_NOTIFY = "notify";
    public static final String KEY_SILENT = "silent";
    protected final String type;
    protected final JSONObject body;
    protected final List<LDObjects.BlobReferenceObj> attachments;
    /**
     * Message ID.
     */
    protected byte[] messageId;

    public JsonSendable(String type) {
        this.type = type;
        this.body = new JSONObject();
        this.attachments = new ArrayList<LDObjects.BlobReferenceObj>(5);
        // Each instance gets a fresh id, so two sendables with the same content are separate
        // messages unless setId is called.
        this.messageId = ClientMessagingUtils.generateMessageId();
    }

    public JsonSendable(String type, JSONObject body) {
        this.type = type;
        // The given object is used directly, so later edits by the caller change this message.
        this.body = body;
        this.attachments = new ArrayList<LDObjects.BlobReferenceObj>(5);
        this.messageId = ClientMessagingUtils.generateMessageId();
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * @return The ID of this message. A new ID is generated when the
     * object is created, unless replaced with {@link #setId(byte[])}.
     */
    @Override
    public byte[] getId() {
        return messageId;
    }

    /**
     * @param id Message ID.
     */
    public void setId(byte[] id) {
        this.messageId = id;
    }

    @Override
    public byte[] getBody() {
        // Encoded with the platform default charset. Each call reflects the body as it is at that
        // moment.
        return body.toString().getBytes();
    }

    @Override
    public List<LDObjects.BlobReferenceObj> getAttachments() {
        return attachments;
    }

    // Adds the attachment and stores its Base64 hash in the body under the given key.
    public void addAttachment(String key, LDObjects.BlobReferenceObj attachment) {
        try {
            // The attachment is added before the body is changed, so it stays in the list even if
            // the put fails.
            attachments.add(attachment);
            // NO_WRAP keeps the hash on one line as a single JSON string.
            String encodedHash = Base64.encodeToString(attachment.Hash, Base64.NO_WRAP);
            if (body.has(key)) {
                body.remove(key);
            }
            body.put(key, encodedHash);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Add a {@link obverix.longdan.LDObjects.BlobReferenceObj} object to this message's
     * attachments without referencing it in the message body.
     * @param attachment The blob reference to attach
     */
    public void addAttachment(LDObjects.BlobReferenceObj attachment) {
        attachments.add(attachment);
    }

    public JSONObject getBodyAsJson() {
        // This is the live object, so edits here change what getBody returns.
        return body;
    }

    /**
     * Set metadata in unstructured JSON.
     *
     * @param obj JSON object build with {@link org.json}
     * @return This object for builder chaining.
     */
    public JsonSendable setJsonMetadata(JSONObject obj) {
        try {
            if (obj == null) {
                body.remove("json");
            } else {
                // Stored as a string here. The CustomSendable and RdlSendable overrides store the
                // nested object instead.
                body.putOpt("json", obj.toString());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
