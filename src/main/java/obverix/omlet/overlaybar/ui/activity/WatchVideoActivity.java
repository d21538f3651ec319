/*
 * Plays a video in full screen with a zooming media controller. onCreate reads the blob link and
 * the optional HLS link from the intent and sets up the view. Each onStart asks the API manager to
 * run WatchVideoApiRunnable, which starts VideoLinkLoader. The loader then drives the loading
 * dialog and playback through this activity's package-visible fields and methods.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import obverix.omlet.overlaybar.ui.view.video.ZoomMediaController;
import obverix.omlib.api.OmlibApiManager;
import obverix.sdk.activity.ActivityHelper;
import obverix.sdk.activity.BaseActivity;

import omlet.game.sdk.R;

public class WatchVideoActivity extends BaseActivity {
    private ActivityHelper helper = null;

    /**
     * These fields are written and read by VideoLinkLoader; resolvedLink is the link actually
     * played.
     */
    String blobLink;
    String resolvedLink;
    String hlsLink;

    VideoView videoView;
    ZoomMediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = getHelper();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omp_activity_watch_video);

        // Get the Intent that started this activity and extract the blob
        // link for the video to watch
        Intent intent = getIntent();
        blobLink = intent.getStringExtra("BLOB_LINK");
        // A missing blob link shows an error toast and asks the activity to finish.
        if (blobLink == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.omp_watchVideoActivity_invalid_video), Toast.LENGTH_SHORT).show();
            closeActivity();
        }
        hlsLink = intent.getStringExtra("HLS_LINK");

        videoView = (VideoView) findViewById(R.id.video);
        mediaController = new ZoomMediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setKeepScreenOn(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        OmlibApiManager.getInstance(this).run(new WatchVideoApiRunnable(this));
    }

    public void closeActivity() {
        this.finish();
    }

    private ProgressDialog loadingDialog;

    /**
     * Any dialog still open is dismissed first, so repeated starts never stack dialogs; the new
     * one is indeterminate and cannot be cancelled by the user.
     */
    public void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.omp_watchVideoActivity_loading_video),
                getString(R.string.omp_watchVideoActivity_please_wait),
                true,
                false);
    }

    public void hideLoadingDialog() {
        loadingDialog.cancel();
    }
}
