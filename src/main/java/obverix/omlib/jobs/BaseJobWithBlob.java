/*
 * Base for jobs that continue after a blob upload: the uploader stores the resulting blob
 * reference here, serialized as blobRefObj, before scheduling the job.
 */
package obverix.omlib.jobs;

import obverix.longdan.LDObjects;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.serialization.JsonAnnotations.JsonField;

public abstract class BaseJobWithBlob implements DurableJobHandler {
    @JsonField(name = "blobRefObj")
    public LDObjects.BlobReferenceObj blobRefObj;

    public final void setBlobRecord(LDObjects.BlobReferenceObj obj) {
        blobRefObj = obj;
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }
}
