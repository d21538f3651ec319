/*
 * Downloads blobs to local storage on a pool of four threads and reports the result to listeners.
 * Each blob is keyed by the MD5 of its content, and concurrent requests for the same hash share
 * one pending request. requestBlob queues the key and submits downloadTask. Each task takes one
 * due key and tries file sources, then HTTP(S) sources, then longdan/hosted links; it checks the
 * MD5 and renames a temp file into place. pendingRequests, downloadQueue and deferredBuffers are
 * guarded by the downloadQueue monitor, and retry waits use backoffLock. start must run before any
 * request, and fetchBlob turns the asynchronous path into a blocking call.
 */
package obverix.omlib.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Log;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMBlob;
import obverix.omlib.db.entity.OMBlobSource;
import obverix.omlib.model.OmletModel;
import obverix.util.cancel.BlobListener;
import obverix.imaging.Logger;

public class LongdanBlobDownloadProcessor {
	public static final String TAG = "Omlib-blobs";

	/**
	 * One request per hash. ByteBuffer.wrap gives equality by content, so two byte arrays with the
	 * same bytes map to the same entry. Removing the entry is what ends a request, and queued keys
	 * that have no entry are dropped when they are next scanned.
	 */
	final HashMap<ByteBuffer, PendingBlobDownloadRequest> pendingRequests = new HashMap<ByteBuffer, PendingBlobDownloadRequest>();
	/**
	 * Order in which keys are tried: high-priority keys go to the front and retries go to the
	 * back. Its monitor also guards pendingRequests and deferredBuffers.
	 */
	final LinkedList<ByteBuffer> downloadQueue = new LinkedList<ByteBuffer>();
	/**
	 * Keys whose request had no blob row or no sources. Whichever of AbandonDeferredBlobTask and
	 * sourcesBecameAvailable removes the key first decides its fate.
	 */
	final Set<ByteBuffer> deferredBuffers = new HashSet<ByteBuffer>();

	/**
	 * Core and max are equal, and with an unbounded LinkedBlockingQueue the pool never grows
	 * beyond the core size anyway.
	 */
	final int corePoolSize = 4;
	final int maxPoolSize = 4;
	final long keepAliveSeconds = 10;
	File blobRootDir;

	private final Object backoffLock = new Object();
	/**
	 * While true, tasks for requests that already have a retry time wait on backoffLock until
	 * setBackingOff(false) wakes them.
	 */
	private volatile boolean backingOff;

	private volatile boolean stopped;

	private ExecutorService executor;

	private final LongdanClient client;

	public LongdanBlobDownloadProcessor(LongdanClient client) {
		this.client = client;
	}

	/**
	 * Builds the pool and makes sure the blob root is a directory; a plain file at that path is
	 * deleted first. Until this runs, executor is null and requestBlob fails every call.
	 */
	public synchronized void start() {
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(
			corePoolSize,
			maxPoolSize,
			keepAliveSeconds,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>()
		);
		// Lets even core threads exit after ten idle seconds, so an idle processor holds no
		// threads.
		tpe.allowCoreThreadTimeOut(true);
		executor = tpe;
		
		blobRootDir = client.Blob.getBlobRootDir();
		if (!blobRootDir.isDirectory()) {
			if (blobRootDir.exists()) blobRootDir.delete();
			if (!blobRootDir.mkdirs()) {
				throw new IllegalStateException("Blob directory not available");
			}
		}
	}

	/**
	 * Setting stopped makes new requests fail. shutdownNow interrupts running tasks, and the wait
	 * is capped at two seconds. Any exception is swallowed, including the NullPointerException
	 * thrown when start never ran.
	 */
	public synchronized void stop() {
		stopped = true;
		Logger.debug(TAG, "stop called on blob processor");
		try {
			executor.shutdownNow();
			executor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e) {}
	}

	/**
	 * Submission is skipped once the pool is shut down, and a rejection is only logged. Each
	 * queued key is paired with one submitted task, and each task run takes at most one key.
	 */
	private void submitTask(Runnable r) {
		try {
			if (!executor.isShutdown()) {
				executor.submit(r);
			}
		} catch (Exception e) {
			Logger.warn(TAG, "Executor not accepting job", e);
		}
	}

	/**
	 * Empties the blob root but keeps the directory itself.
	 */
	public void purgeBlobs() {
		deleteRecursively(client.Blob.getBlobRootDir(), false);
	}

