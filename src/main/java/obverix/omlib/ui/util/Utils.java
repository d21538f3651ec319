/*
 * Static UI helpers: reading an activity's window and system UI flags, and asking for runtime
 * permissions while remembering whether a rationale was shown. Others build a photo-source chooser
 * dialog, copy a ResultReceiver through a Parcel, convert dp to pixels, format relative feed
 * timestamps and draw a Drawable into a Bitmap. The methods share no fields; the permission
 * helpers keep their record in the "OMLIB_PERMISSIONS" shared preferences.
 */
package obverix.omlib.ui.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.entity.OMFeed;

import omlet.game.sdk.R;

public class Utils {

    /**
     * Request codes passed to requestPermissions. They are distinct so the caller's
     * onRequestPermissionsResult can tell the permissions apart.
     */
    public static final int REQUEST_CAMERA = 0x005;
    public static final int SELECT_FILE = 0x006;
    public static final int REQUEST_RECORD_AUDIO = 0x007;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0x008;
    public static final int PRE_LOAD_OFFSET = 10;

    public static int getSystemFlags(Context context) {
        int uiOptions = 0;
        if (context != null && context instanceof Activity) {
            // A null or non-activity context gives 0.
            uiOptions = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
        }
        return uiOptions;
    }

    /**
     * Returns the activity's window flags with dimming, layout and translucency flags cleared.
     */
    @SuppressLint("InlinedApi")
    public static int getWindowFlags(Context context) {
        int newUiOptions = 0;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            int uiOptions = activity.getWindow().getAttributes().flags;
            boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            boolean translucentStatus = (kitkat && (uiOptions & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
            boolean translucentNav = (kitkat && (uiOptions & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
            boolean fullscreen = (uiOptions & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            boolean dimBehind = (uiOptions & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;

            // Starts from the current flags. Fullscreen without translucency keeps
            // layout-in-screen and layout-inset-decor. A window that is not fullscreen loses both,
            // plus translucent status. Fullscreen with translucent status or navigation loses
            // both, plus FLAG_FULLSCREEN. Dim-behind, translucent navigation and, from Lollipop
            // on, system bar backgrounds are cleared in every case.
            newUiOptions = uiOptions;
            if (dimBehind) {
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            }
            if (!fullscreen) {
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                if (kitkat) {
                    newUiOptions &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                }
            } else if (translucentStatus || translucentNav) {
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            if (kitkat) {
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newUiOptions &= ~WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }
        }
        return newUiOptions;
    }

    public static boolean isPublicChat(OMFeed feed) {
        // A null feed gives false, and calling equals on the constant keeps a null kind from
        // throwing.
        return feed != null && OmletFeedApi.FeedKind.Public.equals(feed.kind);
    }

    public static void showUploadChooserDialog(Context context, DialogInterface.OnClickListener listener) {
        // The listener receives the tapped index: 0 for take photo, 1 for gallery, 2 for cancel.
        // The cancel entry is an ordinary item that the listener must handle.
        final CharSequence[] items = new CharSequence[3];
        items[0] = context.getString(R.string.take_photo);
        items[1] = context.getString(R.string.choose_from_gallery);
        items[2] = context.getString(R.string.omp_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.new_profile_picture);
        builder.setCancelable(true);
        builder.setItems(items, listener);
        builder.show();
    }

    public static boolean checkAudioRecordPermission(Context context) {
        return requestPermission(context,
                Manifest.permission.RECORD_AUDIO,
                context.getString(R.string.need_record_audio_permission),
                REQUEST_RECORD_AUDIO, "SHOWED_REQUEST_RECORD_AUDIO_RATIONALE");
    }

    public static boolean checkCameraPermission(Context context) {
        return requestPermission(context,
                Manifest.permission.CAMERA,
                context.getString(R.string.need_camera_permission),
                REQUEST_CAMERA, "SHOWED_REQUEST_CAMERA_RATIONALE");
    }

    public static boolean checkWriteExternalStoragePermission(Context context) {
        return requestPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getString(R.string.need_storage_permission),
                REQUEST_WRITE_EXTERNAL_STORAGE, "SHOWED_REQUEST_WRITE_EXTERNAL_STORAGE_RATIONALE");
    }

    private static boolean requestPermission(Context context,
                                             String permissionName,
                                             String message,
                                             int requestCode,
                                             String rationalePreference) {
        // Returns true only when the permission is already granted. Every other path starts a
        // request or shows a message and returns false, so the caller must wait for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            SharedPreferences pref = context.getSharedPreferences("OMLIB_PERMISSIONS", Context.MODE_PRIVATE);
            // Records whether the system has ever wanted a rationale shown for this permission.
            boolean showedRationale = pref.getBoolean(rationalePreference, false);

            // The system wants a rationale after an earlier denial, so that fact is remembered and
            // the request is made again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                pref.edit()
                    .putBoolean(rationalePreference, true)
                    .apply();
                ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
            } else if (!showedRationale) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
            } else {
                // The rationale was shown before and the system no longer asks: the user denied permanently
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        } else {
            // Without an activity no request can be made, so only the message is shown.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    public static ResultReceiver receiverForSending(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        // The copy is made by ResultReceiver.CREATOR, so it is a plain ResultReceiver rather than
        // the caller's subclass. Its send calls reach the original through the binder written into
        // the parcel.
        receiver.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    public static int dpToPx(int dp, Context context) {
        // The cast truncates: 50 dp at density 1.5 gives 75 px, and 3 dp at 1.5 gives 4 (4.5
        // truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String formatFeedTimestamp(long timestamp, Context context) {

        // A timestamp in the future gives a negative diff and therefore "just now".
        long diff = System.currentTimeMillis() - timestamp;

        long MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);
        long TWO_MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(2);
        long HOUR_IN_MILLIS = TimeUnit.HOURS.toMillis(1);
        long TWO_HOURS_IN_MILLIS = TimeUnit.HOURS.toMillis(2);
        long DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1);
        long TWO_DAYS_IN_MILLIS = TimeUnit.DAYS.toMillis(2);
        long FOUR_DAYS_IN_MILLIS = TimeUnit.DAYS.toMillis(4);

        if (diff < MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now);
        } else if (diff < TWO_MINUTES_IN_MILLIS) {
            return context.getString(R.string.one_minute);
        } else if (diff < HOUR_IN_MILLIS) {
            // Each bucket excludes its upper bound: a diff of 45 minutes gives 45, and exactly 60
            // minutes falls to the next branch.
            return context.getString(R.string.some_minutes, diff / MINUTE_IN_MILLIS);
        } else if (diff < TWO_HOURS_IN_MILLIS) {
            return context.getString(R.string.one_hour);
        } else if (diff < DAY_IN_MILLIS) {
            return context.getString(R.string.some_hours, diff / HOUR_IN_MILLIS);
        } else if (diff < TWO_DAYS_IN_MILLIS) {
            return context.getString(R.string.yesterday);
        } else if (diff < FOUR_DAYS_IN_MILLIS){
            // Only 2 or 3 can reach here, as whole days; for example, 3.5 days gives 3.
            return context.getString(R.string.some_days, diff / DAY_IN_MILLIS);
        } else {
            Date date = new Date(timestamp);
            // Formats with the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("M/d/yy");
            return format.format(date);
        }
    }

    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                // Returns the drawable's own bitmap object instead of drawing a new one.
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without an intrinsic size report -1, so they are drawn into a 50 dp square
        // instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            int px = Utils.dpToPx(50, context);
            bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Changes the bounds of the drawable that was passed in, and the change remains after
        // return.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
