/*
 * Wraps one MediaRecorder that records microphone audio as AAC in an MPEG-4 file in the app cache
 * directory. The recorder is kept prepared between uses: the constructor, a failed start and every
 * stop all call prepareRecorder. Each call picks a fresh output file and reports the result
 * through onRecorderInitialized. startRecording and stopRecording return early when called in the
 * wrong state. cleanup releases the recorder without preparing it again.
 */
package obverix.omlib.ui.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import obverix.imaging.Logger;

import omlet.game.sdk.R;

/**
 * Encapsulates the recording concept.
 */
public class Recorder {

    public static final int RECORDING_SUCCESS = 0;
    public static final int RECORDING_CANCELLED = 1;
    public static final int RECORDING_TOO_SHORT = 2;
    public static final int RECORDING_ERROR = 3;

    private MediaRecorder mediaRecorder;
    private File outputFile;
    private boolean recording;
    /**
     * Wall-clock time of the start; stopRecording subtracts it from the stop time and compares the
     * result with minDurationMs.
     */
    private long startTime;
    private RecorderListener listener;
    private Context context;
    private long minDurationMs;


    public Recorder(RecorderListener listener, long minDurationMs, Context context) {
        this.listener = listener;
        this.context = context;
        this.recording = false;
        this.minDurationMs = minDurationMs;

        mediaRecorder = new MediaRecorder();

        prepareRecorder();
    }

    public void startRecording() {
        if (recording) {
            return;
        }

        try {
            mediaRecorder.start();
            startTime = System.currentTimeMillis();
            recording = true;

            listener.onStartedRecording();
        } catch (Exception e) {
            // A failed start is handled by releasing the recorder and replacing it with a newly
            // prepared one before the error is reported.
            Toast.makeText(context, R.string.oml_recording_failed, Toast.LENGTH_SHORT).show();

            mediaRecorder.release();
            mediaRecorder = new MediaRecorder();
            prepareRecorder();

            listener.onRecordingComplete(RECORDING_ERROR, outputFile);
        }
    }

    public void stopRecording(boolean cancel) {
        if (!recording) {
            return;
        }

        long stopTime = System.currentTimeMillis();
        recording = false;

        int status = RECORDING_SUCCESS;

        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            Logger.error("Recorder", "Failed to process recording", e);
            status = RECORDING_ERROR;
        }

        // Later checks override earlier ones: cancel beats too short, which beats a stop failure.
        // Example: with minDurationMs of 1000, a 500 ms recording is TOO_SHORT even if stop
        // failed, and CANCELLED if cancel is true.
        if (stopTime - startTime < minDurationMs) {
            status = RECORDING_TOO_SHORT;
        }

        if (cancel) {
            status = RECORDING_CANCELLED;
        }

        // Reported before reset and prepareRecorder, which replace outputFile with a new file
        // name.
        listener.onRecordingComplete(status, outputFile);

        mediaRecorder.reset();
        prepareRecorder();

        listener.onFinishedRecording(status);
    }

    public boolean isRecording() {
        return recording;
    }

    private void prepareRecorder() {
        boolean res = false;
        try {
            File dir = context.getCacheDir();
            // The millisecond timestamp in the name gives each preparation its own file.
            outputFile = new File(dir, String.format("captured-%d.mp4", System.currentTimeMillis()));
            mediaRecorder.setAudioSamplingRate(22050);
            mediaRecorder.setAudioEncodingBitRate(32000);
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file, then prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
            res = true;
        } catch (IOException e) {
            Logger.error("Recorder", "Audio recorder failed to initialize", e);
        }

        listener.onRecorderInitialized(res);
    }

    public void cleanup() {
        if (recording) {
            // A recording that is still running is stopped as a normal, not cancelled, stop before
            // the recorder is released.
            stopRecording(false);
        }

        mediaRecorder.reset();
        mediaRecorder.release();
    }

    public interface RecorderListener {
        void onStartedRecording();
        void onFinishedRecording(int status);
        void onRecordingComplete(int status, File file);
        void onRecorderInitialized(boolean success);
    }
}
