/*
 * Sends one Longdan control message as a durable job, synchronously and discarding any reply. The
 * message itself is not a JSON field: requestAboutToBeScheduled stores its class name and JSON
 * form, and onReconstitutedRequest rebuilds the message from them.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.util.OMBase;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;

public class ControlMessageJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "CONTROL";

    @JsonField(name = "slice")
    public Long slice;

    public LongdanMessages.BaseMessage request;

    @JsonField(name = "requestClassName")
    public String requestClassName;
    @JsonField(name = "requestJson")
    public String requestJson;

    /**
     * The no-argument form leaves request null and uses the type's default slice.
     */
    public ControlMessageJobHandler() {
        this(null, null);
    }

    public ControlMessageJobHandler(LongdanMessages.BaseMessage msg) {
        this(msg, null);
    }

    public ControlMessageJobHandler(LongdanMessages.BaseMessage msg, LongdanMessages.SecureBlob slicePin) {
        request = msg;

        // A pin puts the job in the slice derived from that SecureBlob, shared by controls pinned
        // to it; unpinned ones all share the type's slice.
        if (slicePin != null) {
            slice = OMBase.safeHashCode(slicePin);
        } else {
            slice = (long)TYPE.hashCode();
        }
    }

    @Override
    public long getSlice() {
        return slice;
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commit) {
        requestClassName = request.getClass().getName();
        requestJson = Json.toJson(request);
    }

    @Override
    public boolean onReconstitutedRequest() {
        Class c;
        try {
            c = Class.forName(requestClassName);
            // An unknown class name is logged and reported as false; otherwise request is replaced
            // by the parsed message.
            request = (LongdanMessages.BaseMessage)Json.fromJson(requestJson, c);
            return true;
        } catch (ClassNotFoundException e) {
            Logger.error("Omlib-job", "Failed to reconstitute request of type " + requestClassName, e);
            return false;
        }
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        client.msgClient().callSynchronous(request, true);
        return null;
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit commit) {

    }
}
