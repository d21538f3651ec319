/*
 * Builds an overlay of playback controls from an inflated layout and wires each widget to a
 * VideoPlayer that it holds only by weak reference. Two Handler loops drive the overlay.
 * progressRunnable polls the player about every half second to move the seek bar and time labels.
 * hideRunnable fades the overlay out two seconds after the last interaction, if playback is still
 * running. Dragging the seek bar stops polling and pauses playback; releasing it seeks, restarts
 * playback and resumes polling. Like, share and zoom clicks update local state and report through
 * OmMediaControlListener or ZoomRequestListener, and ControllerStyle chooses which buttons appear
 * and where zoom clicks go.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import obverix.asynctasks.BitmapUtils;
import android.support.v4.content.ContextCompat;

import omlet.game.sdk.R;

/**
 * A view containing playback controls for a {@link VideoPlayer}: a seek bar,
 * play/pause, volume, like, share and zoom buttons. The controls hide
 * themselves two seconds after the last interaction while the video plays.
 */
public class MediaControllerView extends RelativeLayout implements VideoControls {
    /**
     * Weak, so this view does not keep the player alive. hasMediaPlayer checks both that
     * setMediaPlayer was called and that the referent has not been collected.
     */
    private WeakReference<VideoPlayer> playerRef;

    private SeekBar progressBar;
    private TextView titleText;

    private View volumeController;
    private SeekBar volumeBar;

    private View shareDialog;
    private ImageButton closeShareButton;
    private ImageButton checkButton;
    private EditText shareLinkText;
    private Button copyButton;

    private ImageButton volumeButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeText;
    private TextView timePointText;

    private ImageButton likeButton;
    private TextView likeCountText;
    private ImageButton shareButton;

    private ImageButton zoomButton;

    /**
     * Runs the progress polling loop. It is posted in initViews and onAttachedToWindow, and
     * removed while the user drags the seek bar and on detach.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Holds at most one pending hideRunnable, because resetHideTimer always removes the old one
     * before posting a new one.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * Fill color follows the seek thumb; its level is set in the seek bar's onProgressChanged.
     */
    private DualColorProgressDrawable progressDrawable;
    /**
     * Installed as the background of the progress seek bar; setVolumeLevel sets its level.
     */
    private DualColorProgressDrawable volumeDrawable;

    /**
     * Local like state, flipped on each like click and overwritten by setYouLiked; it decides
     * which branch the like click takes.
     */
    private boolean liked;

    private OmMediaControlListener mediaControlListener;

    private ZoomRequestListener zoomRequestListener;
    /**
     * Last zoom mode passed to setVideoState; zoom clicks here do not change it.
     */
    VideoControls.ZoomMode videoState;

    /**
     * Hearts from the previous like animation, kept so the next like can remove them before adding
     * new ones.
     */
    private List<ImageView> heartViews;

    /**
     * Fixed at construction; it decides which buttons are hidden, where zoom clicks go and which
     * views hide() fades.
     */
    ControllerStyle style;

    public MediaControllerView(Context context, ControllerStyle style) {
        super(context);
        this.style = style;
        initViews(context);
    }

