/*
 * Reports the outcome of a blob upload: a BlobUploadRecord on completion, or the LongdanException
 * that made it fail.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.interfaces.BlobUploadListener;

public interface LongdanBlobUploadListener {
    void onBlobUploadComplete(BlobUploadListener.BlobUploadRecord record);

    void onBlobUploadFailed(LongdanException e);
}
