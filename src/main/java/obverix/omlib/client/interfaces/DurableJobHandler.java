package obverix.omlib.client.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

/**
 * A job that LongdanDurableJobProcessor stores as JSON, revives by the class registered for its
 * type, and runs with the other jobs of its slice one at a time.
 */
public interface DurableJobHandler<T> {
    long getSlice();
    String getJobType();
    /** Called after the job is revived from the table; false leaves the row for a later load. */
    boolean onReconstitutedRequest();
    void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commit);
    /** A LongdanException that is not permanent keeps the job and retries it later. */
    T perform(LongdanClient client) throws LongdanException;
    void requestComplete(LongdanClient client, T result, OMSQLiteHelper dbHelper, PostCommit commit);
}
