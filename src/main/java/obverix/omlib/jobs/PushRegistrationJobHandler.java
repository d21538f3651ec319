/*
 * Registers a stored push type and key by scheduling a ControlMessageJobHandler that carries them,
 * then runs an optional completion callback. perform only schedules that job and returns null, so
 * completion here does not mean the server has handled the registration. Unlike
 * GcmRegistrationJobHandler, the key comes from serialized fields rather than a token lookup, and
 * onReconstitutedRequest returns true.
 */
package obverix.omlib.jobs;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.serialization.JsonAnnotations.JsonField;

public class PushRegistrationJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "push-registration";

    @Override
    public String getJobType() {
        return TYPE;
    }

    @JsonField(name = "pushKey")
    public String pushKey;

    @JsonField(name = "pushType")
    public String pushType;

    /**
     * Transient, and left null by the no-arg constructor, in which case requestComplete runs
     * nothing.
     */
    private transient Runnable completionCallback = null;

    public PushRegistrationJobHandler(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    public PushRegistrationJobHandler(){}

    @Override
    public long getSlice() {
        // The same fixed slice as GcmRegistrationJobHandler.
        return 314159265359L;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient ldc) {
        LongdanMessages.ControlMessage controlRequest = new LongdanMessages.ControlMessage();
        controlRequest.pushService = new LongdanMessages.PushService();
        controlRequest.pushService.type = pushType;
        // pushType and pushKey are copied as they are, so a job created with the no-arg
        // constructor sends whatever values its fields hold, null included.
        controlRequest.pushService.key = pushKey;
        ControlMessageJobHandler controlJob = new ControlMessageJobHandler(controlRequest);
        ldc.getDurableJobProcessor().scheduleJob(controlJob);
        return null;
    }

    @Override
    public void requestComplete(LongdanClient ldc, Object result, OMSQLiteHelper db, PostCommit commit) {
        if(completionCallback != null && completionCallback instanceof Runnable) {
            completionCallback.run();
        }
    }
}
