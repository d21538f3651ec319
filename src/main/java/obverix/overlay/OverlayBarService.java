/*
 * Runs a floating, draggable button over a game or the system UI that starts and stops video
 * recording, starts Twitch streams, takes screenshots and shows upload progress. The button, a
 * dimming shortcut bar, a drag copy of the button and a tutorial are each added as separate
 * windows through one WindowManager. A touch on the button is read as a tap (run or stop the
 * current action), a long press (open the shortcut bar and switch action on release) or a drag
 * (move the button). Recording itself happens elsewhere: this class sends broadcasts restricted to
 * its own package, and four receivers registered in initialize react to the recorder's and
 * uploader's replies by updating the recording flags, the clock and the labels, or by opening
 * editor activities. initialize must run first, on a thread with a Looper; onDestroy undoes it and
 * saves the button's position, action and recorded length for the next instance.
 */
package obverix.overlay;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eldaro.Initializer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.overlaybar.ui.activity.MediaUploadActivity;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.MediaUploadIntentService;
import obverix.omlet.overlaybar.util.NetworkFileUtil;
import obverix.omlet.overlaybar.util.VideoDefaults;
import obverix.omlet.streaming.TwitchSigninActivity;
import obverix.omlet.streaming.TwitchStreamTap;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.service.util.ConfigHelper;
import obverix.omlib.ui.util.Utils;
import obverix.asynctasks.BitmapUtils;

import omlet.game.sdk.R;

public class OverlayBarService {
    /**
     * When true the overlay works without an activity: the constructor drops the activity argument
     * and initialize uses TYPE_PHONE windows.
     */
    private final boolean systemOverlay;
    /**
     * The button's current function, read by taps, the shortcut bar, the counter badge and the
     * clock; it is mostly written through setAction so the labels are redrawn and VIDEO or STREAM
     * become SCREENSHOT when GL recording is unavailable.
     */
    ButtonAction buttonAction;
    /**
     * Set by setBarVisible(false) and put back when the bar is shown again; stays null until the
     * bar is hidden for the first time.
     */
    ButtonAction actionBeforeHide;
    /**
     * Scale given to a highlighted shortcut. It is static, so the value chosen in initialize (1.0
     * when isBaiduBuild, otherwise 1.2) applies to every instance, including the tutorial's
     * highlights.
     */
    private static float buttonScale = 1.2f;
    private View buttonView;

    private TextView buttonText;
    private TextView largeText;
    private ImageView buttonIcon;
    private TextView counterText;
    private View dragButtonView;
    private TextView dragButtonText;
    private TextView dragLargeText;
    private ImageView dragButtonIcon;
    private TextView dragCounterText;
    private View shortcutBarView;
    private View shortcutBar;
    private View recordShortcut;
    private View cameraShortcut;
    private View trashShortcut;
    private View watchShortcut;
    private View streamShortcut;
    private View recordBackground;
    private View cameraBackground;
    private View trashBackground;
    private View watchBackground;
    private View streamBackground;
    private View cameraSpacer;
    private View streamSpacer;
    private View watchSpacer;
    /**
     * Taken from the glreclib.automatic config value; when true, hiding the bar leaves an active
     * recording running.
     */
    private boolean automaticRecording;
    /**
     * Recomputed by setBarVisible from the tutorial-done preference; the next ACTION_DOWN consumes
     * it and shows the tutorial instead of handling the press.
     */
    private boolean tutorialPending;
    /**
     * One params object shared by the main button and its drag copy, so both windows sit at the
     * same x and y; savePosition and restorePosition store and load its coordinates.
     */
    private WindowManager.LayoutParams layoutParams;

    private boolean isRecording = false;
    private String videoPath;
    private File videoFile;
    private boolean barVisible;
    private boolean touchEnded;
    private int updateIntervalMs = 1000;
    private int touchStartX, touchStartY;
    private Timer timer;
    /**
     * Wall-clock milliseconds at which startTimer last started the clock.
     */
    private long startTime;
    /**
     * Milliseconds already recorded before this instance, added to the clock. It is loaded from
     * the resume length that onDestroy saves, and startRecording resets it to 0 for a new
     * recording.
     */
    private long recordedOffset = 0;
    /**
     * True from stopRecording until the recorder reports the recording stopped, available or
     * cancelled. Meanwhile the labels read saving or stopping, and onDestroy does not save a
     * resume length.
     */
    private boolean isStopping = false;
    /**
     * Length past which ClockTask warns once; read from VideoDefaults in initialize and replaced
     * by the server value when that is fetched.
     */
    private long maxRecordingMs;

    private OmlibApiManager apiManager;
    /**
     * Window type for every window this class adds, chosen in initialize; dialogs shown without an
     * activity reuse it.
     */
    int windowType;
    /**
     * Created in initialize on the calling thread's Looper; ClockTask and the show*Message methods
     * post their UI work to it from other threads.
     */
    private Handler handler;
    final Context context;

    /**
     * Null in system-overlay mode. When present it supplies the WindowManager and the dialog
     * builder, and its orientation is locked while recording.
     */
    final Activity activity;
    /**
     * Press length that separates a tap from a long press: releases shorter than this are taps,
     * while the shortcut bar and dragging only start after it.
     */
    final long clickThresholdMs = 400;
    /**
     * Incremented on each ACTION_UP; DelayedTapTask compares it with the value captured at
     * ACTION_DOWN to tell whether that press is still held.
     */
    long touchCount;
    ButtonMode mode;
    private boolean isBaiduBuild;
    private Toast toast;
    /**
     * Orientation requested before startRecording locked the screen. It is static; the receiver
     * that sees the recording end restores it once and then clears it.
     */
    private static Integer savedOrientation;
    /**
     * Last unuploaded-file dialog, kept so that a second one is not opened while it is still
     * showing.
     */
    private AlertDialog dialog;

