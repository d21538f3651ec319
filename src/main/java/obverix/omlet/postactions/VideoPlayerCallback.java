/*
 * Receives LoadVideoTask's result. When the fragment is still attached it either shows the
 * loading-error toast, because no play url was found, or configures the fragment's video view with
 * playUrl and a listener that hides or shows the fragment's bars as the player enters or leaves
 * full screen.
 */
package obverix.omlet.postactions;

import android.widget.Toast;

import obverix.media.task.TaskListener;
import obverix.omlet.overlaybar.ui.view.video.VideoControls;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;

import omlet.game.sdk.R;

class VideoPlayerCallback implements TaskListener {
    private final VideoDetailsFragment fragment;

    VideoPlayerCallback(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgress(Object... params) {

    }

    @Override
    public void onResult(Object param) {
        // The result arrives after a network call, so the fragment may have been detached in the
        // meantime; then nothing is done.
        if (fragment.getActivity() != null // is there a better way to determine whether the activity exists or not
                && fragment.isAdded()) {
            // LoadVideoTask returns null even when it fails, so a null playUrl is how a failed
            // load shows up here.
            if (fragment.playUrl == null) {
                Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getActivity().getString(R.string.omp_videoDetailsFragment_error_loading_video), Toast.LENGTH_SHORT).show();
                return;
            }
            VideoViewGroup.OnVideoEventListener eventListener = new VideoViewGroup.OnVideoEventListener() {
                @Override
                public void onExitFullScreen() {
                    fragment.showChrome();
                }

                @Override
                public void onEnterFullScreen() {
                    fragment.hideChrome();
                }

                @Override
                public void onVideoPrepared() {

                }
            };

            // Playback does not start on its own. When the player leaves or enters full screen, the
            // fragment's bars follow.
            VideoViewGroup.VideoConfigBuilder builder = new VideoViewGroup.VideoConfigBuilder(fragment.playUrl)
                    .setControllerStyle(VideoControls.ControllerStyle.CustomSimple)
                    .setPlayPending(false)
                    .setVideoListener(eventListener);

            fragment.videoView.setConfiguration(builder);

        }
    }

    @Override
    public void onCancelled(Object param) {

    }
}
