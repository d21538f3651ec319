/*
 * Reports the result of a blob download, keyed by the blob's hash: either the file or the
 * exception.
 */
package obverix.omlib.client.interfaces;

import java.io.File;

import obverix.longdan.exception.LongdanException;

public interface LongdanBlobDownloadListener {
    void onBlobDownloaded(byte[] hash, File file);

    void onBlobFailed(byte[] hash, LongdanException e);
}
