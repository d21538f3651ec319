/*
 * Stores durable jobs in the "durableJob" table and runs them on a four-thread scheduled executor,
 * one job at a time for each slice. Scheduling runs on the database thread, writes the handler as
 * JSON and appends it to an in-memory queue keyed by the handler's slice. The first job put into
 * an empty slice submits a JobRunner, which runs the queue head and then, back on the database
 * thread, deletes the row or keeps it and retries with a doubling delay. The slices map is locked
 * on itself, and each PendingJob's state is locked on that job. Runners block until loadingTask,
 * launched by start, has reloaded stored jobs.
 */
package obverix.omlib.client;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import obverix.imaging.Logger;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMDurableJob;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.SafeRunnable;
import obverix.omlib.jobs.AwaitableDurableJobHandler;
import obverix.omlib.jobs.BlobUploadJobHandler;
import obverix.omlib.jobs.ContactProfileRefreshJobHandler;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.DirectBlobUploadJobHandler;
import obverix.omlib.jobs.DirectMessageOverwriteJobHandler;
import obverix.omlib.jobs.GcmRegistrationJobHandler;
import obverix.omlib.jobs.LikeMessageOverwriteJobHandler;
import obverix.omlib.jobs.MessageOverwriteJobHandler;
import obverix.omlib.jobs.PushRegistrationJobHandler;
import obverix.omlib.jobs.RefreshPersonalProfileJobHandler;
import obverix.omlib.jobs.SetUserProfileNameJobHandler;
import obverix.omlib.jobs.StoreItemRefreshJobHandler;
import obverix.omlib.jobs.UploadFeedProfilePictureJob;
import obverix.omlib.jobs.UploadUserProfilePictureJob;
import obverix.serialization.Json;

/**
 * Persists durable jobs in the database and runs them in per-slice queues,
 * retrying temporary failures with a growing delay.
 */
public class LongdanDurableJobProcessor {
	private final LongdanClient client;
	private final ScheduledExecutorService executor;
	/**
	 * Set only in loadingTask's finally block. JobRunner reads it without a lock first, then
	 * checks it again while holding the processor's monitor.
	 */
	private boolean loaded;
	
	/**
	 * Maps a slice id to its queue, and only the head of each queue is run. All access is
	 * synchronized on this map, and finish removes queues once they are empty.
	 */
	final Map<Long,LinkedList<PendingJob>> slices = new HashMap<Long,LinkedList<PendingJob>>();

	public LongdanDurableJobProcessor(LongdanClient client) {
		this.client = client;
		// Four threads let up to four slices run at once. Inside a slice, the state check in
		// JobRunner.run stops a second runner from running the same head.
		executor = Executors.newScheduledThreadPool(4);
	}
	
	Runnable loadingTask = new Runnable() {
		@Override
		public void run() {
			try {
				OMSQLiteHelper helper = client.getDbHelper();
				SQLiteDatabase database = helper.getReadableDatabase();
				// Rows are read in ascending _id order, so reconstituted jobs go back into their
				// slices in that order.
				Cursor cursor = database.query("durableJob", null, null, null, null, null, "_id asc");
				CursorReader<OMDurableJob> reader = helper.getCursorReader(OMDurableJob.class, cursor);
				int count = cursor.getCount();
				List<Long> jobIds = new ArrayList<Long>(count);
				List<DurableJobHandler> handlers = new ArrayList<DurableJobHandler>(count);
				// One entity is reused for every row. This works because the handler is parsed
				// from the request JSON and only the primitive id is kept.
				OMDurableJob job = new OMDurableJob();
				while (cursor.moveToNext()) {
					reader.readObject(cursor, job);
					try {
						DurableJobHandler handler = createHandler(job);
						// A handler that returns false is not queued here.
						if (handler.onReconstitutedRequest()) {
							jobIds.add(job.id);
							handlers.add(handler);
						}
					} catch (Exception e) {
						Logger.error("Omlib-jobs", "Failed to reconstitute job", e);
						// A row whose type is not registered, or whose JSON cannot be parsed, is
						// deleted so that it does not fail again on every start.
						helper.deleteObject(job);
					}
				}
				cursor.close();

				// Deliveries are registered before any job is enqueued, so they are in place
				// before a runner can complete one of these jobs.
				registerDeliveries(handlers);
				
				// now that we have deliveries registered, submit to thread pool
				for (int i = 0; i < jobIds.size(); i++) {
					long jobId = jobIds.get(i);
					DurableJobHandler handler = handlers.get(i);
					// enqueue drops ids that are already queued, so a row queued by another path
					// is not added twice.
					enqueue(handler, jobId, false);
				}
			} finally {
				// This is in finally so that runners waiting for the load are released even if
				// loading throws. Otherwise they would wait forever.
				synchronized (LongdanDurableJobProcessor.this) {
					loaded = true;
					LongdanDurableJobProcessor.this.notifyAll();
				}
			}
		}
	};
	
