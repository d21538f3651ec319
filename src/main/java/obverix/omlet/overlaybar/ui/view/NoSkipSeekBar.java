/*
 * Seek bar whose thumb can only be dragged, not moved by tapping the track. The touch handler
 * records in thumbPressed whether the current gesture began inside the thumb's bounds. It swaps
 * the thumb image between a pressed and a normal drawable and passes only qualifying events to the
 * stock SeekBar handling. setThumb is overridden so the last drawable is kept for that hit test.
 */
package obverix.omlet.overlaybar.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import android.support.v4.content.res.ResourcesCompat;

import omlet.game.sdk.R;

public class NoSkipSeekBar extends SeekBar {

    /**
     * True from an ACTION_DOWN inside the thumb until the next ACTION_UP or ACTION_CANCEL; move
     * events are only passed on while it is set.
     */
    private boolean thumbPressed;
    /**
     * The last drawable given to setThumb; its bounds are the hit area for new touches.
     */
    Drawable thumbDrawable;

    public NoSkipSeekBar(Context context) {
        super(context);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the bar to its start: progress 0, the normal thumb image and a transparent track, so
     * only the thumb is drawn.
     */
    public void resetThumb(){
        this.setProgress(0);
        this.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.omp_btn_playbar_cut_time_normal, null));
        this.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // Kept because the hit test in onTouchEvent needs the current thumb; every thumb swap in
        // this class goes through here.
        this.thumbDrawable = thumb;
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    private boolean isTouchOnThumb(MotionEvent event){
        // Event coordinates are truncated to int and checked against the drawable's current
        // bounds.
        return getSeekBarThumb().getBounds().contains((int)event.getX(), (int)event.getY());
    }

    // Only a touch that starts on the thumb may move it; taps elsewhere on the bar are ignored.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar, or one with no thumb yet, falls back to plain SeekBar behaviour.
        if(!isEnabled() || getSeekBarThumb() == null)
            return super.onTouchEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isTouchOnThumb(event)){
                    thumbPressed = true;
                    setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.omp_btn_playbar_cut_time_click, null));
                }
                else {
                    // Returning false declines the gesture, so the later moves and release of a
                    // tap off the thumb are not delivered to this view.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                thumbPressed = false;
                setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.omp_btn_playbar_cut_time_normal, null));
                // The release is always passed on so the drag ends and tracking stops.
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_MOVE:
                if (!thumbPressed) {
                    // Consumes the move without moving the thumb.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                thumbPressed = false;
                setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.omp_btn_playbar_cut_time_normal, null));
                break;
        }

        return super.onTouchEvent(event);
    }
}
