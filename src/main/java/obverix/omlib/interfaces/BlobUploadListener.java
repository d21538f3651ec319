/*
 * Callbacks for an upload's progress, its retryable and permanent failures, plus a record holding
 * the uploaded blob's link string and hash.
 */
package obverix.omlib.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;

public interface BlobUploadListener {
    void onPartUploaded(float progress);

    void onPermanentFailure(LongdanException e);

    /**
     * @return whether to keep retrying
     */
    boolean onRetryableError(LongdanNetworkException e);

    class BlobUploadRecord {
        public String blobLinkString;
        public byte[] decryptedHash;
    }
}
