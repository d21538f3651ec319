/*
 * Shows its drawable through a matrix built from two parts: base fits the picture centred in the
 * view, and zoom holds the user's pinch and drag. fit recomputes base when the drawable or the
 * size changes, the gesture listeners change zoom and scale, and apply composes base then zoom
 * into the image matrix. Setting a new drawable resets zoom.
 */
package obverix.omlib.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-size picture that fits the view and can be pinched to zoom (1x to 4x) and dragged
 * while zoomed; a double tap returns to the fitted size.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    /**
     * The total zoom factor, kept in step with zoom's scale and held between 1 and MAX_ZOOM.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the product first and derives this step from it; e.g. at scale 3.5 a
                // gesture factor of 1.5 would give 5.25, so the step is 4 / 3.5 ≈ 1.14 and scale
                // ends at 4.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                scale = 1f;
                zoom.reset();
                apply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call setImageDrawable before this class's field initialisers
        // have run, so zoom is still null then.
        if (zoom == null) {
            return;
        }
        scale = 1f;
        zoom.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, stops parent views from intercepting the touch stream, so drags pan the
        // picture; at 1x the parents may take it.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }

    private void fit() {
        Drawable d = getDrawable();
        // Waits until there is a drawable with a known width and the view has a size;
        // onSizeChanged calls fit again later.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    private void apply() {
        Matrix m = new Matrix(base);
        m.postConcat(zoom);
        setImageMatrix(m);
    }
}
