package obverix.omlib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that drops layout requests, so loading an image into it never relayouts its parents.
 * Its size comes only from the parent's pass.
 */
public class FixedSizeImageView extends ImageView {
    public FixedSizeImageView(Context context) {
        super(context);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Layout requests are ignored, so the view keeps the size it was given.
     * */
    @Override
    public void requestLayout() {

    }
}
