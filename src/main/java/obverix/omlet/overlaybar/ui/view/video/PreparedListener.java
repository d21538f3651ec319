/*
 * Once the media player finishes preparing, this listener puts the video view group into its ready
 * state and wires up how the user and the player interact with it. A click handler on the group
 * toggles the controller or starts and pauses playback. A completion handler rewinds the video, or
 * reloads it when looping. A zoom handler on the controls switches between fitted and full-screen
 * layout. It then picks one of three start paths from the group's reloading and playPending flags
 * and finally notifies the group's event listener.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Handles the prepared callback of a VideoViewGroup's media player.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoViewGroup videoViewGroup;

	PreparedListener(final VideoViewGroup viewGroup) {
		videoViewGroup = viewGroup;
	}

	public void onPrepared(final MediaPlayer player) {
		// The cast holds because VideoViewGroup registers this listener only on its own
		// StatefulMediaPlayer.
		StatefulMediaPlayer mp = (StatefulMediaPlayer) player;
		mp.markPrepared();
		videoViewGroup.hideError();
		videoViewGroup.mPlayButton.setVisibility(View.VISIBLE);
		videoViewGroup.mVideoThumbnail.setVisibility(View.VISIBLE);
		videoViewGroup.setKeepScreenOn(false);

		videoViewGroup.setOnClickListener(new View.OnClickListener() {
			final StatefulMediaPlayer statefulPlayer;
			final PreparedListener owner;
			{
				owner = PreparedListener.this;
				statefulPlayer = mp;
			}
			public void onClick(View v) {
				// With controls enabled and the video playing or paused, a tap only shows or hides
				// the controller; otherwise a tap starts a stopped video or pauses a playing one.
				if (!owner.videoViewGroup.hideControls &&
						(owner.videoViewGroup.isPlaying() || statefulPlayer.getState() == StatefulMediaPlayer.PlayerState.PAUSED)) {
					owner.videoViewGroup.setMediaControllerVisible(!owner.videoViewGroup.mMediaControls.isShowing());
				} else if (!owner.videoViewGroup.isPlaying()) {
					owner.videoViewGroup.start();
				} else {
					owner.videoViewGroup.pause();
				}
			}
		});

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			final PreparedListener owner;
			{
				owner = PreparedListener.this;
			}
			public void onCompletion(final MediaPlayer mp) {
				StatefulMediaPlayer smp = (StatefulMediaPlayer)mp;
				// MediaPlayer calls its completion listener after an error handler returns false,
				// so the ERROR state is checked to avoid relabelling a failed player and to skip
				// rewinding or looping it.
				if (smp.getState() != StatefulMediaPlayer.PlayerState.ERROR) {
					smp.markPlaybackCompleted();
				}

				owner.videoViewGroup.layoutVideo();

				owner.videoViewGroup.mVideoThumbnail.setVisibility(View.VISIBLE);
				if (smp.getState() != StatefulMediaPlayer.PlayerState.ERROR) {
					owner.videoViewGroup.playPending = false;
					if(owner.videoViewGroup.loopPlayback){
						// Reload sets the group's reloading flag, so the next prepare takes the
						// reloading branch below.
						owner.videoViewGroup.reload(owner.videoViewGroup.mVideoPath);
					}else {
						smp.seekTo(0);
						owner.videoViewGroup.setMediaControllerVisible(true);
						if(owner.videoViewGroup.hideControls) {
							owner.videoViewGroup.mPlayButton.setVisibility(View.VISIBLE);
						}
						if(owner.videoViewGroup.mMediaControls != null) {
							owner.videoViewGroup.mMediaControls.resetProgress();
						}
					}
				}
			}

		});

		videoViewGroup.mVideoView.setEnabled(true);
		videoViewGroup.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		if (videoViewGroup.mMediaControls != null) {
			videoViewGroup.mMediaControls.setOnRequestChangeVideoZoomlistener(new VideoControls.ZoomRequestListener() {
				final PreparedListener owner;
				{
					owner = PreparedListener.this;
				}

				@Override
				public void onZoomRequested() {
					if (owner.videoViewGroup.mMediaControls.getVideoState() == VideoControls.ZoomMode.FullScreen) {
						owner.videoViewGroup.layoutVideo();
					} else {
						owner.videoViewGroup.goFullScreen();
					}
				}
			});
			// Local files need no buffering, so the level is set to 100 at once; remote sources
			// get it from the buffering-update listener in VideoViewGroup.
			if(!videoViewGroup.isRemoteSource() && !videoViewGroup.hideControls)
				videoViewGroup.mMediaControls.setVolumeLevel(100);
			videoViewGroup.mMediaControls.enableSeekBar();
		}

		// A reload only restores the playback layout and controller, a pending start request plays
		// at once, and any other prepare shows the first frame.
		if (videoViewGroup.reloading) {
			videoViewGroup.prepareViewsForPlayback();
			videoViewGroup.setMediaControllerVisible(true);
		}else if (videoViewGroup.playPending) {
			videoViewGroup.start();
		} else {
			// Start muted to render the first frame, then rewind to the start and pause.
			videoViewGroup.seekToStartAndPlay();
		}

		videoViewGroup.mVideoViewListener.onVideoPrepared();
	}

}
