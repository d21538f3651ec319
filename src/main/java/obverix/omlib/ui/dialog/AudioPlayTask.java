/*
 * Polls a MediaPlayer on whichever thread runs it and turns position over duration into a 0–100
 * percentage every 100 ms. Each value is pushed to the registered listeners. The loop ends once
 * the player stops playing. If pauseAudio did not cause the stop, progress is forced to 100 and
 * the player is released, so the task cannot be resumed after playback ends on its own. After a
 * pause, run has to be started again to resume reporting.
 */
package obverix.omlib.ui.dialog;

import android.media.MediaPlayer;

import java.util.Vector;

public class AudioPlayTask implements Runnable {

    private MediaPlayer player;

    private int progress = 0;
    /**
     * It is volatile because pauseAudio and playAudio may run on another thread than the polling
     * loop that reads the flag.
     */
    private volatile boolean paused;
    private Vector<OnTaskListener> listeners = new Vector<OnTaskListener>();

    public AudioPlayTask(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        while (player != null && player.isPlaying()) {
            // For example, position 4500 ms of 9000 ms gives 0.5 × 100 = 50.
            setProgress((int) (((float) player.getCurrentPosition() / player.getDuration()) * 100f));

            try {
                Thread.sleep(100);

            } catch (InterruptedException e) {
                setProgress(0);

            } catch (Exception e) {
                setProgress(0);

            } finally {
                // Clears any pending interrupt status, so an interrupt resets progress once and
                // polling then carries on rather than the loop ending.
                Thread.interrupted();
            }
        }

        // playback ended on its own rather than being paused: report completion and free the player
        if (!paused) {
            setProgress(100);

            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    public void pauseAudio(){
        paused = true;
        player.pause();
    }

    public void playAudio(){
        paused = false;
        player.start();
    }

    public void addListener(OnTaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnTaskListener listener) {
        listeners.remove(listener);
    }

    /**
     * Interface for progress listener.
     */
    public interface OnTaskListener {
        public void onProgressChanged(int progress);
    }

    public int getProgress() {
        return progress > 100 ? 100 : progress;
    }

    public boolean isAudioPlaying(){
        MediaPlayer current = player;
        return current != null && current.isPlaying();
    }

    private void setProgress(int newProgress) {
        // Values above 100 are capped, so listeners never see more than 100.
        this.progress = newProgress > 100 ? 100 : newProgress;

        if (!listeners.isEmpty()) {
            // Listeners are called on a snapshot array, so a listener may add or remove listeners
            // during its callback without disturbing the iteration.
            for (OnTaskListener listener : listeners.toArray(new OnTaskListener[0])) {
                listener.onProgressChanged(this.progress);
            }
        }
    }
}
