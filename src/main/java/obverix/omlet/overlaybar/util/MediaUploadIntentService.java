/*
 * Runs media uploads for game clips and screenshots as a queued background service, one request at
 * a time, and reports progress through notifications and package-local broadcasts. startUpload
 * validates the arguments and starts the service; onStart records an UploadState, keyed by file
 * path, in a static map, and the worker thread later claims it in onHandleIntent and uploads the
 * icon, media and thumbnail blobs before creating the post. The static map doubles as the lock for
 * shared state, and UI code reads or discards entries through the static accessors. A second
 * retryable network error parks the worker on a RetryGate until discardUpload or another release
 * call answers it.
 */
package obverix.omlet.overlaybar.util;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlet.overlaybar.ui.activity.MediaUploadActivity;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import obverix.imaging.ImageProcessor;
import obverix.imaging.OmlibUtils;
import obverix.media.task.MediaUtil;
import obverix.util.model.MediaInfo;
import obverix.util.cancel.BlobListener;
import obverix.util.video.StreamableUtil;

import omlet.game.sdk.R;

public class MediaUploadIntentService extends IntentService {
    private static final String LOG_TAG = "VideoUploader";

    /**
     * Holds one entry per media path, so repeated requests for the same file reuse the same
     * UploadState. Its monitor also guards currentUpload and the lastStatus/lastProgress pair.
     */
    private static HashMap<String,UploadState> pendingUploads = new HashMap<String, UploadState>();

    private OmlibApiManager apiManager;

    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;

    /**
     * Points at the latest state that publishStatus saw in an unfinished status, including
     * ResumableFailure; finished states never replace it.
     */
    static UploadState currentUpload;
    /**
     * Remember what was last published so that publishStatus can skip repeated reports with the
     * same state, status and progress.
     */
    UploadStatus lastStatus;
    int lastProgress;

