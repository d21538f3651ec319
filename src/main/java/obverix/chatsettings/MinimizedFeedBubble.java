/*
 * Runs a floating chat head for one feed: a draggable round bubble, a cancel/send slider beside
 * it, and a strip of four buttons near the bottom of the screen. Touch events on the bubble drive
 * everything: a tap acts on the current mode (quick reply, stickers or voice recording), a drag
 * reveals the strip, and a drop on a strip button swaps modes, opens the full chat or closes.
 * Voice recording is a small state machine fed by Recorder callbacks, and four Rebound springs
 * animate scale, strip slide, slider slide and mode-switch movement. setFeed resets all of this
 * for each feed and rewires an unread-count observer.
 */
package obverix.chatsettings;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.CancelSlideLayout;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.AudioSendable;
import obverix.omlib.ui.util.Recorder;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.ProfileImageView;
import obverix.omlib.ui.view.TextDrawable;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.bumptech.glide.Glide;
import omlet.game.sdk.R;

public class MinimizedFeedBubble extends Overlay implements BackHandlingRelativeLayout.BackListener, Recorder.RecorderListener {
    /**
     * Action of a tap; together with the tags of the two mode buttons it holds each BubbleMode
     * exactly once, since modes are only swapped between them or reset as a set.
     */
    private BubbleMode mode;
    /**
     * Null until the recorder reports successful initialization, and set back to null if it fails;
     * a tap in RECORD mode with a null state only shows a notification.
     */
    private RecordState recordState;

    /**
     * Registered in the constructor and removed in onDestroy, so the same instance must be kept.
     */
    private final OnAccountConnectedListener accountListener = new DefaultStickerLoader(this);

    /**
     * Bubble window position and raw finger position at ACTION_DOWN; every later move is computed
     * as an offset from these.
     */
    private int startX;
    private int startY;
    private float touchDownX;
    private float touchDownY;

    /**
     * Posted on ACTION_DOWN with the system long-press timeout and removed on ACTION_UP or once
     * the finger leaves the slop, so it fires only for a held, still press; the long click it
     * triggers closes the overlay.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (bubbleRoot != null && bubbleRoot.getVisibility() == View.VISIBLE) {
                bubbleRoot.performLongClick();
            }
        }
    };

    /**
     * Pixel sizes read once from dimension resources; they size the three windows and feed the hit
     * tests.
     */
    private final int bubbleDiameter;
    private final int sliderWidth;
    private final int sliderHeight;
    private final int sliderXOffset;
    private final int bottomViewHeight;
    private final int bottomMargin;

    private RelativeLayout bubbleRoot;
    private RelativeLayout bubbleLayout;
    private RelativeLayout recordingLayout;
    private ImageView recordingBackground;
    private TextView recordingText;
    private BackHandlingRelativeLayout buttonWrapper;
    private View buttonWrapperLayout;
    private CancelSlideLayout sliderView;
    private TextView unreadCountText;
    private ImageView currentActionIcon;
    private ProfileImageView feedImage;

    /**
     * Created on the first switch into RECORD mode and reused afterwards.
     */
    private Recorder recorder;
    /**
     * Last successfully recorded file, sent on the next tap while FINISHED.
     */
    private File recordedFile;

    /**
     * scaleAnimator scales the feed image, dragAnimator slides the button strip vertically,
     * sendAnimator slides the slider horizontally, and pressAnimator drives the 0-to-1 progress of
     * the mode-switch move.
     */
    private Spring scaleAnimator;
    private Spring dragAnimator;
    private Spring sendAnimator;
    private Spring pressAnimator;

    private SharedPreferences preferences;
    private OMSQLiteHelper dbHelper;
    private FeedObserver feedObserver;
    /**
     * The bubble and slider windows move together; the slider sits sliderXOffset to the right and
     * is vertically centred on the bubble.
     */
    private final WindowManager.LayoutParams bubbleParams;
    private final WindowManager.LayoutParams buttonParams;
    private final WindowManager.LayoutParams sliderParams;

    private Button firstModeButton;
    private Button secondModeButton;
    private Button fullChatButton;
    private Button closeButton;

