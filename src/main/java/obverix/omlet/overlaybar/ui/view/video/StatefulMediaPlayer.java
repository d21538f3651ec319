/*
 * Wraps Android's MediaPlayer so that its lifecycle state, which the platform does not expose, is
 * kept in a field. Each overridden call forwards to the superclass and then records the state it
 * led to. If the call throws, it records ERROR and rethrows. Outcomes that arrive later, such as
 * preparation finishing, completion or an error, are recorded only through the mark methods. The
 * is/has queries read the field so callers can decide which player calls are allowed.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class StatefulMediaPlayer extends MediaPlayer {
    /**
     * Starts at IDLE, like a newly built MediaPlayer; methods not overridden here, such as seekTo,
     * leave it unchanged.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * Names follow the MediaPlayer state diagram; PREPARING is set before preparation runs and END
     * after release.
     */
    public enum PlayerState{
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        PLAYBACK_COMPLETED,
        PAUSED,
        STOPPED,
        PREPARING,
        END,
        ERROR,
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Needed after prepareAsync, which leaves the state at PREPARING; for example prepareAsync
     * then markPrepared moves PREPARING to PREPARED, after which isPlayable is true.
     */
    public void markPrepared(){
        state = PlayerState.PREPARED;
    }

    /**
     * Records an error reported outside a direct call, so hasNoError turns false; reset (to IDLE)
     * or release (to END) moves the state on again.
     */
    public void markError(){
        state = PlayerState.ERROR;
    }

    public void markPlaybackCompleted(){
        state = PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * True in the four states where MediaPlayer accepts start and seekTo; IDLE, INITIALIZED,
     * PREPARING, STOPPED, END and ERROR give false.
     */
    public boolean isPlayable(){
        return state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.PLAYBACK_COMPLETED;
    }
    /**
     * Excludes PREPARED, so it is false for a player that is prepared but has never been started.
     */
    public boolean isActive(){
        return state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * Accepts exactly the same four states as isPlayable.
     */
    public boolean isPlayableOrPrepared(){
        return state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * True for every other state, including IDLE and END.
     */
    public boolean hasNoError(){
        return state != PlayerState.ERROR;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // INITIALIZED is set only when the platform call returns; any of the four caught
        // exceptions sets ERROR and is rethrown unchanged, so the caller still sees the failure.
        // The other setDataSource overloads follow the same pattern.
        try {
            super.setDataSource(context, uri);
            state = PlayerState.INITIALIZED;
        } catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalArgumentException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (SecurityException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }

    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        try {
            super.setDataSource(context, uri, headers);
            state = PlayerState.INITIALIZED;
        } catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalArgumentException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (SecurityException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        try {
            super.setDataSource(path);
            state = PlayerState.INITIALIZED;
        }catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalArgumentException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (SecurityException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        try {
            super.setDataSource(fd);
            state = PlayerState.INITIALIZED;
        }catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalArgumentException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (SecurityException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        try {
            super.setDataSource(fd, offset, length);
            state = PlayerState.INITIALIZED;
        }catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalArgumentException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (SecurityException e) {
            state = PlayerState.ERROR;
            throw e;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void prepare() throws IOException {
        try {
            // PREPARING is written before the blocking call, so it is the recorded state while
            // preparation runs; success gives PREPARED, and an IOException or
            // IllegalStateException gives ERROR.
            state = PlayerState.PREPARING;
            super.prepare();
            state = PlayerState.PREPARED;
        }catch (IOException e) {
            state = PlayerState.ERROR;
            throw e;

        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void prepareAsync() {

        try {
            // The state stays PREPARING after this returns, until markPrepared or markError is
            // called.
            state = PlayerState.PREPARING;
            super.prepareAsync();
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void start() {

        try {
            // The state changes only after the platform call succeeds; an IllegalStateException,
            // which MediaPlayer throws when called in a wrong state, sets ERROR before it is
            // rethrown. stop and pause work the same way.
            super.start();
            state = PlayerState.STARTED;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
            state = PlayerState.STOPPED;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void pause() {

        try {
            super.pause();
            state = PlayerState.PAUSED;
        } catch (IllegalStateException e) {
            state = PlayerState.ERROR;
            throw e;
        }
    }

    @Override
    public void reset() {
        // Nothing is caught here; IDLE is set only if reset returns, and this clears an earlier
        // ERROR.
        super.reset();
        state = PlayerState.IDLE;
    }

    @Override
    public void release() {
        // After this, isPlayable, isActive and isPlayableOrPrepared all return false.
        super.release();
        state = PlayerState.END;
    }
}
