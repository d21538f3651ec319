/*
 * Shows a recording alert on top of the recording behaviour inherited from
 * AudioRecorderHeadlessFragment. When a recording starts, a Timer posts a message every 50 ms to a
 * Handler, and the Handler rewrites the elapsed time as m:ss. When it finishes, the ticking stops
 * and the error statuses swap the duration for a message. setDisplayReleaseToCancel switches
 * between the slide-up and release-to-cancel looks and reads the views from onCreateView, so it
 * can only run once the view exists.
 */
package obverix.omlib.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import obverix.omlib.ui.util.Utils;

import omlet.game.sdk.R;

public class AudioRecorderAlertFragment extends AudioRecorderHeadlessFragment {

    /**
     * Updates the elapsed recording time shown while recording
     */
    final Handler durationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Integer.MAX_VALUE marks a recording in progress. Once onFinishedRecording stores a
            // real status, any ticks still queued are ignored, so they cannot overwrite the error
            // text.
            if (recordingStatus != Integer.MAX_VALUE) {
                return;
            }
            long timeElapsed = System.currentTimeMillis() - recordingStartTime;
            // Whole seconds split into minutes and a zero-padded remainder: 75,300 ms gives 75 s,
            // so minutes 1, seconds 15 and the text "1:15".
            long minutes = (timeElapsed / 1000)  / 60;
            long seconds = (timeElapsed / 1000) % 60;
            String text = String.format("%d:%02d", minutes, seconds);
            durationView.setText(text);
        }
    };

    final int[] pressedState = new int[]{android.R.attr.state_pressed};
    final int[] emptyState = new int[]{};

    long recordingStartTime;
    /**
     * Holds Integer.MAX_VALUE while recording, otherwise the last status passed to
     * onFinishedRecording.
     */
    int recordingStatus;
    View alertView;
    TextView infoView;
    TextView durationView;
    ImageView alertImage;
    Timer timer = new Timer();
    TimerTask timerTask;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oml_chat_fragment_recording_audio, null);

        alertView = view.findViewById(R.id.alert);
        durationView = (TextView) view.findViewById(R.id.duration);
        infoView = (TextView) view.findViewById(R.id.info);

        alertImage = (ImageView) view.findViewById(R.id.image_alert);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setDisplayReleaseToCancel(false);
        durationView.setText("0:00");
    }

    @Override
    public void onStartedRecording() {
        recordingStatus = Integer.MAX_VALUE;
        recordingStartTime = System.currentTimeMillis();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                durationHandler.obtainMessage().sendToTarget();
            }
        };
        // Ticks start at once and repeat every 50 ms on the Timer thread; posting through the
        // handler moves the text update onto the handler's looper thread.
        timer.scheduleAtFixedRate(timerTask, 0, 50);
    }

    @Override
    public void onFinishedRecording(int status) {
        // Only this task is cancelled, so the shared Timer can schedule the next recording; the
        // Timer itself is cancelled in onDestroy.
        timerTask.cancel();
        timerTask = null;
        recordingStatus = status;

        // RECORDING_SUCCESS and RECORDING_CANCELLED match no case and leave the texts as they
        // were.
        switch (status) {
            case RECORDING_TOO_SHORT:
                alertView.getBackground().setState(emptyState);
                durationView.setText("");
                infoView.setText(R.string.recording_too_short);
                break;

            case RECORDING_ERROR:
                alertView.getBackground().setState(emptyState);
                durationView.setText("");
                infoView.setText(R.string.recording_error);
                break;
        }

        alertImage.setImageResource(R.drawable.oml_ic_chatcontent_recordhint_msgtooshort);
        alertImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    public void setDisplayReleaseToCancel(boolean display) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) durationView.getLayoutParams();
        if (display) {
            alertView.getBackground().setState(pressedState);
            infoView.setText(R.string.release_to_cancel);
            params.topMargin = Utils.dpToPx(20, getActivity());
            alertImage.setImageResource(R.drawable.oml_ic_chatcontent_recordhint_releasetocancel);
            alertImage.setVisibility(View.VISIBLE);
        } else {
            alertView.getBackground().setState(emptyState);
            infoView.setText(R.string.slide_up_to_cancel);
            // The duration sits 20 dp from the top when the hint image shows and 58 dp when it is
            // hidden, converted to pixels for the current screen.
            params.topMargin = Utils.dpToPx(58, getActivity());
            alertImage.setVisibility(View.GONE);
        }

        durationView.setLayoutParams(params);
    }
}
