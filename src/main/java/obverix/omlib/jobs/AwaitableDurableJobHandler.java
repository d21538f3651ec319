/*
 * Base durable job whose callers can block until requestComplete has run; subclasses supply
 * perform and, if they override requestComplete, must call super or await never returns.
 */
package obverix.omlib.jobs;

import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public abstract class AwaitableDurableJobHandler<TResult> implements DurableJobHandler<TResult> {
    public static final String TYPE = "awaitable";

    private boolean completed;

    @Override
    public String getJobType() {
        return TYPE;
    }

    private final Object completionLock = new Object();

    @Override
    public long getSlice() {
        // Every awaitable job that does not override this shares the same fixed slice.
        return 314159265359L;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public void requestComplete(LongdanClient client, TResult result, OMSQLiteHelper dbHelper, PostCommit commit) {
        synchronized (completionLock) {
            completed = true;
            completionLock.notifyAll();
        }
    }

    public void await() {
        while (!completed) {
            try {
                synchronized (completionLock) {
                    // Re-checking under the lock closes the gap between the loop test and wait, so
                    // a notifyAll sent in between is not missed; an interrupt only restarts the
                    // loop.
                    if (!completed) completionLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
