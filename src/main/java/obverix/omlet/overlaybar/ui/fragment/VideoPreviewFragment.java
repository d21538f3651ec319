/*
 * Previews a recorded video file inside VideoEditorActivity and offers edit, upload,
 * save-to-device, redo and back actions. The starting path comes from the fragment arguments. The
 * activity keeps a current file path that editing can change, and reloadVideoIfNecessary compares
 * it with this fragment's _Path when the fragment resumes or is shown again, swapping in the new
 * video and revealing the redo button. The edit, upload and save handlers log an event through
 * OmletApiManager when it is connected, check that the file exists and that disk space suffices,
 * and then open another activity screen or start a background copy. onStart and onStop pair the
 * manager's connect and disconnect calls.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.view.video.OmMediaPlayer;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/**
 * Acts as the size-change listener for its own VideoViewGroup and receives back-press and close
 * callbacks through the two other interfaces.
 */
public class VideoPreviewFragment extends Fragment implements VideoViewGroup.OnVideoViewSizeChangedListener, OnBackPressedListener, OnCloseListener {
    public static final String TAG = "VideoPreviewFragment";

    /**
     * Bundle key used to carry the hidden flag across recreation, so onCreate can hide the
     * fragment again after, for example, a rotation.
     */
    private static final String STATE_FRAGMENT_IS_HIDDEN = "state_fragment_is_hidden";
    public static final String ARGUMENT_FILE_PATH = "path";
    /**
     * Tolerance in milliseconds added to the configured maximum recording length before
     * uploadVideo treats a video as too long.
     */
    static final long VIDEO_LENGTH_THRESHOLD = 200;

    private OmletApiManager _OmletHelper;
    /**
     * Path of the video currently shown. It starts equal to _OriginPath and follows the activity's
     * current file path after edits.
     */
    private String _Path;
    /**
     * Path from the fragment arguments, and the path that the redo button returns to.
     */
    private String _OriginPath;
    /**
     * Rebuilt each time _Path changes, so the existence checks in the click handlers always test
     * the file being shown.
     */
    private File _VideoFile;

    View _BackButton;
    View _SaveButton;
    ImageView _CutImage;
    View _RedoBtn;
    RelativeLayout _BottomBarRelativeLayout;
    RelativeLayout _TopBarRelativeLayout;
    VideoViewGroup _VideoViewGroup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A hidden fragment that gets recreated is shown again by default, so the saved flag is
        // used to hide it once more.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean(STATE_FRAGMENT_IS_HIDDEN, false);
            if (isHidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }

        _OmletHelper = OmletApiManager.getInstance();
        // The arguments must contain ARGUMENT_FILE_PATH. If it is absent, _Path is null and new
        // File(null) throws a NullPointerException.
        _OriginPath = getArguments().getString(ARGUMENT_FILE_PATH);
        _Path = _OriginPath;
        _VideoFile = new File(_Path);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_video_preview"), container, false);