    /**
     * Acts as the final receiver of the ordered status broadcast, so it runs after every other
     * receiver. If any of them changed the result code away from RESULT_OK, it does nothing;
     * otherwise it posts the state under a separate notification id, except while uploading, whose
     * progress is already shown on the foreground notification.
     */
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getResultCode() != Activity.RESULT_OK) {
                return;
            }

            // A missing extra reads as -1, which matches no status, so such a broadcast is treated
            // like a non-uploading one.
            int status = intent.getIntExtra("status", -1);
            UploadState state = getUploadState(intent.getStringExtra("Path"));
            if(state == null || status == UploadStatus.Uploading.ordinal())
                return;

            notificationManager.notify(268641314, buildNotification(state));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        apiManager = OmlibApiManager.getInstance(this);
    }

    public MediaUploadIntentService() {
        super("VideoUploader");
    }

    /**
     * Registers the request here, on the main thread, before handing the intent to the base class
     * that queues it for the worker. The state is therefore Queued before onHandleIntent can look
     * it up.
     */
    @Override
    public void onStart(Intent intent, int startID) {
        registerUpload(intent);
        super.onStart(intent, startID);
    }

    private void registerUpload(Intent intent) {
        String uploadType = intent.getStringExtra("Type");
        String path = intent.getStringExtra("Path");
        String title = intent.getStringExtra("Title");
        String description = intent.getStringExtra("Description");
        String primaryTag = intent.getStringExtra("PrimaryTag");
        String[] secondaryTags = intent.getStringArrayExtra("SecondaryTags");
        long feedId = intent.getLongExtra("FeedID", -1);
        String gameName = intent.getStringExtra("GameName");
        // Falls back to this application's label when the caller gave no game name.
        if(gameName == null){
            gameName = getPackageManager().getApplicationLabel(getApplicationInfo()) + "";
        }
        Bitmap appIcon = intent.getParcelableExtra("PackageIconBitmap");

        // Without an icon in the extras, decodes this application's launcher icon as ARGB_8888.
        // Any failure only logs, leaving the icon null so no icon blob is uploaded later.
        if (appIcon == null) {
            try {
                String packageName = getPackageName();
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Resources resources = pm.getResourcesForApplication(ai);
                int resourceId = ai.icon;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                appIcon = BitmapFactory.decodeResource(resources, resourceId, options);
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Couldn't extract app icon", e);
            }
        }

        UploadState state;
        // Lookup, status check and field reset happen under one lock so two requests for the same
        // path cannot both pass the check.
        synchronized (pendingUploads) {
            state = pendingUploads.get(path);
            if (state == null) {
                state = new UploadState();
                pendingUploads.put(path, state);
            }

            // Only a new, cancelled or failed state may be queued again; Queued, Uploading,
            // Completed and ResumableFailure are rejected. A rejected request still reaches
            // onHandleIntent, which returns because it finds no Queued state.
            if (state.status == null || state.status == UploadStatus.Cancelled || state.status == UploadStatus.Failed) {
                state.status = UploadStatus.Queued;
            }
            else {
                Log.e(LOG_TAG, "duplicate or concurrent upload request for " + state.path);
                return;
            }

            state.uploadType = uploadType;
            state.path = path;
            state.title = title;
            state.description = description;
            // The primary tag is always typed as a game tag and each secondary tag as a plain
            // string tag; with no secondary tags the list keeps its earlier value.
            state.primaryTag = new LongdanMessages.GameTag();
            state.primaryTag.tagType = "Game";
            state.primaryTag.tagValue = primaryTag;
            if (secondaryTags != null) {
                state.secondaryTags = new ArrayList<LongdanMessages.GameTag>(secondaryTags.length);
                for(String tag : secondaryTags){
                    LongdanMessages.GameTag gameTag = new LongdanMessages.GameTag();
                    gameTag.tagType = "String";
                    gameTag.tagValue = tag;
                    state.secondaryTags.add(gameTag);
                }
            }
            state.gameName = gameName;
            state.appIcon = appIcon;
            state.feedId = feedId;
            // Results and the cancel signal from an earlier attempt are cleared so a requeued
            // upload starts fresh.
            state.error = null;
            state.postId = null;
            state.shareText = null;
            state.cancelSignal = new BlobListener();
        }

        publishStatus(state);
        try {
            // Uses the same notification id that publishStatus updates, so the foreground
            // notification is the one that shows progress. Failure to go foreground is logged and
            // the upload still proceeds.
            startForeground(268641313, buildNotification(state));
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, "unable to go high priority", t);
        }
    }

    /**
     * Reuses one builder across all states: the content intent and large icon are set only when
     * the builder is first created. Each call then rewrites title, ongoing flag, progress and
     * small icon from the state's status.
     */
    private Notification buildNotification(UploadState state) {
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(buildContentIntent(state))
                    .setContentTitle(getString(R.string.omp_upload_msg))
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.stat_sys_upload);
            PackageManager pm = getPackageManager();
            try {
                // The large icon is set only when the package icon is a BitmapDrawable; other
                // drawable types throw ClassCastException and are skipped.
                Bitmap largeIcon = ((BitmapDrawable) pm.getApplicationIcon(getPackageName())).getBitmap();
                notificationBuilder.setLargeIcon(largeIcon);
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Couldnt find own package...");
            }
            catch (ClassCastException e) {
                Log.w(LOG_TAG, "App icon is not a bitmap");
            }
        }

        String title;
        boolean inProgress;
        int smallIcon;
        // Completed shows the done icon; Failed, ResumableFailure and Cancelled share the failed
        // title; Queued, Uploading or a null status count as in progress.
        if (state.status == UploadStatus.Completed) {
            title = getString(R.string.omp_upload_complete);
            inProgress = false;
            smallIcon = android.R.drawable.stat_sys_upload_done;
        }
        else if(state.status == UploadStatus.Failed || state.status == UploadStatus.ResumableFailure
                || state.status == UploadStatus.Cancelled) {
            title = getString(R.string.omp_upload_failed);
            inProgress = false;
            smallIcon = android.R.drawable.stat_sys_upload_done;
        }
        else {
            title = getString(R.string.omp_upload_msg);
            inProgress = true;
            smallIcon = android.R.drawable.stat_sys_upload;
        }

        // Finished states get a maximum of zero and are not ongoing; in-progress states show
        // progress out of 100.
        notificationBuilder
                .setContentTitle(title)
                .setOngoing(inProgress)
                .setProgress(inProgress ? 100 : 0, state.progress, false)
                .setSmallIcon(smallIcon);
        return notificationBuilder.build();
    }

    private PendingIntent buildContentIntent(UploadState state) {
        Intent intent = new Intent(this, MediaUploadActivity.class);
        intent.putExtra("path", state.path);
        intent.putExtra("type", state.uploadType);
        intent.setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means the same PendingIntent is reused and its
        // extras are replaced by this intent's path and type.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Status and progress are read once, before the lock, and the same values are used both for
     * the duplicate check and for what is stored as last published.
     */
    private void publishStatus(UploadState state) {
        UploadStatus status = state.status;
        int progress = state.progress;
        synchronized (pendingUploads) {
            // Drops a report only when nothing changed; for example, two onPartUploaded calls that
            // both floor to 45 percent publish once.
            if (currentUpload == state && status == lastStatus && progress == lastProgress) {
                return;
            }
            if (!isFinished(state)) {
                currentUpload = state;
            }
            lastStatus = status;
            lastProgress = progress;
        }

        // A completed upload clears saved recovery data through AppPrefs.
        if (status == UploadStatus.Completed) {
            AppPrefs.clearVideoRecoverData(this);
        }

        notificationManager.notify(268641313, buildNotification(state));

        // The broadcast is limited to this package and starts with RESULT_OK, which statusReceiver
        // checks at the end of the ordered chain.
        Intent intent = new Intent("omlet.eldaro.UPLOAD_STATUS_CHANGED");
        intent.putExtra("Type", state.uploadType);
        intent.putExtra("Path", state.path);
        intent.putExtra("status", state.status.ordinal());
        intent.setPackage(getPackageName());
        sendOrderedBroadcast(intent, null, statusReceiver, null, Activity.RESULT_OK, null, null);
    }

    /**
     * ResumableFailure is deliberately absent: a paused upload still counts as unfinished.
     */
    private boolean isFinished(UploadState state) {
        return state.status == UploadStatus.Failed
                || state.status == UploadStatus.Cancelled
                || state.status == UploadStatus.Completed;
    }

    /**
     * Runs on the service's worker thread, one intent at a time. The status change from Queued to
     * Uploading under the lock is what claims the state; anything else, including a missing state,
     * ends the call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        UploadState state;
        synchronized(pendingUploads) {
            String path = intent.getStringExtra("Path");
            state = pendingUploads.get(path);
            if (state == null || state.status != UploadStatus.Queued) {
                return;
            }
            state.status = UploadStatus.Uploading;
        }

        publishStatus(state);

        try {

            String uploadType = state.uploadType;
            // Every failure, checked or not, is turned into a runtime exception via
            // OmlibUtils.asRuntime so that the outer catch handles all of them the same way.
            try {
                if ("vnd.obverix.upload/vnd.game_clip".equals(uploadType)) {
                    uploadVideo(state);
                }
                else if ("vnd.obverix.upload/vnd.game_screenshot".equals(uploadType)) {
                    uploadScreenshot(state);
                }
                else {
                    throw new IllegalArgumentException("Unsupported upload type " + uploadType);
                }
            } catch (Throwable t) {
                throw OmlibUtils.asRuntime(t);
            }

            // The upload methods have already published progress 100; this second publish moves
            // the status to Completed.
            state.status = UploadStatus.Completed;
            publishStatus(state);

        } catch (Throwable t) {
            // A certificate path validation error ends as Cancelled with no stored error; every
            // other failure is logged and stored on the state as Failed, which allows a later
            // request to queue the path again.
            if(OmlibUtils.isCertPathValidationError(t)) {
                state.status = UploadStatus.Cancelled;
            } else {
                Log.e(LOG_TAG, "Video upload failed", t);
                state.status = UploadStatus.Failed;
                state.error = t;
            }
            publishStatus(state);
        }
    }

    /**
     * Saves the state's app icon as a PNG beside the media file and returns a square version at
     * most 540 pixels wide. It returns null when there is no icon or the resize produced no file;
     * a write error is rethrown unchecked.
     */
    private ImageProcessor.ImageInfo writeAppIcon(UploadState state){
        Bitmap bitmap = state.appIcon;
        if(bitmap == null){
            return null;
        }
        // A stale icon file from an earlier attempt is deleted before writing.
        File thumbnail = new File(state.path + ".appicon");
        if(thumbnail.exists()){
            thumbnail.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(thumbnail);
            try {
                // PNG is lossless, so the quality argument of 0 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            } finally {
                out.close();
            }
        } catch(IOException e){
            throw sneakyThrow(e);
        }
        ImageProcessor.ImageInfo ii = ImageProcessor.resizeImageSquare(this, Uri.fromFile(thumbnail), 540, true);
        if(ii.file == null){
            return null;
        }
        return ii;
    }

    /**
     * Uploads icon, screenshot and a 540-pixel thumbnail in that order, each tied to the state's
     * cancel signal, then posts the screenshot and shares the link. Any failure propagates to
     * onHandleIntent.
     */
    private void uploadScreenshot(UploadState state) throws Exception {
        ImageProcessor.ImageInfo iconInfo = writeAppIcon(state);

        File screenshot = new File(state.path);
        ImageProcessor.ImageInfo tnInfo = ImageProcessor.resizeImage(this, Uri.fromFile(screenshot), 540);

        //Set up for providing progress
        long icon_length = (iconInfo != null ? iconInfo.file.length() : 0);
        long screenshot_length = screenshot.length();
        long thumb_length = tnInfo.file.length();
        // Progress bands are proportional to byte sizes. With a 10 KB icon, 880 KB screenshot and
        // 110 KB thumbnail the total is 1000 KB, giving bands 0–1, 1–89 and 89–99; 100 is set only
        // after the post succeeds.
        float total_length = (float) screenshot_length + thumb_length + icon_length;

        int icon_percent = (int)Math.floor(100f*icon_length/total_length);
        int screenshot_percent = (int)Math.floor(100f*screenshot_length/total_length);

        UploadProgressListener iconUploadListener = new UploadProgressListener(state, 0, icon_percent);
        UploadProgressListener screenshotUploadListener = new UploadProgressListener(state, 0+icon_percent, icon_percent+screenshot_percent);
        UploadProgressListener tnUploadListener = new UploadProgressListener(state, 0+icon_percent+screenshot_percent, 99);

        // When there is no icon the empty record is kept and its link is still passed to the post
        // call.
        BlobUploadListener.BlobUploadRecord iconRecord = new BlobUploadListener.BlobUploadRecord();
        if(iconInfo != null && iconInfo.file != null){
            iconRecord = apiManager.blobs().uploadBlobWithProgress(iconInfo.file, iconUploadListener, "image/png", state.cancelSignal);
        }

        // Dimensions come from the original file, not the resized thumbnail.
        MediaInfo.Size size = MediaUtil.getImageDimensions(state.path);

        // upload screenshot
        BlobUploadListener.BlobUploadRecord screenshotRecord = apiManager.blobs().uploadBlobWithProgress(screenshot, screenshotUploadListener, "image/jpeg", state.cancelSignal);
        BlobUploadListener.BlobUploadRecord tnRecord = apiManager.blobs().uploadBlobWithProgress(tnInfo.file, tnUploadListener, "image/jpeg", state.cancelSignal);

        // Cancellation is checked, then checked again after a one-second pause, so a cancel that
        // lands just after the last blob upload still stops the post. An interrupted sleep is
        // ignored.
        state.cancelSignal.checkCancelled();
        try {
            // Wait briefly, then check for cancellation again.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        state.cancelSignal.checkCancelled();

        HashMap<String, String> globalParams = null;
        // Extra per-user parameters are fetched only for one configured build flavor; otherwise
        // null is passed.
        if(getApplicationContext().getString(R.string.omp_config_flavor).equals("baidu")){
            globalParams = BaiduGameUtil.getUserParams(getApplicationContext());
        }

        //create the messages
        LongdanMessages.SendResult r = apiManager.getLdClient().Games.postScreenshot(
                    state.title,
                    state.description,
                    screenshotRecord.blobLinkString,
                    tnRecord.blobLinkString,
                    state.primaryTag,
                    state.secondaryTags,
                    size.width,
                    size.height,
                    globalParams,
                    state.gameName,
                    iconRecord.blobLinkString);

        state.shareText = r.shareLink;
        // When the post result has no share link, the link is read back from the stored post.
        if( state.shareText == null || state.shareText.equals("")) {
            state.shareText = apiManager.getLdClient().Games.getPost(r.id).post.screenshotPost.shareLink;
        }
        // A feed id of -1 means no feed; startUpload never sets one, so only intents built
        // elsewhere post the link to a feed.
        if(state.feedId != -1) {
            apiManager.messaging().send(OmletModel.Feeds.uriForFeed(this, state.feedId), SendUtils.createText(state.shareText));
        }

        state.postId = r.id;
        state.progress = 100;
        publishStatus(state);
    }

    /**
     * Uploads icon, thumbnail and video in that order, then posts the video with its size and
     * duration and shares the link. The temporary thumbnail is deleted in every outcome, and any
     * throwable leaves unchecked.
     */
    private void uploadVideo(UploadState state) {
        File thumbnailFile = null;
        try {
            MediaInfo.Size size = MediaUtil.getVideoDimensions(state.path);
            long duration = MediaUtil.getVideoDuration(state.path);

            File video = new File(state.path);
            // The streamable rewrite runs only when the video changed since the last pass recorded
            // on this state; a retried upload of an unchanged file skips it.
            if (state.lastModified == null || video.lastModified() != state.lastModified) {
                File streamed = new File(state.path + ".streamable");
                File old = new File(state.path + ".tmp");
                // The rewrite goes into a side file. The original is moved to a .tmp name first
                // and the rewritten file is moved onto the original path, so the path always names
                // one complete video. If makeStreamable returns false, the original is uploaded as
                // is.
                if (StreamableUtil.makeStreamable(video, streamed)) {
                    if (video.renameTo(old)) {
                        if (!streamed.renameTo(video)) {
                            throw new RuntimeException("Unable to move streamable file");
                        }
                    } else {
                        throw new RuntimeException("Unable to move non-streamable file");
                    }
                    old.delete();
                }
                // Recorded after the swap, so the stored time is that of the file actually
                // uploaded.
                state.lastModified = video.lastModified();
            }
            File videoFile = new File(state.path);

            // extract thumbnail
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(state.path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            // The full-screen thumbnail is written as JPEG at quality 85 to a temp file and the
            // bitmap is recycled once saved.
            thumbnailFile = File.createTempFile("thumbnail", "jpg");
            FileOutputStream out = new FileOutputStream(thumbnailFile);
            try {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
            thumbnail.recycle();

            ImageProcessor.ImageInfo iconInfo = writeAppIcon(state);

            //Set up for providing progress
            long icon_length = (iconInfo != null ? iconInfo.file.length() : 0);
            long video_length = videoFile.length();
            long thumb_length = thumbnailFile.length();
            // The same byte-proportional split as screenshots. For example a 10 KB icon, 90 KB
            // thumbnail and 900 KB video give bands 0–1, 1–10 and 10–99.
            float total_length = (float) video_length + thumb_length + icon_length;
    
            int icon_percent = (int)Math.floor(100f*icon_length/total_length);
            int thumb_percent = (int)Math.floor(100f*thumb_length/(video_length + thumb_length + icon_length));

            UploadProgressListener iconUploadListener = new UploadProgressListener(state, 0, icon_percent);
            UploadProgressListener thumbUploadListener = new UploadProgressListener(state, 0+icon_percent, icon_percent+thumb_percent);
            UploadProgressListener videoUploadListener = new UploadProgressListener(state, 0+icon_percent+thumb_percent, 99);

            BlobUploadListener.BlobUploadRecord iconRecord = new BlobUploadListener.BlobUploadRecord();
            if(iconInfo != null && iconInfo.file != null){
                iconRecord = apiManager.blobs().uploadBlobWithProgress(iconInfo.file, iconUploadListener, "image/png", state.cancelSignal);
            }
            //upload files
            BlobUploadListener.BlobUploadRecord thumbRecord = apiManager.blobs().uploadBlobWithProgress(thumbnailFile, thumbUploadListener, "image/jpeg", state.cancelSignal);
            BlobUploadListener.BlobUploadRecord videoRecord = apiManager.blobs().uploadBlobWithProgress(videoFile, videoUploadListener, "video/mp4", state.cancelSignal);

            state.cancelSignal.checkCancelled();
            try {
                // Wait briefly, then check for cancellation again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            state.cancelSignal.checkCancelled();

            HashMap<String, String> globalParams = null;
            if(getApplicationContext().getString(R.string.omp_config_flavor).equals("baidu")){
                globalParams = BaiduGameUtil.getUserParams(getApplicationContext());
            }

            //create the messages
            LongdanMessages.SendResult r = apiManager.getLdClient().Games.postVideo(
                    state.title,
                    state.description,
                    videoRecord.blobLinkString,
                    thumbRecord.blobLinkString,
                    state.primaryTag,
                    state.secondaryTags,
                    size.width,
                    size.height,
                    duration,
                    globalParams,
                    state.gameName,
                    iconRecord.blobLinkString);

            //deal with sharing
            state.shareText = r.shareLink;
            if( state.shareText == null || state.shareText.equals("")) {
                state.shareText = apiManager.getLdClient().Games.getPost(r.id).post.videoPost.shareLink;
            }
            if(state.feedId != -1) {
                apiManager.messaging().send(OmletModel.Feeds.uriForFeed(this, state.feedId), SendUtils.createText(state.shareText));
            }

            state.postId = r.id;
            state.progress = 100;
            publishStatus(state);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            if (thumbnailFile != null) {
                thumbnailFile.delete();
            }
        }
    }

    /**
     * Lets UI code read the state for a path; it returns null once the entry is discarded or if it
     * was never registered.
     */
    public static UploadState getUploadState(String path) {
        synchronized (pendingUploads) {
            return pendingUploads.get(path);
        }
    }

    public static UploadState getCurrentUpload() {
        synchronized (pendingUploads) {
            return currentUpload;
        }
    }

    /**
     * Forgets an upload that is no longer running. A paused upload is answered with "no retry",
     * which wakes the blocked worker so it fails, and then removed. Finished states are removed.
     * Queued and Uploading entries stay in the map, though any of them is cleared as the current
     * upload.
     */
    public static void discardUpload(String path) {
        synchronized (pendingUploads) {
            UploadState state = pendingUploads.get(path);
            if (state == null) {
                return;
            }

            if (state.status == UploadStatus.ResumableFailure) {
                state.retryGate.release(false);
                pendingUploads.remove(path);
            } else if (state.status == UploadStatus.Cancelled
                    || state.status == UploadStatus.Completed
                    || state.status == UploadStatus.Failed) {
                pendingUploads.remove(path);
            }

            if (state == currentUpload) {
                currentUpload = null;
            }
        }
    }

    /**
     * Validates the arguments and starts the service; only path, title and primary tag are
     * required. An unsupported upload type is not checked here and fails later in onHandleIntent.
     */
    public static void startUpload(
            Context context,
            String uploadType,
            String path,
            String title,
            String description,
            String primaryTag,
            List<String> secondaryTags) {
        if (path == null) {
            throw new IllegalArgumentException("Missing upload path");
        }
        if (title == null) {
            throw new IllegalArgumentException("Missing upload title");
        }
        if (primaryTag == null) {
            throw new IllegalArgumentException("Missing upload primary tag");
        }
        Intent intent = new Intent(context, MediaUploadIntentService.class);
        intent.putExtra("Type", uploadType);
        intent.putExtra("Path", path);
        intent.putExtra("Title", title);
        if (description != null) {
            intent.putExtra("Description", description);
        }
        intent.putExtra("PrimaryTag", primaryTag);
        if (secondaryTags != null) {
            // Secondary tags travel as a string array, and registerUpload reads them back as an
            // array.
            intent.putExtra("SecondaryTags", secondaryTags.toArray(new String[secondaryTags.size()]));
        }
        context.startService(intent);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public enum UploadStatus {
        Queued,
        Uploading,
        Completed,
        Cancelled,
        Failed,
        ResumableFailure
    }

    /**
     * A one-shot answer to a paused upload: the first release decides whether to retry, and later
     * calls return false and change nothing.
     */
    public class RetryGate {
        private final CountDownLatch latch = new CountDownLatch(1);
        boolean retryAllowed;

        public synchronized boolean release(boolean retry) {
            if (latch.getCount() == 0) {
                return false;
            }
            // Written before countDown, so the waiting thread reads the decided value after await
            // returns.
            retryAllowed = retry;
            latch.countDown();
            return true;
        }

        public void awaitRetry() throws InterruptedException {
            latch.await();
        }
    }

    /**
     * Mutable record of one upload, shared between the main thread, the worker and readers of the
     * static accessors. lastModified stays null until the first streamable pass.
     */
    public static class UploadState {
        String uploadType;
        String path;
        String title;
        String description;
        LongdanMessages.GameTag primaryTag;
        List<LongdanMessages.GameTag> secondaryTags;
        Long lastModified;

        public String gameName;
        public Bitmap appIcon;

        public UploadStatus status;
        public String shareText;
        public LongdanMessages.UserRef postId;
        public Throwable error;
        public int progress;
        public RetryGate retryGate;
        public BlobListener cancelSignal;
        long feedId;

        public String getPath() {
            return path;
        }

        public String getUploadType() {
            return uploadType;
        }
    }

    /**
     * Maps one blob's progress into its band of the overall percentage and decides whether to
     * retry network errors. It also holds the retry budget for that blob.
     */
    class UploadProgressListener implements BlobUploadListener {

        UploadState state;
        int startPercent;
        int endPercent;
        boolean retried = false;

        public UploadProgressListener(UploadState state, int start, int end) {
            this.state = state;
            startPercent = start;
            endPercent = end;
        }
        @Override
        public void onPermanentFailure(LongdanException e) {
            // Permanent failures are not handled here.
        }

        /**
         * The first retryable error is retried at once. Later ones mark the upload
         * ResumableFailure, publish it and block the worker until the gate is released. An
         * interrupt leaves retryAllowed false, so the upload stops. On an allowed retry the status
         * returns to Uploading; retried stays true, so every further error blocks again.
         */
        @Override
        public boolean onRetryableError(LongdanNetworkException err) {
            if (!this.retried) {
                Log.d(LOG_TAG, "Failed uploading once, retrying");
                this.retried = true;
                return true;
            }
            else {
                Log.d(LOG_TAG, "Failed uploading more than once. Blocking...");
                RetryGate gate = new RetryGate();
                synchronized (pendingUploads) {
                    state.retryGate = gate;
                    state.status = UploadStatus.ResumableFailure;
                    state.error = err;
                }
                publishStatus(state);
                try {
                    state.retryGate.awaitRetry();
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, "Interrupted while waiting for retry result", e);
                }
                state.error = null;
                if (gate.retryAllowed) {
                    state.status = UploadStatus.Uploading;
                    publishStatus(state);
                }
                return gate.retryAllowed;
            }
        }

        @Override
        public void onPartUploaded(float percent) {
            // The value is scaled to the band and floored; 0.5 in the band 1–89 gives floor(0.5 ×
            // 88) = 44, so progress becomes 45.
            percent = (int)Math.floor(percent*(endPercent-startPercent));
            state.progress = startPercent + (int)percent;
            publishStatus(state);
        }

    }
}