    /**
     * Builds all views and window parameters but adds no window, which show2 does; it starts in
     * TEXT mode with the mode buttons tagged RECORD and STICKER.
     */
    public MinimizedFeedBubble(WindowManager windowManager, Context context, SpringSystem appSettings, OverlayHost overlayHost, int opacity, int windowFlags) {
        super(windowManager, context, appSettings, overlayHost, opacity, windowFlags);

        bottomViewHeight = (int)context.getResources().getDimension(R.dimen.widget_bottomview_height);
        bottomMargin = Utils.dpToPx(20, context);
        bubbleDiameter = (int)context.getResources().getDimension(R.dimen.widget_bubble_diameter);
        sliderWidth = (int)context.getResources().getDimension(R.dimen.widget_slider_width);
        sliderHeight = (int)context.getResources().getDimension(R.dimen.widget_slider_height);
        sliderXOffset = (int)context.getResources().getDimension(R.dimen.widget_slider_xoffset);

        api.auth().addOnAccountConnectedListener(accountListener);

        dbHelper = OMSQLiteHelper.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        sliderView = new CancelSlideLayout(context);
        sliderView.setVisibility(View.GONE);

        // Inflated without a parent, since each root becomes a window of its own when show2 adds
        // it.
        buttonWrapper = (BackHandlingRelativeLayout) inflater.inflate(R.layout.minimized_buttons_layout, null);
        buttonWrapperLayout = buttonWrapper.findViewById(R.id.button_wrapper_layout);
        buttonWrapper.setBackListener(this);

        // Each mode button carries as its tag the mode it switches to; the tag is swapped with the
        // current mode on every drop.
        firstModeButton = (Button)buttonWrapper.findViewById(R.id.first_mode);
        firstModeButton.setTag(BubbleMode.RECORD);
        secondModeButton = (Button)buttonWrapper.findViewById(R.id.second_mode);
        secondModeButton.setTag(BubbleMode.STICKER);

        fullChatButton = (Button)buttonWrapper.findViewById(R.id.full_chat_view);
        closeButton = (Button)buttonWrapper.findViewById(R.id.close);

        bubbleRoot = (RelativeLayout) inflater.inflate(R.layout.minimized_feed_view_bubble, null);

        bubbleLayout = (RelativeLayout) bubbleRoot.findViewById(R.id.bubble_layout);
        recordingLayout = (RelativeLayout) bubbleRoot.findViewById(R.id.recording_layout);
        recordingBackground = (ImageView) recordingLayout.findViewById(R.id.recording_background);
        recordingText = (TextView) recordingLayout.findViewById(R.id.recording_text);

        unreadCountText = (TextView) bubbleLayout.findViewById(R.id.unread_count);
        currentActionIcon = (ImageView) bubbleLayout.findViewById(R.id.current_action);
        feedImage = (ProfileImageView) bubbleLayout.findViewById(R.id.feed_bubble_image);

        // Spring listeners read sliderView, buttonWrapper and feedImage, which are all assigned
        // above.
        initAnimators();

        // Bubble and slider use FLAG_NOT_FOCUSABLE; the strip's window omits it, so unlike them it
        // can take key focus.
        bubbleParams = new WindowManager.LayoutParams(bubbleDiameter, bubbleDiameter, layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | windowFlags, PixelFormat.TRANSLUCENT);

        sliderParams = new WindowManager.LayoutParams(sliderWidth, sliderHeight, layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | windowFlags, PixelFormat.TRANSLUCENT);

        // The strip window is tall enough for the strip plus bottomMargin, the extra distance
        // dragAnimator moves it.
        buttonParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, bottomViewHeight + bottomMargin, layoutType,
                windowFlags, PixelFormat.TRANSLUCENT);

