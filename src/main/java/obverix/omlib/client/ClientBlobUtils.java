/*
 * Stores, finds, registers, downloads and uploads blobs that are keyed by hash for a
 * LongdanClient. Local blobs live in a blobs folder under the platform data path, split into
 * subfolders by the first two hex digits of the hash; saveAndHashBlob fills it by streaming to a
 * randomly named temporary file, hashing with MD5 and then renaming. ensureBlobSource creates or
 * refreshes blob and source rows in the SQLite helper, and the link-based download runs it on the
 * database thread before asking the downloader. Uploads either become durable jobs or run through
 * uploadBlobWithProgress, which gets an upload ticket, PUTs the bytes with OkHttp whole or in 5 MB
 * parts, and verifies the ticket to get the blob link.
 */
package obverix.omlib.client;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.nio.channels.Channels;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMBlob;
import obverix.omlib.db.entity.OMBlobSource;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.jobs.BaseJobWithBlob;
import obverix.omlib.jobs.BlobUploadJobHandler;
import obverix.omlib.jobs.DirectBlobUploadJobHandler;
import obverix.omlib.model.OmletModel;
import obverix.util.cancel.BlobListener;
import obverix.imaging.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class ClientBlobUtils {
    private static final String TAG = "ClientBlobUtils";
	/**
	 * Owning client; every download, database, job and message call in this class goes through it.
	 */
	final LongdanClient client;
    /**
     * 5,242,880 bytes. It is both the size limit for the single-request upload and the size of
     * each part in the multipart upload.
     */
    public static final long FIVE_MB = 5 * 1024 * 1024;
    // blobs in this category are uploaded inline when sent to a feed
    public static String THUMBNAIL_CATEGORY = "thumbnails";

	ClientBlobUtils(LongdanClient longdan) {
		client = longdan;
	}

    /**
     * Synchronous variant: blocks in the downloader's fetchBlob and returns the local file, or
     * lets its LongdanException propagate.
     */
    public File getBlobForHashAndWait(byte[] theHash,
                                      boolean decrypt, int retrievalAttempts, BlobListener blobListener) throws LongdanException {
        return client.getBlobDownloader().fetchBlob(theHash, decrypt, retrievalAttempts, blobListener);
    }

	/**
	 * Asynchronous variant: hands the request to the downloader, and the result arrives through
	 * finalListener.
	 */
	public void getBlobForHash(byte[] theHash,
			boolean decrypt, final LongdanBlobDownloadListener finalListener, BlobListener blobListener) {
        client.getBlobDownloader().requestBlob(theHash, decrypt, finalListener, blobListener);
	}

	public void getBlobForLink(final String link, final boolean decrypt, final BlobDownloadListener listener, final BlobListener blobListener) {
        final byte[] hash = hashFromLongdanUrl(link);
	    if (hash != null) {
	        client.runOnDbThread(new DatabaseRunnable() {
	            @Override
	            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                    // Registers the link as a source with timestamp 0 before the download is
                    // requested. With 0, ensureBlobSource never overwrites an existing source row,
                    // because an update needs a newer timestamp.
                    client.Blob.ensureBlobSource(helper, postCommit, hash, link, 0, null, null,
                            null, null, null);

                    client.Blob.getBlobForHash(hash, decrypt, listener, blobListener);
	            }
	        });
	    }
	}
	
	public File getBlobRootDir() {
        return new File(client.getPlatformConfiguration().dataPath, "blobs");
    }
	
	public File getStoragePathForBlobWithHash(byte[] blobHash) {
	    String hashStr = OmletModel.Blobs.bytesToHex(blobHash);

	    // Shards blobs by the first two hex characters: a hash whose hex form starts with "a1" is
	    // stored as blobs/a1/<full hex>.dat.
	    File folder = new File(getBlobRootDir(), hashStr.substring(0, 2));
        return  new File(folder, 
	    			String.format("%s.dat", hashStr));    	
    }
	
	/**
	 * Same shard folder as the final .dat path, but with a .tmp suffix, so the temporary file sits
	 * next to the file it will become.
	 */
	File getTmpPathForBlobWithHash(byte[] blobHash) {
	    String hashStr = OmletModel.Blobs.bytesToHex(blobHash);
	    File folder = new File(getBlobRootDir(), hashStr.substring(0, 2));
        return  new File(folder, 
	    			String.format("%s.tmp", hashStr));
    }
	
	/**
	 * Names a scratch file with 64 random hex characters in blobs/tmp. Its hash is unknown until
	 * the content has been written. The folder is not created here; saveAndHashBlob creates it.
	 */
	private File newRandomTmpBlobFile() {
	    byte[] rnd = new byte[32];
	    new Random().nextBytes(rnd);
	    String hashStr = OmletModel.Blobs.bytesToHex(rnd);
	    File folder = new File(getBlobRootDir(), "tmp");
	    return new File(folder,
                String.format("%s.dat", hashStr));
	}
	
	/**
	 * Calls mkdirs on every call, so the returned folder exists (when creation succeeds) even if
	 * something removed it before.
	 */
	public File getTmpDir() {
        File result = new File(getBlobRootDir(), "tmp");
        result.mkdirs();
        return result;
	}
	
	/**
	 * Queues a durable upload addressed to explicit sender and recipient identities instead of a
	 * feed. A missing hash fails at once with IllegalArgumentException, before any job is
	 * scheduled.
	 */
	public void ensureBlobSentDirect(LDObjects.BlobReferenceObj ref, LongdanMessages.IdentityProvider from,
	        List<LongdanMessages.IdentityProvider> to, String feedName) {
	    if (ref.Hash == null) {
	        throw new IllegalArgumentException("blobHash");
	    }
	    LongdanBlobUploadProcessor.PendingBlobUploadRequest pendingRequest = new LongdanBlobUploadProcessor.PendingBlobUploadRequest();
	    pendingRequest.blobHash = ref.Hash;
	    pendingRequest.sender = from;
	    pendingRequest.recipients = to;
	    pendingRequest.feedKind = feedName;
	    pendingRequest.mimeType = ref.MimeType;
	    pendingRequest.category = ref.Category;
	    pendingRequest.pushType = ref.PushType;
        // A null NoBackup flag on the reference counts as false.
        pendingRequest.noBackup = ref.NoBackup == null ? false : ref.NoBackup;
	    DirectBlobUploadJobHandler handler = new DirectBlobUploadJobHandler(client, pendingRequest);
	    client.getDurableJobProcessor().scheduleJob(handler);
	}

	public void ensureBlobSentToFeed(LDObjects.BlobReferenceObj ref, LongdanMessages.SecureBlob feed, Long referenceObjId) {
	    ensureBlobSentToFeed(ref, feed, null, referenceObjId);
	}
	
    /**
     * Queues a durable feed upload. referrer becomes the handler's postJob and referenceObjId is
     * passed along unchanged.
     */
    public void ensureBlobSentToFeed(LDObjects.BlobReferenceObj ref, LongdanMessages.SecureBlob feed,
            BaseJobWithBlob referrer, Long referenceObjId) {
        if (ref.Hash == null) {
            throw new IllegalArgumentException("blobHash");
        }
        LongdanBlobUploadProcessor.PendingBlobUploadRequest pendingRequest = new LongdanBlobUploadProcessor.PendingBlobUploadRequest();
        pendingRequest.blobHash = ref.Hash;
        pendingRequest.feed = feed;
        pendingRequest.mimeType = ref.MimeType;
        pendingRequest.category = ref.Category;
        pendingRequest.pushType = ref.PushType;
        pendingRequest.noBackup = ref.NoBackup == null ? false : ref.NoBackup;
        BlobUploadJobHandler handler = new BlobUploadJobHandler();
        handler.referenceObjId = referenceObjId;
        handler.postJob = referrer;
        handler.request = pendingRequest;
        handler.inline = THUMBNAIL_CATEGORY.equals(ref.Category) && pendingRequest.feed != null;
        client.getDurableJobProcessor().scheduleJob(handler);
    }
	
	/**
	 * Blocking upload of a local file. It returns the record holding the server link, or null when
	 * the ticket gives neither a link nor an upload URL.
	 */
	public BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(File file, LongdanMessages.SecureBlob blobDestination,
			final BlobUploadListener listener, String category, BlobListener blobListener)
			throws IOException, NoSuchAlgorithmException, LongdanException {
		if(!file.isFile()) {
			throw new FileNotFoundException();
		}
        // Raises the message client's interest count for the whole upload. The finally block
        // lowers it again on every exit path, including exceptions.
        client.msgClient().incrementInterest();
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "r");
            long fileLength = f.length();
            BlobUploadListener.BlobUploadRecord record;
            // Strictly greater: a file of exactly 5,242,880 bytes still goes through the
            // single-request path.
            if (fileLength > FIVE_MB) {
                record = uploadLargeBlob(f, fileLength, blobDestination, listener, category, blobListener);
            } else {
                record = uploadSmallBlob(f, fileLength, blobDestination, listener, category, blobListener);
            }
            return record;
        } finally {
        	client.msgClient().decrementInterest();
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {}
            }
        }
    }
	
	/**
	 * Single-request upload: hashes the whole file with MD5, asks for a ticket, then PUTs the file
	 * unless the server reports it as already uploaded.
	 */
	private BlobUploadListener.BlobUploadRecord uploadSmallBlob(RandomAccessFile f, long fileLength, LongdanMessages.SecureBlob blobDestination,
			final BlobUploadListener listener, String category, BlobListener blobListener) throws IOException, NoSuchAlgorithmException, LongdanException {
	    final AtomicLong completedBytes = new AtomicLong(0);
        MessageDigest md = MessageDigest.getInstance("md5");
        {
            int count;
            byte[] buf = new byte[2048];
            while ((count = f.read(buf, 0, buf.length)) > 0) {
                md.update(buf, 0, count);
            }
        }
        // Rewinds the file after hashing, since the ticket request only carries the digest.
        f.seek(0);
        LongdanMessages.BlobUploadTicketRequest req = new LongdanMessages.BlobUploadTicketRequest();
        req.account = (blobDestination != null)
                ? blobDestination.account
                : client.Auth.getAccount();
        req.metadata = new LongdanMessages.BlobMetadata();
        req.metadata.hash = md.digest();
        // The category argument is what is sent as the blob's MIME type.
        req.metadata.mimeType = category;
        req.metadata.size = fileLength;
        LongdanMessages.BlobUploadTicketResponse res = client.msgClient().callSynchronous(req, LongdanMessages.BlobUploadTicketResponse.class);
        BlobUploadListener.BlobUploadRecord record = null;
        // Deduplication: if the server already has this hash, progress jumps to 1 and the returned
        // link is used without uploading.
        if (res.ticket.alreadyUploaded) {
            listener.onPartUploaded(1f);
            record = new BlobUploadListener.BlobUploadRecord();
            record.blobLinkString = res.ticket.blobLinkString;
        } else if (res.ticket.uploadUrl != null) {
            boolean uploadSuccess;
            // Each attempt resets progress and rewinds the file, so the PUT body always starts at
            // byte 0. The loop ends only when uploadBlobPart succeeds, or when it throws because
            // the listener declined a retry.
            do {
                completedBytes.set(0);
                f.seek(0);
                uploadSuccess = uploadBlobPart(Channels.newInputStream(f.getChannel()),
                        category, res.ticket, listener, fileLength, completedBytes, blobListener);
            } while (!uploadSuccess);
            LongdanMessages.VerifyBlobUploadRequest fin = new LongdanMessages.VerifyBlobUploadRequest();
            fin.ticket = res.ticket;
            // Verifying the ticket completes the upload; the server's response value, converted to
            // a string, becomes the blob link.
            LongdanMessages.ValueResponse fRes = client.msgClient().callSynchronous(fin, LongdanMessages.ValueResponse.class, true);
            String url = fRes.value.toString();
            record = new BlobUploadListener.BlobUploadRecord();
            record.blobLinkString = url;
        }
		return record;
    }
	
	/**
	 * Multipart upload. It first describes each 5 MB part by its SHA-256 and size, gets one main
	 * ticket plus one ticket per part, uploads the parts that are still missing, and verifies the
	 * main ticket with the collected ETags.
	 */
	private BlobUploadListener.BlobUploadRecord uploadLargeBlob(RandomAccessFile f, long fileLength, LongdanMessages.SecureBlob blobDestination,
    final BlobUploadListener listener, String category, BlobListener blobListener)
    throws IOException, NoSuchAlgorithmException, LongdanException {
	    final AtomicLong completedBytes = new AtomicLong(0);
	    LongdanMessages.MultipartBlobUploadTicketRequest req = new LongdanMessages.MultipartBlobUploadTicketRequest();
	    req.account = (blobDestination != null)
	            ? blobDestination.account
	            : client.Auth.getAccount();
	    req.metadata = new LongdanMessages.BlobMetadata();
	    req.metadata.mimeType = category;
	    req.metadata.size = fileLength;
	    
        req.parts = new ArrayList<LongdanMessages.BlobMetadata>();
        {
            MessageDigest partSha256 = MessageDigest.getInstance("SHA-256");
            MessageDigest partMd5 = MessageDigest.getInstance("MD5");
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Part boundaries for a 12,582,912-byte file: i=0 covers 0..5,242,880, i=1 covers
            // 5,242,880..10,485,760, and i=2 covers 10,485,760..12,582,912 (2,097,152 bytes). At
            // i=3 the start, 15,728,640, is not below the length, so there are three parts.
            for (int i = 0; i * FIVE_MB < fileLength; i++) {
                int partStart = (int) (i * FIVE_MB);
                int partEnd = (int) Math.min(partStart + FIVE_MB, fileLength);
                int partLength = partEnd - partStart;
                int count;
                f.seek(partStart);
                byte[] buf = new byte[8192];
                // Reads are capped at the bytes left in the current part, so the loop stops at
                // partEnd and does not spill into the next part.
                while ((count = f.read(buf, 0, Math.min(buf.length, partEnd - partStart))) > 0) {
                    partMd5.update(buf, 0, count);
                    partSha256.update(buf, 0, count);
                    partStart += count;
                }
                // digest() also resets partMd5 and partSha256, so the same instances can serve the
                // next part. The whole-blob hash is the MD5 of the parts' MD5 digests joined in
                // order, not the MD5 of the raw file.
                md.update(partMd5.digest());

                LongdanMessages.BlobMetadata part = new LongdanMessages.BlobMetadata();
                part.hash = partSha256.digest();
                part.size = partLength;
                part.mimeType = null;
                req.parts.add(part);
            }
            req.metadata.hash = md.digest();
        }
        
        LongdanMessages.MultipartBlobUploadTicketResponse mres = client.msgClient().callSynchronous(req, LongdanMessages.MultipartBlobUploadTicketResponse.class);
        if (Logger.level <= 3) {
            Logger.debug(TAG, "response: " + mres);
        }
        // Ticket 0 is the main ticket for the whole blob; part i uses ticket i + 1, so three parts
        // need four tickets.
        LongdanMessages.BlobUploadTicket res = mres.tickets.get(0);
        BlobUploadListener.BlobUploadRecord record = null;
        // Skips all part uploads when the server already holds the blob and returns its link. If
        // neither this case nor multiple tickets apply, the method returns null.
        if (res.alreadyUploaded && res.blobLinkString != null) {
            listener.onPartUploaded(1f);
            record = new BlobUploadListener.BlobUploadRecord();
            record.blobLinkString = res.blobLinkString;
        } else if (mres.tickets.size() > 1) {
            List<String> etags = new ArrayList<String>();
            for (int i = 0; i * FIVE_MB < fileLength; i++) {
                int partStart = (int) (i * FIVE_MB);
                int partEnd = (int) Math.min(partStart + FIVE_MB, fileLength);
                int partLength = partEnd - partStart;
                f.seek(partStart);
                
                LongdanMessages.BlobUploadTicket uploadUrl = mres.tickets.get(i + 1);
                // Parts the server already has count toward progress without being sent, and they
                // add no ETag.
                if (uploadUrl.alreadyUploaded) {
                    completedBytes.getAndAdd(partEnd - partStart);
                    listener.onPartUploaded((completedBytes.get() / (float) fileLength));
                    continue;
                }
                
                // Saves progress before the attempt. On a retryable failure progress rolls back,
                // and i-- makes the loop seek to the same part again.
                long knownUploaded = completedBytes.get();
                boolean uploadSuccess = uploadBlobPartWithEtag(Channels.newInputStream(f.getChannel()),
                        category, uploadUrl, etags, listener, partLength, fileLength, completedBytes, blobListener);
                if (!uploadSuccess) {
                    completedBytes.set(knownUploaded);
                    i--;
                }
            }
            
            // ETags are stored in the main ticket's headers as part1, part2, … in the order they
            // were collected, and the ticket is then verified to get the final link.
            int i = 1;
            for (String etag : etags) {
                res.headers.put("part" + (i++), etag);
            }
            LongdanMessages.VerifyBlobUploadRequest fin = new LongdanMessages.VerifyBlobUploadRequest();
            fin.ticket = res;
            LongdanMessages.ValueResponse fRes = client.msgClient().callSynchronous(fin, LongdanMessages.ValueResponse.class, true);
            String url = fRes.value.toString();
            record = new BlobUploadListener.BlobUploadRecord();
            record.blobLinkString = url;
        }
        return record;
    }

    /**
     * Uploads the blob part. Returns true if it was uploaded or false
     * otherwise.
     */
    private boolean uploadBlobPart(final InputStream in, final String contentType,
            final LongdanMessages.BlobUploadTicket target, final BlobUploadListener listener,
            final long fileLength, final AtomicLong completedBytes,
            BlobListener blobListener) throws LongdanNetworkException {
        // A null tracker is replaced with a fresh BlobListener, so the per-chunk cancellation
        // check always has an object to call.
        if (blobListener == null) {
            blobListener = new BlobListener();
        }
        final BlobListener tracker = blobListener;
        try {
            Request.Builder builder = new Request.Builder();
            if (target.headers != null) {
                for (Map.Entry<String,String> entry : target.headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            RequestBody rb = new RequestBody() {
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Streams the rest of the input in chunks of up to 8 KB. Each chunk is flushed
                    // before progress is counted, so the fraction reported to the listener follows
                    // bytes handed to the sink.
                    int offset = 0;
                    byte[] buffer = new byte[8192];
                    while ((offset = in.read(buffer)) > 0) {
                        sink.write(buffer, 0, offset);
                        sink.flush();
                        completedBytes.getAndAdd(offset);
                        listener.onPartUploaded(completedBytes.get() / (float) fileLength);
                        tracker.checkCancelled();
                    }
                }

                @Override
                public MediaType contentType() {
                    return contentType == null ? null : MediaType.parse(contentType);
                }

                @Override
                public long contentLength() {
                    // The declared length is the whole file, so the caller must pass a stream
                    // positioned at byte 0.
                    return fileLength;
                }
            };
            builder.url(target.uploadUrl).put(rb);

            Request request = builder.build();
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                // Any status other than 200 is turned into an IOException so that it takes the
                // same retry path as a network error below.
                if (response.code() != 200) {
                    Logger.error(TAG, "Failed part upload with status=" + response.code() + " (" + response.message() + ")");
                    throw new IOException("Got response code: " + response.code() + " temporary error");
                }
            } finally {
                response.close();
            }
        } catch(MalformedURLException mue) {
            listener.onPermanentFailure(new LongdanPermanentException(mue));
            throw new LongdanNetworkException(mue);
        } catch (IOException ioe) {
            Logger.error(TAG, "IOException", ioe);
            // Returns false only when the listener accepts a retry; the caller's loop then repeats
            // the whole PUT.
            if (listener.onRetryableError(new LongdanNetworkException(ioe))) {
                return false;
            } else {
                throw new LongdanNetworkException(ioe);
            }
        }
        return true;
    }

    /**
     * Uploads the blob part. Returns true if it was uploaded or false
     * otherwise.
     */
    private boolean uploadBlobPartWithEtag(final InputStream in, final String contentType,
            final LongdanMessages.BlobUploadTicket target, final List<String> etags,
            final BlobUploadListener listener, final long partLength,
            final long fileLength, final AtomicLong completedBytes,
            BlobListener blobListener) throws LongdanNetworkException {
        if (blobListener == null) {
            blobListener = new BlobListener();
        }
        final BlobListener tracker = blobListener;
        try {
            Request.Builder builder = new Request.Builder();
            if (target.headers != null) {
                for (Map.Entry<String,String> entry : target.headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            RequestBody rb = new RequestBody() {
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The input is a stream over the whole file channel that starts at the part's
                    // offset. readLength shrinks to 0 once partLength bytes are sent, which ends
                    // the loop at the part boundary: for a 2,097,152-byte last part the final read
                    // asks for up to 8,192 bytes and the next asks for 0.
                    int partOffset = 0;
                    byte[] buffer = new byte[8192];
                    int count;
                    int readLength = Math.min(buffer.length, (int) partLength - partOffset);
                    while ((count = in.read(buffer, 0, readLength)) > 0) {
                        sink.write(buffer, 0, count);
                        sink.flush();
                        completedBytes.getAndAdd(count);
                        partOffset += count;
                        listener.onPartUploaded(completedBytes.get() / (float) fileLength);
                        tracker.checkCancelled();
                        readLength = Math.min(buffer.length, (int) partLength - partOffset);
                    }
                }

                @Override
                public MediaType contentType() {
                    return contentType == null ? null : MediaType.parse(contentType);
                }

                @Override
                public long contentLength() {
                    // The declared length is only this part, matching the bytes writeTo sends.
                    return partLength;
                }
            };
            builder.url(target.uploadUrl).put(rb);

            Request request = builder.build();
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                if (response.code() != 200) {
                    Logger.error(TAG, "Failed part upload with status=" + response.code() + " (" + response.message() + ")");
                    throw new IOException("Got response code: " + response.code() + " temporary error");
                }
                String etagHeader = response.header("ETag");
                // Removes the first and last characters of the header, the surrounding quotes: a
                // header value "abc" in quotes becomes abc.
                String etag = etagHeader.substring(1, etagHeader.length() - 1);
                Logger.debug(TAG, "got etag: " + etag);
                // The ETag is added only after a 200 response, so failed attempts never leave
                // entries in the shared list.
                etags.add(etag);
            } finally {
                response.close();
            }
        } catch (IOException ioe) {
            Logger.error(TAG, "IOException", ioe);
            if (listener.onRetryableError(new LongdanNetworkException(ioe))) {
                return false;
            } else {
                throw new LongdanNetworkException(ioe);
            }
        }
        return true;
    }

	public byte[] ensurePermanentBlobSource(OMSQLiteHelper db, PostCommit postCommit,
			String longdanUrl, byte[] blobHash, String mimeType, Long length) {
		byte[] hash = hashFromLongdanUrl(longdanUrl);
        long timestamp = System.currentTimeMillis();
		if (blobHash != null) {
            ensureBlobSource(db, postCommit, blobHash, longdanUrl, timestamp, mimeType, null,
                    length, true, null);
		} else {
	        ensureBlobSource(db, postCommit, hash,
                    longdanUrl, timestamp, mimeType, null, length, false, null);
		}
		return hash;
	}

    /**
     * Upserts a blob row keyed by hash and a source row keyed by the source string.
     */
    public void ensureBlobSource(OMSQLiteHelper db, PostCommit postCommit,
            byte[] hash, String source, long timestamp, String mimeType, String category, Long length, Boolean encrypted, Long feedId) {
        OMBlobSource blobSource = null;
        OMBlob blob = db.getObjectByKey(OMBlob.class, hash);
        // A new blob row gets the given length; an existing row keeps its stored size. The source
        // lookup happens only when the blob row already existed.
        if (blob == null) {
            blob = new OMBlob();
            blob.blobHash = hash;
            blob.size = length;
            db.insertObject(blob);
        } else {
            blobSource = db.getObjectByKey(OMBlobSource.class, source);
        }
        if (blobSource == null) {
            blobSource = new OMBlobSource();
            blobSource.blobId = blob.id;
            blobSource.timestamp = timestamp;
            blobSource.category = category;
            blobSource.mimeType = mimeType;
            blobSource.feedId = feedId;
            blobSource.encrypted = encrypted;
            blobSource.source = source;
            db.insertObject(blobSource);
        } else if (timestamp > blobSource.timestamp) {
            blobSource.blobId = blob.id;
            blobSource.timestamp = timestamp;
            blobSource.category = category;
            blobSource.mimeType = mimeType;
            blobSource.feedId = feedId;
            blobSource.encrypted = encrypted;
            blobSource.source = source;
            db.updateObject(blobSource);
        }
    }

    
    /**
     * SneakyThrows lets the IOExceptions below escape even though the method declares none.
     */
    @SneakyThrows
    public LDObjects.BlobReferenceObj saveAndHashBlob(InputStream in) {
        // Content is written under a random name first, because the file's final path depends on a
        // hash that is known only after the last byte is read.
        File tmpDest = newRandomTmpBlobFile();
        tmpDest.getParentFile().mkdirs();
        FileOutputStream fos = null;
        long total = 0;
        byte[] hash;
        try {
            fos = new FileOutputStream(tmpDest);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            MessageDigest md = MessageDigest.getInstance("MD5");
            int count;
            byte[] buf = new byte[4096];
            while ((count = in.read(buf)) > 0) {
                md.update(buf, 0, count);
                bos.write(buf, 0, count);
                total += count;
            }
            // Flushes the buffer before fos is closed in the finally block. Closing only the
            // underlying stream would not write data still held in the buffered stream.
            bos.flush();
            hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 not available on this platform", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
            // The caller's input stream is closed here on every path, so callers must not use it
            // afterwards.
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }

        File finalDst = getStoragePathForBlobWithHash(hash);
        finalDst.getParentFile().mkdirs();
        // Renaming moves the finished file to its hash-named path. Source is set to that file's
        // file: URI and Length to the number of bytes read.
        if (tmpDest.renameTo(finalDst)) {
            LDObjects.BlobReferenceObj result = new LDObjects.BlobReferenceObj();
            result.Hash = hash;
            result.Source = finalDst.toURI().toString();
            result.Length = total;
            return result;
        } else {
            throw new IOException("Failed to rename file");
        }
    }

    public static byte[] hashFromLongdanUrl(String key) {
    	if (key == null) {
    	    return null;
    	}
        if (key.startsWith("hosted://")) {
            return decodeUrlSafeBase64(key.substring(key.lastIndexOf("#") + 1));
        } else if (key.startsWith("longdan://")) {
            // Turns the URL-encoded "%3D" back into '=' padding before decoding. Decode errors
            // become a logged null here, while errors in the hosted branch are not caught.
            key = key.substring(key.lastIndexOf("/") + 1).replace("%3D", "=");
            try {
                return decodeUrlSafeBase64(key);
            } catch (Exception e) {
                Logger.error("Omlib", key + " is bad base64!", e);
                return null;
            }
		}
		return null;
    }
    /**
     * Maps the URL-safe characters '_' and '-' back to '/' and '+', and '.' back to '=' padding,
     * then decodes as standard Base64 without line wrapping.
     */
    static byte[] decodeUrlSafeBase64(String b64) {
    	if (b64 == null) return null;
    	return Base64.decode(
				b64.replace('_', '/')
			       .replace('-', '+')
			       .replace('.', '='), Base64.NO_WRAP);
    }

}
