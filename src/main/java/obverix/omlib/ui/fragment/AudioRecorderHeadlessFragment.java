/*
 * Wraps a Recorder in a fragment with no view of its own and forwards the recorder's
 * initialisation and completion callbacks to a Listener set by the host. Creating the fragment
 * locks the activity to its current screen orientation, and destroying it restores the earlier
 * request and cleans up the recorder. startRecording and stopRecording go in pairs: the first
 * remembers whether the window already kept the screen on, and the second clears that flag only
 * when the first one added it. onStartedRecording and onFinishedRecording do nothing here and are
 * left for subclasses to show progress.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import obverix.imaging.Logger;
import obverix.omlib.ui.util.Recorder;

public class AudioRecorderHeadlessFragment extends Fragment implements Recorder.RecorderListener {

    /**
     * Status codes passed to onFinishedRecording and onRecordingComplete.
     */
    public static final int RECORDING_SUCCESS = 0;
    public static final int RECORDING_CANCELLED = 1;
    public static final int RECORDING_TOO_SHORT = 2;
    public static final int RECORDING_ERROR = 3;

    private int previousOrientation;
    private boolean keepScreenOnWasSet;
    private Listener listener;
    private Recorder recorder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new Recorder is built on each attach, with this fragment as its listener and the given
        // activity as its context.
        recorder = new Recorder(this, 400L, activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is dropped on detach, recorder callbacks that arrive later are skipped
        // by the null checks below.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation requested before locking is kept so onDestroy can put it back.
        previousOrientation = getActivity().getRequestedOrientation();
        int orientation = getLockedOrientation();
        getActivity().setRequestedOrientation(orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recorder.cleanup();
        getActivity().setRequestedOrientation(previousOrientation);
    }

    public void setInteractionListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Maps the current rotation to a fixed orientation constant. When rotation and screen shape
     * agree with a portrait-natural device (rotation 0 or 180 and taller than wide, or 90 or 270
     * and wider than tall), the first table applies. Otherwise every mapping shifts a quarter
     * turn. For example, rotation 90 on a 1920x1080 screen gives LANDSCAPE. Rotation 0 on the same
     * 1920x1080 screen falls to the second table and also gives LANDSCAPE.
     */
    private int getLockedOrientation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Make sure to  understand what we get from Display.getRotation is the *default* orientation.
        // What this means is that if the phone is physically in portrait mode, and the default
        // orientation of the phone is portrait, then Display.getRotation() returns Surface.ROTATION_0
        //
        // However, if the phone is physically in portrait mode, and the default orientation of the
        // phone is landscape, then Display.getRotation() returns Surface.ROTATION_90.
        //
        // That's why we need to also consider the screen width vs. height
        WindowManager windowManager = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && screenHeight > screenWidth
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && screenWidth > screenHeight) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    Logger.warn("AudioRecorder", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default:
                    Logger.warn("AudioRecorder", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    public void startRecording() {
        Window window = getActivity().getWindow();
        // The flag is read before it is added, so stopRecording does not clear a keep-screen-on
        // request the activity made itself.
        keepScreenOnWasSet =
                (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        if (!keepScreenOnWasSet) {
            // Keep the screen on while recording.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        recorder.startRecording();
    }

    public void stopRecording(boolean isCancelled) {
        // Relies on startRecording having run first: keepScreenOnWasSet starts false, so a stop
        // with no earlier start clears the flag.
        if (!keepScreenOnWasSet) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        recorder.stopRecording(isCancelled);
    }

    @Override
    public void onStartedRecording() {

    }

    @Override
    public void onFinishedRecording(int status) {

    }

    @Override
    public void onRecordingComplete(int status, File file) {
        if (listener != null) {
            listener.onRecordingComplete(status, file);
        }
    }

    @Override
    public void onRecorderInitialized(boolean initialized) {
        if (listener != null) {
            listener.onRecorderInitialized(initialized);
        }
    }

    /**
     * Listener for the audio recorder headless fragment
     */
    public interface Listener {
        void onRecorderInitialized(boolean status);
        void onRecordingComplete(int status, File file);
    }
}