        // Tapping the slider drops the current recording state and shows the cancelled notice for
        // 2000 ms.
        sliderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRecordState(RecordState.INITIALIZED);
                showStatusNotification(R.string.omp_recording_cancelled, R.drawable.omp_ic_miniview_noti_cancelled, 2000);
            }
        });

        bubbleRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBubbleClick();
            }
        });
        // Reached through longPressRunnable as well as the normal long-click path; either way it
        // closes the overlay.
        bubbleRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                navigate(Screen.Close);
                return true;
            }
        });

        bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        bubbleParams.x = 100;
        bubbleParams.y = 100;

        // The slider's y centres it on the bubble, e.g. a 60 px bubble and a 40 px slider give 100
        // + 30 − 20 = 110; moveBubble and the reset after a hide use the same formula.
        sliderParams.gravity = Gravity.TOP | Gravity.LEFT;
        sliderParams.x = 100 + sliderXOffset;
        sliderParams.y = 100 + (bubbleDiameter / 2) - (sliderHeight / 2);

        buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
        buttonParams.x = 0;
        // Tops the strip window bottomViewHeight above the screen bottom; onConfigurationChanged
        // recomputes this value.
        buttonParams.y = metrics.heightPixels - bottomViewHeight;

        bubbleRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onBubbleTouch(event);
            }});

        // Puts the bubble into TEXT with no slide, since both positions are null.
        setMode(BubbleMode.TEXT);
    }

    /**
     * Returns true for down, up and move so the bubble keeps receiving the gesture; other actions
     * return false.
     */
    private boolean onBubbleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any mode-switch slide still running so it does not move the bubble while
                // it is being dragged.
                pressAnimator.setAtRest();
                bubbleRoot.setPressed(true);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Shrinks the feed image as press feedback; ACTION_UP brings it back to 0.9.
                scaleAnimator.setEndValue(0.75);
                startX = bubbleParams.x;
                startY = bubbleParams.y;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                return true;
            case MotionEvent.ACTION_UP:
                bubbleRoot.setPressed(false);
                handler.removeCallbacks(longPressRunnable);

                float rawX = event.getRawX();
                float rawY = event.getRawY();

                // Sends the strip back to its hidden offset; the dragAnimator listener makes it
                // GONE once it settles there.
                dragAnimator.setEndValue(bottomViewHeight + bottomMargin);
                scaleAnimator.setEndValue(0.9);

                // A release within 10 px of the touch-down point on both axes counts as a tap,
                // whatever path the finger took in between.
                if (isTouchWithinSlop(touchDownX, rawX, touchDownY, rawY)) {
                    bubbleRoot.performClick();
                } else {
                    // The hit test uses the release point in raw screen coordinates, the same
                    // frame as the strip's window position.
                    int action = getTouchedButtonIndex(Math.round(rawX), Math.round(rawY));
                    if (action != -1) {
                        // A drop on any button ends pending audio first: a running recording is
                        // stopped, and a finished, unsent one is discarded with a notice.
                        if (recordState != null) {
                            switch (recordState) {
                                case RECORDING:
                                    recorder.stopRecording(true);
                                    break;
                                case FINISHED:
                                    setRecordState(RecordState.INITIALIZED);
                                    showStatusNotification(R.string.omp_recording_cancelled, R.drawable.omp_ic_miniview_noti_cancelled, 2000);
                                    break;
                            }
                        }
                        Point currentPos = new Point(bubbleParams.x, bubbleParams.y);
                        Point startPos = new Point(startX, startY);

                        // Mode buttons swap their target with the current mode, e.g. in TEXT a
                        // drop on button 0 tagged RECORD switches to RECORD and retags the button
                        // TEXT with the quick-reply background.
                        boolean hide = false;
                        BubbleMode oldMode = mode;
                        switch (action) {
                            case 0:
                                // switchMode gets the drop point first and the touch-down point
                                // second, so the bubble springs from where it was dropped back to
                                // where the drag began.
                                switchMode((BubbleMode)firstModeButton.getTag(), currentPos, startPos);
                                firstModeButton.setTag(oldMode);
                                setModeButtonBackground(firstModeButton, oldMode);
                                break;
                            case 1:
                                switchMode((BubbleMode)secondModeButton.getTag(), currentPos, startPos);
                                secondModeButton.setTag(oldMode);
                                setModeButtonBackground(secondModeButton, oldMode);
                                break;
                            case 2:
                                hide = true;
                                navigate(Screen.ChatScreen);
                                break;
                            case 3:
                                navigate(Screen.Close);
                                break;
                        }

                        // Opening the full chat hides the bubble, puts it and the slider back at
                        // the drag's start, and returns before moveBubble could place them at the
                        // release point.
                        if (hide) {
                            bubbleRoot.setVisibility(View.GONE);

                            bubbleParams.x = startX;
                            bubbleParams.y = startY;
                            updateView(bubbleRoot, bubbleParams);
                            sliderParams.x = startX + sliderXOffset;
                            sliderParams.y = startY + (bubbleDiameter / 2) - (sliderHeight / 2);
                            updateView(sliderView, sliderParams);
                            return true;
                        }
                    }
                }
                // Also reached after a tap, a drop outside the buttons, a mode swap or Close,
                // placing the bubble at the release point.
                moveBubble(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                //Checks for juggling/unintentional movement
                if (!isTouchWithinSlop(touchDownX, rawX, touchDownY, rawY)) {
                    // Once the finger has left the slop, the long press is cancelled and the strip
                    // is made visible and slid up to bottomMargin; every later move repeats this
                    // with the same values.
                    handler.removeCallbacks(longPressRunnable);
                    buttonWrapper.setAlpha(1f);
                    buttonWrapper.setVisibility(View.VISIBLE);
                    dragAnimator.setEndValue(bottomMargin);
                }

                // Clears all four highlights, then presses only the button under the finger so the
                // highlight follows it; -1 leaves none pressed.
                int iconToTap = getTouchedButtonIndex(Math.round(rawX), Math.round(rawY));
                firstModeButton.setPressed(false);
                secondModeButton.setPressed(false);
                fullChatButton.setPressed(false);
                closeButton.setPressed(false);

                if (iconToTap != -1) {
                    switch (iconToTap) {
                        case 0:
                            firstModeButton.setPressed(true);
                            break;
                        case 1:
                            secondModeButton.setPressed(true);
                            break;
                        case 2:
                            fullChatButton.setPressed(true);
                            break;
                        case 3:
                            closeButton.setPressed(true);
                            break;
                        default:
                            break;
                    }
                }
                //Moves bubble and slider view with finger
                moveBubble(event);
                return true;
        }
        return false;
    }

    /**
     * Positions follow the total displacement since ACTION_DOWN, not per-event deltas, e.g. a
     * bubble that started at (100, 100) with the finger moved by (+40, −15) goes to (140, 85) and
     * the slider to (140 + sliderXOffset, 85 + bubbleDiameter/2 − sliderHeight/2).
     */
    private void moveBubble(MotionEvent event) {
        float xDiff = event.getRawX() - touchDownX;
        float yDiff = event.getRawY() - touchDownY;
        bubbleParams.x = sliderParams.x = startX + (int)xDiff;
        bubbleParams.y = sliderParams.y = startY + (int)yDiff;
        sliderParams.y += (bubbleDiameter / 2) - (sliderHeight / 2);
        sliderParams.x += sliderXOffset;

        if (sliderView.getVisibility() == View.VISIBLE) {
            if (sliderParams.x + sliderWidth > metrics.widthPixels) {
                bubbleParams.x = metrics.widthPixels - sliderWidth - sliderXOffset;
            } else if (sliderParams.x - sliderXOffset < 0) {
                sliderParams.x = sliderXOffset;
            }
        }

        // Both windows are updated on every call so they stay together.
        updateView(bubbleRoot, bubbleParams);
        updateView(sliderView, sliderParams);
    }

    private void setModeButtonBackground(Button b, BubbleMode mode) {
        switch (mode) {
            case RECORD:
                b.setBackgroundResource(R.drawable.oml_minimized_record_button);
                break;
            case STICKER:
                b.setBackgroundResource(R.drawable.oml_minimized_stickers_button);
                break;
            case TEXT:
                b.setBackgroundResource(R.drawable.oml_minimized_quickreply_button);
                break;
        }
    }

    /**
     * What a tap does depends on the mode; in RECORD one tap starts, the next stops and the one
     * after sends, with the recorder's callbacks moving recordState in between.
     */
    private void onBubbleClick() {
        switch (mode) {
            case TEXT:
                navigate(Screen.QuickReplyScreen);
                break;
            case STICKER:
                navigate(Screen.StickerScreen);
                break;
            case RECORD:
                // Null means the recorder has not reported success, so nothing starts.
                if (recordState == null) {
                    showStatusNotification(R.string.omp_recorder_not_initialized, R.drawable.omp_ic_miniview_noti_cancelled, 1200);
                    return;
                }
                switch (recordState) {
                    case INITIALIZED:
                        // Sets the feed's active status indicator to AUDIO before starting;
                        // stopping and onRecordingComplete set it back to NOTHING.
                        api.feeds().sendActiveStatusIndicator(OmletModel.Feeds.uriForFeed(context, feed.id), OmletFeedApi.StatusIndicator.AUDIO);
                        recorder.startRecording();
                        break;
                    case RECORDING:
                        api.feeds().sendActiveStatusIndicator(OmletModel.Feeds.uriForFeed(context, feed.id), OmletFeedApi.StatusIndicator.NOTHING);
                        // The state changes to FINISHED only when the recorder later reports
                        // completion with status 0.
                        recorder.stopRecording(false);
                        break;
                    case FINISHED:
                        // Sends the file kept from the last successful recording as audio/3gpp,
                        // then returns to INITIALIZED for the next one.
                        AudioSendable audioSendable = new AudioSendable(Uri.fromFile(recordedFile), "audio/3gpp");

                        api.messaging().send(OmletModel.Feeds.uriForFeed(context, feed.id), audioSendable);

                        showStatusNotification(R.string.omp_message_sent, R.drawable.omp_ic_miniview_noti_sent, 1200);
                        setRecordState(RecordState.INITIALIZED);

                        break;
                }
                break;
        }
    }

    /**
     * Always stores the state but changes the views only in RECORD mode; switchMode resets the
     * views itself on a mode change.
     */
    private void setRecordState(RecordState state) {
        recordState = state;

        if (mode == BubbleMode.RECORD) {
            switch (recordState) {
                case INITIALIZED:
                    bubbleRoot.setBackgroundResource(android.R.color.transparent);
                    fadeOut(recordingLayout);
                    fadeIn(bubbleLayout);
                    fadeOut(sliderView);
                    break;
                case RECORDING:
                    bubbleRoot.setBackgroundResource(R.drawable.oml_inprogress_recording_circle);
                    fadeOut(bubbleLayout);
                    fadeIn(recordingLayout);

                    recordingBackground.setImageResource(R.drawable.omp_ic_miniview_shortcut_recording);
                    // The timer reads recordStartTime, so it is set before the first tick is
                    // posted 50 ms later.
                    recordStartTime = System.currentTimeMillis();
                    handler.postDelayed(timerRunnable, 50);
                    break;
                case FINISHED:
                    bubbleRoot.setBackgroundResource(R.drawable.oml_send_recording_circle);
                    // setAtRest stops any slide still in progress, then the slider is shown and
                    // slid in from sliderWidth + 50 px to the left until it rests at 0.
                    sendAnimator.setAtRest();
                    fadeIn(sliderView);
                    sendAnimator.setCurrentValue(-sliderWidth - 50);
                    sendAnimator.setEndValue(0.0);
                    recordingBackground.setImageResource(R.drawable.omp_ic_miniview_shortcut_send);
                    recordingText.setText(R.string.omp_send);
                    // Stops the elapsed-time ticks so the Send label set above stays.
                    handler.removeCallbacks(timerRunnable);
                    break;
            }
        }
    }

    /**
     * Passes no positions, so the mode changes in place.
     */
    private void setMode(BubbleMode mode) {
        switchMode(mode, null, null);
    }

    /**
     * Moves the bubble from startPos to endPos while pressAnimator goes from 0 to 1, e.g. from
     * (300, 500) to (100, 100) it is at (200, 300) when p is 0.5.
     */
    private void switchMode(final BubbleMode mode, final Point startPos, final Point endPos) {
        this.mode = mode;
        bubbleRoot.setBackgroundResource(android.R.color.transparent);
        fadeOut(recordingLayout);
        fadeIn(bubbleLayout);
        fadeOut(sliderView);

        switch (this.mode) {
            case RECORD:
                // One Recorder serves all later RECORD sessions; its readiness arrives through
                // onRecorderInitialized.
                if (recorder == null) {
                    recorder = new Recorder(this, 400L, context);
                }
                currentActionIcon.setImageResource(R.drawable.omp_btn_miniview_sticker_voice);
                currentActionIcon.setVisibility(View.VISIBLE);
                break;
            case STICKER:
                currentActionIcon.setImageResource(R.drawable.omp_btn_miniview_sticker_text);
                currentActionIcon.setVisibility(View.VISIBLE);
                break;
            case TEXT:
                currentActionIcon.setImageResource(R.drawable.omp_ic_miniview_shortcut_text);
                currentActionIcon.setVisibility(View.VISIBLE);
                break;
        }

        // Stops a recording still in progress, since the recording views were just hidden above.
        stopRecordingIfActive();
        if (startPos != null && endPos != null) {
            // Dropping earlier listeners leaves only this move's listener attached, and it removes
            // itself once the spring rests.
            pressAnimator.removeAllListeners();
            pressAnimator.setCurrentValue(0.0);
            pressAnimator.addListener(new EmptyFeedListener() {
                @Override
                public void onSpringUpdate(Spring event) {
                    double p = event.getCurrentValue();
                    double xD = (endPos.x - startPos.x) * p;
                    double yD = (endPos.y - startPos.y) * p;

                    bubbleParams.x  = (int) Math.round(xD) + startPos.x;
                    bubbleParams.y = (int) Math.round(yD) + startPos.y;

                    updateView(bubbleRoot, bubbleParams);
                }

                @Override
                public void onSpringAtRest(Spring event) {
                    pressAnimator.removeListener(this);
                }
            });
            pressAnimator.setEndValue(1.0);
        }
    }

    private void stopRecordingIfActive() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording(true);
        }
    }

    /**
     * Each spring gets its own tension and friction; the first three get a listener mapping their
     * value onto one view property, while pressAnimator gets its listener for each move in
     * switchMode.
     */
    private void initAnimators() {
        scaleAnimator = session.createSpring();
        dragAnimator = session.createSpring();
        sendAnimator = session.createSpring();
        pressAnimator = session.createSpring();

        SpringConfig springConfig = new SpringConfig(300, 20);
        scaleAnimator.setSpringConfig(springConfig);

        springConfig = new SpringConfig(500, 25);
        dragAnimator.setSpringConfig(springConfig);

        springConfig = new SpringConfig(800, 25);
        sendAnimator.setSpringConfig(springConfig);

        springConfig = new SpringConfig(100, 15);
        pressAnimator.setSpringConfig(springConfig);

        sendAnimator.addListener(new EmptyFeedListener() {
            @Override
            public void onSpringUpdate(Spring event) {
                sliderView.setTranslationX((float)event.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring event) {
                // Hides the slider when it comes to rest fully off to the left.
                if (event.getCurrentValue() == -(sliderWidth) - 50) {
                    sliderView.setVisibility(View.GONE);
                }
            }
        });

        scaleAnimator.addListener(new EmptyFeedListener() {
            @Override
            public void onSpringUpdate(Spring e) {
                float scale = (float)e.getCurrentValue();
                feedImage.setScaleX(scale);
                feedImage.setScaleY(scale);
            }
        });

        dragAnimator.addListener(new EmptyFeedListener(){
            @Override
            public void onSpringUpdate(Spring e) {
                buttonWrapper.setTranslationY((float)e.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring e) {
                // The strip turns GONE only when resting at its fully hidden offset, not at the
                // shown offset bottomMargin.
                if (e.getCurrentValue() == bottomViewHeight + bottomMargin) {
                    buttonWrapper.setVisibility(View.GONE);
                }
            }
        });
        // Starts the strip at the hidden offset so it does not show before the first drag.
        dragAnimator.setCurrentValue(bottomViewHeight + bottomMargin);
    }

    /**
     * Switching feeds discards any recording, returns to TEXT with the default button tags, moves
     * the content observer to the new feed and loads its image.
     */
    @Override
    public void setFeed(OMFeed feed) {
        super.setFeed(feed);

        // Reset only when the recorder is ready; a null state stays null.
        if (recordState != null) {
            setRecordState(RecordState.INITIALIZED);
        }
        stopRecordingIfActive();

        setMode(BubbleMode.TEXT);

        firstModeButton.setTag(BubbleMode.RECORD);
        setModeButtonBackground(firstModeButton, BubbleMode.RECORD);
        secondModeButton.setTag(BubbleMode.STICKER);
        setModeButtonBackground(secondModeButton, BubbleMode.STICKER);

        // Unregisters the previous feed's observer before any new one is registered, so at most
        // one is active.
        if (feedObserver != null) {
            context.getContentResolver().unregisterContentObserver(feedObserver);
        }

        // Public chats get no unread badge and no observer.
        if (!Utils.isPublicChat(this.feed)) {
            feedObserver= new FeedObserver(null);
            context.getContentResolver().registerContentObserver(OmletModel.Feeds.uriForFeed(context, this.feed.id), true, feedObserver);
            updateUnreadBadge();
        } else {
            unreadCountText.setVisibility(View.GONE);
        }

        // A null thumbnail hash leads to the placeholder branch of showFeedImage.
        Uri imageUri = (feed.thumbnailHash != null) ? OmletModel.Blobs.uriForBlob(context, feed.thumbnailHash) : null;
        showFeedImage(imageUri);
    }

    /**
     * Loads the feed image into the bubble and grows it from scale 0 to 0.9; after destruction it
     * does nothing.
     */
    public void showFeedImage(Uri imageUri) {
        if (destroyed) {
            return;
        }

        if (imageUri != null) {
            scaleAnimator.setCurrentValue(0);

                // Both callbacks return false so Glide keeps its own result handling; either way
                // the image grows to 0.9, and only on success does the bubble also fade in from
                // transparent. The image is cropped to a circle.
                Glide.with(context).load(imageUri).listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        scaleAnimator.setEndValue(0.9);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        bubbleRoot.setAlpha(0);
                        bubbleRoot.animate().alpha(1).setDuration(animDuration);
                        scaleAnimator.setEndValue(0.9);
                        return false;
                    }
                }).transform(new BitmapTransformation[]{new ProfileImageView.CircleTransform(context)})
                        .into(feedImage);
        } else {
            // Clears any pending Glide request so it cannot later overwrite the placeholder.
            Glide.clear(feedImage);
            bubbleRoot.setAlpha(0);
            scaleAnimator.setCurrentValue(0);

            if (feed.kind != null && OmletFeedApi.FeedKind.Public.equals(feed.kind)) {

                // Public feeds show a round drawable with the uppercased first character of the
                // public chat string; other feeds get setAccountInfo with a null image.
                TextDrawable drawable = TextDrawable.builder().buildRound(context.getString(R.string.public_chat).substring(0,1).toUpperCase(),  Color.parseColor("#2eacd4"));
                feedImage.setImageDrawable(drawable);
            } else {
                feedImage.setAccountInfo(feed.id, feed.name, imageUri);
            }

            bubbleRoot.animate().alpha(1).setDuration(animDuration);
            scaleAnimator.setEndValue(0.9);
        }
    }

    /**
     * Reads the count from the current feed object, which FeedObserver replaces on each change.
     */
    public void updateUnreadBadge() {
        if (feed.numUnread > 0) {
            unreadCountText.setText(Long.toString(feed.numUnread));
            unreadCountText.setVisibility(View.VISIBLE);
        } else {
            unreadCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Releases everything the overlay attached: the recorder, the touch listener, the content
     * observer, the account listener and the four springs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) recorder.cleanup();
        bubbleRoot.setOnTouchListener(null);
        if (feedObserver != null) {
            context.getContentResolver().unregisterContentObserver(feedObserver);
        }

        api.auth().removeOnAccountConnectedListener(accountListener);

        sendAnimator.destroy();
        dragAnimator.destroy();
        scaleAnimator.destroy();
        pressAnimator.destroy();
    }

    /**
     * Adds the strip, slider and bubble windows in that order and fades in only the bubble; the
     * slider starts GONE and the strip starts at its hidden offset.
     */
    @Override
    public void show2() {
        addView(buttonWrapper, buttonParams);
        addView(sliderView, sliderParams);
        addView(bubbleRoot, bubbleParams);
        fadeIn(bubbleRoot);
    }

    @Override
    public void hide() {
        // Fades out and removes all three windows; show2 adds them again.
        fadeOutAndRemove(bubbleRoot);
        fadeOutAndRemove(sliderView);
        fadeOutAndRemove(buttonWrapper);
    }

    /**
     * After the superclass has handled the change, the strip is re-anchored to the new screen
     * height, but only while the bubble is visible.
     */
    @Override
    public void onConfigurationChanged(int origDensityDpi) {
        super.onConfigurationChanged(origDensityDpi);
        boolean showing = bubbleRoot.getVisibility() == View.VISIBLE;
        if (showing) {
            buttonParams.y = metrics.heightPixels - bottomViewHeight;
            updateView(buttonWrapper, buttonParams);
        }
    }

    /**
     * Treats movement up to 10 px on each axis as no movement, e.g. 8 px across and 12 px down
     * counts as a drag.
     */
    private boolean isTouchWithinSlop(float touchDownX, float rawX, float touchDownY, float rawY) {
        float xDiff = Math.abs(touchDownX - rawX);
        float yDiff = Math.abs(touchDownY - rawY);
        boolean outOfSlopVertically = xDiff > 10;
        boolean outOfSlopHorizontally = yDiff > 10;
        return !(outOfSlopHorizontally || outOfSlopVertically);
    }

    /**
     * Consumes the back key and fades out only the strip and slider; the bubble stays.
     */
    @Override
    public boolean onBackPressed() {
        fadeOut(buttonWrapper);
        fadeOut(sliderView);
        return true;
    }

    // Returns the index of the bottom button under the given screen point, or -1 if none
    private int getTouchedButtonIndex(int clickedX, int clickedY) {
        // Each button's screen position is the strip window's top (height − bottomViewHeight) plus
        // the layout's and the button's offsets, and its hit box extends 7 dp above, to the right
        // and below, e.g. height 1920, bottomViewHeight 200 and offsets 0 and 40 give a top of
        // 1760, extended to 1739 at 3 px per dp.
        int height = metrics.heightPixels;
        int totalSlopInDp = 7;
        int totalSlopInPx = Utils.dpToPx(totalSlopInDp, context);
        int buttonSize = (int)context.getResources().getDimension(R.dimen.widget_bottomview_buttonside);
        int buttonPosX = (int)(firstModeButton.getX() + buttonWrapperLayout.getX());
        int buttonPosY = (int) (height - bottomViewHeight + firstModeButton.getY() + buttonWrapperLayout.getY());
        Rect r = new Rect(buttonPosX, buttonPosY - totalSlopInPx, buttonPosX + buttonSize + totalSlopInPx, buttonPosY + buttonSize + totalSlopInPx);
        // Buttons are tested in order 0 to 3 and the first hit wins, so overlapping hit boxes
        // favour the lower index.
        if (r.contains(clickedX, clickedY)) {
            return 0;
        } else {
            buttonPosX = (int)(secondModeButton.getX() + buttonWrapperLayout.getX());
            buttonPosY = (int) (height - bottomViewHeight + secondModeButton.getY() + buttonWrapperLayout.getY());
            Rect s = new Rect(buttonPosX, buttonPosY - totalSlopInPx, buttonPosX + buttonSize + totalSlopInPx, buttonPosY + buttonSize + totalSlopInPx);
            if (s.contains(clickedX, clickedY)) {
                return 1;
            } else {
                buttonPosX = (int)(fullChatButton.getX() + buttonWrapperLayout.getX());
                buttonPosY = (int) (height - bottomViewHeight + fullChatButton.getY() + buttonWrapperLayout.getY());
                Rect t = new Rect(buttonPosX, buttonPosY - totalSlopInPx, buttonPosX + buttonSize + totalSlopInPx, buttonPosY + buttonSize + totalSlopInPx);
                if (t.contains(clickedX, clickedY)) {
                    return 2;
                } else {
                    buttonPosX = (int)(closeButton.getX() + buttonWrapperLayout.getX());
                    buttonPosY = (int) (height - bottomViewHeight + closeButton.getY() + buttonWrapperLayout.getY());
                    Rect u = new Rect(buttonPosX, buttonPosY - totalSlopInPx, buttonPosX + buttonSize + totalSlopInPx, buttonPosY + buttonSize + totalSlopInPx);
                    if (u.contains(clickedX, clickedY)) {
                        return 3;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Called by the recorder once it starts; switches the bubble to the recording view.
     */
    @Override
    public void onStartedRecording() {
        setRecordState(RecordState.RECORDING);
    }

    @Override
    public void onFinishedRecording(int fileSize) {

    }

    /**
     * Status 0 keeps the file and offers it for sending; statuses 1, 2 and 3 reset to INITIALIZED,
     * each with its own notice; every status then clears the feed's audio indicator.
     */
    @Override
    public void onRecordingComplete(int status, File file) {
        switch (status) {
            case 0:
                recordedFile = file;
                setRecordState(RecordState.FINISHED);
                break;
            case 1:
                setRecordState(RecordState.INITIALIZED);
                showStatusNotification(R.string.omp_recording_cancelled, R.drawable.omp_ic_miniview_noti_cancelled, 2000);
                break;
            case 2:
                setRecordState(RecordState.INITIALIZED);
                showStatusNotification(R.string.recording_too_short, R.drawable.omp_ic_miniview_noti_short, 2000);
                break;
            case 3:
                setRecordState(RecordState.INITIALIZED);
                showStatusNotification(R.string.recording_error, R.drawable.omp_ic_miniview_noti_cancelled, 2000);
                break;
        }

        api.feeds().sendActiveStatusIndicator(OmletModel.Feeds.uriForFeed(context, feed.id), OmletFeedApi.StatusIndicator.NOTHING);
    }

    /**
     * Passes status text, image and duration in milliseconds under fixed keys to the notification
     * screen.
     */
    private void showStatusNotification(int status, int imageId, int duration) {
        Bundle statusNotification = new Bundle();
        statusNotification.putInt("status_image", imageId);
        statusNotification.putInt("status_text", status);
        statusNotification.putInt("duration", duration);

        navigateWithArgs(Screen.Notification, statusNotification);
    }

    /**
     * Set when RECORDING begins; the timer shows time elapsed since then.
     */
    private long recordStartTime;
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the self-rescheduling loop as soon as recording stops.
            if (recordState != RecordState.RECORDING) return;

            long timeRecorded = System.currentTimeMillis() - recordStartTime;
            // Integer division drops partial seconds, e.g. 75,400 ms gives 75 s, shown as 1:15.
            long timeSecs = timeRecorded / 1000;
            long minutes = timeSecs / 60;
            long seconds = timeSecs % 60;

            String timeText = String.format("%d:%02d", minutes, seconds);
            recordingText.setText(timeText);
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Success sets INITIALIZED only when there is no state yet, so a recording in progress or
     * waiting to be sent is not reset; failure clears the state.
     */
    @Override
    public void onRecorderInitialized(boolean succeeded) {
        if (succeeded) {
            if (recordState == null) {
                setRecordState(RecordState.INITIALIZED);
            }
        } else {
            recordState = null;
        }
    }

    /**
     * Watches the current feed's URI and its descendants; it is built without a Handler, so
     * onChange may run off the main thread and posts the view update to the overlay's handler.
     */
    class FeedObserver extends ContentObserver {
        public FeedObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange, Uri uri) {
            // Reloads the feed row by the id at the end of the changed URI and replaces the
            // overlay's feed with it.
            feed = dbHelper.getObjectById(OMFeed.class, ContentUris.parseId(uri));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isPublicChat(feed)) {
                        updateUnreadBadge();
                    } else {
                        unreadCountText.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Recording steps driven by taps and Recorder callbacks: INITIALIZED, then RECORDING, then
     * FINISHED, then back to INITIALIZED.
     */
    enum RecordState {
        INITIALIZED,
        RECORDING,
        FINISHED,
        FINISHED_ERROR
    }

    /**
     * Action a tap on the bubble performs.
     */
    enum BubbleMode {
        RECORD,
        TEXT,
        STICKER,
    }
}
