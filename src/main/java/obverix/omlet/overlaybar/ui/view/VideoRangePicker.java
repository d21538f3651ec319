/*
 * Lets the user pick a trim range and a seek position on a video. Its thumbnail strip is filled by
 * a background task once both layout and the file path are ready. setVideo reads the sorted video
 * timestamps from MediaUtil and maps each range bar tick to the closest of them. Later calls such
 * as initRangeBar and enable use that tick table, so setVideo must run first. The range bar
 * listener snaps moved thumbs to obey the minimum and maximum clip lengths, and keeps mTrimStartUs
 * and mTrimEndUs in step. It also moves the frame views around the selection and keeps the
 * progress thumb inside them, and the owner hears about each change in milliseconds through
 * OnVideoRangePickerChangedListener.
 */
package obverix.omlet.overlaybar.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlet.ui.view.RangeBar;
import obverix.util.ResUtil;

public class VideoRangePicker extends RelativeLayout {

    /**
     * Number of thumbnails across the strip; each one covers an eighth of the video duration.
     */
    private static final int VIDEO_THUMBNAIL_TO_SHOW = 8;
    /**
     * Held weakly; thumbnails and slider colours are built from this context while the view is
     * alive.
     */
    private WeakReference<Context> mContextReference;

    private RangeBar mRangeBar;
    private LinearLayout mThumbnailLinearLayout;
    private List<ImageView> mThumbnailImageViews;

    private View mThumbnailSliderLeftView;
    private View mThumbnailSliderTopView;
    private View mThumbnailSliderRightView;
    private View mThumbnailSliderBottomView;
    private View mThumbnailSliderLeftOuterView;
    private View mThumbnailSliderRightOuterView;

    private ImageView mProgressThumbImageView;
    /**
     * Id of the pointer dragging the progress thumb, or -1 when no pointer is down.
     */
    private int mProgressThumbActivePointerId = -1;

    private String mFilePath;
    /**
     * Sorted timestamps from MediaUtil; every tick and thumbnail time is snapped into this set.
     */
    private TreeSet<Long> mVideoTimeStampsUsSet;
    /**
     * One timestamp per range bar tick, in tick order and non-decreasing. Neighbouring ticks can
     * share a value when there are more ticks than timestamps over a stretch of the video.
     */
    private ArrayList<Long> mTickTimeStampsUsList;

    private OnVideoRangePickerChangedListener mListener;

    /**
     * Colour of the selection frame whenever the range is narrower than the whole video.
     */
    private int mSliderChangedColor;

    /**
     * Trim bounds in microseconds; mTrimEndUs becomes the full duration whenever the right thumb
     * sits on the last tick.
     */
    private long mTrimStartUs = 0;
    private long mTrimEndUs = 0;
    private long mVideoDurationMs;
    private long mMaxVideoLengthMs;
    private long mMinVideoLengthMs;
    /**
     * setVideo clamps the tick count to this range, whatever the number of timestamps.
     */
    private static final int MAX_RANGE_BAR_TICK_COUNT = 1000;
    private static final int MIN_RANGE_BAR_TICK_COUNT = 100;
    /**
     * Stays 100 until setVideo runs, and the range bar listener reads it when that listener is
     * built.
     */
    private int mRangBarTickCount = MIN_RANGE_BAR_TICK_COUNT;
    /**
     * Seek position in milliseconds, recomputed from the progress thumb margin on each reposition.
     */
    private int mToSeekTimeMs = 0;