	/**
	 * Depth-first. listFiles returns null for a plain file, which ends the recursion.
	 */
	void deleteRecursively(File dir, boolean deleteDir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child, true);
			}
		}
		if (deleteDir) {
			dir.delete();
		}
	}

	/**
	 * Early failures and a blob that is already on disk are reported straight away through the
	 * callback executor. Otherwise the listener and its signal join the pending request for this
	 * hash.
	 */
	void requestBlob(
		final byte[] data,
		final boolean highPriority,
		final LongdanBlobDownloadListener listener,
		final BlobListener cancellationSignal) {
		if (executor == null) {
			Logger.warn(TAG, "executor is null so ignoring getblob");
			notifyFailed(listener, data, new LongdanClientException("Downloader not available", false));
			return;
		}
		if (stopped) {
			Logger.warn(TAG, "Blob download processor not running.");
			notifyFailed(listener, data, new LongdanClientException("Downloader not available", false));
			return;
		}
		if (cancellationSignal != null && cancellationSignal.isCancelled()) {
			notifyFailed(listener, data, new LongdanCancellationException());
			return;
		}
		File download = client.Blob.getStoragePathForBlobWithHash(data);
		if (download.exists()) {
			notifyDownloaded(listener, data, download);
			return;
		}
		ByteBuffer key;
		synchronized (downloadQueue) {
			key = ByteBuffer.wrap(data);
			PendingBlobDownloadRequest request = pendingRequests.get(key);
			if (request == null) {
				request = new PendingBlobDownloadRequest(data, highPriority);
				pendingRequests.put(key, request);
				if (highPriority) {
					downloadQueue.addFirst(key);
				} else {
					downloadQueue.addLast(key);
				}
				// A task is submitted only when a new key is queued. Joining an existing request
				// adds no work.
				submitTask(downloadTask);
			} else {
				// Priority can only be raised. remove returns false when the key is not queued (in
				// flight or deferred), and then nothing is moved.
				request.highPriority |= highPriority;
				if (highPriority && downloadQueue.remove(key)) {
					downloadQueue.addFirst(key);
				}
			}
			request.addListener(listener, cancellationSignal);
		}
	}

	/**
	 * The null check runs inside the callback, so a null listener still costs one executor hop.
	 */
	private void notifyDownloaded(final LongdanBlobDownloadListener listener, final byte data[], final File file) {
		client.getCallbackExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onBlobDownloaded(data, file);
				}
			}
		});
	}

	private void notifyFailed(final LongdanBlobDownloadListener listener, final byte data[], final LongdanException exception) {
		client.getCallbackExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onBlobFailed(data, exception);
				}
			}
		});
	}

	/**
	 * Blocking form of requestBlob. It returns the file or throws a LongdanException through
	 * sneakyThrow, even though none is declared. A timeout of zero or less waits with no limit.
	 * For example, with timeoutSeconds 5 and no callback within five seconds, it throws "Request
	 * Timed Out", which counts as a network error.
	 */
	File fetchBlob(
			byte[] data,
			boolean highPriority,
			int timeoutSeconds,
			BlobListener cancellationSignal) {
		try {
			File file = null;

			// A private signal is created so that an interrupt at the await has something to
			// cancel.
			cancellationSignal = cancellationSignal != null ? cancellationSignal : new BlobListener();
			throwIfCancelled(cancellationSignal);
			
			File existing = client.Blob.getStoragePathForBlobWithHash(data);
			if (existing.exists()) {
				return existing;
			}
			final CountDownLatch latch = new CountDownLatch(1);
			final BlobPathHolder holder = new BlobPathHolder();
			// Single-element array and holder give the anonymous listener fields it can write.
			final LongdanException[] errorHolder = new LongdanException[1];
			
			boolean interrupted = false;

			requestBlob(data, highPriority, new LongdanBlobDownloadListener() {
				
				@Override
				public void onBlobFailed(byte[] data, LongdanException reason) {
					errorHolder[0] = reason;
					latch.countDown();
				}
				
				@Override
				public void onBlobDownloaded(byte[] data, File blobFile) {
					holder.blobFile = blobFile;
					latch.countDown();
				}
			}, cancellationSignal);

			try {
				if (timeoutSeconds > 0) {
					latch.await(timeoutSeconds, TimeUnit.SECONDS);
				} else {
					latch.await();
				}
			} catch (InterruptedException e1) {
				// Cancelling stops the shared download only if every other caller's signal is also
				// cancelled.
				cancellationSignal.cancel();
				interrupted = true;
			}

			// An error is checked before the file, and a callback that comes after the wait ended
			// is ignored.
			if (errorHolder[0] != null) {
				throw errorHolder[0];
			}
			if (holder.blobFile != null) {
				file = holder.blobFile;
			} else {
				if (interrupted) {
					throw new LongdanException("Download cancelled/interrupted") {
						
						@Override
						public boolean isPermanentError() {
							return false;
						}

						@Override
						public boolean isNetworkError() {
							return false;
						}

						@Override
						public boolean isUserError() {
							return true;
						}
					};
				} else {
					throw new LongdanException("Request Timed Out") {

						@Override
						public boolean isPermanentError() {
							return false;
						}

						@Override
						public boolean isNetworkError() {
							return true;
						}
					};
				}
			}
			return file;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Turning backoff off resets every queued retry time. notifyAll then wakes tasks both in the
	 * backingOff loop and in the timed wait, so retries go ahead immediately.
	 */
	void setBackingOff(boolean backingOff) {
		synchronized (backoffLock) {
			this.backingOff = backingOff;
			if (!backingOff) {
				clearBackoffs();
			}
			backoffLock.notifyAll();
		}
	}

	/**
	 * Also drops queued keys whose request has already ended.
	 */
	private void clearBackoffs() {
		synchronized (downloadQueue) {
			ListIterator<ByteBuffer> iterator = downloadQueue.listIterator();
			while (iterator.hasNext()) {
				ByteBuffer key = iterator.next();
				PendingBlobDownloadRequest request = pendingRequests.get(key);
				if (request == null) {
					iterator.remove();
					continue;
				}
				request.nextAttemptTime = 0;
				request.retryCount = 0;
			}
		}
	}

	/**
	 * Each run handles one key from selection to completion, failure, deferral or requeue.
	 */
	final Runnable downloadTask = new Runnable() {

		@Override
		public void run() {
			PendingBlobDownloadRequest request = null;
			ByteBuffer key = null;
			
			synchronized (downloadQueue) {
				if (downloadQueue.isEmpty()) {
					Logger.debug(TAG, "No blobs remaining in download queue.");
					return;
				}
				ByteBuffer bestKey = null;
				PendingBlobDownloadRequest bestRequest = null;
				
				// Take the first request that is due; otherwise the one whose backoff ends soonest.
				ListIterator<ByteBuffer> iterator = downloadQueue.listIterator();
				// Example: with queue [A due in 5 s, B due in 2 s, C with nextAttemptTime 0], C is
				// taken at once. Without C, B is chosen as the soonest and the task then waits
				// about two seconds.
				long t = System.currentTimeMillis();
				while (iterator.hasNext()) {
					key = iterator.next();
					PendingBlobDownloadRequest r = pendingRequests.get(key);
					// Tracking the current entry means a break leaves key and request on the due
					// item. If every entry was dead, request ends up null.
					request = r;
					if (r == null) {
						Logger.warn(TAG, "Not interested in blob " + OmletModel.Blobs.bytesToHex(key.array()));
						iterator.remove();
						continue;
					}
					if (r.nextAttemptTime == 0 || r.nextAttemptTime < t) {
						bestKey = null;
						bestRequest = null;
						iterator.remove();
						break;
					}
					// A later key with an equal time does not replace the earlier one, so ties
					// keep queue order.
					if (bestRequest != null && r.nextAttemptTime >= bestRequest.nextAttemptTime) {
						continue;
					}
					bestKey = key;
					bestRequest = r;
				}

				if (bestKey != null) {
					key = bestKey;
					request = bestRequest;
					downloadQueue.remove(key);
				}
			}

			if (request == null) {
				Logger.warn(TAG, "No blob to download.");
				return;
			}
			
			File file = client.Blob.getStoragePathForBlobWithHash(request.data);
			if (file.exists()) {
				completeRequest(key, request, file);
				return;
			}

			// Only requests that were retried wait: first while backingOff is set, then until
			// nextAttemptTime. notifyAll from setBackingOff can cut the timed wait short.
			if (request.nextAttemptTime > 0) {
				synchronized (backoffLock) {
					while (backingOff) {
						try {
							backoffLock.wait();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							// Interruption here, for example from stop's shutdownNow, fails every
							// listener of the request.
							failRequest(key, request, new LongdanClientException("Downloader not available", false));
							return;
						}
					}

					try {
						Logger.debug(TAG, "Waiting for blob backoff...");
						long waitTime = request.nextAttemptTime - System.currentTimeMillis();
						if (waitTime > 0) {
						    backoffLock.wait(waitTime);
						}
					} catch (InterruptedException e) {
					}
				}
			}
			
			if (Logger.level <= Log.DEBUG) {
				Logger.debug(TAG, "Attempting to download " + OmletModel.Blobs.bytesToHex(request.data));
			}
			// During backoffs other tasks may have downloaded the blob yet we're not interrupted.
			file = client.Blob.getStoragePathForBlobWithHash(request.data);
			if (file.exists()) {
				completeRequest(key, request, file);
				return;
			}

			OMSQLiteHelper db = client.getDbHelper();
			// No blob row means no source can be known yet, so the request is parked rather than
			// failed.
			OMBlob blob = db.getObjectByKey(OMBlob.class, request.data);
			if (blob == null) {
				deferRequest(key);
				return;
			}
			String query = String.format("%s=%d", "blobId", blob.id);
			List<OMBlobSource> blobSources = db.getObjectsByQuery(OMBlobSource.class, query);

			if (blobSources.isEmpty()) {
				deferRequest(key);
				return;
			}

			try {
				file = downloadFromSources(request, blobSources, request.cancellationSignals);
				completeRequest(key, request, file);
			} catch (LongdanException e) {
				Logger.error(TAG, "Blob download failed", e);
				// Permanent and user errors, cancellation included, end the request. Other
				// LongdanExceptions are treated as transient and retried with backoff. Any other
				// exception fails the request.
				if (e.isPermanentError() || e.isUserError()) {
					failRequest(key, request, e);
				} else {
					scheduleRetry(key, request);
				}
			} catch (Exception e) {
				Logger.error(TAG, "Unknown exception during blob download", e);
				failRequest(key, request, new LongdanClientException(e));
			}
		}
	};

	/**
	 * Tries sources in three passes, each in collection order: local files, then HTTP(S), then
	 * longdan/hosted links. A local path that is not a file has its source row deleted
	 * asynchronously.
	 */
	private File downloadFromSources(
		PendingBlobDownloadRequest request,
		Collection<OMBlobSource> blobSources,
		CancellationSignalSet cancellationSignals) throws LongdanException {
		LongdanException lastNetworkException = null;

		throwIfAllCancelled(cancellationSignals);

		for (OMBlobSource source : blobSources) {
			if (source.source.startsWith("file://")) {
				File f = new File(source.source.substring("file://".length()));
				if (f.isFile()) {
					return f;
				} else {
					deleteSource(source);
				}
			}
		}

		File file = client.Blob.getStoragePathForBlobWithHash(request.data);
		File tmpFile = client.Blob.getTmpPathForBlobWithHash(request.data);
		File parent = tmpFile.getParentFile();
		// The temp file's parent is created here, because the stream writes there before the
		// rename.
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new LongdanClientException("Failed to create download path");
		}

		for (OMBlobSource source : blobSources) {
			if (source.source.startsWith("http://") ||
			    source.source.startsWith("https://")) {
				try {
					byte[] digest = downloadHttp(
						source.source,
						tmpFile,
						cancellationSignals);
					// The requested hash is the MD5 of the content, so equal digests prove the
					// bytes are correct.
					if (!Arrays.equals(digest, request.data)) {
						throw new LongdanClientException("Hash mismatch.");
					}
					return renameFile(tmpFile, file);
				} catch (IOException e1) {
					if (lastNetworkException == null) {
						lastNetworkException = new LongdanNetworkException(e1);
					}
				}
			}
		}

		for (final OMBlobSource blobSource : blobSources) {
			if (blobSource.source.startsWith("longdan://") ||
			    blobSource.source.startsWith("hosted://")) {
				try {
					Cipher cipher = null;
					// The hash bytes serve as both the AES key and the IV. The MD5 is 16 bytes,
					// which fits AES-128 and a 16-byte CBC IV.
					if (blobSource.encrypted) {
						try {
							cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
							cipher.init(Cipher.DECRYPT_MODE, 
									new SecretKeySpec(request.data, "AES"),
									new IvParameterSpec(request.data));
						} catch (Exception e) {
							throw new LongdanClientException("Decryption not available", e);
						}
					}

					// A blob link is exchanged, by a synchronous message call, for a direct URL
					// and the headers it needs.
					LongdanMessages.PostRequest postRequest =
						new LongdanMessages.PostRequest();
					postRequest.blobLink = blobSource.source;
					LongdanMessages.PostResponse postResponse =
						client.msgClient().callSynchronous(
								postRequest, 
								LongdanMessages.PostResponse.class);

                    byte[] digest = downloadHttpWithHeaders(
						postResponse.link.url,
						postResponse.link.headers,
						tmpFile,
						cipher,
						cancellationSignals);
					// The digest is taken after CipherInputStream, so it covers the decrypted
					// bytes.
					if (!Arrays.equals(digest, request.data)) {
						throw new LongdanClientException("Hash mismatch.");
					}
					return renameFile(tmpFile, file);
				} catch (IOException e1) {
					if (lastNetworkException == null) {
						lastNetworkException = new LongdanNetworkException(e1);
					}
				} catch (LongdanException e) {
					// A permanent error removes this source, waiting for the database thread. The
					// first error seen is kept for the final throw.
					if (e.isPermanentError()) {
						Logger.warn(TAG, "got error for link from blobsource so deleting", e);
						client.runOnDbThreadAndWait(new DatabaseRunnable() {
							
							@Override
							public void run(OMSQLiteHelper db, PostCommit post) {
								db.deleteObject(blobSource);
							}
						});
					}
					if (lastNetworkException == null) {
						lastNetworkException = e;
					}
				}
			}
		}
		
		// Throws the first remembered error. The generic error is used only when no source with a
		// known scheme produced a failure.
		if (lastNetworkException != null) {
			throw lastNetworkException;
		}
		throw new LongdanClientException("Failed to download from any source");
	}

	/**
	 * Reads the stream as UTF-8 until end of stream. A read error returns whatever text was
	 * gathered so far, and null input gives an empty string.
	 */
	static String readStream(InputStream is) {
		if (is == null) return "";
		char[] buf = new char[1024];
		StringBuilder b = new StringBuilder();
		try {
			Reader r = new InputStreamReader(is, "UTF-8");
			for (;;) {
				int len = r.read(buf, 0, buf.length);
				if (len < 0) break;
				b.append(buf, 0, len);
			}
		} catch (UnsupportedEncodingException e) {
		}
		catch (IOException e) {
		}
		return b.toString();
	}
	
    /**
     * Issues a GET with optional headers and streams the body, decrypted when a cipher is given,
     * into dest. It returns the MD5 of the bytes written. 403 is permanent; 503, 504 and every
     * other non-200 code, like any IOException, become network errors that downloadTask retries.
     */
    private static byte[] downloadHttpWithHeaders(
    		String url,
    		Map<String, String> headers,
    		File dest,
    		Cipher cipher,
    		CancellationSignalSet cancellationSignals) 
    				throws LongdanNetworkException, LongdanPermanentException, LongdanCancellationException {
        try {
            URL fileUrl = new URL(url);

    		HttpURLConnection connection = (HttpURLConnection)fileUrl.openConnection();
    		connection.setRequestMethod("GET");
    		if (headers != null) {
    			for (Map.Entry<String, String> entry : headers.entrySet()) {
    				connection.setRequestProperty(entry.getKey(), entry.getValue());
    			}
    		}
    		MessageDigest digester = null;
    		try {
    			digester = MessageDigest.getInstance("MD5");
    		} catch (NoSuchAlgorithmException e) {
    			throw new LongdanPermanentException(e);
    		}

            // Cancellation is checked before and after connecting and after every chunk of up to
            // 4096 bytes.
            throwIfAllCancelled(cancellationSignals);
			connection.connect();
			throwIfAllCancelled(cancellationSignals);

			int responseCode = connection.getResponseCode();
			switch (responseCode) {
				case 200: {
					InputStream inputStream = connection.getInputStream();
					OutputStream output = null;
					try {
					output = new FileOutputStream(dest);
					if (cipher != null) {
						inputStream = new CipherInputStream(inputStream, cipher);
					}
    				BufferedOutputStream outputStream = new BufferedOutputStream(output);
					byte data[] = new byte[4096];
					int count;
					while ((count = inputStream.read(data)) > 0) {
                        throwIfAllCancelled(cancellationSignals);
						digester.update(data, 0, count);
						outputStream.write(data, 0, count);
					}
					outputStream.flush();
					// The stream is closed before the digest is returned, and the close in the
					// finally block repeats it harmlessly.
					output.close();
					return digester.digest();
					} finally {
						try {
							// The nested finally blocks make sure disconnect runs even if a close
							// throws.
							if (output != null) output.close();
						} finally {
							try {
								inputStream.close();
							} finally {
								connection.disconnect();
							}
						}
					}
				}
				case 503: {
					Logger.debug(TAG, "Error: " + readStream(connection.getErrorStream()));
					throw new LongdanNetworkException("Http Unavailable");
				}
				case 504: {
					Logger.debug(TAG, "Error: " + readStream(connection.getErrorStream()));
					throw new LongdanNetworkException("Http Gateway Timeout");
				}
				case 403: {
					Logger.debug(TAG, "Error: " + readStream(connection.getErrorStream()));
					throw new LongdanPermanentException("Forbidden");
				}
				default: {
					Logger.debug(TAG, "Error: " + readStream(connection.getErrorStream()));
					throw new LongdanNetworkException("Bad status code " + responseCode);
				}
			}
		} catch (IOException e) {
			Logger.warn(TAG, "IOException while reading blob", e);
			throw new LongdanNetworkException(e);
		}
    }


    /**
     * Cancellation is checked before stopped, so a cancelled caller gets the cancellation error
     * even after stop.
     */
    private void throwIfCancelled(BlobListener blobListener) 
    		throws LongdanClientException, LongdanCancellationException {
	    if (blobListener != null && blobListener.isCancelled()) {
	    	throw new LongdanCancellationException();
	    } if (stopped) {
	    	throw new LongdanClientException("Downloader not available", false);
	    }
    }

	/**
	 * An empty set never counts as cancelled.
	 */
	private static void throwIfAllCancelled(CancellationSignalSet cancellationSignals)
			throws LongdanCancellationException {
		if (cancellationSignals.allCancelled()) {
			throw new LongdanCancellationException();
		}
	}

	private static byte[] downloadHttp(String url, File dest, CancellationSignalSet cancellationSignals)
	        throws LongdanNetworkException, LongdanPermanentException, LongdanCancellationException {
    	return downloadHttpWithHeaders(url, null, dest, null, cancellationSignals);
    }

	/**
	 * Turns a false result from File.renameTo into an IOException.
	 */
	private static File renameFile(File src, File dest) throws IOException {
		if (src.renameTo(dest)) {
			return dest;
		} else {
			throw new IOException("Error saving file to " + dest);
		}
	}

	/**
	 * Shared by every caller for one hash. nextAttemptTime 0 means run now; otherwise it holds the
	 * epoch-millisecond time set by scheduleRetry.
	 */
	static class PendingBlobDownloadRequest {
		final byte data[];
		final List<LongdanBlobDownloadListener> listeners = new ArrayList<LongdanBlobDownloadListener>();
		final CancellationSignalSet cancellationSignals;

		int retryCount;
		long nextAttemptTime;
		boolean highPriority;

		public PendingBlobDownloadRequest(byte[] data, boolean highPriority) {
			this.data = data;
			this.cancellationSignals = new CancellationSignalSet();
			this.highPriority = highPriority;
		}

		/**
		 * Used for callers without a signal. Nothing in this class cancels it, so such a caller
		 * keeps the download from ever counting as all-cancelled.
		 */
		static final BlobListener defaultSignal = new BlobListener();

		public void addListener(LongdanBlobDownloadListener l, BlobListener cancellationSignal) {
			if (l != null) {
				listeners.add(l);
			}
			cancellationSignals.addCancellationSignal(
					cancellationSignal == null ? defaultSignal : cancellationSignal);
		}
	}

	/**
	 * A download is abandoned only once every caller's signal is cancelled.
	 */
	static class CancellationSignalSet {
		final Set<BlobListener> signals = new HashSet<BlobListener>();

		public synchronized void addCancellationSignal(BlobListener s) {
			signals.add(s);
		}

		// True only if at least one signal was added and all of them are cancelled.
		public synchronized boolean allCancelled() {
			if (signals.isEmpty()) return false;
			for (BlobListener s : signals) {
				if (!s.isCancelled()) return false;
			}
			return true;
		}
	}

    /**
     * Removing the entry under the lock ends the request, and a later requestBlob for the hash
     * starts a new one. Listeners are notified outside the lock.
     */
    private void failRequest(
		ByteBuffer key,
		PendingBlobDownloadRequest request,
		LongdanException exception) {
    	
		Collection<LongdanBlobDownloadListener> listeners;
		synchronized (downloadQueue) {
			listeners = request.listeners;
			pendingRequests.remove(key);
		}

		for (LongdanBlobDownloadListener l : listeners) {
			notifyFailed(l, request.data, exception);
		}
	}

	/**
	 * Same handoff as failRequest, but it reports the file to each listener instead.
	 */
	private void completeRequest(
		ByteBuffer key,
		PendingBlobDownloadRequest request,
		File file) {
		Collection<LongdanBlobDownloadListener> listeners;
		synchronized (downloadQueue) {
			listeners = request.listeners;
			pendingRequests.remove(key);
		}

		for (LongdanBlobDownloadListener l : listeners) {
			notifyDownloaded(l, request.data, file);
		}
	}

	private void deleteSource(final OMBlobSource blobSource) {
		client.runOnDbThread(new DatabaseRunnable() {
			
			@Override
			public void run(OMSQLiteHelper db, PostCommit post) {
				  db.deleteObject(blobSource);
			}
		});
	}

	/**
	 * The wait is 2^retryCount seconds, capped at 480. Retry 1 waits 2 s, retry 3 waits 8 s, and
	 * retry 9 (512 s) is capped at 480 s. The key goes to the back of the queue with a fresh task.
	 */
	private void scheduleRetry(ByteBuffer key, PendingBlobDownloadRequest request) {
		request.retryCount++;
		long backoff = Math.min(60 * 8, (long) Math.pow(2.0, request.retryCount));
		request.nextAttemptTime = System.currentTimeMillis() + 1000 * backoff;
		synchronized (downloadQueue) {
			downloadQueue.addLast(key);
			submitTask(downloadTask);
		}
	}

	/**
	 * The request stays in pendingRequests, so later callers still join it. The timer fires after
	 * 10,000 ms.
	 */
	private void deferRequest(ByteBuffer key) {
    	synchronized (downloadQueue) {
    		deferredBuffers.add(key);
    	}

		client.getTimer().schedule(new AbandonDeferredBlobTask(key), 1000 * 10);
	}

	class BlobPathHolder {
		public File blobFile;
	}
	
	/**
	 * Fails a request that is still deferred when the timer fires, with a permanent error. If
	 * sourcesBecameAvailable took the key first, it does nothing.
	 */
	private class AbandonDeferredBlobTask extends TimerTask {
		final ByteBuffer key;
		
		public AbandonDeferredBlobTask(ByteBuffer key) {
			this.key = key;
		}

		@Override
		public void run() {
			PendingBlobDownloadRequest failedRequest = null;
			synchronized (downloadQueue) {
				if (deferredBuffers.remove(key)) {
					PendingBlobDownloadRequest r = pendingRequests.get(key);
					if (r != null) {
						failedRequest = r;
					}
				} else {
					// not our request anymore;
					return;
				}
			}

			if (failedRequest != null) {
				failRequest(
					key,
					failedRequest,
					new LongdanException("No blob source available.") {

						@Override
						public boolean isPermanentError() {
							return true;
						}

						@Override
						public boolean isNetworkError() {
							return false;
						}
					}
				);
			}
		}
	}

	/**
	 * Requeues only hashes that are currently deferred, placing them by priority. Other hashes are
	 * ignored.
	 */
	public void sourcesBecameAvailable(Collection<byte[]> dataItems) {
    	synchronized (downloadQueue) {
    		for (byte[] data : dataItems) {
    			ByteBuffer key = ByteBuffer.wrap(data);
    			if (deferredBuffers.remove(key)) {
					PendingBlobDownloadRequest r = pendingRequests.get(key);
					if (r != null) {
						if (r.highPriority) {
							downloadQueue.addFirst(key);
						} else {
							downloadQueue.addLast(key);
						}
						submitTask(downloadTask);
					}
    			}
    		}
    	}
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast erases to Throwable, so checked exceptions pass through. The
		// RuntimeException return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	/**
	 * Counts as a user error, so downloadTask fails the request instead of scheduling a retry.
	 */
	private static class LongdanCancellationException extends LongdanException {

		LongdanCancellationException() {
			super("Operation Cancelled");
		}

		@Override
		public boolean isNetworkError() {
			return false;
		}

		@Override
		public boolean isUserError() {
			return true;
		}

		@Override
		public boolean isPermanentError() {
			return false;
		}
		
	}
}
