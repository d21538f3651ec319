/*
 * Lets the user pick a trim range of one video with a range bar, preview it in a video view, and
 * hand the range to SaveClickListener. onCreate builds segmentTimes from segmentCount evenly
 * spaced times, each snapped to the nearest key frame, so thumb indices map to key-frame times and
 * neighbouring indices may share a time. The range bar and the seek bar both use these indices.
 * rangeListener corrects thumb moves against the minimum and maximum lengths and writes the chosen
 * times into trimStart and trimEnd. Listeners are attached only in onVideoPrepared, and prevLeft
 * and prevRight hold the last accepted indices so each change can be traced to one thumb.
 */
package obverix.omlet.postactions;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.asynctasks.BitmapUtils;
import obverix.media.task.MediaUtil;
import obverix.media.task.TrimVideoTask;
import obverix.omlet.obverix.omlib.ui.view.RangeBar;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.view.NoSkipSeekBar;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.VideoDefaults;

import omlet.game.sdk.R;

@TargetApi(16)
public class VideoEditFragment extends Fragment implements VideoViewGroup.OnVideoEventListener, Refreshable {

    /**
     * Bundle keys used by onSaveInstanceState; keyFrames and segmentTimes are not saved and are
     * rebuilt from the video in onCreate.
     */
    final private static String STATE_RANGE_LEFT_POS = "STATE_RANGE_LEFT_POS";
    final private static String STATE_RANGE_RIGHT_POS = "STATE_RANGE_RIGHT_POS";
    final private static String STATE_MAX_DURATION = "STATE_MAX_DURATION";
    final private static String STATE_VIDEO_DURATION = "STATE_VIDEO_DURATION";
    final private static String STATE_TRIM_START = "STATE_TRIM_START";
    final private static String STATE_TRIM_END = "STATE_TRIM_END";
    final private static String STATE_SEEK_TIME = "STATE_SEEK_TIME";
    final private static String STATE_VIDEO_POS = "STATE_VIDEO_POS";
    final private static String STATE_MAX_VID_LENGTH = "STATE_MAX_VID_LENGTH";
    final private static String STATE_MIN_VID_LENGTH = "STATE_MIN_VID_LENGTH";

    /**
     * Tick count of the range bar and size of segmentTimes; onCreate sets it to the key-frame
     * count clamped to the range 100 to 1000.
     */
    int segmentCount = 100;
    String videoPath;
    ImageButton backButton;
    TextView startTimeText;
    TextView endTimeText;
    View saveButton;
    View cancelButton;
    RangeBar rangeBar;
    VideoViewGroup videoView;
    NoSkipSeekBar seekBar;
    boolean paused;
    long maxDuration;
    long videoDuration;
    /**
     * trimStart and trimEnd are kept at 1000 times the scale of videoDuration, the same scale as
     * segmentTimes and keyFrames, and are divided by 1000 before seekTo and label formatting.
     */
    long trimStart = 0;
    long trimEnd = 0;
    /**
     * seekTime is on videoDuration's scale and goes to seekTo without conversion.
     */
    long seekTime = 0;
    int videoPosition = 0;
    boolean hideTooLongAlert;
    long maxVideoLength = 0;
    long minVideoLength = 0;

    Handler pauseHandler;
    Runnable pauseRunnable;
    Handler playHandler;
    Runnable playRunnable;
    TreeSet<Long> keyFrames;
    ArrayList<Long> segmentTimes;
    TrimVideoTask trimTask;

