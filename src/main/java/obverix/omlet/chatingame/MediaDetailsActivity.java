/*
 * Full-screen host activity that shows a video-details or post-detail fragment, chosen by the
 * show_screen extra, which holds a ScreenType name, with arguments taken from the bundle extra.
 * Fragments can call enterFullScreen and exitFullScreen to stretch the content frame to the
 * display size and back. While full screen, Back is handed to the fragment if it implements
 * BackHandler; otherwise Back closes the activity.
 */
package obverix.omlet.chatingame;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import obverix.omlet.postactions.PostDetailFragment;
import obverix.omlet.postactions.VideoDetailsFragment;

import omlet.game.sdk.R;

public class MediaDetailsActivity extends Activity {
    public enum ScreenType {
        VIDEODETAILS,
        SCREENSHOT_DETAILS
    }

    private FragmentManager fragmentManager = null;
    private final String contentTag = "content";
    private RelativeLayout contentFrame;
    /**
     * Captured once in onCreate so exitFullScreen can put the frame back exactly as the layout
     * defined it.
     */
    private ViewGroup.LayoutParams originalLayoutParams;
    private boolean fullScreen = false;

    public interface BackHandler{
        void handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omo_activity_media_details);
        contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
        originalLayoutParams = contentFrame.getLayoutParams();

        Intent srcIntent = getIntent();
        // Both extras are required and the activity just finishes if either is missing; valueOf
        // throws IllegalArgumentException for a name that is not a ScreenType constant.
        if (srcIntent.hasExtra("show_screen") && srcIntent.hasExtra("bundle")) {
            ScreenType screenType = ScreenType.valueOf(srcIntent.getStringExtra("show_screen"));
            showScreen(screenType, srcIntent.getBundleExtra("bundle"));
        }else{
            closeActivity();
        }
    }

    public void closeActivity(){
        finish();
    }
    
    public void showScreen(ScreenType screenType, Bundle params) {
        Fragment fragment = null;
        switch (screenType) {
            case VIDEODETAILS: {
                fragment = new VideoDetailsFragment();
                break;
            }
            case SCREENSHOT_DETAILS: {
                fragment = new PostDetailFragment();
                break;
            }
        }
        if (fragment != null) {
            if (params != null) {
                // Marks the arguments as coming from the in-game chat by changing the caller's
                // Bundle in place; with null params the fragment gets no arguments and no flag.
                params.putBoolean("extraFromGameChat", true);
                fragment.setArguments(params);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adding the fragment under contentTag lets onBackPressed find the current one by that
            // tag.
            transaction.replace(contentFrame.getId(), fragment, contentTag);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreen && fragmentManager.findFragmentByTag(contentTag) instanceof BackHandler) {
            ((BackHandler) fragmentManager.findFragmentByTag(contentTag)).handleBack();
        } else {
            closeActivity();
        }
    }

    public void enterFullScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The frame takes the display metrics' pixel size, e.g. 1920 by 1080, and is centered in
        // its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        contentFrame.setLayoutParams(params);
        fullScreen = true;
    }

    public void exitFullScreen() {
        contentFrame.setLayoutParams(originalLayoutParams);
        fullScreen = false;
    }
}