    /**
     * Inflates the layout into this view, looks up every widget, applies the style, starts the
     * progress loop and attaches all listeners. It runs once from the constructor, so the fields
     * it assigns are non-null afterwards.
     */
    public void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.omp_view_om_media_controller, this);
        progressBar = (SeekBar) findViewById(R.id.media_seekbar);
        progressDrawable = new DualColorProgressDrawable(
                ContextCompat.getColor(getContext(), R.color.omlet_blue),
                ContextCompat.getColor(getContext(),android.R.color.transparent));
        progressBar.setProgressDrawable(progressDrawable);
        volumeDrawable = new DualColorProgressDrawable(
                ContextCompat.getColor(getContext(),android.R.color.white),
                ContextCompat.getColor(getContext(),R.color.gray_line_979797));
        progressBar.setBackground(volumeDrawable);
        titleText = (TextView)findViewById(R.id.text_view_media_title);
        volumeController = findViewById(R.id.view_group_volume_controller);
        volumeBar = (SeekBar) findViewById(R.id.volume_seekbar);
        shareDialog = findViewById(R.id.view_group_share_dialog);
        closeShareButton = (ImageButton) findViewById(R.id.button_close_share);
        checkButton = (ImageButton) findViewById(R.id.image_button_check);
        shareLinkText = (EditText) findViewById(R.id.edit_text_share_link);
        copyButton = (Button) findViewById(R.id.button_copy);
        volumeButton = (ImageButton)findViewById(R.id.btn_volume);
        playButton = (ImageButton) findViewById(R.id.image_button_play_video);
        pauseButton = (ImageButton) findViewById(R.id.image_button_pause_video);
        timeText = (TextView)findViewById(R.id.text_view_video_time);
        timePointText = (TextView)findViewById(R.id.text_view_time_point);
        likeButton = (ImageButton)findViewById(R.id.image_button_like);
        likeCountText = (TextView)findViewById(R.id.text_view_like_count);
        shareButton = (ImageButton)findViewById(R.id.image_button_share);
        zoomButton = (ImageButton) findViewById(R.id.image_button_zoom);

        // The CustomSimple style drops the volume, like, like-count and share controls, while the
        // zoom button stays.
        if(style.equals(ControllerStyle.CustomSimple)) {
            volumeButton.setVisibility(GONE);
            likeButton.setVisibility(GONE);
            likeCountText.setVisibility(GONE);
            shareButton.setVisibility(GONE);
        }

        // A Handler built with no arguments binds to the looper of the thread that constructs the
        // view, so both runnables run on that thread.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                int currentPos = updateProgress();
                // Aligns ticks to half-second marks of playback. For example, position 1234 ms
                // gives 1234 % 500 = 234, so the next poll comes 266 ms later, near 1500. When
                // nothing is playing the position is 0, so the delay is 500 ms.
                progressHandler.postDelayed(this, 500 - (currentPos % 500));
            }
        };
        // Starts the loop at once; after that each run reposts itself.
        progressHandler.post(progressRunnable);

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            public void run() {
                // Hides only while playing, so paused controls stay on screen until hidden some
                // other way.
                if (hasMediaPlayer() && playerRef.get().isPlaying()) {
                    hide();
                }
            }
        };
        // Seeking stays off until enableSeekBar is called.
        progressBar.setEnabled(false);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags restart the hide timer. The setProgress calls from
                // updateProgress also land here, and they must not keep the controls up forever.
                if (fromUser) {
                    resetHideTimer();
                }
                // Update play time
                final float fraction = (float) seekBar.getProgress() / (float) seekBar.getMax();
                // Drawable levels run from 0 to 10000, so progress 25 of max 100 gives 0.25 and
                // level 2500.
                progressDrawable.setLevel((int) (fraction * 10000));
                int totalTime = playerRef.get().getDuration();
                // For example, a 120000 ms duration at fraction 0.25 points at 30000 ms, and the
                // labels show that position against the total.
                int timePointed = (int) (totalTime * fraction);
                timeText.setText(BitmapUtils.formatDuration(timePointed) + " / " + BitmapUtils.formatDuration(totalTime));
                timePointText.setText(BitmapUtils.formatDuration(timePointed));
                RelativeLayout.LayoutParams lp = (LayoutParams) timePointText.getLayoutParams();
                // Thumb position in pixels across the bar. The label's left margin is placed 24dp
                // to its left, so the label centers on the thumb if it is 48dp wide.
                int progressValue = (seekBar.getWidth() * seekBar.getProgress() / seekBar.getMax());
                // With density 2 and a 600 px bar: at progress 50 of 100, x is 300 and the margin
                // is 300 - 48 = 252. At x 20 the value would be negative, so the margin is 0. At x
                // 590, 590 + 48 > 600, so the margin is clamped to 600 - 96 = 504.
                if (progressValue - (int) (24 * getResources().getDisplayMetrics().density) < 0) {
                    lp.leftMargin = 0;
                } else if (progressValue + (int) (24 * getResources().getDisplayMetrics().density) >
                        seekBar.getWidth()) {
                    lp.leftMargin = seekBar.getWidth() - (int) (48 * getResources().getDisplayMetrics().density);
                } else {
                    lp.leftMargin = progressValue - (int) (24 * getResources().getDisplayMetrics().density);
                }
                timePointText.setLayoutParams(lp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timePointText.setVisibility(View.VISIBLE);
                volumeController.setVisibility(View.GONE);
                shareDialog.setVisibility(View.GONE);
                // Stops polling during the drag, so updateProgress cannot move the thumb away from
                // the user's finger.
                progressHandler.removeCallbacks(progressRunnable);
                // Pausing a playing video lets the thumb move freely. If the video is not playing,
                // the pause button is shown already, because releasing the bar will start playback
                // through seekToFraction.
                if (playerRef.get().isPlaying()) {
                    playerRef.get().pause();
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                timePointText.setVisibility(View.GONE);
                float fraction = (float) seekBar.getProgress() / (float) seekBar.getMax();
                // Seeks only on release, not on every move.
                seekToFraction(fraction);
            }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                resetHideTimer();
                // Icon choice by raw progress: above 5 shows the full speaker, 0 shows the closed
                // speaker, and 1 to 5 shows the middle icon.
                if (progress > 5) {
                    volumeButton.setImageResource(R.drawable.omp_btn_player_full_speaker);
                } else if (progress == 0) {
                    volumeButton.setImageResource(R.drawable.omp_btn_player_close_speaker);
                } else {
                    volumeButton.setImageResource(R.drawable.omp_btn_player_mid_speaker);
                }
                // The same fraction goes to both channels; for example, progress 5 on a bar of max
                // 10 sets 0.5 left and 0.5 right.
                if (hasMediaPlayer()) {
                    float fraction = (float) progress / (float) seekBar.getMax();
                    playerRef.get().setStereoVolume(fraction, fraction);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        volumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.setVisibility(GONE);
                // Toggles the volume panel; the share dialog was closed just above, so the two
                // never show together from this button.
                volumeController.setVisibility(volumeController.getVisibility() == View.VISIBLE ?
                        GONE : View.VISIBLE);
                resetHideTimer();
            }
        });

        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // start is skipped if the video is already playing, and the volume and share
                // popups are closed either way.
                if (hasMediaPlayer()) {
                    if (!playerRef.get().isPlaying())
                        playerRef.get().start();
                    volumeController.setVisibility(View.GONE);
                    shareDialog.setVisibility(View.GONE);
                }
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasMediaPlayer()) {
                    // Pauses only when the player reports it can; the popups close in any case.
                    if (playerRef.get().canPause())
                        playerRef.get().pause();
                    volumeController.setVisibility(View.GONE);
                    shareDialog.setVisibility(View.GONE);
                }
            }
        });

        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike branch: restores the outline icon and lowers the shown count, which never
                // drops below 0.
                if (liked) {
                    resetHideTimer();
                    likeButton.setImageResource(R.drawable.omp_btn_player_like);
                    int likeCount = Integer.parseInt(likeCountText.getText().toString());
                    if (likeCount > 0)
                        likeCount--;
                    likeCountText.setText(Long.toString(likeCount));
                } else {
                    // Cancels any pending hide so the controls stay visible while the hearts fly.
                    // Each heart restarts the timer when its animation ends.
                    hideHandler.removeCallbacks(hideRunnable);
                    likeButton.setImageResource(R.drawable.omp_btn_player_like_red);
                    Animation scaleAnimation = AnimationUtils
                            .loadAnimation(context, R.anim.omp_scale_heart);
                    likeButton.startAnimation(scaleAnimation);
                    showLikeAnimation(context);
                    // The count is read back from the label text, so it must hold a plain integer,
                    // as setLikeCount writes it.
                    int likeCount = Integer.parseInt(likeCountText.getText().toString());
                    likeCount++;
                    likeCountText.setText(likeCount + "");
                }
                // Flipped after the UI update, so the listener receives the new state: true after
                // a like, false after an unlike.
                liked = !liked;
                if (mediaControlListener != null) {
                    mediaControlListener.onLikeToggled(liked);
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetHideTimer();
                volumeController.setVisibility(GONE);
                // Shows nothing itself beyond closing the volume panel; handling the share is left
                // to the listener.
                if (mediaControlListener != null) {
                    mediaControlListener.onShareClicked();
                }
            }
        });

        zoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                // Simple ignores the click. CustomSimple asks zoomRequestListener, and CustomFull
                // reports to mediaControlListener; either listener may be unset.
                switch (style)
                {
                    case Simple:
                        break;
                    case CustomSimple:
                        if(zoomRequestListener != null)
                            zoomRequestListener.onZoomRequested();
                        break;
                    case CustomFull:
                        if (mediaControlListener != null) {
                            mediaControlListener.onZoomClicked();
                        }
                        break;
                }
            }
        });

        closeShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                shareDialog.setVisibility(View.GONE);
            }
        });
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips only the button's selected state; nothing else here reads it.
                checkButton.setSelected(!checkButton.isSelected());
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever link text the share field holds at the moment of the click.
                BitmapUtils.copyToClipboard(context, shareLinkText.getText().toString());
            }
        });
    }

    /**
     * Replaces any previous hearts with five new red hearts placed over the like button, each with
     * a staggered move animation.
     */
    private void showLikeAnimation(final Context context) {
        if (heartViews != null) {
            for (int i = 0; i < heartViews.size(); i++) {
                removeView(heartViews.get(i));
            }
            heartViews.clear();
        }
        heartViews = new ArrayList<>(5);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Converts the button's screen position into this view's coordinates, offset by 7dp. For
        // example, a button at screen (300, 800), this view at (0, 100) and density 2 give margins
        // (314, 714).
        int[] location = new int[2];
        likeButton.getLocationOnScreen(location);
        int actualX = location[0];
        int actualY = location[1];
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        int realX = loc[0];
        int realY = loc[1];
        params.leftMargin = (int) (actualX + 7 * getResources().getDisplayMetrics().density) - realX;
        params.topMargin = (int) (actualY + 7 * getResources().getDisplayMetrics().density) - realY;

        // All five hearts share one LayoutParams object, so they all start from the same point.
        for (int i = 0; i < 5; i++) {
            ImageView imgView = new ImageView(context);
            imgView.setImageResource(R.drawable.omp_btn_player_like_red);
            imgView.setLayoutParams(params);
            heartViews.add(imgView);
            addView(imgView);
            // Placeholder only: the switch below replaces it for every i from 0 to 4.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.omp_move_heart_01);
            switch (i) {
                case 0:
                case 3:
                    animation = AnimationUtils.loadAnimation(context, R.anim.omp_move_heart_01);
                    break;
                case 1:
                case 4:
                    animation = AnimationUtils.loadAnimation(context, R.anim.omp_move_heart_02);
                    break;
                case 2:
                    animation = AnimationUtils.loadAnimation(context, R.anim.omp_move_heart_03);
                    break;
            }
            // Start offsets are 500, 700, 900, 1100 and 1300 ms, so the hearts leave one after
            // another.
            animation.setStartOffset(500 + i * 200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each finished heart restarts the two-second hide timer, so the last heart's
                    // end decides when hiding is scheduled.
                    resetHideTimer();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            imgView.startAnimation(animation);
        }
    }

    public void setOmMediaControlListener(OmMediaControlListener mediaControlListener) {
        this.mediaControlListener = mediaControlListener;
    }


    /**
     * Draws a horizontal bar with rounded ends, filled up to the current level
     * in one color and the rest in another.
     */
    class DualColorProgressDrawable extends Drawable {
        private int fillColor;
        private int emptyColor;
        private Paint paint = new Paint();

        public DualColorProgressDrawable(int fillColor, int emptyColor) {
            paint.setStrokeWidth(getStrokeWidth());
            this.fillColor = fillColor;
            this.emptyColor = emptyColor;
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Converts the 0 to 10000 level into a pixel length; for example, width 400 at level
            // 5000 gives 200.
            float level = bounds.width() * getLevel() / 10000f;

            paint.setColor(fillColor);
            // Round start cap in the fill color, then the filled segment up to the level point.
            canvas.drawCircle(bounds.left + getStrokeWidth()/2, bounds.centerY(), getStrokeWidth()/2, paint);
            canvas.drawLine(bounds.left + getStrokeWidth()/2, bounds.centerY(), level, bounds.centerY(), paint);

            paint.setColor(emptyColor);
            canvas.drawLine(level, bounds.centerY(), bounds.width() - getStrokeWidth()/2, bounds.centerY(), paint);
            // The end cap is drawn in the fill color only once the fill reaches it, so a full bar
            // reads as one color.
            if(level >= bounds.width() - getStrokeWidth()/2)
                paint.setColor(fillColor);
            canvas.drawCircle(bounds.width() - getStrokeWidth()/2, bounds.centerY(), getStrokeWidth()/2, paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * The stroke is 4dp, and half of it is the cap radius used throughout draw.
         */
        private float getStrokeWidth(){
            return 4 * getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Based on the current position of the seek bar, this will update the player
     * to seek to to the appropriate location.
     *
     * @param durationRatio A number from 0 to 1 indicating how close
     * the current progress of the seek bar is to the end.
     */
    private void seekToFraction(float durationRatio){
        // Ratios above 1 are ignored, and nothing happens without a player.
        if(!hasMediaPlayer() || durationRatio > 1) return;

        int mediaDuration = playerRef.get().getDuration();
        playerRef.get().seekTo((int) (mediaDuration * durationRatio));
        // Playback restarts whatever its state was before the drag, and polling resumes after
        // being stopped in onStartTrackingTouch.
        playerRef.get().start();
        progressHandler.post(progressRunnable);
    }

    /**
     * Update play time and progress of media player.
     * @return the current time.
     */
    private int updateProgress() {
        // With no player the result is 0, so the loop simply polls again in 500 ms.
        if (!hasMediaPlayer()) return 0;
        int currentTime = 0;
        // currentTime stays 0 whenever the player is not playing.
        if(playerRef.get().isPlaying()) {
            currentTime = playerRef.get().getCurrentPosition();
            int playerDuration = playerRef.get().getDuration();
            if (progressBar != null) {
                if (playerDuration > 0) {
                    // For example, 30000 ms of 120000 on a bar of max 100 gives 25. A duration
                    // that is not positive skips the update.
                    int progress = (int) ((float) currentTime / playerDuration * progressBar.getMax());
                    progressBar.setProgress(progress);
                }
            }
            timeText.setText(BitmapUtils.formatDuration(currentTime) + " / " + BitmapUtils.formatDuration(playerDuration));
            timePointText.setText(BitmapUtils.formatDuration(currentTime));
            pauseButton.setVisibility(View.VISIBLE);
        }
        // Because currentTime is 0 whenever the player is not playing, this swaps to the play
        // button for any paused player, not only for one at position 0.
        if (currentTime == 0 && playerRef.get().getCurrentState() == StatefulMediaPlayer.PlayerState.PAUSED) {
            pauseButton.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
        }
        return currentTime;
    }

    private boolean hasMediaPlayer() {
        if(playerRef != null && playerRef.get() != null)
            return true;
        else
            return false;
    }

    /**
     * Restarts the two-second countdown; hideRunnable still checks that the video is playing
     * before hiding.
     */
    private void resetHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 2000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single polling chain when the view is attached again.
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops polling while detached; onAttachedToWindow starts it again.
        progressHandler.removeCallbacks(progressRunnable);
        super.onDetachedFromWindow();
    }

    /** Set the media player controlled by this view.
     */
    public void setMediaPlayer(VideoPlayer player) {
        // Replaces any earlier player; only a weak reference is kept.
        playerRef = new WeakReference<>(player);
    }

    /** Enable the seek bar so that users can interact with it.
     */
    public void enableSeekBar() {
        if(progressBar != null)
            progressBar.setEnabled(true);
    }

    /** Disable the seek bar so that users cannot interact with it.
     */
    public void disableSeekBar() {
        if(progressBar != null)
            progressBar.setEnabled(false);
    }

    /** This is used to show the controls.
     */
    public void show() {
        // Shows whichever of play or pause fits the current state and hides the other. With no
        // player, only the hide timer is reset.
        if (hasMediaPlayer()) {
            View[] buttons;
            if (playerRef.get().isPlaying()) {
                playButton.setVisibility(GONE);
                buttons = new View[]{MediaControllerView.this, pauseButton};
            } else {
                pauseButton.setVisibility(GONE);
                buttons = new View[]{MediaControllerView.this, playButton};
            }

            // Already visible: just make the views visible. Otherwise fade them in from alpha 0
            // over 200 ms, making each visible when its fade starts.
            final boolean wasShowing = isShowing();
            for (final View view : buttons) {
                if (wasShowing) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setAlpha(0);
                    view.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    view.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                }
            }
        }
        // Every call restarts the timer, so controls that are shown hide again two seconds later
        // if the video plays.
        resetHideTimer();
    }

    /** This is used to figure out whether the control are being shown or not.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /** This is used to hide the controls
     */
    public void hide() {
        // Drops any pending hide so it cannot fire again after this one.
        hideHandler.removeCallbacks(hideRunnable);
        View[] buttons;
        // CustomSimple fades only this view. The other styles also fade the volume panel and share
        // dialog, so they are closed when the overlay next appears.
        if(style.equals(ControllerStyle.CustomSimple))
            buttons = new View[]{MediaControllerView.this};
        else
            buttons = new View[]{MediaControllerView.this, volumeController, shareDialog};
        for (final View view : buttons) {
            view.animate()
                    .alpha(0)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade the view becomes GONE and alpha returns to 1, so a
                            // later setVisibility(VISIBLE) in show() displays it fully.
                            view.setVisibility(View.GONE);
                            view.setAlpha(1f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    /** This method is used to reset the progress of the seek bar. */
    public void resetProgress() {
        if(progressBar != null)
            progressBar.setProgress(0);
    }

    /** This method is used to set the volume level
     */
    public void setVolumeLevel(int percentage) {
        if(progressBar != null) {
            // Maps 0 to 100 percent onto the 0 to 10000 level; for example, 40 gives 4000.
            volumeDrawable.setLevel((int) ((percentage / 100f) * 10000));
        }
    }

    /** This method is used to set likes count for the view
     */
    public void setLikeCount(long likes) {
        if(likeCountText != null)
            likeCountText.setText(Long.toString(likes));
    }

    /** This method is used to displkay whether the current viewer already liked
     */
    public void setYouLiked(boolean likeStatus) {
        // Sets the flag so the next like click takes the right branch; the count is left
        // unchanged.
        this.liked = likeStatus;
        if(likeButton != null) {
            if (likeStatus)
                likeButton.setImageResource(R.drawable.omp_btn_player_like_red);
            else
                likeButton.setImageResource(R.drawable.omp_btn_player_like);
        }
    }

    /** This method is used to set media title
     */
    public void setMediaTitle(String mediaTitle) {
        if(titleText != null)
            titleText.setText(mediaTitle);
    }

    /** Set the zoom state of the video.
     */
    public void setVideoState(ZoomMode state) {
        videoState = state;
        // Only CustomSimple reflects the zoom mode on its icon; other styles store the mode
        // without changing the button.
        if(zoomButton != null && style.equals(ControllerStyle.CustomSimple))
        {
            switch (videoState)
            {
                case FitToContainer:
                    zoomButton.setImageResource(R.drawable.omp_btn_player_zoomout_normal);
                    break;
                case FullScreen:
                    zoomButton.setImageResource(R.drawable.omp_btn_player_zoomin);
                    break;
            }
        }
    }

    public ZoomMode getVideoState() {
        return videoState;
    }

    /** Set OnRequestChangeVideoZoomlistener for any zoom event triggered cause of zoom button
     */
    public void setOnRequestChangeVideoZoomlistener(ZoomRequestListener p) {
        zoomRequestListener = p;
    }

    public interface OmMediaControlListener {
        void onLikeToggled(boolean currentLiked);

        void onShareClicked();

        void onZoomClicked();
    }
}
