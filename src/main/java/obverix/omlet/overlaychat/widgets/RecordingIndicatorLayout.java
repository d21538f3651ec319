/*
 * Shows an audio recording indicator, made of a running duration, a hint text and an alert image,
 * while a Recorder does the recording and its results pass through to a RecorderControlListener.
 * Callers run initRecorder before startRecording and stopRecording; the Recorder then calls back
 * onRecorderInitialized, onStartedRecording, onFinishedRecording and onRecordingComplete.
 * onStartedRecording starts a Timer whose ticks reach updateHandler, which redraws the duration
 * while recordingState marks a recording as running. onFinishedRecording stops the timer and shows
 * why recording ended.
 */
package obverix.omlet.overlaychat.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import obverix.omlib.ui.util.Recorder;
import obverix.omlib.ui.util.Utils;

import omlet.game.sdk.R;

public class RecordingIndicatorLayout extends RelativeLayout implements Recorder.RecorderListener {

    public interface RecorderControlListener {
        void onRecorderInitialized2(boolean success);
        void onRecordingComplete2(int state, File recordedFile);
    }

    private Context context;
    private Recorder m_recorder;
    private RecorderControlListener controlListener;

    /**
     * State sets applied to the alert background: the first gives its pressed look, the empty one
     * its normal look.
     */
    final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    final int[] NORMAL_STATE = {};

    // Integer.MAX_VALUE while a recording is running, otherwise the last finish reason
    int recordingState = 0;
    TextView durationText;
    TextView infoText;
    View alertView;
    ImageView alertImage;
    long startTime;
    Timer durationTimer;
    TimerTask durationTask;
    /**
     * A Handler built with no arguments runs on the looper of the thread that creates this layout,
     * so Timer ticks, which run on the Timer's own thread, reach the views through it.
     */
    final Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued when the timer is cancelled are ignored once recordingState
            // leaves MAX_VALUE, so they cannot overwrite the text set on finish.
            if (recordingState != Integer.MAX_VALUE)
                return;
            long millis = System.currentTimeMillis() - startTime;
            // For example, 125300 ms gives 125 s, that is 2 minutes and 5 seconds, shown as
            // "2:05".
            long seconds = millis / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            String timeStr = String.format("%d:%02d", minutes, seconds);
            durationText.setText(timeStr);
        }
    };

    public void setControlListener(RecorderControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public RecordingIndicatorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        inflate(context, R.layout.oml_chat_fragment_recording_audio, this);

        alertView = findViewById(R.id.alert);
        durationText = (TextView)findViewById(R.id.duration);
        infoText = (TextView)findViewById(R.id.info);
        alertImage = (ImageView)findViewById(R.id.image_alert);

        // Starts in the slide-up-to-cancel mode with a 58dp top margin on the duration.
        setDisplayReleaseToCancel(false);

        durationText.setText("0:00");
    }

    public void initRecorder() {
        if (m_recorder == null) {
            // The recorder is created only once, and later calls keep the existing one;
            // startRecording and stopRecording need it to exist.
            m_recorder = new Recorder(this, 400L, context);
        }
    }

    public void startRecording() {
        m_recorder.startRecording();
    }

    public void stopRecording(boolean cancel) {
        m_recorder.stopRecording(cancel);
    }

    @Override
    public void onRecorderInitialized(boolean success) {
        if (controlListener != null) {
            controlListener.onRecorderInitialized2(success);
        }
    }

    @Override
    public void onStartedRecording() {
        recordingState = Integer.MAX_VALUE;
        startTime = System.currentTimeMillis();
        durationTask = new TimerTask() {

            @Override
            public void run() {
                updateHandler.obtainMessage().sendToTarget();
            }
        };
        durationTimer = new Timer();
        // The first tick runs at once and later ticks every 50 ms, so the shown time trails the
        // real time by no more than about that.
        durationTimer.scheduleAtFixedRate(durationTask, 0, 50);
    }

    @Override
    public void onFinishedRecording(int reason) {
        // Both timer fields are set only in onStartedRecording, so this callback needs that one to
        // have run first.
        durationTask.cancel();
        durationTask = null;
        durationTimer.cancel();
        durationTimer = null;
        recordingState = reason;

        // 2: recording too short, 3: recording error
        if (reason == 2) {
            alertView.getBackground().setState(NORMAL_STATE);
            durationText.setText("");
            infoText.setText(R.string.recording_too_short);
        } else if (reason == 3) {
            alertView.getBackground().setState(NORMAL_STATE);
            durationText.setText("");
            infoText.setText(R.string.recording_error);
        }

        // The alert image is set and shown for every reason, not only the two handled above.
        alertImage.setImageResource(R.drawable.oml_ic_chatcontent_recordhint_msgtooshort);
        alertImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecordingComplete(int reason, File recordedFile) {
        if (controlListener != null) {
            controlListener.onRecordingComplete2(reason, recordedFile);
        }
    }

    public void setDisplayReleaseToCancel(boolean releaseToCancel) {
        // The params are changed in place, then set again so the view lays itself out with the new
        // top margin.
        MarginLayoutParams lp = (MarginLayoutParams)durationText.getLayoutParams();
        if (releaseToCancel) {
            alertView.getBackground().setState(PRESSED_STATE);
            infoText.setText(R.string.release_to_cancel);
            lp.topMargin = Utils.dpToPx(20, context);
            alertImage.setImageResource(R.drawable.oml_ic_chatcontent_recordhint_releasetocancel);
            alertImage.setVisibility(VISIBLE);
        } else {
            alertView.getBackground().setState(NORMAL_STATE);
            infoText.setText(R.string.slide_up_to_cancel);
            lp.topMargin = Utils.dpToPx(58, context);
            alertImage.setVisibility(GONE);
        }
        durationText.setLayoutParams(lp);
    }
}
