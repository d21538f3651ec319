/*
 * Hosts a full-screen video editor that swaps fragments in one overlay container. A preview page
 * is shown first, an edit page is stacked over it on the back stack, and the upload step hands the
 * current path to MediaUploadActivity and closes this screen. currentPath follows the latest
 * edited file while originalPath keeps the launch file, and both survive recreation through the
 * saved state. On first launch the original path is stored in AppPrefs, so deleteTempFiles can
 * clear the folder's other files when the user closes or backs out.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import obverix.omlet.overlaybar.util.NetworkFileUtil;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlet.postactions.VideoUploadFragment;
import obverix.omlet.postactions.Refreshable;
import obverix.omlet.postactions.VideoEditFragment;
import obverix.omlet.postactions.VideoPreviewFragment;

import omlet.game.sdk.R;

public class VideoEditorActivity extends Activity {
    /**
     * Tag given to replaced pages; onBackPressed uses it to find a Refreshable page.
     */
    private final String contentTag = "editor_content";

    FragmentManager fragmentManager = null;
    RelativeLayout editorOverlayContainer;
    RelativeLayout closeButtonLayout;
    /**
     * Saved at creation so exitFullscreen can restore the container's layout after
     * enterFullscreen.
     */
    ViewGroup.LayoutParams originalLayoutParams;

    /**
     * Kept so that returning to Preview reuses one fragment and its first arguments instead of
     * building a new one.
     */
    VideoPreviewFragment previewFragment;

    /**
     * Path of the file the pages work on; edit steps can change it through setCurrentPath.
     */
    String currentPath = null;
    String originalPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = this.getFragmentManager();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_activity_video_editor);

        closeButtonLayout = (RelativeLayout) findViewById(R.id.relative_layout_close_button);
        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(VideoEditorActivity.this, R.string.omp_videoEditorActivity_close, Toast.LENGTH_LONG).show();
                deleteTempFiles();
                VideoEditorActivity.this.finish();
            }
        });

        editorOverlayContainer = (RelativeLayout) findViewById(R.id.relative_layout_video_editor_overlay_container);
        originalLayoutParams = editorOverlayContainer.getLayoutParams();

        // Only a fresh start reads the intent and shows Preview; after recreation the fragment
        // manager restores the pages and only the paths are read back.
        if (savedInstanceState == null) {
            originalPath = this.getIntent().getStringExtra("extra_video_path");
            currentPath = originalPath;
            showPage(Page.Preview);
            // Remember the original video path for later cleanup
            AppPrefs.setVideoPathToRecover(VideoEditorActivity.this, originalPath);
        } else {
            originalPath = savedInstanceState.getString("original");
            currentPath = savedInstanceState.getString("current");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("original", originalPath);
        outState.putString("current", currentPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Delete the files in the video's folder, keeping the remembered original video.
    public void deleteTempFiles() {

        // Requires originalPath to be set; every file in its parent folder is deleted except the
        // path stored in AppPrefs.
        File folder = new File(originalPath).getParentFile();
        String pathToRecover = AppPrefs.getVideoPathToRecover(VideoEditorActivity.this);
        NetworkFileUtil.deleteExcept(folder, new String[]{pathToRecover});
    }

    public enum Page {Preview, Edit, Upload}

    /**
     * Displays a page on the editor.
     */
    public void showPage(Page page, Bundle... args) {
        Fragment fragment = null;

        switch (page) {
            case Preview:
                if (previewFragment == null) {
                    previewFragment = new VideoPreviewFragment();
                    Bundle previewArgs = new Bundle();
                    previewArgs.putString("path", currentPath);
                    previewFragment.setArguments(previewArgs);
                }
                fragment = previewFragment;
                break;
            case Edit:
                fragment = new VideoEditFragment();
                // A caller-supplied bundle is used as is; only when none is given does the page
                // receive the current path.
                Bundle editArgs = (args.length > 0) ? args[0] : new Bundle();
                if (args.length == 0) {
                    editArgs.putString("path", currentPath);
                }
                fragment.setArguments(editArgs);
                break;
            case Upload:
				Intent intent = new Intent(this, MediaUploadActivity.class);
                // The package id is forwarded under a different key for the upload screen.
                if(getIntent().hasExtra("extra_package_id")) {
                    intent.putExtra("package_id", getIntent().getStringExtra("extra_package_id"));
				}
				intent.putExtra("path",  getCurrentPath());
                intent.putExtra("type", VideoUploadFragment.CLIP_MIME_TYPE);
				startActivity(intent);
				// Upload ends this activity; fragment stays null, so no transaction follows.
				finish();
                break;
        }

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Edit is added over the hidden current page and pushed on the back stack, so Back
            // pops it and reveals that page again; other pages replace the content outright.
            if (fragment instanceof VideoEditFragment) {
                transaction.hide(fragmentManager.findFragmentById(editorOverlayContainer.getId()));
                transaction.add(editorOverlayContainer.getId(), fragment);
                transaction.addToBackStack(null);
            } else {
                transaction.replace(editorOverlayContainer.getId(), fragment, contentTag);
            }

            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked, Back leaves the editor and cleans up like the close button;
        // otherwise the tagged page is refreshed, if it is Refreshable, before the pop reveals it.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            deleteTempFiles();
            this.finish();
        } else {
            if (fragmentManager.findFragmentByTag(contentTag) instanceof Refreshable) {
                ((Refreshable) fragmentManager.findFragmentByTag(contentTag)).refresh();
            }
            fragmentManager.popBackStack();
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes the container to the display's full pixel width and height and centers it; the
        // close button stays hidden until exitFullscreen.
        RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        // -1 is the value of RelativeLayout.TRUE, which turns the centering rule on.
        fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        editorOverlayContainer.setLayoutParams(fullscreenParams);
        closeButtonLayout.setVisibility(View.GONE);
    }

    public void exitFullscreen() {
        editorOverlayContainer.setLayoutParams(originalLayoutParams);
        closeButtonLayout.setVisibility(View.VISIBLE);
    }
}
