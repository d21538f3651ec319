/*
 * Uploads locally stored blobs on a small thread pool and reports each outcome to a listener.
 * performUpload wraps a PendingBlobUploadRequest in a BlobUploadTask and submits it, and
 * performUploadAndWait adds a latch so the caller blocks for the result. Each task asks the
 * messaging connection for an upload ticket and skips the transfer when the server already holds
 * the blob. Otherwise it PUTs the file to the ticket's URL and then verifies the ticket to obtain
 * the blob link. start must run before any submission, and stop shuts the pool down.
 */
package obverix.omlib.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.client.interfaces.LongdanBlobUploadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.model.OmletModel;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.imaging.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class LongdanBlobUploadProcessor {
	static String logTag = "Omlib-Upload";
	private final LongdanClient client;
	private ExecutorService executor;
	
	/**
	 * Equal core and max sizes with an unbounded queue let at most three uploads run at once,
	 * while further jobs wait in the queue instead of being rejected.
	 */
	final int corePoolSize = 3;
	final int maxPoolSize = 3;
	final long keepAliveSeconds = 10;
	
	public LongdanBlobUploadProcessor(LongdanClient client) {
		this.client = client;
	}
	
	/**
	 * Fields are JSON-mapped under the names in the annotations. The upload code here reads only
	 * blobHash, mimeType and feed, and blobHash both locates the file on disk and keys every
	 * transfer notification.
	 */
	public static class PendingBlobUploadRequest
	{
        @JsonField("hash")
        public byte[] blobHash;

        @JsonField("category")
        public String category;

        @JsonField("noBackup")
        public boolean noBackup;

        @JsonField("sender")
        public LongdanMessages.IdentityProvider sender;

        @JsonField("recipients")
        public List<LongdanMessages.IdentityProvider> recipients;

        @JsonField("feedKind")
        public String feedKind;

        @JsonField("mimeType")
        public String mimeType;

        @JsonField("pushType")
        public String pushType;

        @JsonField("feed")
        public LongdanMessages.SecureBlob feed;
	}
	
	/**
	 * The listener sets one field from the worker thread, and the latch's countDown/await pair
	 * makes that write visible to the thread waiting in performUploadAndWait.
	 */
	class ResultContainer
	{
		public BlobUploadListener.BlobUploadRecord record;
		public LongdanException exception;
	}
	
	public synchronized void start()
	{
		ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Lets the core threads exit too after keepAliveSeconds idle, so an idle processor holds
		// no threads.
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}
	
	/**
	 * shutdownNow interrupts running uploads and drops queued ones, then waits up to two seconds.
	 * Every exception is swallowed, including the one raised when start never ran and executor is
	 * still null.
	 */
	public synchronized void stop()
	{
		try {
			executor.shutdownNow();
			executor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception ex) {}
	}

	/**
	 * Before start or after stop, submit throws, so the task's listener receives the failure on
	 * the caller's thread.
	 */
	private void submitJob(Runnable job) {
		try
		{
			// A rejected job is logged and reported to its listener as a failure.
			executor.submit(job);
		}
		catch (Exception ex)
		{
			Logger.warn(logTag, "Executor not accepting job", ex);
			if (job instanceof BlobUploadTask) {
				((BlobUploadTask) job).notifyFailed(new LongdanClientException(ex, false));
			}
		}
	}

	/**
	 * If submission is rejected, notifyFailed runs before await, so the latch is already open and
	 * the call returns at once. An interrupt while waiting becomes a LongdanClientException, while
	 * the submitted upload keeps running.
	 */
	public BlobUploadListener.BlobUploadRecord performUploadAndWait(PendingBlobUploadRequest request) throws LongdanException {
		final ResultContainer container = new ResultContainer();
		final CountDownLatch latch = new CountDownLatch(1);
		
        performUpload(request, new LongdanBlobUploadListener() {
			@Override
			public void onBlobUploadComplete(BlobUploadListener.BlobUploadRecord blobUploadRecord) {
				container.record = blobUploadRecord;
				latch.countDown();
			}

			@Override
			public void onBlobUploadFailed(LongdanException error) {
				container.exception = error;
				latch.countDown();
			}

		});

        try {
			latch.await();
		} catch (InterruptedException e) {
			container.exception = new LongdanClientException(e, false);
		}
        
        if (container.exception != null) {
        	throw container.exception;
        }
        
        return container.record;
	}
	
	public void performUpload(PendingBlobUploadRequest request, LongdanBlobUploadListener listener) {
        BlobUploadTask task = new BlobUploadTask(request, listener);
        submitJob(task);
	}

	class BlobUploadTask implements Runnable {
		final PendingBlobUploadRequest request;
		final LongdanBlobUploadListener listener;

		public BlobUploadTask(PendingBlobUploadRequest request, LongdanBlobUploadListener listener) {
			this.request = request;
			this.listener = listener;
		}

		/**
		 * The begin notification precedes the upload, and the listener hears of success before the
		 * transfer-complete notification. An IOException is wrapped as a network exception and a
		 * RuntimeException as a client exception, so for these three kinds of failure the listener
		 * is always called.
		 */
		@Override
		public void run() {
			try {
                client.Messaging.notification.notifyBlobTransferBegin(request.blobHash);
				BlobUploadListener.BlobUploadRecord res = uploadBlob();
				notifyComplete(res);
                client.Messaging.notification.notifyBlobTransferComplete(request.blobHash);
			} catch(LongdanException err) {
				notifyFailed(err);
                client.Messaging.notification.notifyBlobTransferFailed(request.blobHash);

			} catch(IOException err) {
				notifyFailed(new LongdanNetworkException(err));
                client.Messaging.notification.notifyBlobTransferFailed(request.blobHash);
			} catch(RuntimeException err) {
				notifyFailed(new LongdanClientException(err, false));
                client.Messaging.notification.notifyBlobTransferFailed(request.blobHash);
			}
		}

		/**
		 * Returns null when the ticket is neither alreadyUploaded nor has an uploadUrl, and run
		 * passes that null to onBlobUploadComplete.
		 */
		BlobUploadListener.BlobUploadRecord uploadBlob() throws IOException, LongdanException {
			PendingBlobUploadRequest upload = request;
			File f = client.Blob.getStoragePathForBlobWithHash(upload.blobHash);
			// A missing file fails before any network call, with the hash shown in hex.
			if(!f.isFile()) {
				throw new LongdanClientException(new FileNotFoundException(String.format("Blob not found on disk %s", OmletModel.Blobs.bytesToHex(upload.blobHash))));
			}
			long blobSize = f.length();

			byte[] blobHash = upload.blobHash;

			long encryptedSize = blobSize;

			Cipher encrypter = null;
			Key encryptionKey = null;
			AlgorithmParameterSpec paramSpec = null;

			// Inside this method, request means this ticket request and shadows the task's field,
			// so the body below reaches the task's request through BlobUploadTask.this.
			LongdanMessages.BlobUploadTicketRequest request = new LongdanMessages.BlobUploadTicketRequest();
			// A feed's account takes precedence, and without a feed the signed-in account is used.
			request.account = upload.feed != null ? upload.feed.account : client.Auth.getAccount();

			request.metadata = new LongdanMessages.BlobMetadata();
			request.metadata.hash = blobHash;
			request.metadata.mimeType = upload.mimeType;
			// contentLength reports this same on-disk length, so the streamed bytes must match the
			// file's size.
			request.metadata.size = encryptedSize;
			
			LongdanMessages.BlobUploadTicketResponse response = client.msgClient().callSynchronous(request, LongdanMessages.BlobUploadTicketResponse.class);
			if(response.ticket.alreadyUploaded) {
				final BlobUploadListener.BlobUploadRecord record = new BlobUploadListener.BlobUploadRecord();
				record.blobLinkString = response.ticket.blobLinkString;
				if(encrypter != null) {
					record.decryptedHash = upload.blobHash;
				}
				return record;
			} else if(response.ticket.uploadUrl != null) {
				InputStream srcBlob = new FileInputStream(f);
				final InputStream source;
				if(encrypter != null) {
					try {
						encrypter.init(Cipher.ENCRYPT_MODE, encryptionKey, paramSpec);
					} catch (Exception e) {
						throw new IllegalStateException("Used the key once, but then it broke.");
					}
					source = new CipherInputStream(srcBlob, encrypter); 
				} else {
					source = srcBlob;
				}

				Request.Builder httpRequest = new Request.Builder();
				if(response.ticket.headers != null) {
					for(Map.Entry<String, String> kvp : response.ticket.headers.entrySet()) {
						httpRequest.addHeader(kvp.getKey(), kvp.getValue());
					}
				}

				RequestBody body = new RequestBody() {
					@Override
					public MediaType contentType() {
						return request.metadata.mimeType == null ? null : MediaType.parse(request.metadata.mimeType);
					}

					@Override
					public long contentLength() {
						return request.metadata.size;
					}

					@Override
					public void writeTo(BufferedSink sink) throws IOException {
						// A report is sent when the sent fraction has grown by more than 0.25%
						// since the last one, or on every chunk once past 99.5%. For 4,194,304
						// bytes read in full 8192-byte chunks, each chunk adds about 0.195%. The
						// first chunk is skipped and the second (0.39%) is reported, so roughly
						// every other chunk notifies.
						byte[] buf = new byte[8192];
						int len = 0;
						int total = 0;
						float lastPercent = 0.0f;
						float updateThresholdPercent = 0.0025f;
						long totalSize = request.metadata.size;
						while((len = source.read(buf)) > 0) {
							sink.write(buf, 0, len);
							total += len;
							float percentSent = (float)total / (float)totalSize;
							if(percentSent > 0.995f || percentSent - lastPercent > updateThresholdPercent) {
								lastPercent = percentSent;
								client.Messaging.notification.notifyBlobTransferProgress(BlobUploadTask.this.request.blobHash, total, totalSize);
							}
						}
					}
				};

				httpRequest.url(response.ticket.uploadUrl).put(body);

				OkHttpClient httpClient = new OkHttpClient();
				
				Response result;
				try {
					result = httpClient.newCall(httpRequest.build()).execute();
				} finally {
					source.close();
				}
				result.body().close();
				// Only exactly 200 is success; any other code, including another 2xx, throws
				// before verification.
				if(result.code() != 200) {
					String errorMessage = result.code() + " (" + result.message() + ")";
					if (Logger.level <= 3) {
						Logger.debug(logTag, "Finished upload with status="+errorMessage);
					}
					throw new LongdanNetworkException(errorMessage);
				}
				
				// The ticket goes back for verification, and the server's returned value, turned
				// into a string, becomes the blob link.
				LongdanMessages.VerifyBlobUploadRequest commitReq = new LongdanMessages.VerifyBlobUploadRequest();
				commitReq.ticket = response.ticket;
				LongdanMessages.ValueResponse commitResp = client.msgClient().callSynchronous(commitReq, LongdanMessages.ValueResponse.class);
				String link = commitResp.value.toString();

				final BlobUploadListener.BlobUploadRecord record = new BlobUploadListener.BlobUploadRecord();
				record.blobLinkString = link;
				if(encrypter != null) {
					record.decryptedHash = upload.blobHash;
				}
				return record;
			}

			return null;
		}

		/**
		 * Both notify methods ignore a null listener, so performUpload accepts none.
		 */
		void notifyComplete(BlobUploadListener.BlobUploadRecord res) {
			if(listener != null) listener.onBlobUploadComplete(res);
		}

		void notifyFailed(LongdanException err) {
			if(listener != null) listener.onBlobUploadFailed(err);
		}
	}
}