    private View.OnTouchListener cancelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelButton.setBackgroundResource(R.drawable.omp_white_border_omletblue_fill_round_background);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                cancelButton.setBackgroundResource(R.drawable.omp_white_border_round_background);
            }
            return false;
        }
    };

    private View.OnClickListener saveClickListener = new SaveClickListener(this);

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: videoDuration 10000, segmentCount 100 and progress 30 give 10000 / 100 * 30
            // = 3000; the division is integer, so any remainder of videoDuration is dropped.
            videoPosition = videoView.getCurrentPosition();
            seekTime = videoDuration / segmentCount * VideoEditFragment.this.seekBar.getProgress();
            // Progress sitting on either range thumb is already in range and needs no clamping.
            if (rangeBar.getLeftIndex() == progress || rangeBar.getRightIndex() == progress) {
                return;
            }

            // keep the playhead inside the selected range
            if (rangeBar.getLeftIndex() > progress) {
                // With a standard SeekBar, setProgress reports back to this listener with fromUser
                // false; that call lands on a thumb index and returns early above.
                VideoEditFragment.this.seekBar.setProgress(rangeBar.getLeftIndex());
            } else if (rangeBar.getRightIndex() < progress) {
                VideoEditFragment.this.seekBar.setProgress(rangeBar.getRightIndex());
            }
            seekTime = videoDuration / segmentCount * VideoEditFragment.this.seekBar.getProgress();
            // Only user drags seek the video; progress set by playRunnable just follows playback.
            if (fromUser && videoView.isSeekable()) {
                videoView.seekTo((int) seekTime);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    // store previous values in case we need to jump back
    int prevLeft = 0;
    // This runs when the fragment is constructed, before onCreate sets segmentCount, so it is
    // always 100 - 1 = 99. onVideoPrepared then sets both to the current thumb indices.
    int prevRight = segmentCount - 1;

    private RangeBar.OnRangeBarChangeListener rangeListener = new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onIndexChanged(RangeBar rangeBar, int left, int right) {
            // Pending polling and pauses are dropped and playback stops, so playRunnable cannot
            // move the seek bar or rewind while the range changes.
            playHandler.removeCallbacks(playRunnable);
            pauseHandler.removeCallbacks(pauseRunnable);
            if (videoView.isPlaying()) {
                videoView.pause();
            }

            // The moved thumb is whichever index differs from the last accepted one; if both
            // indices match, only the seek bar clamp and the labels below are updated.
            if (left != prevLeft) {
                // left thumb is actively being moved

                boolean jumped = false;

                // check start bounds
                if (left < 0) {
                    left = 0;
                    jumped = true;
                }

                // check if we need to prevent a short trailing end
                if (prevRight == segmentCount - 1 && isTrailingTooShort(left, prevRight)) {
                    left = findMinStartIndex(right, true);
                    jumped = true;
                }

                // This uses the new left index; the jump branch below may update it again.
                setTrimStart(left);

                // A start within segmentCount / 200 ticks of zero snaps to zero, and prevRight
                // shifts left by the same amount to keep the width. With 1000 ticks the threshold
                // is 5, so left 3 and prevRight 200 become 0 and 197; with fewer than 200 ticks
                // the threshold is 0.
                if (left < segmentCount / 200) {
                    prevRight = prevRight - left;
                    left = 0;
                    jumped = true;
                    trimStart = 0;
                }

                if (videoView.isSeekable()) {
                    videoView.seekTo((int) (trimStart / 1000));
                }

                // check if we need to prevent a long end
                if (videoDuration > maxVideoLength && segmentDuration(left, right) > maxVideoLength * 1000) {
                    prevRight = findMaxEndIndex(left);

                    if (prevRight >= segmentCount) {
                        prevRight = segmentCount - 1;
                    }

                    jumped = true;
                }

                // check if we need to prevent a too short range
                if (segmentDuration(left, right) < minVideoLength * 1000) {
                    if (prevRight == segmentCount - 1) {
                        // we are at the end, so find ideal start index
                        left = findMinStartIndex(prevRight, true);
                    } else {
                        prevRight = findMinEndIndex(left, true);
                        if (segmentDuration(left, prevRight) < minVideoLength * 1000) {
                            left = findMinStartIndex(prevRight, true);
                        }
                    }
                    jumped = true;
                }

                // Recorded so the next onIndexChanged compares against the corrected start.
                prevLeft = left;

                // Trim times and bar indices are rewritten only when a rule changed them;
                // otherwise the bar already shows the indices and trimStart was set above.
                if (jumped) {
                    setTrimEnd(prevRight);
                    setTrimStart(left);
                    VideoEditFragment.this.rangeBar.setThumbIndices(left, prevRight);
                }
            }
            // right thumb is actively being moved
            else if (right != prevRight) {
                boolean jumped = false;

                // check end bounds
                if (right > segmentCount) {
                    right = segmentCount - 1;
                    jumped = true;
                }

                // check if we need to prevent a short range at the start
                if (prevLeft == 0 && isBelowMinLength(prevLeft, right)) {
                    right = findMinEndIndex(0, true);
                    jumped = true;
                }

                setTrimEnd(right);

                // check near end
                if (isNearEnd(right)) {
                    prevLeft = prevLeft + segmentCount - 1 - right;
                    right = segmentCount - 1;
                    jumped = true;
                    trimEnd = videoDuration * 1000;
                }

                if (videoView.isSeekable()) {
                    videoView.seekTo((int) (trimEnd / 1000));
                }

                // check if we need to prevent a long end
                if (videoDuration > maxVideoLength && segmentDuration(left, right) > maxVideoLength * 1000) {
                    prevLeft = findMaxStartIndex(right);
                    jumped = true;
                    // check if we need to prevent a very short end
                } else if (segmentDuration(left, right) < minVideoLength * 1000) {
                    prevLeft = findMinStartIndex(right, true);
                    if (segmentDuration(prevLeft, right) < minVideoLength * 1000) {
                        right = findMinEndIndex(prevLeft, true);
                    }
                    jumped = true;
                }

                prevRight = right;

                if (jumped) {
                    setTrimStart(prevLeft);
                    setTrimEnd(right);
                    VideoEditFragment.this.rangeBar.setThumbIndices(prevLeft, right);
                }
            }

            // The seek bar uses the same tick scale, so its thumb is kept between the two range
            // thumbs.
            if (seekBar.getProgress() > VideoEditFragment.this.rangeBar.getRightIndex()) {
                seekBar.setProgress(VideoEditFragment.this.rangeBar.getRightIndex());
            } else if (seekBar.getProgress() < VideoEditFragment.this.rangeBar.getLeftIndex()) {
                seekBar.setProgress(VideoEditFragment.this.rangeBar.getLeftIndex());
            }

            updateTimeLabels();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTooLongAlert = getArguments().getBoolean("extraHideVideoTooLongAlert", false);

        videoPath = getArguments().getString("path");

        // Key frames are read from the file on every create, including restores.
        keyFrames = MediaUtil.getKeyFrameTimes(videoPath);
        // A fresh start selects the whole video. A restore takes the bundle values and sets
        // paused, so onVideoPrepared keeps the restored thumbs instead of resetting them.
        if (savedInstanceState == null) {
            maxDuration = 0;
            videoDuration = MediaUtil.getVideoDuration(videoPath);
            trimStart = 0;
            trimEnd = videoDuration * 1000;

            seekTime = 0;
            videoPosition = 0;
            maxVideoLength = VideoDefaults.getMaxVideoLength(getActivity());
            minVideoLength = VideoDefaults.getMinVideoLength(getActivity());
        } else {
            paused = true;
            maxDuration = savedInstanceState.getLong(STATE_MAX_DURATION);
            videoDuration = savedInstanceState.getLong(STATE_VIDEO_DURATION);
            trimStart = savedInstanceState.getLong(STATE_TRIM_START);
            trimEnd = savedInstanceState.getLong(STATE_TRIM_END);
            seekTime = savedInstanceState.getLong(STATE_SEEK_TIME);
            videoPosition = savedInstanceState.getInt(STATE_VIDEO_POS);
            maxVideoLength = savedInstanceState.getLong(STATE_MAX_VID_LENGTH);
            minVideoLength = savedInstanceState.getLong(STATE_MIN_VID_LENGTH);
        }
        // Example: 40 key frames give 100 ticks and 2500 give 1000.
        segmentCount = keyFrames.size() > 100 ? keyFrames.size() : 100;
        segmentCount = segmentCount <= 1000 ? segmentCount : 1000;

        segmentTimes = new ArrayList<>();
        // Each tick's evenly spaced time is snapped to its nearest key frame, so the list is
        // non-decreasing and may repeat times; the gap search in findIndexOfTime relies on that
        // order.
        for (int i = 0; i < segmentCount; i++) {
            segmentTimes.add(nearestKeyFrame(toTimeMs(i)));
        }

        // The direct comparison means maxVideoLength is on videoDuration's scale.
        maxDuration = videoDuration > maxVideoLength ? maxVideoLength : videoDuration;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_MAX_DURATION, maxDuration);
        outState.putLong(STATE_VIDEO_DURATION, videoDuration);
        outState.putLong(STATE_TRIM_START, trimStart);
        outState.putLong(STATE_TRIM_END, trimEnd);
        outState.putLong(STATE_SEEK_TIME, seekTime);
        outState.putInt(STATE_VIDEO_POS, videoPosition);
        outState.putLong(STATE_MAX_VID_LENGTH, maxVideoLength);
        outState.putLong(STATE_MIN_VID_LENGTH, minVideoLength);
        // Thumb indices are read back in onCreateView after the bar gets its tick count.
        outState.putInt(STATE_RANGE_LEFT_POS, rangeBar.getLeftIndex());
        outState.putInt(STATE_RANGE_RIGHT_POS, rangeBar.getRightIndex());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omp_fragment_video_edit, container, false);

        backButton = (ImageButton) view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        startTimeText = (TextView) view.findViewById(R.id.textview_start_time);
        endTimeText = (TextView) view.findViewById(R.id.textview_end_time);

        rangeBar = (RangeBar) view.findViewById(R.id.rangeBar);
        // The tick count is set before restored indices are applied, so they fit within the bar.
        rangeBar.setTickCount(segmentCount);
        if (savedInstanceState != null) {
            rangeBar.setThumbIndices(savedInstanceState.getInt(STATE_RANGE_LEFT_POS, 0), savedInstanceState.getInt(STATE_RANGE_RIGHT_POS, 0));
        }

        seekBar = (NoSkipSeekBar) view.findViewById(R.id.seekBar);
        seekBar.resetThumb();
        // The seek bar max equals segmentCount, so its progress and the range bar indices share
        // one scale.
        seekBar.setMax(segmentCount);

        saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(saveClickListener);

        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnTouchListener(cancelTouchListener);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        videoView = (VideoViewGroup) view.findViewById(R.id.video_view_group);
        VideoViewGroup.VideoConfigBuilder configBuilder = new VideoViewGroup.VideoConfigBuilder(videoPath)
                .setHideControls(true)
                .setPlayPending(false)
                .setLoopPlayback(false)
                .setVideoListener(this);
        videoView.setConfiguration(configBuilder);

        pauseHandler = new Handler();
        pauseRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling stops before the pause so the pause is not undone by a rewind.
                playHandler.removeCallbacks(playRunnable);
                videoView.pause();

                videoPosition = videoView.getCurrentPosition();
            }
        };

        playHandler = new Handler();
        playRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int duration = videoView.getDuration();
                    int position = videoView.getCurrentPosition();
                    // Example: position 3000 of duration 10000 with max 100 gives progress 30.
                    int seekerPos = (int) ((float) position / (float) duration * (float) seekBar.getMax());
                    seekBar.setProgress(seekerPos);

                    // The position is rescaled onto videoDuration so it can be compared with
                    // trimEnd / 1000.
                    long timePos = (int) ((float) videoDuration * ((float) position / (float) duration));
                    // Past the end of the range, playback stops and rewinds to the range start;
                    // otherwise polling continues every 100 ms.
                    if (timePos > (trimEnd / 1000)) {
                        videoView.pause();
                        videoView.seekTo((int) (trimStart / 1000));
                        seekBar.setProgress(rangeBar.getLeftIndex());
                    } else {
                        playHandler.postDelayed(this, 100);
                    }

                } catch (Exception e) {
                }
            }
        };

        updateTimeLabels();

        // The alert appears only when the video exceeds the maximum by more than 200 and the
        // caller has not asked to hide it; its button only closes it.
        if (videoDuration > maxVideoLength + 200 && !hideTooLongAlert) {
            BitmapUtils.createVideoTooLongDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        playHandler.removeCallbacks(playRunnable);
        pauseHandler.removeCallbacks(pauseRunnable);
        videoView.pause();
        // A running trim is cancelled when the fragment pauses; paused then tells a later
        // onVideoPrepared to keep the current thumbs.
        if (trimTask != null && trimTask.getStatus() == AsyncTask.Status.RUNNING) {
            trimTask.cancel(true);
        }
        paused = true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onExitFullScreen() {
        ((VideoEditorActivity) getActivity()).exitFullscreen();
    }

    @Override
    public void onEnterFullScreen() {
    }

    @Override
    public void onVideoPrepared() {
        // Listeners are attached only once the video is ready, so their seeks are not attempted on
        // an unprepared video.
        seekBar.setOnSeekBarChangeListener(seekListener);
        rangeBar.setOnRangeBarChangeListener(rangeListener);

        // On a fresh start the range opens from 0 to the longest allowed end; after a restore or
        // pause the existing thumbs stay.
        if (!paused) {
            rangeBar.setThumbIndices(0, findMaxEndIndex(0));
            setTrimEnd(findMaxEndIndex(0));
        }
        // Syncing with the bar replaces the constructor-time values, so the first onIndexChanged
        // can tell which thumb moved.
        prevLeft = rangeBar.getLeftIndex();
        prevRight = rangeBar.getRightIndex();

        videoView.layoutVideo();
        videoView.getTextureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoView.isPlaying()) {
                    // A tap does not start playback while the seek bar is at or past the right
                    // thumb.
                    if (seekBar.getProgress() >= rangeBar.getRightIndex()) {
                        return;
                    }

                    videoView.seekTo((int) seekTime);
                    videoView.start();
                    playHandler.post(playRunnable);
                } else {
                    playHandler.removeCallbacks(playRunnable);
                    videoView.pause();

                    videoPosition = videoView.getCurrentPosition();
                }
            }
        });
        updateTimeLabels();
    }

    // if preferNext is true it finds index of time immediately after,
    // if preferPrev is true the index immediately before
    private int findIndexOfTime(long max, boolean preferNext, boolean preferPrev) {
        // Time 0 maps to tick 0 without a scan.
        if (max == 0) return 0;
        for (int i = 1; i < segmentTimes.size(); i++) {
            Long cTime = segmentTimes.get(i);
            if (cTime == max) {
                return i;
            }

            Long pTime = segmentTimes.get(i - 1);
            // Inside a gap, preferNext gives the upper index and preferPrev the lower one; with
            // neither, the nearer index wins and ties go lower. Example: with times 100 and 200 at
            // i-1 and i, 150 ties and gives i-1, while 160 gives i.
            if (max >= pTime && max <= cTime) {
                if (preferNext) {
                    return i;
                } else if (preferPrev) {
                    return i - 1;
                }

                if (Math.abs(max - pTime) <= Math.abs(cTime - max)) {
                    return i - 1;
                } else {
                    return i;
                }
            }
        }

        // Times past the last segment time map to the last tick.
        return segmentTimes.size() - 1;
    }

    private int findMaxEndIndex(int start) {
        // Example with maxVideoLength 30000: a start time of 5000000 gives maxEnd 35000000. If
        // that reaches the video end, the last tick is used; otherwise the index nearest the key
        // frame at or before it is used.
        long maxEnd = segmentTimes.get(start) + maxVideoLength * 1000;
        if (maxEnd >= videoDuration * 1000) {
            return segmentCount - 1;
        }
        return findIndexOfTime(keyFrames.floor(maxEnd), false, false);
    }

    // with preferNext, moves on to the last index sharing the same time
    private int findMinEndIndex(int start, boolean preferNext) {
        // The end must lie at least minVideoLength after the start's time, so the first tick at or
        // after that time is looked up.
        long minEnd = segmentTimes.get(start) + minVideoLength * 1000;
        int i = findIndexOfTime(minEnd, true, false);
        if (preferNext) {
            while (i < segmentTimes.size() - 1) {
                if (!segmentTimes.get(i).equals(segmentTimes.get(i + 1))) {
                    break;
                }
                i++;
            }
        }
        return i;
    }

    private int findMinStartIndex(int end, boolean preferNext) {
        // A start that would fall before 0 gives tick 0. Otherwise the tick at or before minStart
        // is taken, and preferNext moves it to the first tick holding the same time.
        long minStart = segmentTimes.get(end) - minVideoLength * 1000;
        if (minStart < 0) {
            return 0;
        }

        int i = findIndexOfTime(minStart, false, true);
        if (preferNext) {
            return segmentTimes.indexOf(segmentTimes.get(i));
        }
        return i;
    }

    private int findMaxStartIndex(int end) {
        long end2;
        if (isNearEnd(end)) {
            // even if end is not exactly at end, we can assume end will be
            // jumped to end of the video during trim
            end2 = videoDuration * 1000;
        } else {
            end2 = segmentTimes.get(end);
        }

        // The earliest allowed start is rounded up to a key frame so the range stays within
        // maxVideoLength, then mapped to the tick at or before it.
        long maxStart = end2 - maxVideoLength * 1000;
        return findIndexOfTime(keyFrames.ceiling(maxStart), false, true);
    }

    private long segmentDuration(int start, int end) {
        // The result is negative when start comes after end; callers compare it against
        // minVideoLength * 1000 or maxVideoLength * 1000.
        return segmentTimes.get(end) - segmentTimes.get(start);
    }

    private boolean isNearEnd(int index) {
        // Example: with 1000 ticks an index of 994 or more counts; with 100 ticks only 99 does.
        return index >= (segmentCount - 1 - (segmentCount / 200));
    }

    // checks if the range is too short when it ends before the last distinct segment time
    private boolean isBelowMinLength(int start, int end) {
        // indexOf finds the first tick with the end's time, so pos is the last tick before that
        // time; pos < 0 means the end shares tick 0's time and counts as too short.
        int pos = segmentTimes.indexOf(segmentTimes.get(end)) - 1;
        if (pos < 0) return true;

        if (segmentDuration(start, pos) < minVideoLength * 1000) {
            return true;
        }

        return false;
    }

    // checks if the range is too short when it starts at the next distinct segment time
    private boolean isTrailingTooShort(int start, int end) {
        // Defaults to the last tick in case no later tick has a different time.
        int pos = segmentCount - 1;
        for (int i = start; i < segmentTimes.size() - 1; i++) {
            if (!segmentTimes.get(i).equals(segmentTimes.get(i + 1))) {
                pos = i + 1;
                break;
            }
        }

        if (segmentDuration(pos, end) < minVideoLength * 1000) {
            return true;
        }

        return false;
    }

    private long nearestKeyFrame(long x) {
        // Missing neighbours default to 0 below and to the video end above; ties go to the later
        // time, so x 150 between key frames 100 and 200 gives 200.
        long low = 0;
        long high = videoDuration * 1000;

        if (keyFrames.floor(x) != null) {
            low = keyFrames.floor(x);
        }

        if (keyFrames.ceiling(x) != null) {
            high = keyFrames.ceiling(x);
        }

        if (Math.abs(x - low) < Math.abs(x - high)) {
            return low;
        } else {
            return high;
        }
    }

    // start time of a segment, in microseconds
    private long toTimeMs(int segment) {
        // Example: videoDuration 10000 and 100 ticks make tick 5 give 10000 / 100 * 5 * 1000 =
        // 500000; the double division keeps the fraction when videoDuration is not a multiple of
        // segmentCount.
        return (long) ((((double) videoDuration) / segmentCount) * segment * 1000);
    }

    private void setTrimStart(int index) {
        trimStart = segmentTimes.get(index);
    }

    private void setTrimEnd(int index) {
        // The last tick's entry is a snapped start time, so it is replaced with the exact video
        // end.
        if (index >= segmentCount - 1) {
            trimEnd = videoDuration * 1000;
        } else {
            trimEnd = segmentTimes.get(index);
        }
    }

    void updateTimeLabels() {
        // Trim times are divided by 1000 before formatting, the same scale passed to seekTo.
        startTimeText.setText(BitmapUtils.formatTime(trimStart / 1000));
        endTimeText.setText(BitmapUtils.formatTime(trimEnd / 1000));
    }
}