	public synchronized void start() {
		// The load runs on its own thread, not the pool, so it can finish even while all four pool
		// threads are blocked waiting for it.
		new Thread(loadingTask).start();
	}
	
	public synchronized void stop() {
		try {
			// Running jobs are interrupted and delayed retries are dropped. Their rows stay in the
			// table and are reloaded on the next start.
			executor.shutdownNow();
			executor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			// don't care.
		}
	}

	public void scheduleJob(final DurableJobHandler handler) {
		scheduleJob(handler, false);
	}

	public void scheduleJob(final DurableJobHandler handler, final boolean front) {
		// Returns before the job is stored. Persisting and queueing happen later on the database
		// thread.
		client.runOnDbThread(new DatabaseRunnable() {
			@Override
			public void run(OMSQLiteHelper helper, PostCommit postCommit) {
				scheduleFromDbThread(handler, front, helper, postCommit);
			}
		});
	}
	
	/**
	 * Must run on the database thread, since it uses helper and postCommit. A matching message job
	 * loses its row, its object gets messageStatus -1, and it leaves the queue. A matching blob
	 * upload job is only removed from its queue.
	 */
	public void cancelSendJobIfExists(OMSQLiteHelper helper, PostCommit postCommit, long localObjId) {
		synchronized (slices) {
			for (LinkedList<PendingJob> jobs: slices.values()) {
				for (Iterator<PendingJob> jIt = jobs.iterator(); jIt.hasNext();) {
					PendingJob job = jIt.next();
					if (job.handler instanceof MessageOverwriteJobHandler) {
						final MessageOverwriteJobHandler mojh = (MessageOverwriteJobHandler)job.handler;
						if (mojh.localObjId != null && mojh.localObjId.longValue() == localObjId) {
							helper.deleteObject(OMDurableJob.class, job.jobId);
							OMObject obj = helper.getObjectById(OMObject.class, localObjId);
							if (obj != null) {
								obj.messageStatus = -1;
								helper.updateObject(obj);
							}
							jIt.remove();
							Logger.debug("Omlib-jobs", "Send message job cancelled!");
						}
					}
					if (job.handler instanceof BlobUploadJobHandler) {
						final BlobUploadJobHandler ubjh = (BlobUploadJobHandler)job.handler;
						final Long referenceObjId = ubjh.referenceObjId;
						if (referenceObjId != null && referenceObjId.longValue() == localObjId) {
							jIt.remove();
							Logger.debug("Omlib-jobs", "blob upload job cancelled!");
						}
					}
				}
			}
		}
	}

	public void scheduleFromDbThread(DurableJobHandler handler, final OMSQLiteHelper helper, final PostCommit postCommit) {
		scheduleFromDbThread(handler, false, helper, postCommit);
	}

	/**
	 * If requestAboutToBeScheduled throws, nothing is stored or queued. The id read from job after
	 * insertObject is the one the job is queued under.
	 */
	public void scheduleFromDbThread(DurableJobHandler handler, final boolean front, final OMSQLiteHelper helper, final PostCommit postCommit) {
		try {
			handler.requestAboutToBeScheduled(client, helper, postCommit);
		} catch (Exception e) {
			Logger.warn("Omlib-jobs", "Failed to schedule job", e);
			return;
		}
		

		OMDurableJob job = new OMDurableJob();
		job.type = handler.getJobType();
		// This JSON is what createHandler parses back into a handler when the jobs are reloaded.
		job.request = Json.toJson(handler);
		helper.insertObject(job);
		enqueue(handler, job.id, front);
	}

