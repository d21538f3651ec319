/*
 * Full-screen activity that hosts VideoUploadFragment and passes the launch intent's extras to it
 * as arguments. It finishes when the fragment reports cancel or completion, or when the close
 * button is tapped. Where the fragment goes depends on the flavor string: for "baidu" it replaces
 * the overlay container, and otherwise upload_root is emptied and the fragment fills it.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import obverix.omlet.postactions.VideoUploadFragment;

import omlet.game.sdk.R;

public class MediaUploadActivity extends Activity implements VideoUploadFragment.InteractionListener {
    View mCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omp_activity_video_editor);

        mCloseButton = findViewById(R.id.relative_layout_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpload();
            }
        });

        // Outside the baidu flavor, the views placed in upload_root by the layout are removed so
        // that only the fragment occupies it. This runs on every creation, including recreation.
        if (!getString(R.string.omp_config_flavor).equals("baidu")) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.upload_root);
            parent.removeAllViews();
        }


        // The fragment is created only without saved state, because a restored fragment manager
        // already holds it.
        if (savedInstanceState == null) {
            VideoUploadFragment videoEditorFragment = new VideoUploadFragment();
            Bundle args = new Bundle(getIntent().getExtras());
            videoEditorFragment.setArguments(args);
            FragmentTransaction f = getFragmentManager().beginTransaction();
            if (getString(R.string.omp_config_flavor).equals("baidu")) {
                f.replace(R.id.relative_layout_video_editor_overlay_container, videoEditorFragment).commit();
            } else {
                f.replace(R.id.upload_root, videoEditorFragment).commit();
            }
        }
    }

    /**
     * The close button yields RESULT_CANCELED. Both fragment callbacks below yield RESULT_OK,
     * including the fragment's own cancel.
     */
    void cancelUpload() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onUploadCancelled() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onUploadCompleted() {
        setResult(RESULT_OK);
        finish();
    }
}
