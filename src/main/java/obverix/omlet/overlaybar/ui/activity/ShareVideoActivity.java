/*
 * Full-screen activity built on BaseActivity that reuses the omp_omplay_frame layout, closes when
 * its close frame is tapped, and shows the "PATH" intent extra as a toast when it is present.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import obverix.sdk.activity.BaseActivity;
import obverix.sdk.app.PageFragment;

import omlet.game.sdk.R;

public class ShareVideoActivity extends BaseActivity {
    private PageFragment pageFragment = null;
    private String videoPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageFragment = getPageFragment();
        // The title feature is removed before setContentView, as Android requires feature requests
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_omplay_frame);
        findViewById(R.id.close_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // No toast appears when the extra is absent.
        videoPath = getIntent().getStringExtra("PATH");
        if (videoPath != null) {
            Toast.makeText(this,videoPath,Toast.LENGTH_SHORT).show();
        }
    }

    public void closeActivity() {
        finish();
    }
}
