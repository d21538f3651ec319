/*
 * Plays a single video through a TextureView inside an inflated layout, with a thumbnail, a play
 * button, a loading spinner, two error panels and optional transport controls. setConfiguration
 * comes first: it stores the options from a VideoConfigBuilder and adds the texture view. Next,
 * onSurfaceTextureAvailable builds a Surface and calls prepareVideo, which creates a
 * StatefulMediaPlayer and prepares it asynchronously; PreparedListener then decides how playback
 * begins. A global layout listener records the measured size of the view per orientation, and
 * layoutVideo and goFullScreen size the texture view into that box or the whole display. When the
 * surface is destroyed, the player is released and setup is cleared, so a new surface prepares
 * again.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import obverix.asynctasks.BitmapUtils;
import obverix.util.model.MediaInfo;
import obverix.media.task.MediaUtil;
import obverix.omlet.overlaybar.util.AppPrefs;

import omlet.game.sdk.R;

/**
 * Video player view that displays the video on top of its thumbnail and
 * with custom transport controls with a simple style. Provides api
 * similar to that of android VideoView.
 *
 */
public class VideoViewGroup extends RelativeLayout implements
		TextureView.SurfaceTextureListener, VideoPlayer {

	private ViewGroup mVideoContainer;
	/**
	 * Created in setConfiguration, so it is null before that call; reload and PreparedListener use
	 * it without a check.
	 */
	TextureView mVideoView;

	ImageView mVideoThumbnail;
	ImageView mPlayButton;

	private View mLoadingView;
	private ImageView mLoadingImage;

	private View mErrorView;
	private TextView mSeeLaterButton;
	private TextView mTryAgainButton;

	private View mCriticalErrorView;
	private TextView mResetAndBackButton;

	private Surface mSurface;

	VideoControls mMediaControls;
	/**
	 * Null until the first prepareVideo; start, pause and the capability methods check for null,
	 * while getDuration, seekTo and similar methods fall back on caught exceptions.
	 */
	StatefulMediaPlayer mMediaPlayer;

	/**
	 * Set by prepareVideo and cleared when the surface is destroyed, so only the first available
	 * surface after setup starts preparation.
	 */
	private Boolean mIsSetupDone = false;
	OnVideoEventListener mVideoViewListener;

	boolean hideControls = false;
	/**
	 * start() sets this when no player exists yet, PreparedListener then starts playback right
	 * after preparing, and pause() or completion clears it.
	 */
	boolean playPending = false;
	private boolean fitToContainerOnStart = true;
	boolean loopPlayback = false;
	private boolean deleteOnError = false;
	private VideoControls.ControllerStyle controllerStyle = VideoControls.ControllerStyle.Simple;

	private MediaControllerView.OmMediaControlListener mediaControlListener;

	/**
	 * Set by reload and read by PreparedListener to restore the playback layout instead of taking
	 * the first-frame path.
	 */
	boolean reloading = false;
	/**
	 * True after goFullScreen and false after layoutVideo; while true, the layout listener records
	 * nothing and prepareViewsForPlayback stays in full screen.
	 */
	private boolean shouldFullScreen;
	private WeakReference<Context> contextRef;
	/**
	 * Captured by the layout listener while not in full screen; layoutVideo restores it and does
	 * nothing while it is still null.
	 */
	private ViewGroup.LayoutParams initialLayout;
	/**
	 * Starts as 720x480 in prepareVideo, is replaced by the size MediaUtil reads from the file,
	 * and is replaced again by the player's size-change callback.
	 */
	private MediaInfo.Size videoSize;

	/**
	 * The measured size of this view last seen in each orientation, used by layoutVideo as the box
	 * that the video must fit into.
	 */
	private MediaInfo.Size portraitSize;
	private MediaInfo.Size landscapeSize;

	/**
	 * Carries options to setConfiguration; each setter returns the builder for chaining, and unset
	 * fields keep defaults equal to the view's own field defaults.
	 */
	public static class VideoConfigBuilder{
		private String videoSrc;
		private boolean hideControls = false;
		private boolean playPending = false;
		private boolean fitToContainerOnStart = true;
		private boolean loopPlayback = false;
		private boolean deleteOnError = false;
		private VideoControls.ControllerStyle controllerStyle = VideoControls.ControllerStyle.Simple;

		private OnVideoEventListener videoListener;
		private MediaControllerView.OmMediaControlListener mediaControlListener;

		public VideoConfigBuilder(String videoSrc) {
			this.videoSrc = videoSrc;
		}

		public VideoConfigBuilder setHideControls(boolean hide){
			hideControls = hide;
			return this;
		}

		public VideoConfigBuilder setPlayPending(boolean play){
			playPending = play;
			return this;
		}

		public VideoConfigBuilder setFitToContainerOnStart(boolean fitToContainer){
			fitToContainerOnStart = fitToContainer;
			return this;
		}

		public VideoConfigBuilder setLoopPlayback(boolean loop){
			loopPlayback = loop;
			return this;
		}

		public VideoConfigBuilder setDeleteOnError(boolean deleteOnError){
			this.deleteOnError = deleteOnError;
			return this;
		}

		public VideoConfigBuilder setVideoListener(OnVideoEventListener listener){
			videoListener = listener;
			return this;
		}

		public VideoConfigBuilder setControllerStyle(VideoControls.ControllerStyle style){
			controllerStyle = style;
			return this;
		}

		public VideoConfigBuilder setMediaControlListener(MediaControllerView.OmMediaControlListener mediaControlListener){
			this.mediaControlListener = mediaControlListener;
			return this;
		}
	}

	/**
	 * Callbacks into the host; layoutVideo, goFullScreen and PreparedListener call them without a
	 * null check, so a listener must be set.
	 */
	public interface OnVideoEventListener {
		public void onExitFullScreen();

		public void onEnterFullScreen();

		public void onVideoPrepared();
	}

	String mVideoPath;

	public VideoViewGroup(final Context cxt) {
		super(cxt);
		init(cxt);
	}

	public VideoViewGroup(final Context cxt, final AttributeSet attrs) {
		super(cxt, attrs);
		init(cxt);
	}

	public VideoViewGroup(final Context cxt, final AttributeSet attrs,
			final int defStyle) {
		super(cxt, attrs, defStyle);
		init(cxt);
	}

	/**
	 * Inflates the layout and looks up the child views. Each of the three error buttons gets a
	 * pressed look on touch down and its normal look back on touch up; the touch handlers return
	 * false so the click listeners still fire. The method also attaches the click actions and
	 * starts the spinner animation.
	 */
	private void init(final Context cxt) {
		LayoutInflater inflater = LayoutInflater.from(cxt);
		inflater.inflate(R.layout.omp_view_common_video_view, this);
		contextRef = new WeakReference<>(cxt);
		mVideoContainer = (ViewGroup) findViewById(R.id.view_group_video_container);
		mVideoThumbnail = (ImageView) findViewById(R.id.image_view_thumbnail);
		mPlayButton = (ImageView) findViewById(R.id.image_view_play_video);

		mLoadingView = findViewById(R.id.view_group_player_loading);
		mLoadingImage = (ImageView) findViewById(R.id.image_view_player_loading);

		mErrorView = findViewById(R.id.view_group_media_error);
		mSeeLaterButton = (TextView) findViewById(R.id.text_view_see_later);
		mTryAgainButton = (TextView) findViewById(R.id.text_view_try_again);

		mCriticalErrorView = findViewById(R.id.view_group_media_error_critical);
		mResetAndBackButton = (TextView) findViewById(R.id.text_view_reset_and_back);
		mSeeLaterButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mSeeLaterButton.setTextColor(getResources().getColor(R.color.omlet_blue));
					mSeeLaterButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background_press);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					mSeeLaterButton.setTextColor(Color.WHITE);
					mSeeLaterButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background);
				}

				return false;
			}
		});
		mTryAgainButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTryAgainButton.setTextColor(Color.WHITE);
					mTryAgainButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background_press);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					mTryAgainButton.setTextColor(getResources().getColor(R.color.omlet_blue));
					mTryAgainButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background);
				}
				return false;
			}
		});
		mResetAndBackButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mResetAndBackButton.setTextColor(Color.WHITE);
					mResetAndBackButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background_press);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					mResetAndBackButton.setTextColor(getResources().getColor(R.color.omlet_blue));
					mResetAndBackButton.setBackgroundResource(R.drawable.omp_view_om_media_controller_error_button_background);
				}
				return false;
			}
		});

		mSeeLaterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Forwards only for non-Simple styles, where a MediaControllerView with this
				// listener exists.
				if (!controllerStyle.equals(VideoControls.ControllerStyle.Simple) && mediaControlListener != null)
					mediaControlListener.onZoomClicked();
			}
		});

		mTryAgainButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Swaps the error panel for the spinner and reloads the same path through the
				// existing player.
				mErrorView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.VISIBLE);
				Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.omp_rotator);
				mLoadingImage.startAnimation(rotation);
				reload(mVideoPath);
			}
		});

		mResetAndBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Deletes the video file, clears the saved recovery data and closes the host, so
				// the context given at construction must be an Activity.
				File file = new File(mVideoPath);
				if(file.exists()){
					file.delete();
				}
				AppPrefs.clearVideoRecoverData(contextRef.get());
				((Activity)contextRef.get()).finish();
			}
		});

		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.omp_rotator);
		mLoadingImage.startAnimation(rotation);
	}

	/**
	 * Must run before the view is attached, because the surface callbacks that start preparation
	 * come only after setSurfaceTextureListener below. Non-Simple styles get a MediaControllerView
	 * pinned to the bottom of the container here; the Simple style gets a ZoomMediaController
	 * later, in prepareVideo, unless controls are hidden.
	 */
	public void setConfiguration(VideoConfigBuilder configBuilder){
		setVideoPath(configBuilder.videoSrc);
		hideControls = configBuilder.hideControls;
		playPending = configBuilder.playPending;
		fitToContainerOnStart = configBuilder.fitToContainerOnStart;
		loopPlayback = configBuilder.loopPlayback;
		deleteOnError = configBuilder.deleteOnError;
		mVideoViewListener = configBuilder.videoListener;
		controllerStyle = configBuilder.controllerStyle;
		mediaControlListener = configBuilder.mediaControlListener;

		mVideoView = new TextureView(contextRef.get());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mVideoView.setLayoutParams(layoutParams);

		// Index 0 makes the texture view the first child, so the container's other children draw
		// over it.
		mVideoContainer.addView(mVideoView, 0);

		if (!controllerStyle.equals(VideoControls.ControllerStyle.Simple)) {
			mMediaControls = new MediaControllerView(contextRef.get(), controllerStyle);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, the value that turns a verb-only rule on.
			params.addRule(ALIGN_PARENT_BOTTOM, -1);
			((RelativeLayout) mMediaControls).setLayoutParams(params);
			mVideoContainer.addView(((RelativeLayout) mMediaControls));
			((MediaControllerView) mMediaControls).setOmMediaControlListener(mediaControlListener);
		}

		mVideoView.setSurfaceTextureListener(this);
	}

	/**
	 * Builds controls for the Simple style, reads the video size and thumbnail, then creates the
	 * player, binds it to the current Surface and prepares it without blocking. Playback set-up
	 * continues in PreparedListener. A failure to open the path shows a toast instead of an error
	 * panel.
	 */
	private void prepareVideo() {
		mIsSetupDone = true;
		if(!hideControls && controllerStyle.equals(VideoControls.ControllerStyle.Simple)){
			mMediaControls = new ZoomMediaController(contextRef.get());
		}
		// This fallback is kept when MediaUtil throws for the path.
		videoSize = new MediaInfo.Size(720, 480);
		try {
			videoSize = MediaUtil.getVideoDimensions(mVideoPath);
		}catch (Exception e){

		}

		loadThumbnail();

		mMediaPlayer = new StatefulMediaPlayer();
		try {
			mMediaPlayer.setDataSource(mVideoPath);
			mMediaPlayer.setSurface(mSurface);
			mMediaPlayer.prepareAsync();

			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
					videoSize = new MediaInfo.Size(width, height);
				}
			});


			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Marks the error and shows the error panel: the critical panel when
					// deleteOnError is set, otherwise the normal one. With deleteOnError it also
					// releases the player, disables and drops the controls, deletes the file and
					// clears the recovery data. Returning false lets MediaPlayer go on to call the
					// completion listener.
					StatefulMediaPlayer player = (StatefulMediaPlayer) mp;
					player.markError();

					showError();
					mPlayButton.setVisibility(View.GONE);
					if(deleteOnError){
						mMediaPlayer.release();
						if(mMediaControls != null){
							mMediaControls.resetProgress();
							mMediaControls.setEnabled(false);
							mMediaControls = null;
						}
						File file = new File(mVideoPath);
						if(file.exists()){
							file.delete();
						}
						AppPrefs.clearVideoRecoverData(contextRef.get());
					}
					return false;
				}
			});

			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (mMediaControls != null) {
						mMediaControls.setVolumeLevel(percent);
					}
				}
			});

			mMediaPlayer.setOnPreparedListener(new PreparedListener(this));
			if (mMediaControls != null) {
				mMediaControls.setMediaPlayer(this);
				mMediaControls.setEnabled(true);
			}
			if (mMediaControls != null && mMediaControls instanceof MediaController) {
				((MediaController) mMediaControls).setAnchorView(mVideoView);
			}
		} catch (IOException e) {
			Toast.makeText(contextRef.get(), R.string.omp_video_details_cannot_open_video, Toast.LENGTH_SHORT)
					.show();
		}

		// Removed again in onSurfaceTextureDestroyed, so each prepared surface has one listener
		// attached.
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Any Surface from an earlier texture is released before it is replaced.
		if (mSurface != null) mSurface.release();
		mSurface = new Surface(surface);
		if (!mIsSetupDone && mVideoPath != null && mVideoViewListener != null) {
			// A remote source whose previous player ended gets the spinner and thumbnail back
			// while the new player prepares.
			if(isRemoteSource() && mMediaPlayer != null && mMediaPlayer.getState() == StatefulMediaPlayer.PlayerState.END){
				mLoadingView.setVisibility(View.VISIBLE);
				Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.omp_rotator);
				mLoadingImage.startAnimation(rotation);
				mVideoThumbnail.setVisibility(View.VISIBLE);
			}
			prepareVideo();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		setOnClickListener(null);

		layoutVideo();

		getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		if (mMediaPlayer != null) {
			if (mMediaPlayer.getState() == StatefulMediaPlayer.PlayerState.PREPARING) {
				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(final MediaPlayer mp) {
								mMediaPlayer.release();
							}
						});
				mMediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(final MediaPlayer mp,
												   final int what, final int extra) {
								mMediaPlayer.release();
								return false;
							}
						});
			} else {
				mMediaPlayer.release();
			}
		}

		if (mMediaControls != null) {
			mMediaControls.resetProgress();
			mMediaControls.hide();
		}
		mIsSetupDone = false;
		return true;
	}

	/**
	 * Set by seekToStartAndPlay; the next texture update means a first frame has been drawn.
	 */
	private boolean isSeekToStartRequired = false;
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Runs once per request: it pauses, then seeks to 0. The seek-complete handler unmutes,
		// hides the spinner and, for the Simple style, shows the play button. The handler removes
		// itself first, so later user seeks do not repeat this.
		if (this.isSeekToStartRequired) {
			this.isSeekToStartRequired = false;
			pause();
			mMediaPlayer
					.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(final MediaPlayer mp) {
							mp.setOnSeekCompleteListener(null);

							setStereoVolume(1.0f, 1.0f);

							mLoadingView.setVisibility(GONE);
							mLoadingView.clearAnimation();

							if(controllerStyle.equals(VideoControls.ControllerStyle.Simple)){
								mPlayButton.setVisibility(View.VISIBLE);
								setKeepScreenOn(false);
							}
						}
					});
			seekTo(0);
		}
	}

	@Override
	public void start() {
		// Without a player, the request is remembered and PreparedListener honours it after
		// preparing.
		if (mMediaPlayer == null) {
			Log.i("VideoViewGroup", "start without a media player");
			playPending = true;
			return;
		}
		// Playback starts only when the player reports itself playable and is not already playing;
		// prepareViewsForPlayback sizes the video and hides the thumbnail, play button and spinner
		// first.
		if (mMediaPlayer.isPlayable() && !isPlaying()) {
			prepareViewsForPlayback();
			try {
				mMediaPlayer.start();
				setKeepScreenOn(true);
				setMediaControllerVisible(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void pause() {
		// Without a player, a pending start request is cancelled instead.
		if (mMediaPlayer == null) {
			Log.i("VideoViewGroup", "pause without a media player");
			playPending = false;
			return;
		}
		// Pauses only an active player that is playing; the play button comes back only in the
		// Simple style, where no controller bar offers one.
		if (mMediaPlayer.isActive() && isPlaying()) {
			try {
				mMediaPlayer.pause();
				setKeepScreenOn(false);

				if(controllerStyle.equals(VideoControls.ControllerStyle.Simple)){
					mPlayButton.setVisibility(View.VISIBLE);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getDuration() {
		// Any exception, including from a null player, yields 0.
		try{
			return mMediaPlayer.getDuration();
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public int getCurrentPosition() {
		try{
			return mMediaPlayer.getCurrentPosition();
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public void seekTo(int ms) {
		try{
			mMediaPlayer.seekTo(ms);
			// The thumbnail is hidden only when the seek call did not throw.
			mVideoThumbnail.setVisibility(View.GONE);
		}catch(Exception e){

		}
	}

	@Override
	public boolean isPlaying() {
		try{
			return mMediaPlayer.isPlaying();
		}catch(Exception e){
			return false;
		}
	}

	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isActive();
		}
		return false;
	}

	public boolean canSeekBackward() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlayableOrPrepared();
		}
		return false;
	}

	public boolean canSeekForward() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlayableOrPrepared();
		}
		return false;
	}

	public int getAudioSessionId() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getAudioSessionId();
		}
		// -1 tells callers that no player exists yet.
		return -1;
	}

	@Override
	public void setStereoVolume(float left, float right) {
		// Volume is left alone on a player in an error state.
		if (mMediaPlayer != null && mMediaPlayer.hasNoError()) {
			mMediaPlayer.setVolume(left, right);
		}
	}

	@Override
	public StatefulMediaPlayer.PlayerState getCurrentState() {
		if(mMediaPlayer != null)
			return mMediaPlayer.getState();
		return null;
	}

	public void setVideoPath(String path) {
		mVideoPath = path;

		// Remote sources show the spinner at once because preparing them may take time.
		mLoadingView.setVisibility(isRemoteSource() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing before the first player exists. Otherwise it resets that same player, keeping
	 * its listeners, and prepares the new path. It sets reloading so that PreparedListener
	 * restores the playback layout. An IOException is only printed, leaving the spinner visible.
	 */
	public void reload(String videoPath) {
		if (mMediaPlayer != null) {
			reloading = true;

			if (mMediaControls != null) {
				mMediaControls.resetProgress();
				mMediaControls.hide();
				mMediaControls.disableSeekBar();
			}
			mVideoView.setEnabled(false);
			mPlayButton.setVisibility(View.GONE);

			mVideoPath = videoPath;
			mMediaPlayer.reset();
			loadThumbnail();
			mLoadingView.setVisibility(View.VISIBLE);
			Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.omp_rotator);
			mLoadingImage.startAnimation(rotation);

			try {
				mMediaPlayer.setDataSource(mVideoPath);
				mMediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isSeekable() {
		if(mMediaPlayer != null){
			return mMediaPlayer.isPlayableOrPrepared();
		}
		return false;
	}

	/**
	 * Fits the video into the size recorded for the given orientation, or the current orientation
	 * when none is passed. It centres the video, restores initialLayout and reports leaving full
	 * screen. It returns early until both a layout and a video size are known.
	 */
	public void layoutVideo(Configuration... configurations) {
		if (initialLayout == null || videoSize == null) {
			return;
		}

		shouldFullScreen = false;
		if(mMediaControls != null){
			mMediaControls.setVideoState(VideoControls.ZoomMode.FitToContainer);
		}

		// Stays 0x0 when no size has been recorded yet for that orientation.
		MediaInfo.Size container = new MediaInfo.Size(0, 0);
		//get orientation passed or default device orientation used as container size
		if(configurations != null && configurations.length > 0){
			if(configurations[0].orientation == Configuration.ORIENTATION_PORTRAIT){
				if(portraitSize != null)
					container = portraitSize;
			}else{
				if(landscapeSize != null)
					container = landscapeSize;
			}
		}else{
			if(contextRef.get() != null){
				if(contextRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					if(portraitSize != null)
						container = portraitSize;
				}else{
					if(landscapeSize != null)
						container = landscapeSize;
				}
			}
		}

		MediaInfo.Size fitBounds = BitmapUtils.fitToBounds(container.width, container.height, videoSize.width, videoSize.height);
		LayoutParams lp = new LayoutParams(fitBounds.width, fitBounds.height);
		lp.addRule(CENTER_IN_PARENT, -1);

		mVideoView.setLayoutParams(lp);
		mVideoViewListener.onExitFullScreen();
		setLayoutParams(initialLayout);
	}

	/**
	 * Fits the video into the display's pixel size, makes the whole view display-sized on black
	 * and reports entering full screen; it needs an Activity context to reach the window manager.
	 */
	public void goFullScreen() {
		if (videoSize == null) {
			return;
		}

		shouldFullScreen = true;
		if(mMediaControls != null){
			mMediaControls.setVideoState(VideoControls.ZoomMode.FullScreen);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) contextRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		MediaInfo.Size vsize = BitmapUtils.fitToBounds(metrics.widthPixels, metrics.heightPixels, videoSize.width, videoSize.height);
		LayoutParams lp = new LayoutParams(vsize.width, vsize.height);
		lp.addRule(CENTER_IN_PARENT, -1);
		mVideoView.setLayoutParams(lp);

		LayoutParams lp2 = new LayoutParams(metrics.widthPixels, metrics.heightPixels);
		lp2.addRule(CENTER_IN_PARENT, -1);
		setLayoutParams(lp2);
		setBackgroundColor(Color.BLACK);
		mVideoViewListener.onEnterFullScreen();

	}

	public TextureView getTextureView() {
		return mVideoView;
	}

	public ImageView getThumbnailImageView() {
		return mVideoThumbnail;
	}

	public void setVideoViewGroupListener(OnVideoEventListener listener) {
		mVideoViewListener = listener;
	}

	public void setLikeCount(long count) {
		if (mMediaControls != null) {
			mMediaControls.setLikeCount(count);
		}
	}

	public void setYouLiked(boolean youLiked) {
		if (mMediaControls != null) {
			mMediaControls.setYouLiked(youLiked);
		}
	}

	public void setMediaTitle(String title) {
		if (mMediaControls != null) {
			mMediaControls.setMediaTitle(title);
		}
	}

	public void setMediaControllerVisible(boolean visible){
		if(!hideControls){
			if(mMediaControls != null){
				if(visible)
					mMediaControls.show();
				else
					mMediaControls.hide();
			}
		}
	}

	private void showError() {
		mLoadingView.setVisibility(GONE);
		mLoadingImage.clearAnimation();
		if(mMediaControls != null)
			mMediaControls.hide();
		if(deleteOnError)
			mCriticalErrorView.setVisibility(View.VISIBLE);
		else
			mErrorView.setVisibility(View.VISIBLE);
	}

	final void hideError() {
		if(deleteOnError)
			mCriticalErrorView.setVisibility(View.GONE);
		else
			mErrorView.setVisibility(View.GONE);
	}

	private void loadThumbnail() {
		Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(mVideoPath,
				Thumbnails.FULL_SCREEN_KIND);

		if (videoThumb != null) {
			mVideoThumbnail.setImageBitmap(videoThumb);
		}
	}

	/**
	 * The mute is undone by the seek-complete handler that onSurfaceTextureUpdated installs.
	 */
	final void seekToStartAndPlay(){
		isSeekToStartRequired = true;

		// Mute until the seek back to the start has completed.
		setStereoVolume(0.0f, 0.0f);

		start();
	}

	final void prepareViewsForPlayback() {
		// With fitToContainerOnStart the video is fitted into its container, unless full screen is
		// already active; otherwise it goes full screen.
		if(fitToContainerOnStart && !shouldFullScreen){
			layoutVideo();
		}else{
			goFullScreen();
		}

		mPlayButton.setVisibility(GONE);
		mVideoThumbnail.setVisibility(GONE);
		mLoadingView.setVisibility(GONE);
		mLoadingImage.clearAnimation();
	}

	final boolean isRemoteSource(){
		return mVideoPath == null ||
				(!mVideoPath.startsWith("/") && !mVideoPath.startsWith("file://")
						&& !mVideoPath.startsWith("content://"));
	}

	/**
	 * Skips work in full screen so display-sized params are not saved as initialLayout. Otherwise
	 * it saves the current params and checks the measured size for the current orientation. When
	 * that size differs from the one stored, it stores it and lays the video out again. An
	 * unchanged size returns without a relayout, which stops the layout that layoutVideo itself
	 * triggers from looping.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			if (shouldFullScreen) {
				return;
			}

			initialLayout = getLayoutParams();

				if (contextRef.get() != null) {
					if (contextRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if(portraitSize == null || portraitSize.height != getMeasuredHeight() || portraitSize.width != getMeasuredWidth()) {
							portraitSize = new MediaInfo.Size(getMeasuredWidth(), getMeasuredHeight());
							layoutVideo();
						}
					} else {
						if(contextRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							if(landscapeSize == null || landscapeSize.height != getMeasuredHeight() || landscapeSize.width != getMeasuredWidth()){
								landscapeSize = new MediaInfo.Size(getMeasuredWidth(), getMeasuredHeight());
								layoutVideo();
							}
						}
					}
				}

		}
	};
}
