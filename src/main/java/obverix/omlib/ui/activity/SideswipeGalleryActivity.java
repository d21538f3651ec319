/*
 * Shows a full-screen image gallery. On first creation it hosts a GalleryPagerFragment built from
 * the launching intent's extras, and a one-shot timer task hides the system bars after 2.5
 * seconds. Taps reported by the fragment through onTapImage cancel that pending task and flip the
 * bars between shown and hidden, with systemUiVisible recording the current state. launchGallery
 * is the entry point that packs the image hashes and ids into the intent.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import obverix.omlib.ui.fragment.GalleryPagerFragment;

import omlet.game.sdk.R;

public class SideswipeGalleryActivity extends Activity implements GalleryPagerFragment.InteractionListener {

    /**
     * One Timer per activity; its thread runs DimmerTask and is cancelled in onDestroy, after
     * which it can schedule nothing more.
     */
    final Timer timer = new Timer();
    /**
     * Set to null once a tap has cancelled it, so later taps skip the cancel.
     */
    TimerTask dimmerTask;
    /**
     * Starts true because the bars are shown when the screen opens; toggleSystemUi reads it to
     * pick the next state.
     */
    boolean systemUiVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lays content out behind the status bar from the start, so hiding and showing the bars
        // later does not move the content.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        getActionBar().hide();

        setContentView(R.layout.oml_activity_fragment_frame);

        // Runs only on first creation. After recreation the fragment manager restores the
        // fragment, and no dimmer is scheduled.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            GalleryPagerFragment f = new GalleryPagerFragment();
            f.setArguments(getIntent().getExtras());
            fragmentTransaction.replace(R.id.activity_root, f).commit();

            // Hides the bars 2500 ms after opening, unless a tap cancels it first.
            dimmerTask = new DimmerTask();
            timer.schedule(dimmerTask, 2500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the screen.
        timer.cancel();
    }

    @Override
    public void onTapImage() {
        // A tap before the timer fires cancels the automatic hide, so the hide cannot undo the
        // user's choice.
        if (dimmerTask != null) {
            dimmerTask.cancel();
            dimmerTask = null;
        }
        toggleSystemUi();
    }

    void toggleSystemUi() {
        if (systemUiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    void showSystemUi() {
        systemUiVisible = true;
        // Before Jelly Bean the window's fullscreen flag is used; setFlags with value 0 and that
        // mask clears only that flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    void hideSystemUi() {
        systemUiVisible = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // LOW_PROFILE dims the bars rather than removing them, and the layout flag is kept so
            // content stays in place.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public static void launchGallery(Activity activity, byte[] thumbnailHash, byte[] fullsizeHash, long feedId, long objId) {
        Intent intent = new Intent(activity, SideswipeGalleryActivity.class);

        intent.putExtra("objid", objId);
        intent.putExtra("feedId", feedId);
        intent.putExtra("thumbnailHash", thumbnailHash);
        intent.putExtra("fullsizeHash", fullsizeHash);
        activity.startActivity(intent);
        // Zero animation ids turn off the opening transition.
        activity.overridePendingTransition(0, 0);
    }

    class DimmerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask.run executes on the timer's background thread, and window changes must be
            // made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSystemUi();
                }
            });
        }
    };


}
