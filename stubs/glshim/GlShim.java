// Stand-in for the native GL recorder "glshim" (a device-level part, not the real recorder).
package glshim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Java side of the glshim stand-in (stubs/glshim/glshim.c forwards Initializer's native calls
 * here). It answers the recorder broadcasts the overlay bar sends: omlet.eldaro.SCREENSHOT writes
 * a plain PNG of the display size and broadcasts SCREENSHOT_AVAILABLE with its path;
 * omlet.eldaro.START opens a clip file and broadcasts VIDEO_START_RECORDING; omlet.eldaro.STOP
 * closes it and broadcasts VIDEO_AVAILABLE (VIDEO_STOPPED when an encoder tap streams). It reads
 * no GL surface: the picture is one solid colour and the clip holds no frames.
 */
public class GlShim {
    private static Context context;
    private static boolean recording;
    private static boolean paused;
    private static File clip;
    static int bitrateLimit;
    static boolean audioEnabled;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        IntentFilter filter = new IntentFilter();
        filter.addAction("omlet.eldaro.SCREENSHOT");
        filter.addAction("omlet.eldaro.START");
        filter.addAction("omlet.eldaro.STOP");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if ("omlet.eldaro.SCREENSHOT".equals(action)) {
                    screenshot();
                } else if ("omlet.eldaro.START".equals(action)) {
                    start();
                } else if ("omlet.eldaro.STOP".equals(action)) {
                    stop();
                }
            }
        }, filter);
    }

    private static File dir() {
        File dir = context.getExternalFilesDir("glshim");
        if (dir == null) dir = new File(context.getCacheDir(), "glshim");
        dir.mkdirs();
        return dir;
    }

    private static void send(String action, String path) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (path != null) intent.putExtra("path", path);
        context.sendBroadcast(intent);
    }

    static void screenshot() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        File file = new File(dir(), "screenshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return;
        }
        send("omlet.eldaro.SCREENSHOT_AVAILABLE", file.getAbsolutePath());
    }

    static void start() {
        if (recording) return;
        clip = new File(dir(), "clip_" + System.currentTimeMillis() + ".mp4");
        try {
            clip.createNewFile();
        } catch (IOException e) {
            return;
        }
        recording = true;
        paused = false;
        send("omlet.eldaro.VIDEO_START_RECORDING", clip.getAbsolutePath());
    }

    static void stop() {
        if (!recording) return;
        recording = false;
        boolean streaming;
        try {
            streaming = Class.forName("eldaro.Initializer").getField("ENCODER_TAP").get(null) != null;
        } catch (ReflectiveOperationException e) {
            streaming = false;
        }
        if (streaming) {
            send("omlet.eldaro.VIDEO_STOPPED", null);
        } else {
            send("omlet.eldaro.VIDEO_AVAILABLE", clip.getAbsolutePath());
        }
    }

    public static boolean isRecording() {
        return recording && !paused;
    }

    public static void pauseRecording() {
        paused = true;
    }

    public static void resumeRecording() {
        paused = false;
    }

    public static void setBitrateLimit(int bitrate) {
        bitrateLimit = bitrate;
    }

    public static void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }
}
