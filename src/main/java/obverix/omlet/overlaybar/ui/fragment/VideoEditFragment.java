/*
 * Lets the user choose a sub-range of a local video file, preview it and trim it to a new file in
 * a background task. onCreate reads the file path and length limits from the arguments, or
 * restores them from saved state. onCreateView builds the player, a pause runnable and a
 * progress-polling runnable, and puts back the range picker's saved positions.
 * OnVideoViewGroupPrepared enables the picker and wires tap-to-play. Saving runs
 * TrimVideoAsyncTask with the trim bounds in microseconds and hands the resulting path to the
 * hosting VideoEditorActivity. Usage events go through the Omlet service, which is connected in
 * onStart and disconnected in onStop.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.view.VideoRangePicker;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlet.overlaybar.util.media.IAsyncTaskResponse;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlet.overlaybar.util.media.TrimVideoAsyncTask;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.util.ResUtil;

/**
 * onBackPressed is empty, so back handling stays with the activity, and onClose only reports an
 * event.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoEditFragment extends Fragment implements OnBackPressedListener,
                                                           VideoViewGroup.OnVideoViewSizeChangedListener,
                                                           OnCloseListener {
    /**
     * Bundle keys for instance state. The trim bounds, seek time and range indices are written
     * from the picker and restored into it in onCreateView; the rest are restored in onCreate.
     */
    static final String STATE_MAX_DURATION = "STATE_MAX_DURATION";
    static final String STATE_VIDEO_DURATION = "STATE_VIDEO_DURATION";
    static final String STATE_TRIM_START = "STATE_TRIM_START";
    static final String STATE_TRIM_END = "STATE_TRIM_END";
    static final String STATE_SEEK_TIME = "STATE_SEEK_TIME";
    static final String STATE_VIDEO_POS = "STATE_VIDEO_POS";
    static final String STATE_MAX_VID_LENGTH = "STATE_MAX_VID_LENGTH";
    static final String STATE_MIN_VID_LENGTH = "STATE_MIN_VID_LENGTH";
    static final String STATE_RANGE_LEFT_POS = "STATE_RANGE_LEFT_POS";
    static final String STATE_RANGE_RIGHT_POS = "STATE_RANGE_RIGHT_POS";

    /**
     * Argument key; when true, the too-long warning dialog in onCreateView is never shown.
     */
    public static final String EXTRA_HIDE_VIDEO_TOO_LONG_ALERT = "extraHideVideoTooLongAlert";

    /**
     * Tolerance in ms above the maximum length before warning: with a 60000 ms maximum, only
     * videos longer than 60200 ms trigger the dialog.
     */
    static final long VIDEO_LENGTH_THRESHOLD = 200;

    /**
     * Argument key for the source video path. The arguments bundle must be set before onCreate,
     * since it is dereferenced there without a null check.
     */
    public static final String ARGUMENT_FILE_PATH = "path";

    TextView _TopBarTitle;
    ImageButton _BackButton;
    String _originalFilePath;

    VideoViewGroup _VideoViewGroup;
    VideoRangePicker _VideoRangePicker;
    long _TrimMaxDurationMs;
    /**
     * Read from the file on first creation; the progress runnable scales the player position onto
     * this length to compare it with the trim end.
     */
    long _VideoDurationMs;
    /**
     * Player position in ms, recorded whenever playback is paused from a tap or by the pause
     * runnable; saved with instance state.
     */
    int _VideoPosition = 0;

    boolean _HideVideoTooLongAlert;

    /**
     * Length limits from RecorderConfigUtil; both go to the range picker, and the maximum also
     * drives the too-long warning.
     */
    long _MaxVideoLengthMs = 0;
    long _MinVideoLengthMs = 0;

    Handler _PauseVideoHandler;
    Runnable _PauseVideoRunnable;

    Handler _UpdateVideoProgressHandler;
    Runnable _UpdateVideoProgressRunnable;

    /**
     * Kept so onPause can cancel a trim that is still running.
     */
    TrimVideoAsyncTask _TrimVideoAsyncTask;

    View _saveButton;
    View _cancelBtn;
    private OmletApiManager _OmletHelper;

    /**
     * Set once the range bar moves; from then on sendEvents adds a change event to every event it
     * reports.
     */
    boolean _changeLengthOfVideo;
    /**
     * True after a state restore or any pause; it stops OnVideoViewGroupPrepared from
     * re-initialising the range bar and losing the chosen range.
     */
    boolean _wasResumed;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _OmletHelper = OmletApiManager.getInstance();
        Bundle bundle = getArguments();

        _HideVideoTooLongAlert = bundle.getBoolean(EXTRA_HIDE_VIDEO_TOO_LONG_ALERT, false);

        _originalFilePath = getArguments().getString(ARGUMENT_FILE_PATH);

        // First creation reads the duration from the file and the limits from config; a recreation
        // takes all of them from the bundle instead.
        if(savedInstanceState == null) {
            _TrimMaxDurationMs = 0l;
            _VideoDurationMs = MediaUtil.getVideoDurationMs(_originalFilePath);
            _VideoPosition = 0;
            _MaxVideoLengthMs = RecorderConfigUtil.getVideoMaxLengthMs(getActivity());
            _MinVideoLengthMs = RecorderConfigUtil.getVideoMinLengthMs(getActivity());
        } else {
            _wasResumed = true;
            _TrimMaxDurationMs = savedInstanceState.getLong(STATE_MAX_DURATION);
            _VideoDurationMs = savedInstanceState.getLong(STATE_VIDEO_DURATION);
            _VideoPosition = savedInstanceState.getInt(STATE_VIDEO_POS);
            _MaxVideoLengthMs = savedInstanceState.getLong(STATE_MAX_VID_LENGTH);
            _MinVideoLengthMs = savedInstanceState.getLong(STATE_MIN_VID_LENGTH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(STATE_MAX_DURATION, _TrimMaxDurationMs);
        outState.putLong(STATE_VIDEO_DURATION, _VideoDurationMs);
        // Trim bounds are stored in microseconds. This needs onCreateView to have run, because
        // _VideoRangePicker is assigned there.
        outState.putLong(STATE_TRIM_START, _VideoRangePicker.getTrimStartUs());
        outState.putLong(STATE_TRIM_END, _VideoRangePicker.getTrimEndUs());
        outState.putInt(STATE_VIDEO_POS, _VideoPosition);
        outState.putLong(STATE_MAX_VID_LENGTH, _MaxVideoLengthMs);
        outState.putLong(STATE_MIN_VID_LENGTH, _MinVideoLengthMs);

        // The indices are stored as longs and cast back to int when restored.
        outState.putLong(STATE_RANGE_LEFT_POS, _VideoRangePicker.getRangeBarLeftIndex());
        outState.putLong(STATE_RANGE_RIGHT_POS, _VideoRangePicker.getRangeBarRightIndex());

        outState.putLong(STATE_SEEK_TIME, _VideoRangePicker.getToSeekTime());
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResUtil.getLayout(getActivity(), "omp_fragment_video_edit"), container, false);

        _TopBarTitle = (TextView) view.findViewById(ResUtil.getId(getActivity(), "top_bar_title"));

        // The title is hidden in portrait and shown in landscape; this is checked once per view
        // creation.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            _TopBarTitle.setVisibility(View.GONE);
        } else {
            _TopBarTitle.setVisibility(View.VISIBLE);
        }

        _BackButton = (ImageButton) view.findViewById(ResUtil.getId(getActivity(), "back"));
        _BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvents("click_Back_video_edit");
                getActivity().onBackPressed();
            }
        });

        _saveButton = view.findViewById(ResUtil.getId(getActivity(), "button_save"));
        _saveButton.setOnClickListener(_saveButtonOnClickListener);

        _cancelBtn  = view.findViewById(ResUtil.getId(getActivity(),"cancel_btn"));
        // The touch listener only swaps the background on press and release, and it returns false
        // so the click listener below still fires.
        _cancelBtn.setOnTouchListener(_cancelButtonOnTouchEvent);
        _cancelBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                sendEvents("click_Cancel_video_edit");
                getActivity().onBackPressed();
            }
        });

        _VideoViewGroup = (VideoViewGroup) view.findViewById(ResUtil.getId(getActivity(),
                "video_view_group"));

        // Autoplay is off and the controller is always hidden, so playback starts only from the
        // texture-view tap set up in OnVideoViewGroupPrepared.
        VideoViewGroup.Configuration configuration = new VideoViewGroup.Configuration(_originalFilePath)
                .setAlwaysHideMediaController(true)
                .setAutoplay(false)
                .setDefaultPlayFullscreen(false)
                .setUsingHlsLink(false)
                .setUseCriticalErrorView(true)
                .setOnVideoViewSizeChangeListener(this);

        _VideoViewGroup.setConfiguration(configuration);
        _PauseVideoHandler = new Handler();
        _PauseVideoRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling is stopped before pausing so the progress runnable cannot reschedule
                // itself or act on a paused player.
                _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
                _VideoViewGroup.pause();
                _VideoPosition = _VideoViewGroup.getCurrentPosition();
            }
        };

        _UpdateVideoProgressHandler = new Handler();
        _UpdateVideoProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // Any exception ends polling silently, because the postDelayed reschedule is
                // skipped.
                try {
                    int duration = _VideoViewGroup.getDuration();
                    int currentPosition = _VideoViewGroup.getCurrentPosition();

                    // The thumb moves by the fraction of the player's position: 5000 of 20000
                    // gives 0.25.
                    _VideoRangePicker.updateProgressThumbPosition((float) currentPosition / duration);

                    // The fraction is mapped onto _VideoDurationMs and compared with the trim end,
                    // converted from µs to ms. With a 20000 ms video at position 15000 of 20000,
                    // currentTime is 15000; a 12000000 µs end is 12000 ms, so playback pauses and
                    // rewinds to the trim start. There is no reschedule, so polling waits for the
                    // next tap.
                    int currentTime = (int) (_VideoDurationMs * ((float) currentPosition / duration));
                    if (currentTime > _VideoRangePicker.getTrimEndUs() / 1000) {
                        _VideoViewGroup.pause();
                        _VideoViewGroup.seekTo((int) (_VideoRangePicker.getTrimStartUs() / 1000));
                        _VideoRangePicker.updateProgressThumbPosition((float) currentPosition / duration);
                        return;
                    }

                    // While playback stays inside the range, the runnable polls again every 100
                    // ms.
                    _UpdateVideoProgressHandler.postDelayed(this, 100);
                }
                catch (Exception ex) {
                    // Do nothing.
                }
            }
        };

        // show warning message if duration is larger than limit (+- some threshold)
        if (_VideoDurationMs > _MaxVideoLengthMs + VIDEO_LENGTH_THRESHOLD && !_HideVideoTooLongAlert) {
            // The dialog's click listener does nothing, so the dialog only informs the user and
            // editing continues.
            UIHelper.createToUploadViewTooLongDialog(getActivity(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }

        _VideoRangePicker = (VideoRangePicker) view.findViewById(ResUtil.getId(getActivity(), "video_clip_chooser"));

        // The picker gets the path, duration and both limits. Its listener seeks the player on
        // thumb moves and halts playback when the range changes.
        _VideoRangePicker.setVideo(_originalFilePath,
                                   _VideoDurationMs,
                                   _MaxVideoLengthMs,
                                   _MinVideoLengthMs,
                new VideoRangePicker.OnVideoRangePickerChangedListener() {
                    @Override
                    public void onThumbChanged(int seek) {
                        _VideoViewGroup.seekTo(seek);
                    }

                    @Override
                    public void onRangeBarIndexChanged() {
                        // Any range change flags the change event and stops both runnables and
                        // playback, so the preview never runs against stale bounds.
                        _changeLengthOfVideo = true;
                        _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
                        _PauseVideoHandler.removeCallbacks(_PauseVideoRunnable);
                        if (_VideoViewGroup.isPlaying()) {
                            _VideoViewGroup.pause();
                        }
                    }
                });

        // This runs only on recreation and after setVideo, putting the picker's indices, trim
        // bounds and seek time back from the bundle.
        if (savedInstanceState != null) {
            // these values are saved as longs
            _VideoRangePicker.updateRangeBarThumbIndices
                    ((int) savedInstanceState.getLong(STATE_RANGE_LEFT_POS, 0), (int) savedInstanceState.getLong(STATE_RANGE_RIGHT_POS, 0));

            _VideoRangePicker.setTrimStartUs(savedInstanceState.getLong(STATE_TRIM_START));
            _VideoRangePicker.setTrimEndUs(savedInstanceState.getLong(STATE_TRIM_END));
            _VideoRangePicker.setToSeekTime((int) savedInstanceState.getLong(STATE_SEEK_TIME));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection follows the start/stop lifecycle; while disconnected, sendEvents finds no
        // service and drops events.
        _OmletHelper.connect(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        _OmletHelper.disconnect(getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Polling stops and the player pauses while the fragment is not in the foreground. A
        // running trim is cancelled with interruption, which dismisses its progress dialog through
        // onTaskCancelled.
        _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
        _VideoViewGroup.pause();

        if (_TrimVideoAsyncTask != null &&
            _TrimVideoAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            _TrimVideoAsyncTask.cancel(true);
        }
        // Marks the fragment so a later prepare callback keeps the current range instead of
        // re-initialising it.
        _wasResumed = true;
    }

    /**
     * The cast requires the host to be VideoEditorActivity; any other host throws
     * ClassCastException.
     */
    public void fitVideoToContainer() {
        ((VideoEditorActivity) getActivity()).showOverlayDefaultSize();
    }

    public void fitVideoToDeviceScreen(){

    }

    public void OnVideoViewGroupPrepared() {
        // enable video range picker
        _VideoRangePicker.enable();
        // The range bar is initialised only on the first prepare of a fresh fragment, so a
        // restored range is kept.
        if (!_wasResumed) {
            _VideoRangePicker.initRangeBar();
        }
        _VideoViewGroup.fitVideoToContainer();

        // on video click, toggle pause/play
        _VideoViewGroup.getTextureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap on a stopped player always starts from the picker's seek time, not from
                // _VideoPosition, and it restarts polling.
                if (!_VideoViewGroup.isPlaying()) {
                    _VideoViewGroup.seekTo(_VideoRangePicker.getToSeekTime());
                    _VideoViewGroup.start();
                    _UpdateVideoProgressHandler.post(_UpdateVideoProgressRunnable);
                } else {
                    // stop progress updates when paused manually
                    _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
                    _VideoViewGroup.pause();
                    _VideoPosition = _VideoViewGroup.getCurrentPosition();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClose() {
        sendEvents("click_Close_video_edit");
    }


    private void sendEvents(String event) {
        // The connected service can be null before connect completes; the events are then not
        // sent.
        OmletApi api = _OmletHelper.getConnectedService();
        if (api != null) {
            EventReportUtil.sendEvent((OmlibService) api, event);
            // Once the range has changed, every reported event is followed by the change event.
            if(_changeLengthOfVideo) {
                EventReportUtil.sendEvent((OmlibService) api, "change_Length_video_edit");
            }
        }
    }

    private View.OnTouchListener _cancelButtonOnTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                _cancelBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));

            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                _cancelBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
            }


            return false;
        }
    };

    private View.OnClickListener _saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An end before the start is rejected with a toast; equal bounds pass and go to the
            // trim.
            if (_VideoRangePicker.getTrimEndUs() < _VideoRangePicker.getTrimStartUs()) {
                Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_end_time_must_be_larger_than_start_time")), Toast.LENGTH_SHORT).show();
                return;
            }

            // The modal, indeterminate dialog stays up until the task completes or is cancelled.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_processing")),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_please_wait")), true);

            _TrimVideoAsyncTask = new TrimVideoAsyncTask(new IAsyncTaskResponse() {
                @Override
                public void onTaskComplete(Object response) {
                    // The response is taken as the output path; a null or empty path means the
                    // trim failed.
                    String resultFilePath = (String) response;
                    if (TextUtils.isEmpty(resultFilePath)) {
                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_fail_to_trim")), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_finished_trimming")), Toast.LENGTH_SHORT).show();
                        ((VideoEditorActivity) getActivity()).setCurrentFilePath((String) response);
                    }

                    // In both outcomes the fragment goes back before the dialog is dismissed, so a
                    // failed trim also leaves the editor.
                    getActivity().onBackPressed();
                    progressDialog.dismiss();
                }

                @Override
                public void onProgressUpdate(Object... values) {
                }

                @Override
                public void onTaskCancelled(Object o) {
                    // Cancellation, for example from onPause, only dismisses the dialog and shows
                    // no toast.
                    progressDialog.dismiss();
                }
            });

            // The thread pool lets the trim run alongside other AsyncTasks; its arguments are the
            // source path and the start and end in µs.
            _TrimVideoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                 _originalFilePath,
                                                 _VideoRangePicker.getTrimStartUs(),
                                                 _VideoRangePicker.getTrimEndUs());

            // The finish event is sent right after launch, before the trim result is known.
            sendEvents("click_Finish_video_edit");
        }
    };



}
