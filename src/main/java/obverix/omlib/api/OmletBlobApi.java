package obverix.omlib.api;

import java.io.File;
import java.io.IOException;

import obverix.util.cancel.BlobListener;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;

/**
 * Upload and download of Omlet blobs from the CDN. Downloads are addressed by hash, and each call
 * can take a BlobListener for progress.
 */
public interface OmletBlobApi {
	/**
	 * Upload a file to the CDN, reporting upload progress via the listener.
	 * @param fi the file to upload
	 * @param listener a listener for upload progress events
	 * @param blobMimeType the MIME type for the file
	 * @param blobListener a listener for progress events
	 * @return a descriptor for the uploaded blob
	 */
	BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(File fi, BlobUploadListener listener, String blobMimeType, BlobListener blobListener) throws IOException;

	/**
	 * Download and save locally a particular blob from the CDN by hash.
	 * @param hash the hash to retrieve
	 * @param decrypt whether to return the decrypted file
	 * @param listener a listener to Handle finish events. Alternatively. the method can used
	 * in a blocking fashion.
	 * @param blobListener a listener for progress events.
	 */
	void getBlobForHash(byte[] hash, boolean decrypt, BlobDownloadListener listener, BlobListener blobListener);
	/**
	 * Overload of the download that returns the saved file directly, for callers that use it in a
	 * blocking way instead of through a BlobDownloadListener.
	 */
	File getBlobForHash(byte[] hash, boolean decrypt, BlobListener blobListener) throws IOException, NetworkException;
}
