/*
 * Opens a shared post link. In the background it decodes the link's last path segment as URL-safe
 * Base64 JSON of a UserRef, fetches the post, raises its view count locally, caches it in
 * PostCache, queues a view and wraps the post for the detail screen. On the UI thread, showPost
 * then starts OmplayActivity on the video or screenshot details page, or shows the errorMessage
 * set by the step that failed. The static helpers classify URIs by host and path prefix without
 * any network call.
 */
package obverix.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanApiException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.util.ScreenshotPost;
import obverix.omlet.overlaybar.util.VideoPost;
import obverix.omlib.api.OmlibApiManager;
import obverix.serialization.Json;

import omlet.game.sdk.R;

public class OpenPostTask extends AsyncTask<Void, Void, Boolean> {
    Context context;
    VideoPost videoPost;
    ScreenshotPost screenshotPost;
    String postUrl;
    ProgressDialog progressDialog;
    boolean scrollToEdit;
    private String errorMessage;

    public OpenPostTask(Context context, String postUrl, boolean scrollToEdit) {
        this.context = context;
        this.postUrl = postUrl;
        this.scrollToEdit = scrollToEdit;
    }

    public static boolean isPostUri(Uri uri) {
        String host = uri.getHost();
        String path;
        if (host.endsWith(".omlet.me") || host.equals("127.0.0.1") || host.endsWith(".omapi.net")) {
            path = uri.getPath();
            if (!path.startsWith("/video/") && !path.startsWith("/extvideo/")) {
                if (!path.startsWith("/photo/") && !path.startsWith("/extphoto/")) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same host rule as isPostUri, limited to the two video prefixes.
     */
    public static boolean isVideoUri(Uri uri) {
        String host = uri.getHost();
        String path;
        if (host.endsWith(".omlet.me") || host.equals("127.0.0.1") || host.endsWith(".omapi.net")) {
            path = uri.getPath();
            if (!path.startsWith("/video/") && !path.startsWith("/extvideo/")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same host rule, limited to /photo/ and /extphoto/.
     */
    public static boolean isPhotoUri(Uri uri) {
        String host = uri.getHost();
        String path;
        if (host.endsWith(".omlet.me") || host.equals("127.0.0.1") || host.endsWith(".omapi.net")) {
            path = uri.getPath();
            if (!path.startsWith("/photo/") && !path.startsWith("/extphoto/")) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        // Shown before the worker starts and dismissed in showPost.
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.just_a_moment), true, true);
    }

    protected Boolean openPost(Void... params) {
        try {
            // The path decides between video and screenshot handling below, while the last segment
            // carries the encoded post reference.
            String postPath = Uri.parse(postUrl).getPath();
            LongdanMessages.UserRef videoId;
            videoId = Json.fromBytes(Base64.decode(Uri.parse(postUrl).getLastPathSegment(), Base64.URL_SAFE),
                    LongdanMessages.UserRef.class);
            OmlibApiManager api = OmlibApiManager.getInstance(context);
            LongdanMessages.GetPostResponse videoPostGroup = api.getLdClient().Games.getPost(videoId);
            // A path matching neither prefix pair leaves both posts null, so the task still
            // returns true, but showPost starts nothing and shows no toast.
            if (postPath.startsWith("/video/") || postPath.startsWith("/extvideo/")) {

                // The count is raised on the fetched copy, and that copy is what PostCache and the
                // parcelable receive; the server view is queued separately below.
                videoPostGroup.post.videoPost.views+=1;
                PostCache.put(videoPostGroup.post.videoPost);

                videoPost = new obverix.omlet.overlaybar.util.VideoPost(videoPostGroup.post.videoPost);
                api.getLdClient().Games.addViewAsJob(videoPostGroup.post.videoPost.user);
            } else if (postPath.startsWith("/photo/") || postPath.startsWith("/extphoto/")) {
                videoPostGroup.post.screenshotPost.views+=1;
                PostCache.put(videoPostGroup.post.screenshotPost);

                screenshotPost = new ScreenshotPost(videoPostGroup.post.screenshotPost);
                api.getLdClient().Games.addViewAsJob(videoPostGroup.post.screenshotPost.user);
            }
            return true;
        } catch (LongdanNetworkException se) {
            errorMessage = context.getString(R.string.omp_check_network);
            return null;
        } catch (LongdanApiException le) {
            // Only the reason WallPostNotFound gets the deleted-post message; any other API reason
            // gets the generic one.
            if (le.getReason().equals("WallPostNotFound")) {
                errorMessage = context.getString(R.string.omp_post_deleted);
            } else {
                errorMessage = context.getString(R.string.omp_could_not_load_post);
            }
            return null;
        } catch (Exception e) {
            Log.w("OpenPostTag", "Failed to get post info", e);
            errorMessage = context.getString(R.string.omp_could_not_load_post);
            return null;
        }
    }

    /**
     * Runs on the UI thread. FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses an OmplayActivity
     * already in the task: it closes the activities above it and delivers the intent to that
     * instance instead of stacking a new one.
     */
    protected void showPost(Boolean result) {
        progressDialog.dismiss();

        if (result != null) {

            Bundle bundle = new Bundle();

            if (videoPost != null) {
                bundle.putParcelable("extraVideoPost", videoPost);
                if (scrollToEdit)
                    bundle.putBoolean("scroll_to_edit", true);
                Intent omplayIntent = new Intent(context, OmplayActivity.class);
                omplayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                omplayIntent.putExtra("show_screen", OmplayActivity.OmplayPage.VIDEODETAILS.name());
                omplayIntent.putExtra("bundle", bundle);
                context.startActivity(omplayIntent);
            } else if (screenshotPost != null) {
                bundle.putParcelable("extraScreenshotPost", screenshotPost);
                if (scrollToEdit)
                    bundle.putBoolean("scroll_to_edit", true);
                Intent omplayIntent = new Intent(context, OmplayActivity.class);
                omplayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                omplayIntent.putExtra("show_screen", OmplayActivity.OmplayPage.SCREENSHOT_DETAILS.name());
                omplayIntent.putExtra("bundle", bundle);
                context.startActivity(omplayIntent);
            }
        }
        // errorMessage is set only on the failure paths, so a successful open shows no toast.
        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showPost(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return openPost(params);
    }
}
