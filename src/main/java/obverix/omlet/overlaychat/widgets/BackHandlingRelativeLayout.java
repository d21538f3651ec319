/*
 * Lets the physical back key be handled by an optional listener before normal key dispatch.
 * setBackListener stores the listener, and dispatchKeyEvent sees every key event that reaches this
 * layout. When the back key is released it asks handleBackPress, which returns the listener's
 * answer, or false when no listener is set. A true answer ends dispatch there; any other event
 * goes to RelativeLayout as usual.
 */
package obverix.omlet.overlaychat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Using this layout instead of a regular Layout in a ViewHandler allows you to intercept
 * the keyEvents coming from the physical back button.
 * */
public class BackHandlingRelativeLayout extends RelativeLayout {

    /**
     * Return true to consume the back press, so the layout's own dispatch is skipped for that
     * event.
     */
    public interface BackListener {
        boolean onBackPressed();
    }

    private BackListener backListener;

    public BackHandlingRelativeLayout(Context context) {
        super(context);
    }

    public BackHandlingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackHandlingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    private boolean handleBackPress() {
        if(backListener != null) {
            return backListener.onBackPressed();
        } else {
            return false;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only ACTION_UP calls the listener, so one press triggers it once rather than on both
        // down and up; the down event still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            handled = handleBackPress();
        }
        return !handled ? super.dispatchKeyEvent(event) : handled;
    }
}