        _BackButton = screen.findViewById(ResUtil.getId(getActivity(), "back"));
        _BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissActivity();
            }
        });

        _TopBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_preview_top_bar"));
        _BottomBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_preview_bottom_bar"));

        _VideoViewGroup = (VideoViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "common_video_view_groups"));
        // Plays the local file directly rather than as an HLS link, starts it automatically, keeps
        // it out of fullscreen, and reports size changes back to this fragment.
        VideoViewGroup.Configuration configuration = new VideoViewGroup.Configuration(_Path)
                .setAlwaysHideMediaController(false)
                .setAutoplay(true)
                .setDefaultPlayFullscreen(false)
                .setUsingHlsLink(false)
                .setUseCriticalErrorView(true)
                .setOnVideoViewSizeChangeListener(this);
        _VideoViewGroup.setConfiguration(configuration);

        _CutImage = (ImageView) screen.findViewById(ResUtil.getId(getActivity(), "image_edit_cut"));
        View cutButton = screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_cut_btn"));
        // The touch listener only swaps the scissors icon and returns false, so the click listener
        // below still fires.
        cutButton.setOnTouchListener(_CutButtonOnTouchEvent);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged only while connected. A missing file then turns the tap into
                // a silent no-op.
                if (_OmletHelper.isConnected()) {
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        public void run(OmletApi omletApi) {
                            EventReportUtil.sendEvent((OmlibService) omletApi, "click_Edit_in_video_preview");
                        }
                    });
                }
                if (!_VideoFile.exists()) {
                    return ;
                }

                // hasEnoughDiskSpace shows its own out-of-space toast, so a false result needs no
                // further handling here.
                if (hasEnoughDiskSpace()) {
                    showEditScreen();
                }
            }
        });

        // The whole bottom bar acts as the upload button and follows the same log, exists and
        // disk-space sequence as the edit button.
        _BottomBarRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_OmletHelper.isConnected()) {
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        public void run(OmletApi omletApi) {
                            EventReportUtil.sendEvent((OmlibService) omletApi, "click_Upload_in_video_preview");
                        }
                    });
                }

                if (!_VideoFile.exists()) {
                    return ;
                }

                if (hasEnoughDiskSpace()) {
                    uploadVideo();
                }
            }
        });

        _SaveButton = screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_save_btn"));
        _SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_OmletHelper.isConnected()) {
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        public void run(OmletApi omletApi) {
                            EventReportUtil.sendEvent((OmlibService) omletApi, "click_Save_in_video_preview");
                        }
                    });
                }


                if (!_VideoFile.exists()) {
                    return;
                }

                if (hasEnoughDiskSpace()) {
                    // A new task is created on each click because an AsyncTask instance can be
                    // executed only once.
                    new SaveVideoTask().execute();
                }
            }
        });

        _RedoBtn = screen.findViewById(ResUtil.getId(getActivity(), "redo_btn"));
        // Hidden until reloadVideoIfNecessary sees that the activity's path differs from the one
        // shown.
        _RedoBtn.setVisibility(View.GONE);
        _RedoBtn.setOnTouchListener(_RedoButtonOnTouchEvent);
        _RedoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_VideoFile.exists()) {
                    return;
                }

                _RedoBtn.setVisibility(View.GONE);
                // Restores the original video. It writes _OriginPath into the activity and reads
                // the path back, so both sides agree. A later reloadVideoIfNecessary then finds no
                // difference and leaves the redo button hidden.
                if (_Path != _OriginPath) {
                    ((VideoEditorActivity)getActivity()).setCurrentFilePath(_OriginPath);
                    _Path = ((VideoEditorActivity)getActivity()).getCurrentFilePath();
                    _VideoFile = new File(_Path);
                    _VideoViewGroup.resetMediaPlayer(_Path);
                }
            }
        });

        return screen;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the hidden state for onCreate to restore.
        outState.putBoolean(STATE_FRAGMENT_IS_HIDDEN, isHidden());
    }

    /**
     * Pauses only when the player reports that it can pause, but always hides the media
     * controller.
     */
    private void pauseVideo() {
        if(_VideoViewGroup.canPause()) {
            _VideoViewGroup.pause();
        }
        _VideoViewGroup.setMediaControllerVisible(false);
    }

    /**
     * Any bundles are passed on to the Edit screen. uploadVideo uses this to send its too-long
     * flag and the path.
     */
    private void showEditScreen(Bundle... bundles) {
        // Editing needs API 18. Older devices get a toast, and playback is not paused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(getActivity(),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_videoPreviewFragment_feature_requires_api_18_plus")),
                    Toast.LENGTH_SHORT).show();
            return ;
        }

        pauseVideo();
        ((VideoEditorActivity)getActivity()).showScreen(VideoEditorActivity.Screen.Edit, bundles);
    }

    /**
     * Gives press feedback by swapping the cut icon on down and up events.
     */
    private View.OnTouchListener _CutButtonOnTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _CutImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_edit_cut_click"));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                _CutImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_edit_cut_normal"));
            }
            return false;
        }
    };

    /**
     * Switches the redo button's background to the filled style while pressed and back to the
     * outline style on release.
     */
    private View.OnTouchListener _RedoButtonOnTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
            }
            return false;
        }
    };

    /**
     * Uses equals to compare paths, so a changed activity path moves the preview to the new file
     * and shows redo. For example, after the edit screen writes a trimmed file, returning here
     * loads that file.
     */
    void reloadVideoIfNecessary() {
        if (!_Path.equals(((VideoEditorActivity)getActivity()).getCurrentFilePath())) {
            _RedoBtn.setVisibility(View.VISIBLE);
            _Path = ((VideoEditorActivity)getActivity()).getCurrentFilePath();
            _VideoFile = new File(_Path);

            // With no player state yet, the new path and the listener are set. At END the same is
            // done and the view is invalidated. In any other state the media player is reset with
            // the new path.
            if (_VideoViewGroup.getCurrentState() == null) {
                _VideoViewGroup.setVideoPath(_Path);
                _VideoViewGroup.setOnVideoViewSizeChangeListner(VideoPreviewFragment.this);
            } else if (_VideoViewGroup.getCurrentState() == OmMediaPlayer.State.END) {
                _VideoViewGroup.setVideoPath(_Path);
                _VideoViewGroup.setOnVideoViewSizeChangeListner(VideoPreviewFragment.this);
                _VideoViewGroup.invalidate();
            } else {
                _VideoViewGroup.resetMediaPlayer(_Path);
            }
        }
    }

    public void fitVideoToContainer() {
        // The null check covers size callbacks that arrive after the fragment has detached.
        if (getActivity() != null) {
            ((VideoEditorActivity) getActivity()).showOverlayDefaultSize();
        }
    }

    public void fitVideoToDeviceScreen() {
        if (getActivity() != null) {
            ((VideoEditorActivity) getActivity()).setOverlayToFullScreen();
        }
    }

    public void OnVideoViewGroupPrepared() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect and disconnect follow the start and stop lifecycle, so logging in the handlers
        // happens only while connected.
        _OmletHelper.connect(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        _OmletHelper.disconnect(getActivity());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The reload happens before the messaging layer is told that the activity has resumed.
        reloadVideoIfNecessary();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not call onResume, so the reload also runs when the
        // fragment becomes visible.
        if (!hidden) {
            reloadVideoIfNecessary();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike pauseVideo, this pauses without checking canPause and leaves the controller's
        // visibility alone.
        _VideoViewGroup.pause();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityPaused();
            }
        });
    }

    public void dismissActivity() {
        getActivity().finish();
    }

    private boolean hasEnoughDiskSpace() {
        boolean hasEnoughDiskSpace = Misc.hasEnoughDiskSpace(_VideoFile, true);
        // The toast is skipped when the fragment is detached, but the result is still returned.
        if (!hasEnoughDiskSpace && getActivity() != null) {
            Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_videoPreviewFragment_out_of_space"), Toast.LENGTH_LONG).show();
        }

        return hasEnoughDiskSpace;
    }

    /**
     * Closing only logs an event, and only while connected.
     */
    public void onClose() {
        if (_OmletHelper.isConnected()) {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                public void run(OmletApi omletApi) {
                    EventReportUtil.sendEvent((OmlibService) omletApi, "click_Close_in_video_preview");
                }
            });
        }
    }

    /**
     * Copies the current video into the public movies directory in the background. Any exception
     * during the copy becomes a false result.
     */
    private class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With the indeterminate argument false, the dialog stays up while the copy runs and
            // is dismissed in onPostExecute.
            mDialog = ProgressDialog.show(
                    getActivity(),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_saving_to_device_title")),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_saving_to_device_message")),
                    false
            );
        }

        protected Boolean doInBackground(Void... arg0) {
            try {
                // Reads _Path when the background work runs, so a redo or reload that happens
                // before then changes which file is copied.
                MediaUtil.copyVideoToPublicMovieDir(getActivity(), _Path);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result toast, and each toast is shown only while
            // the fragment is still attached.
            if (mDialog != null) {
                mDialog.dismiss();
            }

            if (result && getActivity() != null) {
                Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_video_preview_toast_save_succeeded"), Toast.LENGTH_SHORT).show();
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_video_preview_toast_save_failed"), Toast.LENGTH_SHORT).show();
            }

            _SaveButton.setEnabled(true);
        }
    }

    /**
     * Sends the video either to the Edit screen, when it is too long, or to the Upload screen,
     * when an account exists or the flavor string matches.
     */
    public void uploadVideo() {
        if (getActivity() == null) {
            return;
        }

        // For example, with a maximum of 60000 ms, a 60150 ms video goes on to upload, while a
        // 60300 ms video exceeds 60200 and opens the too-long dialog.
        if (MediaUtil.getVideoDurationMs(_Path) > RecorderConfigUtil.getVideoMaxLengthMs(getActivity()) + VIDEO_LENGTH_THRESHOLD) {

            // Confirming the dialog opens the Edit screen with the current path and a flag that
            // suppresses the too-long alert there.
            UIHelper.createToUploadViewTooLongDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extraHideVideoTooLongAlert", true);
                    bundle.putString("path", _Path);
                    showEditScreen(bundle);
                }
            }).show();

        } else {
            // The check runs inside an API callback, and all UI work is posted with runOnUiThread
            // from there.
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    if (getActivity() == null) {
                        return ;
                    }
                    // Upload proceeds when the flavor resource equals "baidu" or when an account
                    // is signed in. Otherwise the user gets a toast and the sign-in activity is
                    // started.
                    if (getString(ResUtil.getString(getActivity(), "omp_config_flavor")).equals("baidu") || omletApi.auth().getAccount() != null) {
                        // The activity is checked again because the fragment can detach while the
                        // callback is running.
                        if (getActivity() == null) {
                            return ;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pauseVideo();
                                ((VideoEditorActivity)getActivity()).showScreen(VideoEditorActivity.Screen.Upload);
                            }
                        });
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                    Intent signin = new Intent(getActivity(), SigninActivity.class);
                                    getActivity().startActivity(signin);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back only shrinks the video to its container. It does not finish the activity, unlike
        // the back button.
        _VideoViewGroup.fitVideoToContainer();
    }
}
