/*
 * Previews a recorded video whose path comes from the "path" argument, inside a
 * VideoEditorActivity that holds the current working path. The editor can change that path;
 * reloadIfChanged, run on resume and when the fragment is un-hidden, compares it with currentPath,
 * reloads the player and shows the redo button, and redo sets the host path back to the argument
 * path. Cut, upload and save first require the file to exist and enough free space. Upload then
 * pauses playback, stops with a dialog when the video is too long, and requires sign-in, whose
 * result comes back through onActivityResult. Save copies the file to the device's Movies storage
 * in SaveVideoTask behind a progress dialog.
 */
package obverix.omlet.postactions;

import android.app.Activity;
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

import obverix.asynctasks.BitmapUtils;
import obverix.media.task.MediaUtil;
import obverix.omlet.overlaybar.ui.activity.LoginOmletViaAccessTokenActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.view.video.StatefulMediaPlayer;
import obverix.omlet.overlaybar.ui.view.video.VideoControls;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.NetworkFileUtil;
import obverix.omlet.overlaybar.util.VideoDefaults;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.util.Utils;

import omlet.game.sdk.R;

public class VideoPreviewFragment extends Fragment implements VideoViewGroup.OnVideoEventListener,Refreshable{
    /**
     * Path now loaded in the player; starts as the argument path and then follows the host's
     * current path.
     */
    private String currentPath;
    /**
     * Original path from the fragment arguments; it is the path redo restores.
     */
    private String argumentPath;
    /**
     * Set only by a successful result for request code 1; on the baidu flavor it lets
     * ensureSignedIn pass without opening the login screen again.
     */
    private boolean loginCompleted=false;
    /**
     * Kept in step with currentPath; every action button checks that it exists before doing
     * anything.
     */
    private File videoFile;
    View backButton;
    RelativeLayout topBar;
    RelativeLayout bottomBar;
    VideoViewGroup videoViewGroup;
    ImageView editCutImage;
    View redoButton;
    View saveButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-applies the hidden flag written in onSaveInstanceState, so a restored fragment stays
        // hidden.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("state_fragment_is_hidden", false)) {
                getFragmentManager().beginTransaction()
                        .hide(this)
                        .commit();
            }
        }

        // Arguments must carry a "path" string, since new File throws NullPointerException for a
        // null path.
        argumentPath = getArguments().getString("path");
        currentPath = argumentPath;
        videoFile = new File(currentPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.omp_fragment_video_preview, container, false);
        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        topBar = (RelativeLayout)view.findViewById(R.id.relative_layout_preview_top_bar);
        bottomBar = (RelativeLayout)view.findViewById(R.id.relative_layout_preview_bottom_bar);
        videoViewGroup = (VideoViewGroup) view.findViewById(R.id.common_video_view_groups);
        // Autoplays with the simple custom controls; this fragment gets the fullscreen
        // events, which toggle fullscreen in the host.
        VideoViewGroup.VideoConfigBuilder configBuilder = new VideoViewGroup.VideoConfigBuilder(currentPath)
                .setControllerStyle(VideoControls.ControllerStyle.CustomSimple)
                .setPlayPending(true)
                .setVideoListener(this);
        // setVideoListener(this) routes fullscreen events to onEnterFullScreen and
        // onExitFullScreen, which forward them to the host.
        videoViewGroup.setConfiguration(configBuilder);

        editCutImage = (ImageView)view.findViewById(R.id.image_edit_cut);

        view.findViewById(R.id.linear_layout_cut_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoFile.exists()) {
                    return;
                }
                if (!hasEnoughSpace()) {
                    return;
                }
                openEditor();
            }
        });

        // The bottom bar acts as the upload button; each check returns early, so a missing file,
        // low space, an over-long video or a missing sign-in stops the Upload page from opening.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoFile.exists()) {
                    return;
                }
                if (!hasEnoughSpace()) {
                    return;
                }

                videoViewGroup.pause();
                if (isTooLong())
                    return;
                // When sign-in is still needed, ensureSignedIn returns false and the Upload page
                // is opened later from onActivityResult for request code 2; for code 1 the user
                // must tap again.
                if(ensureSignedIn()){
                    if(getActivity()==null){
                        return;
                    }
                    ((VideoEditorActivity)getActivity()).showPage(VideoEditorActivity.Page.Upload);
                }
            }
        });

        saveButton = view.findViewById(R.id.linear_layout_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoFile.exists()) {
                    return;
                }
                if (!hasEnoughSpace()) {
                    return;
                }
                // The save task starts only when the write-storage permission check returns true.
                if (Utils.checkWriteExternalStoragePermission(getActivity()))
                    new SaveVideoTask().execute();
            }
        });

        redoButton = view.findViewById(R.id.redo_btn);
        redoButton.setVisibility(View.GONE);
        redoButton.setOnTouchListener(redoTouchListener);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoFile.exists()) {
                    return;
                }
                redoButton.setVisibility(View.GONE);
                // Reverts the host to the argument path and reloads the player with whatever path
                // the host then reports.
                if(currentPath!=argumentPath){
                    ((VideoEditorActivity)getActivity()).setCurrentPath(argumentPath);
                    currentPath = ((VideoEditorActivity)getActivity()).getCurrentPath();
                    videoFile = new File(currentPath);
                    videoViewGroup.reload(currentPath);
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the hidden state.
        outState.putBoolean("state_fragment_is_hidden", isHidden());
    }

    /**
     * Extras are passed through to the host's Edit page unchanged; below API 18 only a toast is
     * shown and playback is not paused.
     */
    private void openEditor(Bundle... extras) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.omp_videoPreviewFragment_feature_requires_api_18_plus),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        videoViewGroup.pause();
        ((VideoEditorActivity)getActivity()).showPage(VideoEditorActivity.Page.Edit, extras);
    }

    /**
     * Compares by value with the host's path; on a change it shows redo, moves currentPath and
     * videoFile to the new path, and picks how to load by player state: with no state yet or after
     * playback has ended, it sets the path and re-registers this listener, otherwise it calls
     * reload. Controls are made visible in every case.
     */
    void reloadIfChanged(){
        if(!currentPath.equals(((VideoEditorActivity)getActivity()).getCurrentPath())){
            redoButton.setVisibility(View.VISIBLE);

            currentPath = ((VideoEditorActivity)getActivity()).getCurrentPath();
            videoFile = new File(currentPath);
            if(videoViewGroup.getCurrentState() == null){
                videoViewGroup.setVideoPath(currentPath);
                videoViewGroup.setVideoViewGroupListener(this);
            }else if(videoViewGroup.getCurrentState() == StatefulMediaPlayer.PlayerState.END){
                videoViewGroup.setVideoPath(currentPath);
                videoViewGroup.setVideoViewGroupListener(this);
                videoViewGroup.invalidate();
            }else{
                videoViewGroup.reload(currentPath);
            }
            videoViewGroup.setMediaControllerVisible(true);
        }
    }
    /**
     * Fullscreen events from the player leave or enter fullscreen; guarded because callbacks can
     * arrive after detach.
     */
    @Override
    public void onExitFullScreen() {
        if (getActivity() != null) {
            ((VideoEditorActivity)getActivity()).exitFullscreen();
        }
    }

    @Override
    public void onEnterFullScreen() {
        if (getActivity() != null) {
            ((VideoEditorActivity)getActivity()).enterFullscreen();
        }
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onResume() {
        super.onResume();
        reloadIfChanged();
    }
    @Override
    public void onHiddenChanged(boolean hide){
        super.onHiddenChanged(hide);
        // Only showing the fragment triggers the check; hiding it does nothing extra.
        if(!hide) reloadIfChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment is paused, including before the editor or sign-in
        // screens open.
        videoViewGroup.pause();
    }

    @Override
    public void refresh() {
        // Called through Refreshable to lay out the video again, for instance after the fullscreen
        // state changes.
        videoViewGroup.layoutVideo();
    }
    private View.OnTouchListener cutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                editCutImage.setImageResource(R.drawable.omp_btn_edit_cut_click);
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                editCutImage.setImageResource(R.drawable.omp_btn_edit_cut_normal);
            }
            return false;
        }
    };
    /**
     * Swaps in the pressed background on touch down and restores it on touch up; returning false
     * lets the click listener still run.
     */
    private View.OnTouchListener redoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                redoButton.setBackgroundResource(R.drawable.omp_white_border_omletblue_fill_round_background);
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                redoButton.setBackgroundResource(R.drawable.omp_white_border_round_background);
            }
            return false;
        }
    };


    /**
     * Finishes the host activity rather than popping the fragment.
     */
    public void closeScreen(){
        getActivity().finish();
    }
    /**
     * The toast is shown only while attached, but the free-space result is returned either way.
     */
    private boolean hasEnoughSpace() {
        boolean ok =  NetworkFileUtil.hasFreeSpace(videoFile, true);
        Activity a = getActivity();
        if (!ok && a != null) {
            Toast.makeText(a,
                    R.string.omp_videoPreviewFragment_out_of_space,
                    Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    /**
     * Allows 200 units beyond the maximum: with a maximum of 60000, a duration of 60150 passes and
     * 60250 opens the dialog. The dialog's button opens the editor with the current path and a
     * flag that hides its own too-long alert. Returns true so the caller stops, and false when
     * detached.
     */
    public boolean isTooLong(){
        if (getActivity() == null)
            return false;
        final long duration = MediaUtil.getVideoDuration(currentPath);
        final long maxDuration = VideoDefaults.getMaxVideoLength(getActivity());
        if(duration > maxDuration + 200){
            BitmapUtils.createVideoTooLongDialog(getActivity(),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("extraHideVideoTooLongAlert", true);
                    extras.putString("path", currentPath);
                    openEditor(extras);
                }
            }).show();
            return true;
        }
        return false;
    }
    /**
     * Returns true only when the upload may go ahead now; otherwise it starts a sign-in activity
     * and returns false. The baidu flavor uses an access-token login with request code 1 and the
     * loginCompleted flag; other flavors check the Omlib account and use request code 2.
     */
    public boolean ensureSignedIn() {
        if (!getString(R.string.omp_config_flavor).equals("baidu")) {
            if (OmlibApiManager.getInstance(getActivity()).auth().getAccount() == null) {
                startActivityForResult(new Intent(getActivity(), SigninActivity.class), 2);
                return false;
            }
        } else {
            if(loginCompleted) return true;

            startActivityForResult(new Intent(getActivity(), LoginOmletViaAccessTokenActivity.class), 1);
            return false;
        }
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 only records the login, while request code 2 goes straight to the Upload
        // page; other codes and failed results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loginCompleted = true;
        }else if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            ((VideoEditorActivity)getActivity()).showPage(VideoEditorActivity.Page.Upload);
        }
    }

    private class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.omp_saving_to_device_title),
                    getActivity().getString(R.string.omp_saving_to_device_message), false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception from the copy is reported as a failed save instead of escaping the
            // task.
            try {
                MediaUtil.saveToMovies(getActivity(), currentPath);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            if (progressDialog != null)
                progressDialog.dismiss();
            // Toasts are skipped when the fragment is no longer attached, but the dialog is still
            // dismissed and the save button re-enabled.
            if (bool && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.omp_video_preview_toast_save_succeeded, Toast.LENGTH_SHORT).show();
            }else if (getActivity() != null)
                Toast.makeText(getActivity(), R.string.omp_video_preview_toast_save_failed, Toast.LENGTH_SHORT).show();

            saveButton.setEnabled(true);
        }
    }
}
