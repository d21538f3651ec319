/*
 * Shows the screenshot whose path the hosting ScreenshotEditActivity holds, and offers upload,
 * save to pictures and redo. onCreate takes the API manager, onCreateView binds the views and
 * their listeners, and onActivityCreated reads the path from the activity and decodes the image.
 * The host must be a ScreenshotEditActivity, because the path is read and set through casts to it.
 * Upload first passes ensureSignedIn. In the default flavor this checks the account. In the other
 * flavor it relies on a flag set by the access-token login result, which is kept only in this
 * instance.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.media.task.MediaUtil;
import obverix.omlet.overlaybar.ui.activity.LoginOmletViaAccessTokenActivity;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.util.Utils;

import omlet.game.sdk.R;

public class ScreenshotPreviewFragment extends Fragment {
    RelativeLayout topBar;
    RelativeLayout bottomBar;
    ViewGroup saveButton;
    View redoButton;
    ImageView previewImage;

    /**
     * Both paths stay null until onActivityCreated copies the activity's path into them.
     * currentPath is the one shown and saved.
     */
    private String originalPath;
    private String currentPath;

    /**
     * Set only by onActivityResult, for request code 1 with RESULT_OK. It is not written to the
     * saved state, so a recreated fragment asks for login again.
     */
    private boolean signedInForBaidu = false;
    private OmlibApiManager api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = OmlibApiManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.omp_fragment_screenshot_preview, container, false);
        topBar = (RelativeLayout)rootView.findViewById(R.id.relative_layout_preview_top_bar);
        bottomBar = (RelativeLayout)rootView.findViewById(R.id.relative_layout_preview_bottom_bar);
        previewImage = (ImageView)rootView.findViewById(R.id.screenshot_preview_image);

        // The whole bottom bar acts as the upload button.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this is false, ensureSignedIn has already opened a login screen, so the tap
                // ends here and the user taps again after signing in.
                if (ensureSignedIn() == true) {
                    if (getActivity() == null)
                        return;

                    ((ScreenshotEditActivity)getActivity()).showMode(ScreenshotEditActivity.EditorMode.Upload);
                }
            }
        });

        saveButton = (ViewGroup)rootView.findViewById(R.id.linear_layout_save_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without write permission the save is skipped. Whether permission is requested is
                // left to Utils.
                if (Utils.checkWriteExternalStoragePermission(getActivity()) == false)
                    return;

                try {
                    // Any exception here, including one from a null currentPath before
                    // onActivityCreated, shows the failed toast instead.
                    MediaUtil.saveToPictures(getActivity(), currentPath);
                    Toast.makeText(getActivity(), R.string.omp_toast_save_succeeded, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.omp_toast_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        redoButton = rootView.findViewById(R.id.redo_btn);
        redoButton.setVisibility(View.GONE);
        // The touch listener only swaps the background, and the click listener below does the
        // work.
        redoButton.setOnTouchListener(redoTouchListener);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redoButton.setVisibility(View.GONE);

                // When the shown path differs from the original, the activity's path is reset
                // first. currentPath is then read back from the activity so both agree, and the
                // image is decoded again.
                if (currentPath != originalPath) {
                    ((ScreenshotEditActivity)getActivity()).setScreenshotPath(originalPath);
                    currentPath = ((ScreenshotEditActivity)getActivity()).getScreenshotPath();
                    previewImage.setImageBitmap(BitmapFactory.decodeFile(currentPath));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run, so previewImage exists here. A host of another class
        // throws ClassCastException.
        originalPath = ((ScreenshotEditActivity)getActivity()).getScreenshotPath();
        currentPath = originalPath;
        // decodeFile yields null for a file it cannot read, and that leaves the preview empty.
        previewImage.setImageBitmap(BitmapFactory.decodeFile(currentPath));
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private View.OnTouchListener redoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Pressed
                redoButton.setBackgroundResource(R.drawable.omp_white_border_omletblue_fill_round_background);
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                // Released
                redoButton.setBackgroundResource(R.drawable.omp_white_border_round_background);
            }
            // Returning false leaves the event unconsumed, so the click listener still gets the
            // tap.
            return false;
        }
    };

    /**
     * Helper method to make sure that the user is signed-in before allowing them to use certain features, e.g. uploading a screenshot.
     * @return false if not signed in yet and needs to login, otherwise true
     */
    public boolean ensureSignedIn() {
        // The flavor string from resources picks the sign-in path.
        if(!getString(R.string.omp_config_flavor).equals("baidu")){
            if (api.auth().getAccount() == null) { // User is not signed in - need to sign in first
                // The sign-in activity is started without waiting for a result, so the next tap
                // checks the account again.
                Intent authIntent = new Intent(getActivity(), SigninActivity.class);
                getActivity().startActivity(authIntent);
                return false;
            } else {
                return true;
            }
        } else {
            if (signedInForBaidu) {
                return true;
            } else {
                // show the access-token sign-in activity
                Intent intent = new Intent(getActivity(), LoginOmletViaAccessTokenActivity.class);
                // Request code 1 is the one onActivityResult checks. The method still returns
                // false, so the current tap never proceeds.
                startActivityForResult(intent, 1); // wait for the result
            }
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the flag unchanged, so the next tap opens the
        // login again.
        if(requestCode == 1){
            // sign-in activity has returned, check whether the sign-in succeeded
            switch (resultCode) {
                case Activity.RESULT_OK:
                    signedInForBaidu = true;
                    break;
            }
        }
    }
}