	/**
	 * A runner is submitted only when this call creates the slice's queue. Example: jobs A and B
	 * on one slice. A creates the queue and starts a runner. B is only appended, and A's finish
	 * submits the runner for B.
	 */
	private void enqueue(DurableJobHandler handler, long jobId, boolean front) {
		PendingJob pendingJob = new PendingJob(handler, jobId);
		Long slice;
		boolean added = false;
		synchronized (slices) {
			slice = handler.getSlice();
			if (isQueued(jobId)) {
				return;
			}
			LinkedList<PendingJob> q = slices.get(slice);
			if (q == null || q.isEmpty()) {
				q = new LinkedList<PendingJob>();
				slices.put(slice, q);
				added = true;
			}
			// finish removes the running job with removeFirstOccurrence, not by position. A job
			// pushed in front of it is therefore kept and runs next.
			if (front) {
				q.addFirst(pendingJob);
			} else {
				q.addLast(pendingJob);
			}
		}
		if (added) {
			submitTask(new JobRunner(slice));
		}
	}
	
	/**
	 * Scans every queue, so the caller must already hold the slices lock.
	 */
	private boolean isQueued(long jobId) {
		for (LinkedList<PendingJob> q : slices.values()) {
			for (PendingJob p : q) {
				if (p.jobId == jobId) {
					return true;
				}
			}
		}
		return false;
	}

	private void submitTask(Runnable task) {
		try {
			// Once the executor has shut down, submission fails and is only logged. The job stays
			// queued with no runner.
			executor.submit(new SafeRunnable(task));
		} catch (Exception e) {
			Logger.warn("Omlib-jobs", "Executor not accepting job", e);
		}
	}
	
	private void scheduleAfter(JobRunner runner, int time, TimeUnit unit) {
		try {
			executor.schedule(new SafeRunnable(runner), time, unit);
		} catch (Exception e) {
			Logger.warn("Omlib-jobs", "Executor not accepting job", e);
		}
	}
	
	/**
	 * Only a Waiting head is restarted. Its delay resets to 2 seconds and a runner is submitted
	 * right away. The retry already scheduled still fires, and the state check in run makes it
	 * return if the job is Running or Done.
	 */
	public void restartJobSlice(long slice) {
		PendingJob restart = null;
		synchronized (slices) {
			LinkedList<PendingJob> q = slices.get(slice);
			if (q == null || q.size() == 0) {
				return;
			}
			restart = q.peek();
			if (restart.state == JobState.Waiting) {
				restart.state = JobState.Pending;
				restart.retryDelay = 2;
			} else {
				restart = null;
			}
		}
		if (restart != null) {
			submitTask(new JobRunner(slice));
		}
	}
	
	/**
	 * Runners are submitted after the lock is released, so no executor call is made while the
	 * slices map is locked.
	 */
	public void restartWaitingJobs() {
		Set<Long> restarts = new HashSet<Long>();
		synchronized (slices) {
			for (long slice: slices.keySet()) {
				LinkedList<PendingJob> q = slices.get(slice);
				if (q == null || q.size() == 0) {
					continue;
				}
				PendingJob job = q.peek();
				if (job.state == JobState.Waiting) {
					job.state = JobState.Pending;
					job.retryDelay = 2;
					restarts.add(slice);
				}
			}
		}
		for (long slice : restarts) {
			submitTask(new JobRunner(slice));
		}
	}
	
	/**
	 * Groups jobs by local object id. A message job makes sure its object has an entry, possibly
	 * empty, and a blob job adds its hash. Example: a message job and two uploads for object 7
	 * give one call with 7 and two hashes.
	 */
	private void registerDeliveries(List<DurableJobHandler> handlers) {
		Map<Long, List<byte[]>> deliveries = new HashMap<Long, List<byte[]>>();
		for (DurableJobHandler job : handlers) {
			if (job instanceof MessageOverwriteJobHandler) {
				MessageOverwriteJobHandler mojh = (MessageOverwriteJobHandler)job;
				if (mojh.localObjId != null && !deliveries.containsKey(mojh.localObjId)) {
					deliveries.put(mojh.localObjId, new ArrayList<byte[]>());
				}
			}
			
			if (job instanceof BlobUploadJobHandler) {
				BlobUploadJobHandler ubjh = (BlobUploadJobHandler)job;
				Long localObjId = ubjh.referenceObjId;
				if (localObjId != null) {
					List<byte[]> blobs = deliveries.get(localObjId);
					if (blobs == null) {
						blobs = new ArrayList<byte[]>();
						deliveries.put(localObjId, blobs);
					}
					blobs.add(ubjh.request.blobHash);
				}
			}
		}
		for (Map.Entry<Long, List<byte[]>> rec : deliveries.entrySet()) {
			client.Messaging.notification.registerObjectForDelivery(rec.getKey(), rec.getValue());
		}
	}
	
