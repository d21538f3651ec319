/*
 * Full-screen activity that shows a ScreenshotPreviewFragment for one screenshot path and, in
 * Upload mode, hands that path to MediaUploadActivity. On first creation the path comes from the
 * intent; after recreation it comes from saved state, and onSaveInstanceState writes it back. A
 * successful upload result clears the path and finishes, and every call to finish also clears the
 * stored video recovery data.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlet.postactions.Refreshable;
import obverix.omlet.postactions.ScreenshotPreviewFragment;
import obverix.omlet.postactions.VideoUploadFragment;

import omlet.game.sdk.R;

/**
 * Shows a screenshot preview and starts its upload.
 *
 */
public class ScreenshotEditActivity extends Activity {
    /**
     * Preview puts a fragment in the editor container; Upload starts another activity and adds no
     * fragment.
     */
    public enum EditorMode {
        Preview,
        Upload
    }

    RelativeLayout editorContainer;
    RelativeLayout closeButton;

    FragmentManager fragmentManager = null;
    private final String editorContentTag = "editor_content";
    ViewGroup.LayoutParams editorLayoutParams;

    ScreenshotPreviewFragment previewFragment;

    String screenshotPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_activity_screenshot_edit);

        closeButton = (RelativeLayout) findViewById(R.id.relative_layout_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editorContainer = (RelativeLayout) findViewById(R.id.relative_layout_video_editor_overlay_container);
        editorLayoutParams = editorContainer.getLayoutParams();

        // The preview is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            showMode(EditorMode.Preview);
            screenshotPath = getIntent().getStringExtra("extra_screenshot_path");
        } else {
            screenshotPath = savedInstanceState.getString("state_screenshot_path");
        }

        // A missing path only shows a toast; the activity stays open.
        if (screenshotPath == null) {
            Toast.makeText(this, getString(R.string.omp_screenshot_could_not_be_found), Toast.LENGTH_SHORT).show();
        }
    }

    public void showMode(EditorMode mode) {
        Fragment f = null;

        switch (mode) {
            case Preview:
                // The preview fragment is created lazily and then reused.
                if (previewFragment == null) {
                    previewFragment = new ScreenshotPreviewFragment();
                }
                f = previewFragment;
                break;
            case Upload:
                // The package id is renamed to "package_id" for the upload screen; request code 1
                // is what onActivityResult matches.
                Intent newIntent = new Intent(this, MediaUploadActivity.class);
                if (getIntent().hasExtra("extra_package_id")) {
                    newIntent.putExtra("package_id",
                            getIntent().getStringExtra("extra_package_id"));
                }
                newIntent.putExtra("path", getScreenshotPath());
                newIntent.putExtra("type", VideoUploadFragment.SCREENSHOT_MIME_TYPE);
                startActivityForResult(newIntent, 1);
                break;
            default:
                break;
        }

        if (f != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (f instanceof VideoUploadFragment) {
                Fragment previousFragment = fragmentManager.findFragmentById(editorContainer.getId());
                transaction.hide(previousFragment);
                transaction.add(editorContainer.getId(), f);
                transaction.addToBackStack(null);
            } else {
                // The preview is tagged with editorContentTag so onBackPressed can find it.
                transaction.replace(editorContainer.getId(), f, editorContentTag);
            }
            transaction.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish means every exit path, including the close button and a successful
        // upload, clears the recovery data.
        AppPrefs.clearVideoRecoverData(this);
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            // The tagged fragment is refreshed before the pop if it implements Refreshable.
            if (fragmentManager.findFragmentByTag(editorContentTag) instanceof Refreshable) {
                ((Refreshable) fragmentManager.findFragmentByTag(editorContentTag)).refresh();
            }
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 1 clears the path and closes; a cancelled upload leaves
        // the preview open.
        if (requestCode == 1) { //Upload Activity result
            if (resultCode == RESULT_OK) {
                setScreenshotPath(null);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getScreenshotPath() {
        return screenshotPath;
    }

    public void setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the path across recreation, so it is null after a successful upload.
        outState.putString("state_screenshot_path", screenshotPath);
    }
}
