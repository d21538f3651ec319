/*
 * Groups static helpers that keep no state: bitmap shaping, size and time arithmetic, dialog
 * building, and intents for sharing, opening and copying links. It also refreshes wall posts with
 * newer copies from PostCache. Several public names are aliases that forward to one
 * implementation, so a change to that implementation reaches every alias.
 */
package obverix.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;

import java.util.List;
import java.util.Locale;

import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.util.VideoDefaults;
import obverix.util.model.MediaInfo;
import omlet.game.sdk.R;

/**
 * Small bitmap, text, dialog and share helpers shared by the post screens, the overlay bar and the
 * video views.
 */
public class BitmapUtils {

    /**
     * Crops a bitmap to the circle inscribed in its centre square.
     */
    public static Bitmap toCircle(Bitmap source) {
        // Null in gives null out, so callers can pass an undecoded image straight through.
        if (source == null) return null;
        // The shorter side sets the square; a 200x100 source gives size 100.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Shifts the shader so the centre square lands at the origin; for 200x100 the shift is
        // (-50, 0), so source columns 50 to 150 are used.
        m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        // Only pixels inside the circle are painted; the rest of the new ARGB_8888 bitmap stays
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Each of these aliases returns exactly what toCircle returns.
     */
    public static Bitmap circleCrop(Bitmap source) { return toCircle(source); }
    public static Bitmap getCircleBitmap(Bitmap source) { return toCircle(source); }
    public static Bitmap roundBitmap(Bitmap source) { return toCircle(source); }
    public static Bitmap makeProfileIcon(Bitmap source) { return toCircle(source); }
    public static Bitmap processBitmap(Bitmap source) { return toCircle(source); }
    public static Bitmap transformBitmap(Bitmap source) { return toCircle(source); }
    public static Bitmap createAvatarBitmap(Bitmap source) { return toCircle(source); }

    /**
     * Rounds the two top corners by the given radius in pixels; the bottom stays square.
     */
    public static Bitmap roundTopCorners(Bitmap source, int radius) {
        if (source == null) return null;
        int w = source.getWidth(), h = source.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The rounded rectangle rounds all four corners, then the plain rectangle below squares
        // the bottom two again.
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // Math.min keeps the top of the square-off rectangle inside the bitmap when the radius is
        // taller than it.
        canvas.drawRect(0, Math.min(radius, h), w, h, paint);
        return output;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The largest size with the content's aspect ratio that fits inside the bounds.
     */
    public static MediaInfo.Size fitToBounds(int boundWidth, int boundHeight, int width, int height) {
        // With an unknown content size the whole bounds are returned.
        if (width <= 0 || height <= 0) return new MediaInfo.Size(boundWidth, boundHeight);
        // Compares aspect ratios by cross-multiplying in long to avoid int overflow. For 1920x1080
        // bounds and 720x1280 content, 1920*1280 exceeds 1080*720, so height limits: width
        // 1080*720/1280 = 607 after truncation.
        if ((long) boundWidth * height <= (long) boundHeight * width) {
            // Width-limited case; for 1280x720 content in 1920x1080 bounds the products are equal,
            // giving 1920x1080.
            return new MediaInfo.Size(boundWidth, (int) ((long) boundWidth * height / width));
        }
        return new MediaInfo.Size((int) ((long) boundHeight * width / height), boundHeight);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Tells that the video is longer than uploads allow; OK goes on to the given listener (the
     * editor), Cancel just closes.
     */
    public static AlertDialog createVideoTooLongDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        return createDialogBuilder(activity)
                .setMessage(activity.getString(R.string.omp_video_length_too_long_dialog_description,
                        formatDuration(activity, VideoDefaults.getMaxVideoLength(activity))))
                .setPositiveButton(R.string.omp_dialog_ok, okListener)
                .setNegativeButton(R.string.omp_dialog_cancel, null)
                .create();
    }

    /**
     * Milliseconds as m:ss (h:mm:ss from an hour on).
     */
    public static String formatDuration(long millis) {
        // Same text as formatTime(long); this overload only offers the name.
        return formatTime(millis);
    }

    /**
     * Milliseconds as a spoken length, e.g. "1 minute" or "30 seconds".
     */
    public static String formatDuration(Context context, long millis) {
        // Whole minutes are worded as minutes and anything else as seconds, after truncating to
        // seconds: 60000 gives "1 minute", 90000 gives "90 seconds" and 120000 gives "2 minutes".
        long seconds = millis / 1000;
        if (seconds >= 60 && seconds % 60 == 0) {
            long minutes = seconds / 60;
            return minutes + (minutes == 1 ? " minute" : " minutes");
        }
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * Milliseconds as m:ss (h:mm:ss from an hour on), as the trim editor's labels show them.
     */
    public static String formatTime(long millis) {
        // Negative input is clamped to 0. 65000 gives "1:05" and 3725000 gives "1:02:05";
        // Locale.US keeps ASCII digits.
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A post time (milliseconds since the epoch) relative to now, e.g. "5 minutes ago".
     */
    public static String formatTime(Context context, long timestamp) {
        // A timestamp in the future gives a negative diff and so reads as just now. Each bucket
        // truncates, so 90 minutes shows as 1 hour.
        long diff = System.currentTimeMillis() - timestamp;
        if (diff < DateUtils.MINUTE_IN_MILLIS) return context.getString(R.string.just_now);
        if (diff < DateUtils.HOUR_IN_MILLIS) return context.getString(R.string.some_minutes, diff / DateUtils.MINUTE_IN_MILLIS);
        if (diff < DateUtils.DAY_IN_MILLIS) return context.getString(R.string.some_hours, diff / DateUtils.HOUR_IN_MILLIS);
        return context.getString(R.string.some_days, diff / DateUtils.DAY_IN_MILLIS);
    }

    public static String getTimeString(Context context, long timestamp) { return formatTime(context, timestamp); }
    public static String getRelativeTimeString(Context context, long timestamp) { return formatTime(context, timestamp); }

    public static CharSequence formatText(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Offers the post's link to other apps; a post without one is shared by its title.
     */
    public static void sharePost(LongdanMessages.FeedItem item, Context context) {
        String link = null;
        // Only VideoItem and ProductItem carry shareLink; any other item, or one with a null link,
        // is shared by its title.
        if (item instanceof LongdanMessages.VideoItem) link = ((LongdanMessages.VideoItem) item).shareLink;
        else if (item instanceof LongdanMessages.ProductItem) link = ((LongdanMessages.ProductItem) item).shareLink;
        send(context, link != null ? link : item.title, false);
    }

    public static void sharePost(String url, Activity activity, boolean video) {
        send(activity, url, video);
    }

    public static void shareLink(String url, Activity activity, boolean video) {
        send(activity, url, video);
    }

    /**
     * Opens a post's link in a viewer app.
     */
    public static void showImage(String url, Activity activity, boolean video) {
        // setDataAndType keeps the same URI but adds a video type, so video players are offered.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (video) intent.setDataAndType(Uri.parse(url), "video/*");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void openFeedLink(LongdanMessages.FeedItem item, Context context) {
        String link = item instanceof LongdanMessages.ProductItem ? ((LongdanMessages.ProductItem) item).shareLink
                : item instanceof LongdanMessages.VideoItem ? ((LongdanMessages.VideoItem) item).shareLink : null;
        // Items with no link are silently ignored.
        if (link == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share_link string is only the clip's label; the text itself is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.share_link), text));
    }

    private static void send(Context context, String text, boolean video) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser title is share_link for video and share_picture otherwise.
        Intent chooser = Intent.createChooser(intent, context.getString(video ? R.string.share_link : R.string.share_picture));
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Re-reads the listed posts from PostCache (likes, titles and views changed on a details
     * screen) and redraws the adapter.
     */
    public static void refreshPosts(RecyclerView.Adapter adapter, List<LongdanMessages.WallPost> posts) {
        // Each of the three slots is swapped for its cached copy only when one of the same class
        // exists; empty slots stay null.
        for (LongdanMessages.WallPost post : posts) {
            post.videoPost = (LongdanMessages.ProductItem) cached(post.videoPost);
            post.messagePost = (LongdanMessages.ImageItem) cached(post.messagePost);
            post.screenshotPost = (LongdanMessages.VideoItem) cached(post.screenshotPost);
        }
        // Every row is redrawn, because any post may have changed.
        adapter.notifyDataSetChanged();
    }

    public static void refreshAdapter(RecyclerView.Adapter adapter, List<LongdanMessages.WallPost> posts) { refreshPosts(adapter, posts); }
    public static void refreshItems(RecyclerView.Adapter adapter, List<LongdanMessages.WallPost> posts) { refreshPosts(adapter, posts); }

    private static LongdanMessages.FeedItem cached(LongdanMessages.FeedItem item) {
        // Without a user there is no PostCache key, so the item is kept as it is.
        if (item == null || item.user == null) return item;
        LongdanMessages.FeedItem fresh = PostCache.get(item.user);
        // Requiring the exact same class keeps the casts in refreshPosts valid for a replaced
        // item.
        return fresh != null && fresh.getClass() == item.getClass() ? fresh : item;
    }
}