	/**
	 * The delayed retry reuses this same instance, and currentJob is read again from the queue
	 * head on every run.
	 */
	class JobRunner implements Runnable {
    	final long sliceId;
    	PendingJob currentJob;

    	public JobRunner(long sliceId) {
    		this.sliceId = sliceId;
    	}
    	
		@Override
		public void run() {
			// An interrupt is logged and the loop keeps waiting, so stop's interrupt does not end
			// this wait.
			if (!loaded) {
				synchronized (LongdanDurableJobProcessor.this) {
					while (!loaded) {
						try {
							LongdanDurableJobProcessor.this.wait();
						} catch (InterruptedException e) {
							Logger.warn("Omlib-jobs", "Job loading interrupted", e);
						}
					}
				}
			}
    		synchronized (slices) {
    			LinkedList<PendingJob> q = slices.get(sliceId);
    			if (q == null || q.isEmpty()) {
    				Logger.debug("Omlib-jobs", "Scheduled a worker slice that has no jobs.");
    				return;
    			}
    			currentJob = q.peek();
    		}

			// Duplicate runners from finish, restarts or retries return here. A Pending or Waiting
			// head is claimed by setting it to Running.
			synchronized (currentJob) {
				if (currentJob.state == JobState.Running || currentJob.state == JobState.Done) {
					Logger.debug("Omlib-jobs", "Job handled by another runner.");
					return;
				}

				currentJob.state = JobState.Running;
			}

    		Logger.info("Omlib-jobs", "Running job " + currentJob.handler.getJobType() +
    				" on slice " + currentJob.handler.getSlice());
    		Exception failure = null;
    		Object result = null;
    		try {
    			// perform runs outside every lock and off the database thread.
    			result = currentJob.handler.perform(client);
    		} catch (Exception e) {
    			failure = e;
    		}
    		final Exception failureFinal = failure;
    		final Object resultFinal = result;

    		// The pool thread blocks until the row is deleted and the job is completed or
    		// rescheduled.
    		client.runOnDbThreadAndWait(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper helper, PostCommit postCommit) {
		    		if (failureFinal != null) {
		    			// Only a LongdanException that is not permanent is retried. Any other
		    			// exception is treated as permanent and its row is deleted.
		    			if (failureFinal instanceof LongdanException &&
								!((LongdanException)failureFinal).isPermanentError()) {
		    				Logger.warn("Omlib-jobs", "Temporary job failure for " 
									+ currentJob.handler.getJobType(), failureFinal);
		    				retryLater();
		    			} else {
		    				helper.deleteObject(OMDurableJob.class, currentJob.jobId);
		    				Logger.warn("Omlib-jobs", "Permanent job failure for " 
									+ currentJob.handler.getJobType(), failureFinal);
		    				finish();
		    			}
		    		} else {
		    			helper.deleteObject(OMDurableJob.class, currentJob.jobId);
		    			currentJob.handler.requestComplete(client, resultFinal, helper, postCommit);
		    			finish();
		    		}
				}
			});
    	}
    	
    	/**
    	 * Marks the job Done and removes it from the queue. It then drops any Done entries at the
    	 * head, deletes the queue if it is now empty, and otherwise submits a runner for the new
    	 * head.
    	 */
    	void finish() {
			synchronized (currentJob) {
				currentJob.state = JobState.Done;
			}
			PendingJob runNow = null;
    		synchronized (slices) {
    			Long s = currentJob.handler.getSlice();
    			LinkedList<PendingJob> q = slices.get(s);
    			if (q == null || q.size() == 0) {
    				Logger.error("Omlib-jobs", "Slice queue was voided while executing job");
    				return;
    			}
    			q.removeFirstOccurrence(currentJob);
    			while (q.size() > 0) {
    				PendingJob nextUp = q.peek();
    				if (nextUp.state == JobState.Done) {
    					q.remove();
    				} else {
    					runNow = nextUp;
    					break;
    				}
    			}
    			// Removing the empty queue lets the next enqueue recreate it and start a runner.
    			if (q.size() == 0) {
    				slices.remove(s);
    			}
    		}
    		if (runNow != null) {
    			submitTask(new JobRunner(sliceId));
    		}
    	}
    	
    	/**
    	 * The delay is in seconds and doubles each time, capped at 300. Example: waits of 2, 4, 8
    	 * … 256, then 300 from then on. The same runner is rescheduled, and restartJobSlice or
    	 * restartWaitingJobs resets the delay to 2.
    	 */
    	void retryLater() {
			synchronized (currentJob) {
				currentJob.state = JobState.Waiting;
			}
			int i = currentJob.retryDelay;
			currentJob.retryDelay = Math.min(i * 2, 300);
    		scheduleAfter(this, i, TimeUnit.SECONDS);
    	}
    }
	
	/**
	 * Any exception thrown here makes loadingTask delete the row.
	 */
	DurableJobHandler createHandler(OMDurableJob request) {
		Class<? extends DurableJobHandler> handlerClass = DurableJobHandlers.getHandlerForType(request.type);
		if (handlerClass != null) {
			return Json.fromJson(request.request, handlerClass);
		} else {
			throw new IllegalArgumentException("Job not found " + request.type);
		}
	}
	
	/**
	 * Maps the type string stored in each row to its handler class. The keys must match the job
	 * types that handlers report.
	 */
	public static class DurableJobHandlers {
		final static HashMap<String, Class<? extends DurableJobHandler>> handlers =
				new HashMap<String, Class<? extends DurableJobHandler>>();
		
		static {
			handlers.put("awaitable", AwaitableDurableJobHandler.class);
			handlers.put("upload", BlobUploadJobHandler.class);
			handlers.put("CONTACT_PROFILE", ContactProfileRefreshJobHandler.class);
			handlers.put("CONTROL", ControlMessageJobHandler.class);
			handlers.put("direct-upload", DirectBlobUploadJobHandler.class);
			handlers.put("msg-direct-overwrite", DirectMessageOverwriteJobHandler.class);
			handlers.put("msg-overwrite", MessageOverwriteJobHandler.class);
			handlers.put("like-overwrite", LikeMessageOverwriteJobHandler.class);
			handlers.put("USER_PROFILE_BLOB", UploadUserProfilePictureJob.class);
			handlers.put("gcm-registration", GcmRegistrationJobHandler.class);
			handlers.put("push-registration", PushRegistrationJobHandler.class);
			handlers.put("USER_PROFILE_DETAILS", RefreshPersonalProfileJobHandler.class);
			handlers.put("USER_PROFILE_NAME", SetUserProfileNameJobHandler.class);
			handlers.put("FEED_PROFILE_PIC", UploadFeedProfilePictureJob.class);
			handlers.put("STORE_ITEM", StoreItemRefreshJobHandler.class);
		}
		
		/**
		 * Only the handler's runtime class is kept. An existing type cannot be replaced.
		 */
		public static void register(String type, DurableJobHandler handler) {
			if (handlers.containsKey(type)) {
				throw new IllegalStateException("Handler already exists for " + type);
			}
			handlers.put(type, handler.getClass());
		}
		
		public static Class<? extends DurableJobHandler> getHandlerForType(String type) {
			return handlers.get(type);
		}
	}
	
	/**
	 * retryDelay is the next backoff in seconds and starts at 2. state is read and written while
	 * holding this object's monitor.
	 */
	class PendingJob {
		final DurableJobHandler handler;
		final long jobId;
		JobState state;
		int retryDelay;
		
		public PendingJob(DurableJobHandler handler, long jobId) {
			this.handler = handler;
			this.jobId = jobId;
			state = JobState.Pending;
			retryDelay = 2;
		}
		
	}
	
	/**
	 * Waiting means a temporary failure is backing off. Done entries are cleared from the queue
	 * head by finish.
	 */
	private enum JobState {
		Pending,
		Waiting,
		Running,
		Done,
	}
}