    public VideoRangePicker(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public VideoRangePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public VideoRangePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * Runs from every constructor, so the layout is inflated and all child views are found before
     * any public method can be called.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(ResUtil.getLayout(context, "omp_view_video_clip_chooser"), this);
        mContextReference = new WeakReference<>(context);

        mRangeBar = findViewById(ResUtil.getId(context, "rangeBar"));
        mRangeBar.setTickCount(mRangBarTickCount);
        mThumbnailLinearLayout = findViewById(ResUtil.getId(context, "linear_layout_thumbnails"));
        mThumbnailLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(mThumbnailLinearLayoutOnGlobalLayoutListener);

        mThumbnailSliderLeftView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_left"));
        mThumbnailSliderTopView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_top"));
        mThumbnailSliderRightView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_right"));
        mThumbnailSliderBottomView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_bottom"));
        mThumbnailSliderLeftOuterView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_left_outer_region"));
        mThumbnailSliderRightOuterView = findViewById(ResUtil.getId(context, "view_thumbnail_slider_right_outer_region"));
        mProgressThumbImageView = findViewById(ResUtil.getId(context, "image_view_progress_thumb"));

        // Holds a resolved colour value, not an id; it is the fallback when the styled attribute
        // is absent.
        int sliderChangedColorId = context.getResources().getColor(ResUtil.getColor(context, "omp_video_video_range_picker_thumb_changed_color"));
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResUtil.getStyleableArray(context, "VideoRangePicker"), defStyleAttr, 0);
        // The styled attribute overrides the resource colour, and the array is recycled straight
        // after this single read.
        mSliderChangedColor = typedArray.getColor(ResUtil.getStyleable(context, "VideoRangePicker_omp_video_range_picker_thumbMovedColor"), sliderChangedColorId);
        typedArray.recycle();
    }

    /**
     * Must be called before initRangeBar, enable and the first layout pass, because all of them
     * read the timestamp set or the tick table built here.
     */
    public void setVideo(String filePath, long videoDurationMs, long maxVideoLengthMs, long minVideoLengthMs, OnVideoRangePickerChangedListener listener) {
        mFilePath = filePath;
        mVideoDurationMs = videoDurationMs;
        mMaxVideoLengthMs = maxVideoLengthMs;
        mMinVideoLengthMs = minVideoLengthMs;
        mListener = listener;

        // The thumbnail layout listener also reads this set, and it only acts once mFilePath is
        // non-null, which happens just above.
        mVideoTimeStampsUsSet = MediaUtil.getSyncFrameTimestampsUsTreeSet(mFilePath);

        /* Initialise range bar ticks */
        mRangBarTickCount = mVideoTimeStampsUsSet.size() > MIN_RANGE_BAR_TICK_COUNT ? mVideoTimeStampsUsSet.size() : MIN_RANGE_BAR_TICK_COUNT;
        // Tick count follows the number of timestamps within 100..1000: 40 timestamps give 100
        // ticks, 300 give 300, 2500 give 1000.
        mRangBarTickCount = mRangBarTickCount <= MAX_RANGE_BAR_TICK_COUNT ? mRangBarTickCount : MAX_RANGE_BAR_TICK_COUNT;
        mRangeBar.setTickCount(mRangBarTickCount);

        /* Initialise tick timestamps list */
        mTickTimeStampsUsList = new ArrayList<>();
        // Tick i is the timestamp closest to i/count of the duration; with 10000 ms and 100 ticks,
        // tick 5 targets 500000 us.
        for (int i = 0; i < mRangBarTickCount; i++) {
            mTickTimeStampsUsList.add(closestTimestampUsOfTimeStampUs(targetUsForIndex(i)));
        }
    }

    /**
     * Only after this do touches on the range bar or progress thumb take effect, so the tick table
     * should exist first.
     */
    public void enable() {
        /* Set listener to range bar and progress thumb */
        mProgressThumbImageView.setOnTouchListener(_ProgressThumbOnTouchListener);
        mRangeBar.setOnRangeBarChangeListener(mRangeBarChangeListener);
    }

    /**
     * Starts with the widest selection the maximum length allows from the start of the video. Trim
     * start keeps its current value, which is 0 unless it was set before.
     */
    public void initRangeBar() {
        mRangeBar.updateThumbIndices(0, getAllowedMaxRightIndex(0));
        setTrimEndUsForIndex(getAllowedMaxRightIndex(0));
    }

    public int getRangeBarLeftIndex() { return mRangeBar.getLeftIndex(); }

    public int getRangeBarRightIndex() { return mRangeBar.getRightIndex(); }

    public void updateRangeBarThumbIndices(int leftIndex, int rightIndex) {
        mRangeBar.updateThumbIndices(leftIndex, rightIndex);
    }

    public long getTrimStartUs() {
        return mTrimStartUs;
    }

    public void setTrimStartUs(long trimStartUs) {
        mTrimStartUs = trimStartUs;
    }

    public long getTrimEndUs() {
        return mTrimEndUs;
    }

    public void setTrimEndUs(long trimEndUs) {
        mTrimEndUs = trimEndUs;
    }

    public int getToSeekTime() {
        return mToSeekTimeMs;
    }

    public void setToSeekTime(int toSeekTimeMs) {
        mToSeekTimeMs = toSeekTimeMs;
    }

    /**
     * Converts a fraction of the strip width into a left margin, then reuses the clamping
     * overload; with an 800 px strip, 0.25 gives a margin of 200.
     */
    public void updateProgressThumbPosition(float percentage) {
        RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams) mProgressThumbImageView.getLayoutParams();
        progressLayoutParams.leftMargin = (int)(percentage * mThumbnailLinearLayout.getWidth());
        updateProgressThumbPosition(progressLayoutParams);
    }

    /**
     * Keeps the progress thumb within the selection frame, then derives mToSeekTimeMs from its
     * margin.
     */
    public void updateProgressThumbPosition(RelativeLayout.LayoutParams progressLayoutParams) {
        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) mThumbnailSliderLeftView.getLayoutParams();
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) mThumbnailSliderRightView.getLayoutParams();

        // The two width terms cancel, so this only stops the thumb from passing left of the left
        // slider's margin.
        if (progressLayoutParams.leftMargin + leftLayoutParams.width < leftLayoutParams.leftMargin + leftLayoutParams.width) {
            progressLayoutParams.leftMargin = leftLayoutParams.leftMargin;
        }
        // X of the right slider's left edge, measured in range bar width; the thumb's right edge,
        // plus the left slider width, may not pass it.
        int rightViewX = mRangeBar.getMeasuredWidth() - rightLayoutParams.rightMargin - rightLayoutParams.width;
        if (progressLayoutParams.leftMargin + progressLayoutParams.width + leftLayoutParams.width > rightViewX) {
            progressLayoutParams.leftMargin = rightViewX - progressLayoutParams.width - leftLayoutParams.width;
        }
        mProgressThumbImageView.setLayoutParams(progressLayoutParams);

        // The fraction is clamped to 0..1 so seek time stays within the video; a 200 px margin on
        // an 800 px strip of a 60000 ms video gives 15000 ms.
        float percentage = (float)progressLayoutParams.leftMargin / mThumbnailLinearLayout.getWidth();
        percentage = percentage > 1 ? 1 : percentage;
        percentage = percentage < 0 ? 0 : percentage;
        mToSeekTimeMs = (int)(mVideoDurationMs * percentage);
    }

    /**
     * Fires on every global layout until a file path is set, and so until the strip width is known
     * and the timestamps are loaded.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mThumbnailLinearLayoutOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
        if (mFilePath != null) {
            // Removed at once so the thumbnails are built only once, even though layout passes
            // continue.
            mThumbnailLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            mThumbnailImageViews = new ArrayList<>();
            // The last image takes the leftover pixels so the strip is filled exactly; an 803 px
            // strip gives seven 100 px images and one 103 px image.
            int imageWidth = mThumbnailLinearLayout.getWidth() / VIDEO_THUMBNAIL_TO_SHOW;
            int imageWidthEnd = mThumbnailLinearLayout.getWidth() - (imageWidth * (VIDEO_THUMBNAIL_TO_SHOW - 1));
            for (int i = 0; i < VIDEO_THUMBNAIL_TO_SHOW; i++) {
                ImageView imageView = new ImageView(mContextReference.get());
                LinearLayout.LayoutParams imageViewLayoutParams;
                if (i == VIDEO_THUMBNAIL_TO_SHOW - 1) {
                    imageViewLayoutParams = new LinearLayout.LayoutParams(imageWidthEnd, LinearLayout.LayoutParams.MATCH_PARENT);
                } else {
                    imageViewLayoutParams = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                }
                imageView.setLayoutParams(imageViewLayoutParams);
                mThumbnailImageViews.add(imageView);
                mThumbnailLinearLayout.addView(imageView, i);
            }

            ArrayList<Long> targetUsList = new ArrayList<>();
            for (int i = 0; i < VIDEO_THUMBNAIL_TO_SHOW; i++) {
                // Multiplies before dividing so microseconds keep precision; a 10000 ms video
                // gives targets of 0, 1250000, 2500000 us and so on.
                long targetUs = mVideoDurationMs * 1000 / VIDEO_THUMBNAIL_TO_SHOW * i;
                Long syncTimestampUs = mVideoTimeStampsUsSet.ceiling(targetUs);
                // Each thumbnail shows the first sync frame at or after its eighth of the
                // duration, or the frame at that time when no sync frame follows it.
                targetUsList.add(syncTimestampUs != null ? syncTimestampUs : targetUs);
            }
            // Frames are decoded off the UI thread, and each thumbnail fades in as soon as it is
            // ready.
            new ExtractThumbnailTask(mFilePath, targetUsList).execute();
        }
    }
};

    /**
     * Enforces the length limits each time a range bar thumb moves, and redraws the selection
     * frame around the thumbs.
     */
    private RangeBar.OnRangeBarChangeListener mRangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() {
        int mPreviousLeftIndex = 0;
        // Read once when this listener is built, while the tick count is still 100, so it starts
        // at 99.
        int mPreviousRightIndex = mRangBarTickCount - 1;

        // Compares both indices with the previous ones to work out which thumb moved. It then
        // adjusts that move, records it as the new previous state, and writes back to the range
        // bar only when something was corrected.
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
            if (mListener != null)
                mListener.onRangeBarIndexChanged();

            // Left thumb moved; the right index used below is the recorded previous one.
            if (leftThumbIndex != mPreviousLeftIndex) {
                boolean isThumbIndicesChanged = false;

                // An index below zero is pulled back to the first tick.
                if (leftThumbIndex < 0) {
                    leftThumbIndex = 0;
                    isThumbIndicesChanged = true;
                }
                // With the right thumb at the end, this check sees whether even the next distinct
                // tick to the left would make the clip shorter than the minimum. If so, the left
                // thumb is held at the latest start that keeps the minimum length.
                if (mPreviousRightIndex == mRangBarTickCount - 1 && isShortestAllowedRangeMovingLeft(leftThumbIndex, mPreviousRightIndex)) {
                    leftThumbIndex = getAllowedMaxLeftIndex(rightThumbIndex, true);
                    isThumbIndicesChanged = true;
                }

                // Set before the snap below so the listener sees the tick's own time unless the
                // snap applies.
                setTrimStartUsForIndex(leftThumbIndex);
                // Snaps to the start within count/200 ticks of it; with 1000 ticks that is indices
                // 0..4, and with fewer than 200 ticks it never applies. The right index moves left
                // by the same amount, so the span in ticks is unchanged.
                if (leftThumbIndex < mRangBarTickCount / 200) {
                    mPreviousRightIndex = mPreviousRightIndex - leftThumbIndex;
                    leftThumbIndex = 0;
                    mTrimStartUs = 0;
                    isThumbIndicesChanged = true;
                }

                if (mListener != null) {
                    mListener.onThumbChanged((int) (mTrimStartUs / 1000));
                }

                /* Ensure max video length is not reached */
                if (mVideoDurationMs > mMaxVideoLengthMs && getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) > mMaxVideoLengthMs * 1000) {
                    // Pulls the right thumb to the furthest tick the maximum length allows from
                    // the new left, capped at the last index.
                    mPreviousRightIndex = getAllowedMaxRightIndex(leftThumbIndex);
                    if (mPreviousRightIndex >= mRangBarTickCount) {
                        mPreviousRightIndex = mRangBarTickCount - 1;
                    }
                    isThumbIndicesChanged = true;
                }
                /* Ensure min video length is achieved */
                if (getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) < mMinVideoLengthMs * 1000) {
                    // At the end, only the left thumb can give way. Elsewhere the right thumb
                    // moves out first, and the left thumb gives way only if the end of the tick
                    // table still leaves the clip too short.
                    if (mPreviousRightIndex == mRangBarTickCount - 1) {
                        leftThumbIndex = getAllowedMaxLeftIndex(mPreviousRightIndex, true);
                    } else {
                        mPreviousRightIndex = getAllowedMinRightIndex(leftThumbIndex, true);
                        if (getTargetTrimDurationUs(leftThumbIndex, mPreviousRightIndex) < mMinVideoLengthMs * 1000) {
                            leftThumbIndex = getAllowedMaxLeftIndex(mPreviousRightIndex, true);
                        }
                    }
                    isThumbIndicesChanged = true;
                }

                // Recorded before the write-back so a later callback for this same state falls
                // into neither branch.
                mPreviousLeftIndex = leftThumbIndex;
                if (isThumbIndicesChanged) {
                    setTrimEndUsForIndex(mPreviousRightIndex);
                    setTrimStartUsForIndex(leftThumbIndex);
                    mRangeBar.updateThumbIndices(leftThumbIndex, mPreviousRightIndex);
                }

            } else if (rightThumbIndex != mPreviousRightIndex) {
                // Right thumb moved; this mirrors the left-thumb branch with the roles swapped.
                boolean isThumbIndicesChanged = false;

                // Only an index past the tick count is pulled back to the last tick.
                if (rightThumbIndex > mRangBarTickCount) {
                    rightThumbIndex = mRangBarTickCount - 1;
                    isThumbIndicesChanged = true;
                }
                // With the left thumb at the start, this check sees whether the previous distinct
                // tick would already be shorter than the minimum. If so, the right thumb is held
                // at the last tick of the shortest allowed range.
                if (mPreviousLeftIndex == 0 && isShortestAllowedRangeMovingRight(0, rightThumbIndex)) {
                    rightThumbIndex = getAllowedMinRightIndex(0, true);
                    isThumbIndicesChanged = true;
                }

                // Set before the snap below so the listener gets the tick time unless the thumb is
                // close enough to the end.
                setTrimEndUsForIndex(rightThumbIndex);
                // Near the end the thumb snaps to the last tick and the end becomes the full
                // duration; the left index moves right by the same gap to keep the span in ticks.
                if (isRightMostTicks(rightThumbIndex)) {
                    int gap = mRangBarTickCount - 1 - rightThumbIndex;
                    rightThumbIndex = mRangBarTickCount - 1;
                    mPreviousLeftIndex = mPreviousLeftIndex + gap;
                    mTrimEndUs = mVideoDurationMs * 1000;
                    isThumbIndicesChanged = true;
                }

                if (mListener != null) {
                    mListener.onThumbChanged((int) (mTrimEndUs / 1000));
                }

                /* Ensure max video length is not reached */
                if (mVideoDurationMs > mMaxVideoLengthMs && getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) > mMaxVideoLengthMs * 1000) {
                    // Drags the left thumb forward to the earliest start that keeps the clip
                    // within the maximum length.
                    mPreviousLeftIndex = getAllowedMinLeftIndex(rightThumbIndex);
                    isThumbIndicesChanged = true;
                } else if (getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) < mMinVideoLengthMs * 1000) {
                    mPreviousLeftIndex = getAllowedMaxLeftIndex(rightThumbIndex, true);
                    if (getTargetTrimDurationUs(mPreviousLeftIndex, rightThumbIndex) < mMinVideoLengthMs * 1000) {
                        rightThumbIndex = getAllowedMinRightIndex(mPreviousLeftIndex, true);
                    }
                    isThumbIndicesChanged = true;
                }

                // Recorded before the write-back so the callback that follows it is treated as no
                // move.
                mPreviousRightIndex = rightThumbIndex;
                if (isThumbIndicesChanged) {
                    setTrimStartUsForIndex(mPreviousLeftIndex);
                    setTrimEndUsForIndex(rightThumbIndex);
                    mRangeBar.updateThumbIndices(mPreviousLeftIndex, rightThumbIndex);
                }
            }
        }

        // Places the four frame views and the two outer shading views from the thumbs' pixel
        // positions; this runs for each thumb movement, not just for index changes.
        @Override
        public void onThumbMoveListener(RangeBar rangBar, float leftThumbX, float rightThumbX, float sideOfThumb) {
            // Margins are taken from the thumb centres minus half a thumb width, so the frame
            // lines up with the thumbs' outer edges.
            int leftMargin = (int)leftThumbX - (int)sideOfThumb;
            int rightMargin = rangBar.getMeasuredWidth() - (int)rightThumbX - (int)sideOfThumb;

            RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderLeftView.getLayoutParams();
            leftLayoutParams.setMargins(leftMargin, leftLayoutParams.topMargin, leftLayoutParams.rightMargin, leftLayoutParams.bottomMargin);
            mThumbnailSliderLeftView.setLayoutParams(leftLayoutParams);

            RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderTopView.getLayoutParams();
            topLayoutParams.setMargins(leftMargin, topLayoutParams.topMargin, rightMargin, topLayoutParams.bottomMargin);
            mThumbnailSliderTopView.setLayoutParams(topLayoutParams);

            RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderRightView.getLayoutParams();
            rightLayoutParams.setMargins(rightLayoutParams.leftMargin, rightLayoutParams.topMargin, rightMargin, rightLayoutParams.bottomMargin);
            mThumbnailSliderRightView.setLayoutParams(rightLayoutParams);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderBottomView.getLayoutParams();
            layoutParams.setMargins(leftMargin, topLayoutParams.topMargin, rightMargin, topLayoutParams.bottomMargin);
            mThumbnailSliderBottomView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderLeftOuterView.getLayoutParams();
            // The outer regions fill the space beyond each slider, so their width is the margin
            // less the slider width.
            layoutParams.width = leftMargin - leftLayoutParams.width;
            mThumbnailSliderLeftOuterView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams)mThumbnailSliderRightOuterView.getLayoutParams();
            layoutParams.width = rightMargin - rightLayoutParams.width;
            mThumbnailSliderRightOuterView.setLayoutParams(layoutParams);

            // Uses the default colour only when the full video is selected, so any trim shows in
            // the changed colour.
            if (rangBar.getLeftIndex() == 0 && rangBar.getRightIndex() >= mRangBarTickCount - 1) {
                mThumbnailSliderLeftView.setBackgroundColor(mContextReference.get().getResources().getColor(ResUtil.getColor(getContext(), "omp_video_edit_thumbnail_slider_default_color")));
                mThumbnailSliderTopView.setBackgroundColor(mContextReference.get().getResources().getColor(ResUtil.getColor(getContext(), "omp_video_edit_thumbnail_slider_default_color")));
                mThumbnailSliderRightView.setBackgroundColor(mContextReference.get().getResources().getColor(ResUtil.getColor(getContext(), "omp_video_edit_thumbnail_slider_default_color")));
                mThumbnailSliderBottomView.setBackgroundColor(mContextReference.get().getResources().getColor(ResUtil.getColor(getContext(), "omp_video_edit_thumbnail_slider_default_color")));
            } else {
                mThumbnailSliderLeftView.setBackgroundColor(mSliderChangedColor);
                mThumbnailSliderTopView.setBackgroundColor(mSliderChangedColor);
                mThumbnailSliderRightView.setBackgroundColor(mSliderChangedColor);
                mThumbnailSliderBottomView.setBackgroundColor(mSliderChangedColor);
            }

            // Re-clamps the progress thumb because the frame it must stay inside has just moved.
            layoutParams = (RelativeLayout.LayoutParams)mProgressThumbImageView.getLayoutParams();
            updateProgressThumbPosition(layoutParams);
        }
    };

    /**
     * Drags the progress thumb while following one pointer, and hands the drag to another pointer
     * when that pointer lifts.
     */
    private View.OnTouchListener _ProgressThumbOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams)mProgressThumbImageView.getLayoutParams();

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = motionEvent.getActionIndex();
                    // The pointer that lands first owns the drag until it lifts or the gesture
                    // ends.
                    mProgressThumbActivePointerId = motionEvent.getPointerId(pointerIndex);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    mProgressThumbActivePointerId = -1;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = motionEvent.findPointerIndex(mProgressThumbActivePointerId);
                    final float xMove = motionEvent.getX(pointerIndex);
                    // Event x is measured from the thumb's own left edge, so adding it moves that
                    // edge under the finger before clamping.
                    progressLayoutParams.leftMargin += xMove;
                    updateProgressThumbPosition(progressLayoutParams);
                    if (mListener != null)
                        mListener.onThumbChanged(mToSeekTimeMs);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mProgressThumbActivePointerId = -1;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = motionEvent.getActionIndex();
                    final int pointerId = motionEvent.getPointerId(pointerIndex);
                    if (pointerId == mProgressThumbActivePointerId) {
                        // With two pointers down, the other one is at index 0 or 1, so it takes
                        // over the drag.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mProgressThumbActivePointerId = motionEvent.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }

            // Consumes every event so this view keeps receiving the move stream for the whole
            // gesture.
            return true;
        }
    };

    /**
     * Decodes one scaled frame per timestamp on a worker thread and publishes the index of each
     * frame it decodes.
     */
    private class ExtractThumbnailTask extends AsyncTask<Void, Integer, Void> {
        private static final int BITMAP_SCALED_WIDTH = 360;
        private static final int IMAGE_FADE_IN_ANIMATION_DURATION_MS = 400;

        private String mVideoPath;
        private List<Long> mTimestampsUs;
        private List<Bitmap> mBitmaps;

        public ExtractThumbnailTask(String videoPath, List<Long> timestampsUs) {
            this.mVideoPath = videoPath;
            this.mTimestampsUs = timestampsUs;
            this.mBitmaps = new ArrayList<>();
        }

        /**
         * All frames come from one retriever, which is released even when decoding throws; frames
         * decoded before the failure stay shown.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(mVideoPath);
                for (int i = 0; i < mTimestampsUs.size(); i++) {
                    // The closest frame is requested, not just a sync frame, so the image matches
                    // the requested time.
                    Bitmap bitmap = mmr.getFrameAtTime(mTimestampsUs.get(i), MediaMetadataRetriever.OPTION_CLOSEST);
                    if (bitmap != null) {
                        float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                        int width = BITMAP_SCALED_WIDTH;
                        // Keeps the aspect ratio at a fixed width; a 1080x1920 portrait frame
                        // becomes 360x640.
                        int height = Math.round(width / aspectRatio);
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        mBitmaps.add(bitmap);
                        publishProgress(i);
                    } else {
                        // A null slot keeps the positions in mBitmaps lined up with the thumbnail
                        // views; null frames are never published.
                        mBitmaps.add(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmr.release();

            return null;
        }

        /**
         * Runs on the UI thread, once for each decoded frame, in timestamp order.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            int i = progress[0];
            // Skips the update if the thumbnail views have not been built yet.
            if (mThumbnailImageViews != null && mBitmaps.get(i) != null) {
                // Fades the thumbnail in from transparent over 400 ms instead of showing it at
                // once.
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(getResources(), mBitmaps.get(i))
                });
                mThumbnailImageViews.get(i).setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(IMAGE_FADE_IN_ANIMATION_DURATION_MS);
            }
        }
    }

    /**
     * Linear scan over the tick table for the pair of neighbouring ticks that bracket the target.
     * preferNext returns the later tick, preferPrevious the earlier one, and otherwise the nearer
     * one wins, with ties going to the earlier tick.
     */
    private int indexOfClosestValueInTickTimeStampsList(long targetValue, boolean preferNext, boolean preferPrevious) {
        /* Always return index 0 for zero time stamps */
        if (targetValue == 0) {
            // Tick 0 always holds 0, because the closest timestamp for a target of 0 is 0.
            return 0;
        }
        // An exact hit returns its first occurrence, because every earlier tick holds a smaller
        // value.
        for (int i = 1; i < mTickTimeStampsUsList.size(); i++) {
            Long currentValue = mTickTimeStampsUsList.get(i);
            if (currentValue == targetValue) {
                return i;
            }
            Long previousValue = mTickTimeStampsUsList.get(i - 1);
            // With ticks 0, 400000 and 900000, a target of 600000 returns 1 by nearness, or 2 with
            // preferNext.
            if (targetValue >= previousValue && targetValue <= currentValue) {
                if (preferNext) {
                    return i;
                } else if (preferPrevious){
                    return i - 1;
                } else if (Math.abs(targetValue - previousValue) <= Math.abs(currentValue - targetValue)) {
                    return i - 1;
                } else {
                    return i;
                }
            }
        }
        // A target past every tick maps to the last index.
        return mTickTimeStampsUsList.size() - 1;
    }

    /**
     * Furthest right tick allowed by the maximum length from leftIndex; it is the last tick
     * whenever the limit reaches the end of the video.
     */
    private int getAllowedMaxRightIndex(int leftIndex) {
        long leftValue = mTickTimeStampsUsList.get(leftIndex);
        long maxAllowedValue = leftValue + mMaxVideoLengthMs * 1000;
        // With a 30000 ms maximum, a 60000 ms video and a left tick at 5 s, the limit is 35 s, so
        // the code goes on to search.
        if (maxAllowedValue >= mVideoDurationMs * 1000) {
            return mRangBarTickCount - 1;
        }
        // Rounds the limit down to a video timestamp so the chosen end does not pass the maximum
        // length before the tick lookup.
        maxAllowedValue = mVideoTimeStampsUsSet.floor(maxAllowedValue);
        int index = indexOfClosestValueInTickTimeStampsList(maxAllowedValue, false, false);
        return index;
    }

    /**
     * First tick at or after leftIndex plus the minimum length. With preferLast, the index moves
     * forward to the last of a run of equal ticks, so indices 10, 11 and 12 holding the same time
     * give 12.
     */
    private int getAllowedMinRightIndex(int leftIndex, boolean preferLast) {
        long leftValue = mTickTimeStampsUsList.get(leftIndex);
        long minAllowedValue = leftValue + mMinVideoLengthMs * 1000;
        int index = indexOfClosestValueInTickTimeStampsList(minAllowedValue, true, false);
        if (preferLast) {
            int i;
            // Stops at the last tick even when the run continues to the end.
            for (i = index; i < mTickTimeStampsUsList.size() - 1; i++) {
                if (!mTickTimeStampsUsList.get(i).equals(mTickTimeStampsUsList.get(i + 1))) {
                    return i;
                }
            }
            return i;
        } else {
            return index;
        }
    }

    /**
     * Latest left tick that still leaves the minimum length before rightIndex; the earlier tick is
     * preferred so the clip is never shorter than the minimum.
     */
    private int getAllowedMaxLeftIndex(int rightIndex, boolean preferFirst) {
        long rightValue = mTickTimeStampsUsList.get(rightIndex);
        long maxAllowedValue = rightValue - mMinVideoLengthMs * 1000;
        // When even the video start cannot leave the minimum length, the start tick is returned.
        if (maxAllowedValue < 0) {
            return 0;
        }
        int index = indexOfClosestValueInTickTimeStampsList(maxAllowedValue, false, true);
        if (preferFirst) {
            // indexOf gives the first tick holding that time, the earliest index within a run of
            // equal ticks.
            return mTickTimeStampsUsList.indexOf(mTickTimeStampsUsList.get(index));
        } else {
            return index;
        }
    }

    /**
     * Earliest left tick that keeps the clip within the maximum length before rightIndex;
     * right-most ticks count as the full duration.
     */
    private int getAllowedMinLeftIndex(int rightIndex) {
        long rightValue;
        if (isRightMostTicks(rightIndex)) {
            rightValue = mVideoDurationMs * 1000;
        } else {
            rightValue = mTickTimeStampsUsList.get(rightIndex);
        }
        long targetLeftValue = rightValue - mMaxVideoLengthMs * 1000;
        // Rounds up to a video timestamp so that the clip, once snapped to it, still fits within
        // the maximum length.
        long minAllowedValue = mVideoTimeStampsUsSet.ceiling(targetLeftValue);
        int index = indexOfClosestValueInTickTimeStampsList(minAllowedValue, false, true);
        return index;
    }

    /**
     * Span in microseconds between two ticks' timestamps; the last tick may hold a time before the
     * full duration.
     */
    private long getTargetTrimDurationUs(int leftIndex, int rightIndex) {
        return mTickTimeStampsUsList.get(rightIndex) - mTickTimeStampsUsList.get(leftIndex);
    }

    /**
     * True for the last count/200 + 1 ticks; with 1000 ticks that is index 994 and beyond, and
     * with 100 ticks only index 99.
     */
    private boolean isRightMostTicks(int index) {
        return index >= mRangBarTickCount - 1 - (mRangBarTickCount / 200);
    }

    /**
     * True when the distinct tick just before rightIndex's run would give a clip shorter than the
     * minimum, or when no such tick exists.
     */
    private boolean isShortestAllowedRangeMovingRight(int leftIndex, int rightIndex) {
        int previousPossilbleRight = mTickTimeStampsUsList.indexOf(mTickTimeStampsUsList.get(rightIndex)) - 1;
        if (previousPossilbleRight < 0)
            return true;

        if (getTargetTrimDurationUs(leftIndex, previousPossilbleRight) < mMinVideoLengthMs * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the first tick after leftIndex's run with a different time would leave less than
     * the minimum before rightIndex. If no such tick exists, the last tick is used.
     */
    private boolean isShortestAllowedRangeMovingLeft(int leftIndex, int rightIndex) {
        int nextPossibleLeft = mRangBarTickCount - 1;
        for (int i = leftIndex; i < mTickTimeStampsUsList.size() - 1; i++) {
            if (!mTickTimeStampsUsList.get(i).equals(mTickTimeStampsUsList.get(i + 1))) {
                nextPossibleLeft = i + 1;
                break;
            }
        }
        if (getTargetTrimDurationUs(nextPossibleLeft, rightIndex) < mMinVideoLengthMs * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /* Get closest timestamp in mVideoTimeStampsUsSet */
    private long closestTimestampUsOfTimeStampUs(long targetTimeStampUs) {
        // Missing neighbours default to 0 and the full duration, so an empty set still gives
        // values within the video. Ties go up, so a target of 500000 between 400000 and 600000
        // gives 600000.
        long underValue = 0;
        long upValue = mVideoDurationMs * 1000;
        if (mVideoTimeStampsUsSet.floor(targetTimeStampUs) != null) {
            underValue = mVideoTimeStampsUsSet.floor(targetTimeStampUs);
        }
        if (mVideoTimeStampsUsSet.ceiling(targetTimeStampUs) != null) {
            upValue = mVideoTimeStampsUsSet.ceiling(targetTimeStampUs);
        }
        long diffUnder = Math.abs(targetTimeStampUs - underValue);
        long diffUp = Math.abs(targetTimeStampUs - upValue);
        if (diffUnder < diffUp) {
            return underValue;
        } else {
            return upValue;
        }
    }

    /* Get target timestamp given index */
    private long targetUsForIndex(int index) {
        // Uses double division so ticks stay evenly spaced; 10000 ms over 100 ticks puts index 5
        // at 500000 us.
        return (long)(mVideoDurationMs / (double)mRangBarTickCount * index * 1000);
    }

    /**
     * Trim start is always a tick's timestamp; there is no full-duration case here as there is for
     * the end.
     */
    private void setTrimStartUsForIndex(int index) {
        mTrimStartUs = mTickTimeStampsUsList.get(index);
    }

    private void setTrimEndUsForIndex(int index) {
        // The last tick maps to the full duration because its timestamp may fall before the end of
        // the video.
        if (index >= mRangBarTickCount - 1) {
            mTrimEndUs = mVideoDurationMs * 1000;
        } else {
            mTrimEndUs = mTickTimeStampsUsList.get(index);
        }
    }

    /* Callbacks for range picker changes */
    public interface OnVideoRangePickerChangedListener {
        /**
         * Receives the new trim start, trim end or seek position in milliseconds, depending on
         * which control moved.
         */
        void onThumbChanged(int newPositionMs);

        /**
         * Fires on every range bar index change, before any correction is applied.
         */
        void onRangeBarIndexChanged();
    }
}
