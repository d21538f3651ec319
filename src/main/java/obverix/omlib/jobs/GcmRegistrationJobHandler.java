/*
 * Fetches a push token from Google's InstanceID service and schedules a ControlMessageJobHandler
 * that registers it under the push type "GCM". perform only schedules that second job and returns
 * null, so completion of this job does not mean the server has processed the token.
 * requestComplete then runs the completion callback if one was given. onReconstitutedRequest
 * returns false here, unlike the other handlers in this package.
 */
package obverix.omlib.jobs;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public class GcmRegistrationJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "gcm-registration";

    @Override
    public String getJobType() {
        return TYPE;
    }

    /**
     * Transient, and left null by the no-arg constructor, in which case requestComplete runs
     * nothing.
     */
    private transient Runnable completionCallback = null;

    public GcmRegistrationJobHandler(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    public GcmRegistrationJobHandler(){}

    @Override
    public long getSlice() {
        // The same fixed slice as PushRegistrationJobHandler and as the inline fallback in
        // DirectBlobUploadJobHandler.
        return 314159265359L;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }

    @Override
    public Object perform(LongdanClient ldc) {
        try {
            try {
                // getToken can fail with an IOException, which is wrapped as a
                // LongdanNetworkException.
                String token = InstanceID.getInstance(ldc.getApplicationContext()).getToken("GCM_SENDER_ID",
                        "GCM", null);
                LongdanMessages.ControlMessage controlRequest = new LongdanMessages.ControlMessage();
                controlRequest.pushService = new LongdanMessages.PushService();
                controlRequest.pushService.type = "GCM";
                controlRequest.pushService.key = token;
                ControlMessageJobHandler controlJob = new ControlMessageJobHandler(controlRequest);
                ldc.getDurableJobProcessor().scheduleJob(controlJob);
            } catch (IOException e) {
                throw new LongdanNetworkException(e);
            }
        } catch (Throwable t) {
            // perform declares no exceptions, so the checked LongdanNetworkException and anything
            // else thrown leave through sneakyThrow unchanged; the throw keyword only satisfies
            // the compiler, because sneakyThrow never returns.
            throw sneakyThrow(t);
        }
        return null;
    }

    @Override
    public void requestComplete(LongdanClient ldc, Object result, OMSQLiteHelper db, PostCommit commit) {
        if(completionCallback != null && completionCallback instanceof Runnable) {
            completionCallback.run();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is not checked at run time, and at the call site T is
        // inferred as RuntimeException, so the caller needs no throws clause.
        throw (T) thrown;
    }
}
