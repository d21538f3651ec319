/*
 * Adds nothing to LongdanBlobDownloadListener; it only gives it an omlib name.
 */
package obverix.omlib.interfaces;

import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;

public interface BlobDownloadListener extends LongdanBlobDownloadListener {
}