    /**
     * Uses the activity's WindowManager when there is one, otherwise the system service. Because
     * activity is final, each window is added, updated and removed through the same manager.
     */
    private WindowManager getWindowManager() {
        if (activity != null) {
            return activity.getWindowManager();
        }
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    // Starts the recording clock once the recorder reports that recording has begun.
    private final BroadcastReceiver startRecordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts addressed to this app's package are acted on; an intent with no
            // package set is ignored as well. The same guard opens every receiver in this class.
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            // The recorder's output path is kept in videoFile so ClockTask can check the free
            // space on its volume. The clock restarts from now, and the button, which
            // startRecording disabled, is enabled again so the user can stop.
            videoPath = intent.getStringExtra("path");
            videoFile = new File(videoPath);
            startTimer();
            if (buttonView != null) {
                buttonView.setEnabled(true);
            }
        }
    };

    /**
     * The recorder reports that recording was cancelled or failed: the clock stops, both recording
     * flags are cleared, the locked orientation is restored once, and a failure toast is shown.
     */
    private final BroadcastReceiver cancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            cancelTimer();
            isRecording = false;
            isStopping = false;
            updateButtonUi();
            if (buttonView != null) {
                buttonView.setEnabled(true);
            }
            if (savedOrientation != null) {
                activity.setRequestedOrientation(savedOrientation);
                savedOrientation = null;
            }
            Toast.makeText(context, context.getString(R.string.omp_overlayBarService_recording_failed), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Any upload status change switches the button to UPLOAD_PENDING; updateUploadUi then reads
     * the current upload to draw progress, success or failure.
     */
    private final BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            setAction(ButtonAction.UPLOAD_PENDING);
            setResultCode(0);
        }
    };

    /**
     * Handles the recorder's results. ENCODER_TAP is cleared for every action that reaches this
     * point, so a stream tap installed by startRecording lasts only until the next result arrives.
     */
    private final BroadcastReceiver recordingEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }
            Initializer.ENCODER_TAP = null;
            if (intent.getAction().equals("omlet.eldaro.SCREENSHOT_AVAILABLE")) {
                String path = intent.getStringExtra("path");
                Log.d("OverlayBarService", "Picture: " + path);

                // A finished screenshot goes straight to the editor. FLAG_ACTIVITY_NEW_TASK is
                // needed because context need not be an activity.
                Intent viewIntent = new Intent(context, ScreenshotEditActivity.class);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("extra_screenshot_path", path);
                context.startActivity(viewIntent);
            } else if (intent.getAction().equals("omlet.eldaro.VIDEO_STOPPED")) {
                // The recording has ended without an editor being opened: the orientation, clock
                // and flags are reset, and the label is redrawn with updateStreamUi.
                if (savedOrientation != null) {
                    activity.setRequestedOrientation(savedOrientation);
                    savedOrientation = null;
                }
                cancelTimer();
                isRecording = false;
                isStopping = false;
                updateStreamUi();
                if (buttonView != null) {
                    buttonView.setEnabled(true);
                }
            } else if (intent.getAction().equals("omlet.eldaro.VIDEO_AVAILABLE")) {
                if (savedOrientation != null) {
                    activity.setRequestedOrientation(savedOrientation);
                    savedOrientation = null;
                }

                String path = intent.getStringExtra("path");
                Log.d("OverlayBarService", "Video: " + path);

                cancelTimer();
                isRecording = false;
                isStopping = false;
                updateVideoUi();
                // stopRecording writes the cancelled flag; it is read and reset here, so it
                // applies to exactly one result. A cancelled file is deleted and its recovery path
                // cleared. Otherwise the button stays disabled and the video editor opens with the
                // new path.
                boolean cancelled = AppPrefs.wasVideoRecordingCancelled(context);
                AppPrefs.setVideoRecordingCancelled(context, false);
                if (cancelled) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    // The label is reset to the record text directly, because a cancelled
                    // recording never reaches the editor; when isBaiduBuild it is hidden as
                    // updateVideoUi would hide it.
                    buttonText.setText(R.string.omp_button_record_video);
                    if (isBaiduBuild) {
                        buttonText.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setEnabled(true);
                    }
                    AppPrefs.setVideoPathToRecover(context, "");
                } else {
                    if (buttonView != null) {
                        buttonView.setEnabled(false);
                    }
                    Intent viewIntent = new Intent(context, VideoEditorActivity.class);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.putExtra("extra_video_path", path);
                    context.startActivity(viewIntent);
                }
            } else {
                Log.e("OverlayBarService", "unknown broadcast: " + intent.getAction());
            }
        }
    };

    /**
     * Only stores the arguments and reads the automatic-recording config; windows, receivers and
     * the handler are created later by initialize.
     */
    public OverlayBarService(Context context, Activity activity, boolean systemOverlay) {
        this.context = context;
        this.systemOverlay = systemOverlay;
        if (!systemOverlay) {
            this.activity = activity;
        } else {
            this.activity = null;
        }

        // A missing or false config value leaves automaticRecording false.
        Boolean automatic = ConfigHelper.getProvider(context).getBoolean("glreclib.automatic");
        if (automatic != null && automatic) {
            automaticRecording = automatic;
        }
    }

    /**
     * Replaces any running timer, then runs ClockTask at once and every 1000 ms after that.
     * Elapsed time counts from the new startTime plus recordedOffset, so a resumed recording
     * continues its count.
     */
    void startTimer() {
        cancelTimer();
        startTime = System.currentTimeMillis();

        timer = new Timer();
        timer.schedule(new ClockTask(), 0, 1000);
    }

    /**
     * Must be called once, before the other public methods, on a thread with a Looper, because the
     * Handler made here binds to that thread. The order is needed: the handler and the button
     * views exist before startTimer (ClockTask writes buttonText), and layoutParams exists before
     * restoreState moves the button.
     */
    public void initialize() {
        if (context.getString(R.string.omp_config_flavor).equals("baidu")) {
            isBaiduBuild = true;
            buttonScale = 1.0f;
        } else {
            isBaiduBuild = false;
            buttonScale = 1.2f;
        }
        apiManager = OmlibApiManager.getInstance(context);
        maxRecordingMs = VideoDefaults.getMaxVideoLength(context);
        handler = new Handler();
        // The recorder may still be running from an earlier instance. If so, the action is chosen
        // from whether a stream tap is installed, and the clock is restarted below, counting from
        // the saved resume length. If not, the saved resume length is zeroed, so recordedOffset
        // becomes 0.
        Initializer.resumeRecording();
        isRecording = Initializer.isRecording();
        boolean isRecordingFound = false;
        if (isRecording) {
            isRecordingFound = true;
            if (Initializer.ENCODER_TAP != null) {
                buttonAction = ButtonAction.STREAM;
            } else {
                buttonAction = ButtonAction.VIDEO;
            }
        } else {
            AppPrefs.setVideoResumeLength(context, 0L);
        }

        recordedOffset = AppPrefs.getVideoResumeLength(context);

        // TYPE_PHONE for a system overlay, TYPE_APPLICATION when an activity is attached, and
        // TYPE_TOAST when the overlay is not a system one but no activity was given.
        if (systemOverlay) {
            this.windowType = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (activity != null) {
            this.windowType = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            this.windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }

        buttonView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.omp_omplay_button, null);
        buttonText = (TextView)buttonView.findViewById(R.id.text_view_omplay_button);
        largeText = (TextView)buttonView.findViewById(R.id.large_text_omplay_button);
        buttonIcon = (ImageView)buttonView.findViewById(R.id.image_view_omplay_button);
        counterText = (TextView)buttonView.findViewById(R.id.text_view_omplay_button_counter);
        // Decides whether the pending-file badge shows before the button is added; updateButtonUi
        // repeats this on each redraw.
        updateCounterVisibility();
        if (isRecordingFound) {
            startTimer();
        }

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | Utils.getWindowFlags(activity),
                PixelFormat.TRANSLUCENT);

        buttonView.setOnTouchListener(touchListener);

        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, matching
        // the clamping in the move handler. y=100 holds only until restoreState applies the saved
        // position or the default of 200.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 100;

        getWindowManager().addView(buttonView, layoutParams);

        mode = ButtonMode.BUTTON_FULL;

        // barVisible stays false until setBarVisible is called, so the button starts hidden.
        buttonView.setVisibility(barVisible ? View.VISIBLE : View.GONE);

        restoreState();

        // An upload already in progress overrides the restored action, so the button shows its
        // progress.
        if (MediaUploadIntentService.getCurrentUpload() != null) {
            setAction(ButtonAction.UPLOAD_PENDING);
        }

        // The receivers are registered only after the views exist, because each of them changes
        // buttonView or its labels; onDestroy unregisters all four.
        IntentFilter startFilter = new IntentFilter();
        startFilter.addAction("omlet.eldaro.VIDEO_START_RECORDING");
        registerAppReceiver(startRecordingReceiver, startFilter);

        IntentFilter cancelledFilter = new IntentFilter();
        cancelledFilter.addAction("omlet.eldaro.VIDEO_CANCELLED");
        registerAppReceiver(cancelledReceiver, cancelledFilter);

        IntentFilter recordingFilter = new IntentFilter();
        recordingFilter.addAction("omlet.eldaro.VIDEO_AVAILABLE");
        recordingFilter.addAction("omlet.eldaro.VIDEO_STOPPED");
        recordingFilter.addAction("omlet.eldaro.SCREENSHOT_AVAILABLE");
        registerAppReceiver(recordingEventReceiver, recordingFilter);

        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction("omlet.eldaro.UPLOAD_STATUS_CHANGED");
        registerAppReceiver(uploadStatusReceiver, uploadFilter);

        // Refreshes the maximum video length from the server only when the stored value is stale.
        // A failed call is printed and the current limit is kept. Example: maxVideoLengthMinutes
        // of 10 gives 10 × 60 × 1000 = 600000 ms, which is stored in prefs and used by ClockTask's
        // warning.
        apiManager.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                if (AppPrefs.isMaxLengthStale(context)) {
                    LongdanMessages.StandardPostTagsResponse result = null;
                    try {
                        result = ((OmlibApiManager)api).getLdClient().Games.getStandardPostTags();
                    } catch (LongdanException e) {
                        e.printStackTrace();
                    }

                    if (result != null && result.maxVideoLengthMinutes != null) {
                        long maxLengthMs = (long)(result.maxVideoLengthMinutes * 60 * 1000);
                        AppPrefs.setMaxVideoLengthMs(context, maxLengthMs);
                        maxRecordingMs = maxLengthMs;
                    }
                }
            }
        });
    }

    /**
     * Resets the shared params' flags to not-focusable plus Utils' window flags, dropping any
     * other flag set earlier, and applies them to the given window.
     */
    public void applyNotFocusable(View view) {
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | Utils.getWindowFlags(activity);
        updateWindowLayout(view, layoutParams);
    }

    /**
     * Only VIDEO and STREAM fall back to SCREENSHOT; UPLOAD_PENDING and SCREENSHOT are left as
     * they are.
     */
    public void revertToScreenshot() {
        if (buttonAction == ButtonAction.VIDEO || buttonAction == ButtonAction.STREAM) {
            setAction(ButtonAction.SCREENSHOT);
        }
    }

    /**
     * Inflates a second copy of the button for the time the shortcut bar is open, fills it from
     * the real button, and adds it as a separate window with the shared layoutParams.
     * hideShortcutBar removes it again.
     */
    private void createDragButton() {
        dragButtonView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.omp_omplay_button, null);
        dragButtonText = (TextView)dragButtonView.findViewById(R.id.text_view_omplay_button);
        dragLargeText = (TextView)dragButtonView.findViewById(R.id.large_text_omplay_button);
        dragButtonIcon = (ImageView)dragButtonView.findViewById(R.id.image_view_omplay_button);
        dragCounterText = (TextView)dragButtonView.findViewById(R.id.text_view_omplay_button_counter);
        syncDragButton();
        getWindowManager().addView(dragButtonView, layoutParams);
    }

    /**
     * Copies the real button's icon, labels and counter into the drag copy, and does nothing while
     * the copy does not exist. The icon is forced visible; the other parts take their visibility
     * from the original.
     */
    private void syncDragButton() {
        if (dragButtonView == null) {
            return;
        }

        dragButtonIcon.setImageDrawable(buttonIcon.getDrawable());
        dragButtonText.setText(buttonText.getText());
        dragButtonIcon.setVisibility(View.VISIBLE);
        dragLargeText.setText(largeText.getText());
        dragLargeText.setVisibility(largeText.getVisibility());
        dragCounterText.setText(counterText.getText());
        dragCounterText.setVisibility(counterText.getVisibility());
    }

    /**
     * Builds the full-screen shortcut window, kept at alpha 0 until showShortcutBar fades it in.
     * The window is not touchable, so the press keeps reaching the button's window; the shortcut
     * under the finger is found with isPointInside on raw coordinates.
     */
    private void createShortcutBar() {
        shortcutBarView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.omp_overlay_shortcut_bar, null);
        shortcutBar = shortcutBarView.findViewById(R.id.shortcut_bar);

        recordShortcut = shortcutBarView.findViewById(R.id.shortcut_record);
        // The record shortcut is offered only when GL video recording is available;
        // updateShortcutVisibility adjusts it per action when the bar is shown.
        boolean videoEnabled = Initializer.GL_VIDEO_RECORDING_AVAILABLE;
        if (videoEnabled) {
            recordShortcut.setVisibility(View.VISIBLE);
        } else {
            recordShortcut.setVisibility(View.GONE);
        }
        cameraShortcut = shortcutBarView.findViewById(R.id.shortcut_camera);
        streamShortcut = shortcutBarView.findViewById(R.id.shortcut_stream);
        watchShortcut = shortcutBarView.findViewById(R.id.shortcut_watch);
        trashShortcut = shortcutBarView.findViewById(R.id.shortcut_trash);

        streamSpacer = shortcutBarView.findViewById(R.id.spacer_stream);
        watchSpacer = shortcutBarView.findViewById(R.id.spacer_watch);
        cameraSpacer = shortcutBarView.findViewById(R.id.spacer_camera);


        streamBackground = shortcutBarView.findViewById(R.id.shortcut_stream_background);
        watchBackground = shortcutBarView.findViewById(R.id.shortcut_watch_background);
        recordBackground = shortcutBarView.findViewById(R.id.shortcut_record_background);
        cameraBackground = shortcutBarView.findViewById(R.id.shortcut_camera_background);
        trashBackground = shortcutBarView.findViewById(R.id.shortcut_trash_background);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | Utils.getWindowFlags(activity),
                PixelFormat.TRANSLUCENT
        );
        // FLAG_DIM_BEHIND with a dim amount of 0.66 darkens whatever lies behind the bar while it
        // is up.
        params.dimAmount = 0.66f;
        shortcutBar.setAlpha(0);
        getWindowManager().addView(shortcutBarView, params);
    }

    /**
     * Hit test in screen coordinates, matching the raw x and y of a MotionEvent. Width and height
     * are multiplied by the view's scale because a highlighted shortcut is enlarged by
     * buttonScale. Edges count as inside, and a GONE view never matches. Example: a view 100 px
     * wide at screen x 200 with scale 1.2 matches x from 200 to 320.
     */
    private boolean isPointInside(View view, float x, float y) {
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (x < location[0]) {
            return false;
        }
        if (x > location[0] + view.getWidth() * view.getScaleX()) {
            return false;
        }
        if (y < location[1]) {
            return false;
        }
        if (y > location[1] + view.getHeight() * view.getScaleY()) {
            return false;
        }
        return true;
    }

    /**
     * Marks one shortcut as selected: every background is set, so only one appears selected, and
     * the chosen shortcut is enlarged. The other shortcuts keep their current scale;
     * clearHighlights is what returns them all to 1.
     */
    private void highlightRecordShortcut() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_selected_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_normal_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_normal_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_normal_bg);
        recordShortcut.setScaleX(buttonScale);
        recordShortcut.setScaleY(buttonScale);
    }

    /**
     * Same pattern as highlightRecordShortcut, selecting the watch shortcut.
     */
    private void highlightWatchShortcut() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_normal_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_selected_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_normal_bg);
        watchShortcut.setScaleX(buttonScale);
        watchShortcut.setScaleY(buttonScale);
    }

    private void highlightCameraShortcut() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_selected_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_normal_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_normal_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_normal_bg);
        cameraShortcut.setScaleX(buttonScale);
        cameraShortcut.setScaleY(buttonScale);
    }

    private void highlightStreamShortcut() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_normal_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_normal_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_selected_bg);
        streamShortcut.setScaleX(buttonScale);
        streamShortcut.setScaleY(buttonScale);
    }

    /**
     * Same pattern for trash; releasing over it after a long press turns recording controls off
     * and hides the button.
     */
    private void highlightTrashShortcut() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_selected_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_normal_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_normal_bg);
        trashShortcut.setScaleX(buttonScale);
        trashShortcut.setScaleY(buttonScale);
    }

    /**
     * Used when the finger is over no shortcut: all backgrounds return to normal and every
     * shortcut's scale returns to 1.
     */
    private void clearHighlights() {
        recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
        cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
        trashBackground.setBackgroundResource(R.drawable.omp_btn_switch_close_normal_bg);
        watchBackground.setBackgroundResource(R.drawable.omp_btn_switch_watch_normal_bg);
        streamBackground.setBackgroundResource(R.drawable.omp_btn_switch_stream_normal_bg);

        streamShortcut.setScaleX(1.0f);
        streamShortcut.setScaleY(1.0f);
        watchShortcut.setScaleX(1.0f);
        watchShortcut.setScaleY(1.0f);
        recordShortcut.setScaleX(1.0f);
        recordShortcut.setScaleY(1.0f);
        cameraShortcut.setScaleX(1.0f);
        cameraShortcut.setScaleY(1.0f);
        trashShortcut.setScaleX(1.0f);
        trashShortcut.setScaleY(1.0f);
    }

    /**
     * Reapplies Utils' system UI visibility flags and the not-focusable window flags to the button
     * and, while it exists, to its drag copy.
     */
    public void refreshSystemUi(int uiOptions) {
        if (buttonView != null) {
            buttonView.setSystemUiVisibility(Utils.getSystemFlags(activity));
            applyNotFocusable(buttonView);
        }

        if (dragButtonView != null) {
            dragButtonView.setSystemUiVisibility(Utils.getSystemFlags(activity));
            applyNotFocusable(dragButtonView);
        }
    }

    // Shows only the shortcuts that switch away from the current action.
    private void updateShortcutVisibility() {
        // UPLOAD_PENDING falls to default and leaves visibility unchanged. The watch and trash
        // shortcuts are never changed here, so they keep the visibility they have in the layout.
        switch (buttonAction) {
            case VIDEO:
                recordShortcut.setVisibility(View.GONE);
                cameraShortcut.setVisibility(View.VISIBLE);
                cameraSpacer.setVisibility(View.GONE);
                streamShortcut.setVisibility(View.VISIBLE);
                streamSpacer.setVisibility(View.VISIBLE);
                break;
            case STREAM:
                streamShortcut.setVisibility(View.GONE);
                streamSpacer.setVisibility(View.GONE);
                cameraSpacer.setVisibility(View.VISIBLE);
                recordShortcut.setVisibility(View.VISIBLE);
                cameraShortcut.setVisibility(View.VISIBLE);
                break;
            case SCREENSHOT:
                // Without GL recording only screenshots are possible, so the record and stream
                // shortcuts are hidden in SCREENSHOT mode as well.
                if (Initializer.GL_VIDEO_RECORDING_AVAILABLE) {
                    recordShortcut.setVisibility(View.VISIBLE);
                    streamShortcut.setVisibility(View.VISIBLE);
                    streamSpacer.setVisibility(View.VISIBLE);
                } else {
                    recordShortcut.setVisibility(View.GONE);
                    streamShortcut.setVisibility(View.GONE);
                    streamSpacer.setVisibility(View.GONE);
                }
                cameraSpacer.setVisibility(View.GONE);
                cameraShortcut.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Called from DelayedTapTask after a long press. It expects the ACTION_DOWN handler to have
     * already created the bar, and fades it from alpha 0 to 1 over 200 ms.
     */
    private void showShortcutBar() {
        if (shortcutBar != null) {
            updateShortcutVisibility();
        }
        ValueAnimator animator = ObjectAnimator.ofFloat(shortcutBar, "alpha", 0, 1);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Fades the bar out over 200 ms and only removes the bar and drag windows when the fade ends.
     * The fields are cleared at once and the views kept in locals for the end callback, so a new
     * ACTION_DOWN during the fade builds a fresh bar instead of reusing the one being removed.
     */
    private void hideShortcutBar() {
        if (shortcutBarView == null) {
            return;
        }
        final View barView = shortcutBarView;
        final View dragView = dragButtonView;
        ValueAnimator animator = ObjectAnimator.ofFloat(shortcutBar, "alpha", shortcutBar.getAlpha(), 0);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                removeWindowView(barView);
                removeWindowView(dragView);
                // Reapplies the shared params to the real button once the drag copy is gone, so
                // that the button's window takes the final or snapped-back position.
                updateWindowLayout(buttonView, layoutParams);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
        shortcutBar = null;
        shortcutBarView = null;
        dragButtonView = null;
    }

    /**
     * Handles the whole gesture on the button. ACTION_DOWN prepares the shortcut windows and
     * schedules DelayedTapTask. ACTION_MOVE drags after the threshold and highlights the shortcut
     * under the finger. ACTION_UP chooses between a tap, a shortcut choice and a plain drag. Any
     * other action returns false.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        private int downX, downY;
        private float downRawX;
        private float downRawY;
        private long downTime;
        // Set when a press does nothing but open the tutorial; the rest of that gesture, up to
        // ACTION_UP or ACTION_CANCEL, is consumed with no effect.
        private boolean swallowTouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (swallowTouch) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    swallowTouch = false;
                }
                return true;
            }

            Point size = new Point();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getSize(size);
            long t = System.currentTimeMillis();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The first press after the tutorial becomes pending opens the tutorial and
                    // does nothing else.
                    if (tutorialPending) {
                        tutorialPending = false;
                        getTutorial().show3();
                        swallowTouch = true;
                        return true;
                    } else if (swallowTouch) {
                        return true;
                    }
                    touchEnded = false;

                    // The windows are created once per gesture; hideShortcutBar clears
                    // shortcutBarView on release, so the next press creates them again.
                    if (shortcutBarView == null) {
                        createShortcutBar();
                        createDragButton();
                    }
                    // The position at the moment of the press is the base for drag offsets and the
                    // place the button snaps back to after a tap or a shortcut choice.
                    setTouchOrigin(layoutParams.x, layoutParams.y);
                    downX = layoutParams.x;
                    downY = layoutParams.y;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downTime = t;
                    // No shortcut bar while an upload is pending. The scheduled task captures
                    // touchCount, so a release before 400 ms makes it do nothing.
                    if (buttonAction != ButtonAction.UPLOAD_PENDING) {
                        buttonView.postDelayed(new DelayedTapTask(touchCount), clickThresholdMs);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    touchEnded = true;
                    // Makes any DelayedTapTask scheduled for this press a no-op.
                    ++touchCount;
                    boolean swiped = false;
                    // Shortcuts count only after a long press, when the bar may have been shown.
                    // Camera and stream are refused while a recorded file waits to be uploaded,
                    // and the dialog opens instead. Trash turns recording controls off and hides
                    // the button; watch opens the game content screen.
                    if (t - downTime > clickThresholdMs) {
                        if (isPointInside(recordShortcut, event.getRawX(), event.getRawY())) {
                            setAction(ButtonAction.VIDEO);
                            swiped = true;
                        } else if (isPointInside(cameraShortcut, event.getRawX(), event.getRawY())) {
                            if (hasRecordedFile()) {
                                showUnuploadedDialog();
                            } else {
                                setAction(ButtonAction.SCREENSHOT);
                                swiped = true;
                            }
                        } else if (isPointInside(streamShortcut, event.getRawX(), event.getRawY())) {
                            if (hasRecordedFile()) {
                                showUnuploadedDialog();
                            } else {
                                setAction(ButtonAction.STREAM);
                                swiped = true;
                            }
                        } else if (isPointInside(trashShortcut, event.getRawX(), event.getRawY())) {
                            OmletGameSDK.setRecordingControlsEnabled(context, false);
                            swiped = true;
                            buttonView.setVisibility(View.INVISIBLE);
                        } else if (isPointInside(watchShortcut, event.getRawX(), event.getRawY())) {
                            OmletGameSDK.launchGameContentActivity(context);
                            swiped = true;
                        }
                    }
                    hideShortcutBar();
                    // A tap needs less than 400 ms and less than 15 px of movement on each axis.
                    // It snaps the button back, then stops an active recording or runs the current
                    // action. Example: a release at 250 ms after 10 px right and 3 px down is a
                    // tap; at 250 ms after 20 px it is neither a tap nor a shortcut choice, and
                    // the button stays put. A press of exactly 400 ms is neither.
                    if (t - downTime < clickThresholdMs && Math.abs(event.getRawX() - downRawX) < 15
                            && Math.abs(event.getRawY() - downRawY) < 15) {
                        layoutParams.x = downX;
                        layoutParams.y = downY;
                        if (isRecording) {
                            stopRecording(false);
                        } else {
                            onButtonTapped();
                        }
                    } else if (swiped) {
                        // After a shortcut choice the button returns to where it was pressed; its
                        // window picks this up when hideShortcutBar's fade ends.
                        layoutParams.x = downX;
                        layoutParams.y = downY;
                    }
                    // While recording, the label shows the clock, so it is not redrawn here.
                    if (!isRecording) {
                        updateButtonUi();
                    }
                    syncDragButton();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    touchEnded = false;
                    if (t - downTime > clickThresholdMs) {
                        // Dragging starts only after the threshold. The new position is the press
                        // position plus the finger's raw movement, clamped to the display size.
                        // Example: pressed at x=100, a finger move from raw 300 to 350 gives
                        // x=150; a move to raw 50 would give -150, which is clamped to 0.
                        layoutParams.x = Math.min(Math.max(downX + (int)(event.getRawX() - downRawX), 0), context.getResources().getDisplayMetrics().widthPixels);
                        layoutParams.y = Math.min(Math.max(downY + (int)(event.getRawY() - downRawY), 0), context.getResources().getDisplayMetrics().heightPixels);
                    }

                    // Highlighting follows the finger from the first move, before the threshold,
                    // and the shortcuts are checked in this order, so the first match wins.
                    if (isPointInside(recordShortcut, event.getRawX(), event.getRawY())) {
                        highlightRecordShortcut();
                    } else if (isPointInside(cameraShortcut, event.getRawX(), event.getRawY())) {
                        highlightCameraShortcut();
                    } else if (isPointInside(streamShortcut, event.getRawX(), event.getRawY())) {
                        highlightStreamShortcut();
                    } else if (isPointInside(watchShortcut, event.getRawX(), event.getRawY())) {
                        highlightWatchShortcut();
                    } else if (isPointInside(trashShortcut, event.getRawX(), event.getRawY())) {
                        highlightTrashShortcut();
                    } else {
                        clearHighlights();
                    }
                    // The two windows share layoutParams, but each has to be told to relayout
                    // separately.
                    updateWindowLayout(buttonView, layoutParams);
                    if (dragButtonView != null) {
                        updateWindowLayout(dragButtonView, layoutParams);
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * What a tap does: UPLOAD_PENDING opens the upload screen, and the others record, take a
     * screenshot or stream. The value is saved to preferences by its toString name.
     */
    enum ButtonAction {
        UPLOAD_PENDING,
        VIDEO,
        SCREENSHOT,
        STREAM
    }

    private enum ButtonMode {
        BUTTON_FULL,
        BUTTON_HALF,
        MENU_OPTIONS,
        FRAME_POPUP
    }

    /**
     * Animated tutorial shown in its own full-screen window. Its view fields hide the outer fields
     * of the same names (buttonIcon, buttonText, shortcutBar and the shortcuts), so inside this
     * class those names refer to the tutorial layout. tapState controls the flow: 0 loops the tap
     * animation, the first OK sets 1 and moves to the swipe loop, and the second OK sets -1 and
     * ends the tutorial.
     */
    class TutorialView {
        AnimatorSet pointAnimator;
        AnimatorSet fingerAnimator;
        AnimatorSet swipeAnimator;
        View tutorialView;
        View buttonGroup;
        ImageView buttonIcon;
        TextView buttonText;
        ImageView finger;
        ImageView point;
        View hintContainer;
        TextView hintText;
        View background;
        View shortcutBar;
        View spacerCamera;
        View recordShortcut;
        View cameraShortcut;
        View streamShortcut;
        View trashShortcut;
        View watchShortcut;
        View recordBackground;
        View cameraBackground;
        CheckBox disableCheckBox;
        int tapState;
        ButtonAction currentAction;

        /**
         * First step: after 500 ms the hint and the background fade in, and the click animation on
         * the point loops, with the finger animation restarted at the start of each loop, while
         * tapState is 0. Once OK sets tapState to 1, the current loop finishes and hideStep is
         * posted.
         */
        Runnable showStep = new Runnable() {
            @Override
            public void run() {
                currentAction = ButtonAction.VIDEO;
                applyCurrentAction();
                hintContainer.setAlpha(0);
                background.setAlpha(0);
                shortcutBar.setAlpha(0);
                point.setAlpha(0);
                finger.setAlpha(0);

                tutorialView.setVisibility(View.VISIBLE);
                ValueAnimator hintAnimator = ObjectAnimator.ofFloat(hintContainer, "alpha", 0, 1);
                hintAnimator.setDuration(200);
                ValueAnimator backgroundAnimator = ObjectAnimator.ofFloat(background, "alpha", 0, 1);
                backgroundAnimator.setDuration(200);
                AnimatorSet showAnimator = new AnimatorSet();
                showAnimator.playTogether(hintAnimator, backgroundAnimator);
                showAnimator.setStartDelay(500);
                showAnimator.start();

                pointAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(context, R.animator.omp_tutorial_click_point);
                pointAnimator.setTarget(point);
                pointAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (tapState == 0) {
                            fingerAnimator.start();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (tapState == 0) {
                            pointAnimator.start();
                        } else {
                            point.setScaleX(1);
                            point.setScaleY(1);
                            tutorialView.post(hideStep);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });


                // fingerAnimator has to be assigned before pointAnimator starts, because the start
                // listener starts it.
                fingerAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(context, R.animator.omp_tutorial_click_finger);
                fingerAnimator.setTarget(finger);
                pointAnimator.start();
            }
        };

        /**
         * Second step, which repeats: it shows the current action, fades in the finger and the
         * point, then moves the button group toward the other shortcut over 1000 ms. While
         * tapState stays 1, the end listener highlights the target, flips currentAction between
         * VIDEO and SCREENSHOT and reposts this step after 500 ms; otherwise finish runs.
         */
        Runnable hideStep = new Runnable() {
            @Override
            public void run() {
                applyCurrentAction();
                resetHighlight();
                // The checkbox is shown from this step on. It starts checked, so finishing without
                // touching it marks the tutorial as done.
                disableCheckBox.setVisibility(View.VISIBLE);
                hintText.setText(context.getString(R.string.omp_tutorial_overlay_bar_selection_instruction2));
                background.setAlpha(1);
                shortcutBar.setAlpha(1);
                finger.setTranslationX(0);

                point.setScaleX(1);
                point.setScaleY(1);
                buttonGroup.setAlpha(1);
                point.setAlpha(0);
                finger.setAlpha(0);
                buttonGroup.setTranslationX(0);
                buttonGroup.setTranslationY(0);


                tutorialView.setVisibility(View.VISIBLE);
                ValueAnimator fingerAnimator = ObjectAnimator.ofFloat(finger, "alpha", 0, 1);
                fingerAnimator.setDuration(200);
                ValueAnimator pointAnimator = ObjectAnimator.ofFloat(point, "alpha", 0, 1);
                pointAnimator.setDuration(200);
                AnimatorSet showAnimator = new AnimatorSet();
                showAnimator.playTogether(fingerAnimator, pointAnimator);
                showAnimator.setStartDelay(500);

                int[] origin = new int[2];
                int[] target = new int[2];
                buttonGroup.getLocationOnScreen(origin);

                if (currentAction == ButtonAction.VIDEO) {
                    cameraShortcut.getLocationOnScreen(target);
                } else {
                    recordShortcut.getLocationOnScreen(target);
                }

                PropertyValuesHolder swipeX = PropertyValuesHolder.ofFloat("translationX", 0, target[0]);
                PropertyValuesHolder swipeY = PropertyValuesHolder.ofFloat("translationY", 0, target[1] - origin[1]);
                ValueAnimator swipeAnimator = ObjectAnimator.ofPropertyValuesHolder(buttonGroup, swipeX, swipeY);
                swipeAnimator.setDuration(1000);
                TutorialView.this.swipeAnimator = new AnimatorSet();
                TutorialView.this.swipeAnimator.play(showAnimator).before(swipeAnimator);
                TutorialView.this.swipeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Cancelling the set from the OK button still calls onAnimationEnd, now
                        // with tapState -1, which leads to finish.
                        if (tapState == 1) {
                            if (currentAction == ButtonAction.VIDEO) {
                                highlightCamera();
                                currentAction = ButtonAction.SCREENSHOT;
                            } else {
                                highlightRecord();
                                currentAction = ButtonAction.VIDEO;
                            }
                            buttonGroup.setAlpha(0);
                            // removeTutorial2 may already have cleared tutorialView, for example
                            // from onDestroy, before this end callback runs.
                            if (tutorialView != null && hideStep != null) {
                                tutorialView.postDelayed(hideStep, 500);
                            }
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                TutorialView.this.swipeAnimator.start();

            }
        };

        /**
         * Inflates and adds the tutorial window, kept INVISIBLE until a step runs, and looks up
         * its views. It resets tapState and currentAction, so a recreated tutorial starts from the
         * first step.
         */
        private void createTutorialView() {
            tapState = 0;
            currentAction = ButtonAction.VIDEO;
            tutorialView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.omp_omplay_tutorial, null);
            TextView okButton = (TextView)tutorialView.findViewById(R.id.tutorial_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first OK ends the tap loop. Any later OK cancels the swipe, which ends
                    // the tutorial through the swipe set's end listener.
                    if (tapState == 0) {
                        tapState = 1;
                    } else {
                        tapState = -1;
                        if (swipeAnimator != null) {
                            swipeAnimator.cancel();
                        }
                    }
                }
            });

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | Utils.getWindowFlags(activity),
                    PixelFormat.TRANSLUCENT);

            getWindowManager().addView(tutorialView, params);
            tutorialView.setVisibility(View.INVISIBLE);
            buttonGroup = tutorialView.findViewById(R.id.view_group_omplay_button);
            buttonIcon = (ImageView)tutorialView.findViewById(R.id.image_view_omplay_button);
            if (!isBaiduBuild) {
                buttonText = (TextView)tutorialView.findViewById(R.id.text_view_omplay_button);
            }
            finger = (ImageView)tutorialView.findViewById(R.id.tutorial_finger);
            point = (ImageView)tutorialView.findViewById(R.id.tutorial_point);
            hintContainer = tutorialView.findViewById(R.id.tutorial_hint_container);
            hintText = (TextView)tutorialView.findViewById(R.id.tutorial_hint_text);
            background = tutorialView.findViewById(R.id.background);
            // The darkened background is kept only for an in-app window; other window types get a
            // transparent one.
            if (windowType != WindowManager.LayoutParams.TYPE_APPLICATION) {
                background.setBackgroundColor(Color.TRANSPARENT);
            }
            shortcutBar = tutorialView.findViewById(R.id.shortcut_bar);
            recordShortcut = tutorialView.findViewById(R.id.shortcut_record);
            recordBackground = tutorialView.findViewById(R.id.shortcut_record_background);
            spacerCamera = tutorialView.findViewById(R.id.spacer_camera);
            cameraShortcut = tutorialView.findViewById(R.id.shortcut_camera);
            cameraBackground = tutorialView.findViewById(R.id.shortcut_camera_background);
            trashShortcut = tutorialView.findViewById(R.id.shortcut_trash);
            streamShortcut = tutorialView.findViewById(R.id.shortcut_stream);

            watchShortcut = tutorialView.findViewById(R.id.shortcut_watch);
            disableCheckBox = (CheckBox)tutorialView.findViewById(R.id.tutorial_disable);
            disableCheckBox.setChecked(true);
            disableCheckBox.setVisibility(View.GONE);
        }

        /**
         * Does nothing once tutorialView is null, so onDestroy can call it whether or not a
         * tutorial ran. Pending steps are removed before the window, so none runs against a
         * removed view; any exception is logged.
         */
        public void removeTutorial2() {
            try {
                if (tutorialView != null) {
                    tutorialView.removeCallbacks(showStep);
                    tutorialView.removeCallbacks(hideStep);
                    removeWindowView(tutorialView);
                    tutorialView = null;
                }
            } catch (Exception e) {
                Log.e("OverlayBarService", "removeTutorial() got exception: " + e.toString());
            }
        }

        /**
         * Hides the real button, creates the tutorial window on first use and posts the first
         * step.
         */
        public void show3() {
            buttonView.setVisibility(View.INVISIBLE);
            if (tutorialView == null) {
                createTutorialView();
            }
            tutorialView.post(showStep);
        }

        /**
         * Saves the checkbox state as the tutorial-done flag, so an unchecked box makes
         * setBarVisible schedule the tutorial again. Then it removes the tutorial and shows the
         * real button.
         */
        final void finish() {
            if (disableCheckBox != null) {
                AppPrefs.setOverlayBarTutorialDone(context, disableCheckBox.isChecked());
            }
            removeTutorial2();
            buttonView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the label for currentAction and, as on the real bar, offers only the shortcut for
         * the other action.
         */
        final void applyCurrentAction() {
            if (currentAction == ButtonAction.VIDEO) {
                showRecordLabel();
                recordShortcut.setVisibility(View.GONE);
                cameraShortcut.setVisibility(View.VISIBLE);
            } else {
                showScreenshotLabel();
                recordShortcut.setVisibility(View.VISIBLE);
                cameraShortcut.setVisibility(View.GONE);
            }
            spacerCamera.setVisibility(View.GONE);
        }

        /**
         * buttonText is null when isBaiduBuild, because createTutorialView does not look it up in
         * that case.
         */
        private void showRecordLabel() {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_record);
            if (!isBaiduBuild && buttonText != null) {
                buttonText.setText(R.string.omp_button_record_video);
            }
        }

        private void showScreenshotLabel() {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_screenshot);
            if (!isBaiduBuild && buttonText != null) {
                buttonText.setText(R.string.omp_button_screenshot);
            }
        }

        /**
         * Only record and camera take part in the tutorial, so only their backgrounds and scales
         * are changed.
         */
        final void highlightRecord() {
            recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_selected_bg);
            cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
            recordShortcut.setScaleX(buttonScale);
            recordShortcut.setScaleY(buttonScale);
        }

        final void highlightCamera() {
            recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
            cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_selected_bg);
            cameraShortcut.setScaleX(buttonScale);
            cameraShortcut.setScaleY(buttonScale);
        }

        final void resetHighlight() {
            recordBackground.setBackgroundResource(R.drawable.omp_btn_switch_record_normal_bg);
            cameraBackground.setBackgroundResource(R.drawable.omp_btn_switch_screenshot_normal_bg);
            recordShortcut.setScaleX(1);
            recordShortcut.setScaleY(1);
            cameraShortcut.setScaleX(1);
            cameraShortcut.setScaleY(1);
        }
    }

    /**
     * Created lazily by getTutorial on the first press that needs it, or in onDestroy.
     */
    TutorialView tutorial;

    /**
     * Stops further ticks. The field keeps the cancelled Timer, and startTimer always creates a
     * new one.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    // Shows the shortcut bar if no touch has ended since this task was scheduled.
    class DelayedTapTask implements Runnable {
        /**
         * Value of touchCount when the press began; any release increments touchCount and makes
         * the two differ.
         */
        final long startMarker;

        public DelayedTapTask(long touchCount) {
            startMarker = touchCount;
        }

        @Override
        public void run() {
            // Also skipped while recording, because a tap then stops the recording rather than
            // switching action.
            if (!isRecording && startMarker == touchCount) {
                showShortcutBar();
            }
        }
    }

    /**
     * Resets the large text and the icon to their usual visibility, then draws the label for the
     * current action (updateUploadUi may swap them back). It ends by recomputing the pending-file
     * badge.
     */
    private void updateButtonUi() {
        largeText.setVisibility(View.INVISIBLE);
        buttonIcon.setVisibility(View.VISIBLE);
        switch (buttonAction) {
            case VIDEO:
                updateVideoUi();
                break;
            case SCREENSHOT:
                updateScreenshotUi();
                break;
            case STREAM:
                updateStreamUi();
                break;
            case UPLOAD_PENDING:
                updateUploadUi();
                break;
        }
        updateCounterVisibility();
    }

    /**
     * Four cases from the current upload. With no upload, a save icon and "..." show. Completed
     * and failed uploads show their own icon and message. Anything else is in progress and shows
     * as a percentage in the large text; for example, progress 42 shows "42%".
     */
    private void updateUploadUi() {
        MediaUploadIntentService.UploadState upload = MediaUploadIntentService.getCurrentUpload();
        if (upload == null) {
            buttonIcon.setImageResource(R.drawable.omp_btn_edit_save_normal);
            buttonText.setText("...");
        } else if (upload.status == MediaUploadIntentService.UploadStatus.Completed) {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_finished);
            buttonText.setText(context.getString(R.string.omp_omplay_button_upload_success));
        } else if (upload.status == MediaUploadIntentService.UploadStatus.ResumableFailure || upload.status == MediaUploadIntentService.UploadStatus.Failed) {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_failed);
            buttonText.setText(context.getString(R.string.omp_omplay_button_upload_failed));
        } else {
            largeText.setVisibility(View.VISIBLE);
            buttonIcon.setVisibility(View.INVISIBLE);
            buttonIcon.setImageResource(R.drawable.omp_btn_edit_save_normal);
            largeText.setText(String.format("%d%%", upload.progress));
            buttonText.setText("");
        }
    }

    /**
     * isRecording chooses the stop or record icon, and isStopping chooses the saving or record
     * label. When isBaiduBuild the label is visible only while recording or saving.
     */
    private void updateVideoUi() {
        if (isRecording) {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_stop);
            if (isBaiduBuild) {
                buttonText.setVisibility(View.VISIBLE);
            }
        } else {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_record);
            if (isBaiduBuild && !isStopping) {
                buttonText.setVisibility(View.GONE);
            }
        }
        if (isStopping) {
            buttonText.setText(R.string.omp_button_saving);
        } else {
            buttonText.setText(R.string.omp_button_record_video);
        }
    }

    /**
     * Same rules as updateVideoUi, using the stream icon and the stopping and stream labels.
     */
    private void updateStreamUi() {
        if (isRecording) {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_stop);
            if (isBaiduBuild) {
                buttonText.setVisibility(View.VISIBLE);
            }
        } else {
            buttonIcon.setImageResource(R.drawable.omp_btn_tool_stream);
            if (isBaiduBuild && !isStopping) {
                buttonText.setVisibility(View.GONE);
            }
        }
        if (isStopping) {
            buttonText.setText(R.string.omp_button_stopping);
        } else {
            buttonText.setText(R.string.omp_button_stream);
        }
    }
    /**
     * When isBaiduBuild the screenshot label is always hidden.
     */
    private void updateScreenshotUi() {
        buttonIcon.setImageResource(R.drawable.omp_btn_tool_screenshot);
        if (isBaiduBuild) {
            buttonText.setVisibility(View.GONE);
        }
        buttonText.setText(R.string.omp_button_screenshot);
    }

    /**
     * Offers to edit or delete the recording that is still waiting to be uploaded. The path is
     * read once, when the dialog is built. Delete clears the recovery data and refreshes the
     * badge, so the next video tap starts a new recording.
     */
    private void showUnuploadedDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        final String path = AppPrefs.getVideoPathToRecover(context);
        AlertDialog.Builder builder;
        if (activity != null) {
            builder = BitmapUtils.createDialogBuilder(activity);
        } else {
            builder = BitmapUtils.createDialogBuilder(context);
        }
        builder.setTitle(R.string.omp_unupload_video_dialog_title);
        builder.setMessage(R.string.omp_unupload_video_dialog_message);
        builder.setPositiveButton(R.string.omp_unupload_video_dialog_action_edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent viewIntent = new Intent(context, VideoEditorActivity.class);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("extra_video_path", path);
                context.startActivity(viewIntent);
            }
        });

        builder.setNegativeButton(R.string.omp_unupload_video_dialog_action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                File dir = new File(path);
                if (dir.exists()) {
                    NetworkFileUtil.deleteExcept(dir.getParentFile(), null);
                }
                AppPrefs.clearVideoRecoverData(context);
                dialogInterface.dismiss();
                updateCounterVisibility();
                Toast.makeText(context, R.string.omp_unupload_video_deleted, Toast.LENGTH_SHORT).show();
            }
        });
        dialog = builder.create();
        // Without an activity the dialog needs an overlay window type of its own: it takes the
        // overlay's type, with TYPE_APPLICATION replaced by TYPE_TOAST.
        if (activity == null) {
            dialog.getWindow().setType(windowType == WindowManager.LayoutParams.TYPE_APPLICATION
                    ? WindowManager.LayoutParams.TYPE_TOAST : windowType);
        }
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The badge shows only in VIDEO mode with a recording waiting to be uploaded.
     */
    private void updateCounterVisibility() {
        if (hasRecordedFile() && buttonAction == ButtonAction.VIDEO) {
            counterText.setVisibility(View.VISIBLE);
        } else {
            counterText.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the recovery path is non-empty and the file exists. A path whose file is gone
     * is cleared as a side effect, so callers also tidy the stored recovery data.
     */
    private boolean hasRecordedFile() {
        String path = AppPrefs.getVideoPathToRecover(context);
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            AppPrefs.clearVideoRecoverData(context);
            return false;
        }
        return true;
    }

    /**
     * Runs the action for a short tap while not recording; the touch listener calls stopRecording
     * instead while a recording is active.
     */
    public void onButtonTapped() {
        if (buttonAction == ButtonAction.VIDEO) {
            handleVideoTap();
        } else  if (buttonAction == ButtonAction.STREAM) {
            onStreamTap();
        } else if (buttonAction == ButtonAction.SCREENSHOT) {
            onScreenshotTap();
        } else if (buttonAction == ButtonAction.UPLOAD_PENDING) {
            openUploadActivity();
        }
    }

    private void openUploadActivity() {
        MediaUploadIntentService.UploadState upload = MediaUploadIntentService.getCurrentUpload();
        if (upload != null) {
            Intent intent = new Intent(context, MediaUploadActivity.class);
            intent.putExtra("path", upload.getPath());
            intent.putExtra("type", upload.getUploadType());
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A recording waiting to be uploaded blocks a new one; the user must edit or delete it first.
     */
    private void handleVideoTap() {
        if (!hasRecordedFile()) {
            startRecording();
        } else {
            showUnuploadedDialog();
        }
    }

    /**
     * Streaming needs stored Twitch credentials; without them the sign-in screen opens instead.
     */
    private void onStreamTap() {
        if (AppPrefs.getTwitch(context) != null) {
            startRecording();
        } else {
            Intent intent = new Intent(context, TwitchSigninActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Posts to the handler, so any thread may call it. It clears the stored credentials, so the
     * next stream tap opens sign-in, then stops the stream as cancelled.
     */
    public void showAuthRequiredMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppPrefs.setTwitch(context, null);
                Toast.makeText(
                        context,
                        String.format(context.getString(R.string.omp_stream_auth_required)),
                        Toast.LENGTH_SHORT).show();
                stopRecording(true);
            }
        });
    }

    /**
     * Stops the stream as cancelled, then offers lower bitrates. The chosen index maps to bits per
     * second: 0 gives 300000, 1 gives 600000, 2 gives 1000000, 3 gives 1500000 and 4 gives
     * 2500000. Without an activity the dialog takes the overlay's window type.
     */
    public void showBitrateDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopRecording(true);
                Toast.makeText(
                        context,
                        String.format(context.getString(R.string.omp_stream_lowering_bitrate_message)),
                        Toast.LENGTH_SHORT).show();

                AlertDialog.Builder builder;
                if (activity != null) {
                    builder = BitmapUtils.createDialogBuilder(activity);
                } else {
                    builder = BitmapUtils.createDialogBuilder(context);
                }
                builder.setTitle(R.string.omp_stream_lowering_bitrate);
                builder.setItems(new String[]{"300Kbps", "600Kbps", "1Mbps", "1.5Mbps", "2.5Mbps"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        switch (i) {
                            case 0:
                                Initializer.setBitrateLimit(300000);
                                break;
                            case 1:
                                Initializer.setBitrateLimit(600000);
                                break;
                            case 2:
                                Initializer.setBitrateLimit(1000000);
                                break;
                            case 3:
                                Initializer.setBitrateLimit(1500000);
                                break;
                            case 4:
                                Initializer.setBitrateLimit(2500000);
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                if (activity == null) {
                    dialog.getWindow().setType(windowType == WindowManager.LayoutParams.TYPE_APPLICATION
                            ? WindowManager.LayoutParams.TYPE_TOAST : windowType);
                }
                dialog.show();
            }
        });
    }

    /**
     * Posts to the handler, so it may be called from any thread; it shows the message and stops
     * the stream as cancelled.
     */
    public void showNoServersMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        context,
                        String.format(context.getString(R.string.omp_stream_no_servers)),
                        Toast.LENGTH_SHORT).show();
                stopRecording(true);
            }
        });
    }

    /**
     * Only asks the recorder for a screenshot; the result comes back as SCREENSHOT_AVAILABLE to
     * recordingEventReceiver, which opens the editor.
     */
    public void takeScreenshot() {
        EventReportUtil.sendEvent(apiManager, context.getString(R.string.omp_config_flavor), "click_Screenshot");
        Intent intent = new Intent();
        intent.setAction("omlet.eldaro.SCREENSHOT");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void onScreenshotTap() {
        takeScreenshot();
    }

    /**
     * Runs on the Timer thread but posts all its work to the handler, so views are only touched on
     * the handler's thread. Each tick shows the elapsed time. For recordings, not streams, after
     * the first 3 s it stops when free space runs out, and it warns once per ClockTask when the
     * length limit is passed.
     */
    class ClockTask extends TimerTask {
        boolean lengthWarned = false;
        long elapsedMs;

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    elapsedMs = getElapsedMs();
                    buttonText.setText(BitmapUtils.formatDuration(elapsedMs));
                    if (buttonAction == ButtonAction.STREAM) {
                        return;
                    }
                    if (elapsedMs > 3000 && videoFile != null && !NetworkFileUtil.hasFreeSpace(videoFile, false)) {
                        stopRecording(false);
                        Toast.makeText(context, R.string.omp_overlayBarService_out_of_space, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // lengthWarned belongs to this task, and startTimer creates a new task, so
                    // each restart of the clock can warn again. Example: with a limit of 600000 ms
                    // the warning comes on the first tick past 600 s.
                    if (!lengthWarned && elapsedMs > maxRecordingMs) {
                        lengthWarned = true;
                        Toast.makeText(context, String.format(context.getString(R.string.omp_video_length_too_long_dialog_description),
                                    BitmapUtils.formatDuration(context, maxRecordingMs)), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private TutorialView getTutorial() {
        if (tutorial == null) {
            tutorial = new TutorialView();
        }
        return tutorial;
    }

    private boolean isAudioEnabled() {
        return true;
    }

    private void setTouchOrigin(int x, int y) {
        touchStartX = x;
        touchStartY = y;
    }

    /**
     * Example: a clock started at 10000 ms, read at 25000 ms with a resumed offset of 5000 ms,
     * gives 20000 ms.
     */
    long getElapsedMs() {
        return System.currentTimeMillis() - startTime + recordedOffset;
    }

    /**
     * WindowManager errors, such as a view that is not attached, are logged and ignored, so
     * teardown paths can call this unconditionally.
     */
    private void removeWindowView(View view) {
        try {
            getWindowManager().removeView(view);
        } catch (Exception e) {
            Log.i("OverlayBarService", "failed to clear window " + activity);
        }
    }

    /**
     * Errors from relayout, such as for a view already removed, are logged and ignored.
     */
    private void updateWindowLayout(View view, WindowManager.LayoutParams lp) {
        try {
            getWindowManager().updateViewLayout(view, lp);
        } catch (Exception e) {
            Log.i("OverlayBarService", "failed to update layout params " + activity);
        }
    }


    /**
     * Undoes initialize, which must have run, because the four receivers it registered are
     * unregistered here. It saves the clock as the resume length unless a stop is in progress; a
     * later initialize reads that length only if the recorder still reports recording. Position
     * and action are saved last.
     */
    public void onDestroy() {
        if (shortcutBarView != null) {
            removeWindowView(shortcutBarView);
        }
        if (buttonView != null) {
            removeWindowView(buttonView);
        }
        if (dragButtonView != null) {
            removeWindowView(dragButtonView);
        }
        getTutorial().removeTutorial2();
        Initializer.pauseRecording();
        context.unregisterReceiver(startRecordingReceiver);
        context.unregisterReceiver(cancelledReceiver);
        context.unregisterReceiver(recordingEventReceiver);
        context.unregisterReceiver(uploadStatusReceiver);
        if (!isStopping) {
            AppPrefs.setVideoResumeLength(context, getElapsedMs());
        }
        cancelTimer();
        saveState();
    }

    /**
     * Posted by setBarVisible so the visibility change happens on the button's thread, after any
     * pending UI work.
     */
    Runnable applyVisibility = new Runnable() {
        @Override
        public void run() {
            buttonView.setVisibility(barVisible ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Hiding remembers the action and showing restores it. The tutorial is scheduled again
     * whenever the done flag is not set.
     */
    public void setBarVisible(Context context, boolean barVisible) {
        this.barVisible = barVisible;
        if (barVisible) {
            if (actionBeforeHide != null) {
                buttonAction = actionBeforeHide;
            }
        } else {
            actionBeforeHide = buttonAction;
        }

        updateButtonUi();
        tutorialPending = !AppPrefs.isOverlayBarTutorialDone(context);

        buttonView.post(applyVisibility);

        // Hiding the bar stops a recording as cancelled unless recording is automatic, so the
        // VIDEO_AVAILABLE handler deletes the file.
        if (!automaticRecording && isRecording && !barVisible) {
            stopRecording(true);
        }
    }

    /**
     * Refuses to start with less than 62914560 bytes (60 MiB) free on external storage. For a
     * stream, a tap with the stored credentials is installed before the START broadcast. The
     * orientation is locked until a receiver restores it. The button stays disabled until
     * VIDEO_START_RECORDING enables it again and starts the clock.
     */
    public void startRecording() {
        if (Environment.getExternalStorageDirectory().getUsableSpace() < 62914560L) {
            Toast.makeText(context, R.string.omp_overlayBarService_out_of_space, Toast.LENGTH_SHORT).show();
            return;
        }
        if (buttonAction == ButtonAction.VIDEO) {
            EventReportUtil.sendEvent(apiManager, context.getString(R.string.omp_config_flavor), "click_Recording");
        }
        if (buttonAction == ButtonAction.STREAM) {
            String appName = new StringBuilder(context.getPackageManager().getApplicationLabel(context.getApplicationInfo())).toString();
            String name = String.format(context.getResources().getString(R.string.omp_stream_name), appName);
            Initializer.ENCODER_TAP = new TwitchStreamTap(AppPrefs.getTwitch(context), name, appName);
            EventReportUtil.sendEvent(apiManager, context.getString(R.string.omp_config_flavor), "click_Stream");
        }
        if (activity != null) {
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        Initializer.setAudioEnabled(isAudioEnabled());
        // A fresh recording counts from zero, not from a resumed length.
        recordedOffset = 0;
        Intent intent = new Intent();
        intent.setAction("omlet.eldaro.START");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        buttonView.setEnabled(false);
        Toast.makeText(context, context.getString(R.string.omp_overlayBarService_recording_started), Toast.LENGTH_SHORT).show();

        isRecording = true;
        buttonIcon.setImageResource(R.drawable.omp_btn_tool_stop);

        buttonText.setText(BitmapUtils.formatDuration(0L));
        buttonText.setVisibility(View.VISIBLE);
    }

    public void stopRecording(boolean cancelled) {
        AppPrefs.setVideoRecordingCancelled(context, cancelled);
        // A recording under 3000 ms is not stopped: a toast says so and recording goes on.
        // Cancelling and streams skip this check. An earlier toast is cancelled first, so repeated
        // taps don't stack them. Example: a tap at 2 s shows the message; at 3 s or later the stop
        // proceeds.
        if (getElapsedMs() < 3000 && !cancelled && buttonAction != ButtonAction.STREAM) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, String.format(context.getString(R.string.omp_video_length_too_short_dialog_description),
                                        3), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // isRecording becomes false right away while isStopping stays true until the recorder
        // replies, and the button stays disabled until then.
        isStopping = true;
        buttonView.setEnabled(false);
        isRecording = false;
        Intent intent = new Intent();
        intent.setAction("omlet.eldaro.STOP");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        if (activity != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().getDecorView().invalidate();
                    } catch(Exception ignored) {
                    }
                }
            }, 100);
        }
        cancelTimer();
    }

    public void saveState() {
        savePosition();
        saveButtonAction();
    }

    // Not exported: the recorder's and the uploader's broadcasts come from this app, and from API
    // 34 on a receiver for them must be registered so.
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void restoreState() {
        restorePosition();
        loadButtonAction();
    }

    /**
     * commit writes synchronously, so the action is stored before onDestroy returns.
     */
    public void saveButtonAction() {
        final String BUTTON_ACTION = "overlay_button_action";
        SharedPreferences settings = context.getSharedPreferences("overlay_bar_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BUTTON_ACTION, buttonAction.toString());
        editor.commit();
    }

    /**
     * A missing or unknown name, including UPLOAD_PENDING, gives VIDEO. The result goes through
     * setAction, so without GL recording it becomes SCREENSHOT.
     */
    public void loadButtonAction() {
        final String BUTTON_ACTION = "overlay_button_action";
        SharedPreferences settings = context.getSharedPreferences("overlay_bar_preferences", Context.MODE_PRIVATE);
        String action = settings.getString(BUTTON_ACTION, ButtonAction.VIDEO.toString());
        ButtonAction value = ButtonAction.VIDEO;
        if (action.equals(ButtonAction.VIDEO.toString())) {
            value = ButtonAction.VIDEO;
        }
        if (action.equals(ButtonAction.STREAM.toString())) {
            value = ButtonAction.STREAM;
        }
        if (action.equals(ButtonAction.SCREENSHOT.toString())) {
            value = ButtonAction.SCREENSHOT;
        }
        setAction(value);
    }

    public void savePosition() {
        final String BUTTON_CONTAINER_X = "overlay_button_container_x";
        final String BUTTON_CONTAINER_Y = "overlay_button_container_y";

        final int x = layoutParams.x;
        final int y = layoutParams.y;

        SharedPreferences settings = context.getSharedPreferences("overlay_bar_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(BUTTON_CONTAINER_X, x);
        editor.putInt(BUTTON_CONTAINER_Y, y);
        editor.commit();
    }

    /**
     * With no saved position the button goes to (0, 200). The window must already have been added,
     * since its layout is updated here.
     */
    public void restorePosition() {
        final String BUTTON_CONTAINER_X = "overlay_button_container_x";
        final String BUTTON_CONTAINER_Y = "overlay_button_container_y";

        final SharedPreferences settings = context.getSharedPreferences("overlay_bar_preferences", Context.MODE_PRIVATE);
        final int x = settings.getInt(BUTTON_CONTAINER_X, 0);
        final int y = settings.getInt(BUTTON_CONTAINER_Y, 200);
        layoutParams.x = x;
        layoutParams.y = y;
        updateWindowLayout(buttonView, layoutParams);
    }

    /**
     * Without GL recording VIDEO and STREAM are turned into SCREENSHOT, so buttonAction never
     * holds an action that cannot run.
     */
    public void setAction(ButtonAction action) {
        if (!Initializer.GL_VIDEO_RECORDING_AVAILABLE && (action == ButtonAction.STREAM || action == ButtonAction.VIDEO)) {
            action = ButtonAction.SCREENSHOT;
        }

        buttonAction = action;
        updateButtonUi();
    }
}
