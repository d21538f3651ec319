/*
 * Extends the stock MediaController with a button that toggles between fit-to-container and
 * full-screen modes. The button is created when setAnchorView attaches the controller. Clicks, and
 * the back key in full screen, are passed to the ZoomRequestListener, and setVideoState, called
 * with the new mode, swaps the button's icon. The remaining VideoControls methods are empty.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import omlet.game.sdk.R;

public class ZoomMediaController extends MediaController implements VideoControls {

    /**
     * Null until setVideoState is first called, so getVideoState returns null and the back key
     * gets default handling until then.
     */
    ZoomMode zoomState;
    /**
     * While null, zoom clicks do nothing and the back key is not intercepted.
     */
    private ZoomRequestListener zoomListener;
    Context context;
    private ImageButton zoomButton;

    public ZoomMediaController(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public void setAnchorView(View view) {
        // The superclass call comes first so that the controller's children, searched below, exist
        // before the button is added.
        super.setAnchorView(view);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Starts with the zoom-out icon whatever zoomState holds; setVideoState replaces it.
        zoomButton = new ImageButton(context);
        zoomButton.setBackground(null);
        zoomButton.setImageResource(R.drawable.omp_btn_playbar_zoomout);
        zoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(zoomListener != null)zoomListener.onZoomRequested();
            }
        });
        // Set when the button lands in the inner row; otherwise the button is overlaid on the
        // controller itself.
        boolean inflated = false;

        // Put the zoom button into the controller's first inner row if the layout has one
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) childView;
                if (linearLayout.getChildCount() > 0 && linearLayout.getChildAt(0) instanceof LinearLayout) {
                    ((LinearLayout) linearLayout.getChildAt(0)).addView(zoomButton, frameParams);
                    inflated = true;
                }
                // The search stops at the first LinearLayout child even when that child's first
                // child is not a LinearLayout, which then leads to the fallback below.
                break;
            }
        }
        if(!inflated){
            // MediaController is a FrameLayout, so this gravity pins the button to its top-right
            // corner.
            frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
            addView(zoomButton, frameParams);
        }
    }

    @Override
    public void setMediaPlayer(VideoPlayer player) {
        super.setMediaPlayer(player);
    }

    /**
     * These VideoControls hooks have no effect in this controller; the base MediaController keeps
     * its own seek bar and progress.
     */
    @Override
    public void enableSeekBar() {

    }

    @Override
    public void disableSeekBar() {

    }

    @Override
    public void resetProgress() {

    }

    @Override
    public void setVolumeLevel(int level) {

    }

    @Override
    public void setLikeCount(long count) {

    }

    @Override
    public void setYouLiked(boolean youLiked) {

    }

    @Override
    public void setMediaTitle(String title) {

    }

    @Override
    public void setVideoState(ZoomMode state) {
        this.zoomState = state;
        if(zoomButton != null) {
            // The icon changes only if setAnchorView has already created the button; otherwise
            // only the mode is stored.
            switch (zoomState) {
                case FitToContainer:
                    zoomButton.setImageResource(R.drawable.omp_btn_playbar_zoomout);
                    break;
                case FullScreen:
                    zoomButton.setImageResource(R.drawable.omp_btn_playbar_zoomin);
                    break;
            }
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In full screen, back asks the listener to change zoom and consumes the event. The key
        // action is not checked, so a press and its release each call the listener. In other
        // modes, or with no listener, default handling applies.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.zoomState == ZoomMode.FullScreen){
            if(zoomListener != null){
                zoomListener.onZoomRequested();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public ZoomMode getVideoState() {
        return zoomState;
    }

    @Override
    public void setOnRequestChangeVideoZoomlistener(ZoomRequestListener listener) {
        zoomListener = listener;

    }

}
