/*
 * The thumbs exist only after the first size change: onSizeChanged builds both of them, and
 * placeThumbs maps the stored indices to x positions through tickX, so indices set earlier take
 * effect then. While dragging, the thumbs follow the finger freely but are clamped so they never
 * cross, and nearestIndex turns their positions back into indices. On release, placeThumbs snaps
 * them to ticks. setTickCount, setThumbIndices and the drag clamp keep 0 ≤ leftIndex ≤ rightIndex
 * ≤ tickCount-1.
 */
package obverix.omlet.obverix.omlib.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import omlet.game.sdk.R;

/**
 * A bar of evenly spaced ticks with two thumbs that pick a range of tick indices (the trim range
 * of the video editor). Thumbs snap to ticks; the listener hears each change of either index.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChanged(RangeBar rangeBar, int leftIndex, int rightIndex);
    }

    private static final float BAR_HEIGHT_DP = 4;
    private static final float VIEW_HEIGHT_DP = 48;

    /**
     * Starts with two ticks and the thumbs at both ends; the count never goes below 2, so tickX
     * never divides by zero.
     */
    private int tickCount = 2;
    private int leftIndex = 0;
    private int rightIndex = 1;
    private SwitchThumb leftThumb;
    private SwitchThumb rightThumb;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setColor(0xff888888);
        barPaint.setStrokeWidth(BAR_HEIGHT_DP * density);
        rangePaint.setColor(0xff33b5e5);
        rangePaint.setStrokeWidth(BAR_HEIGHT_DP * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the number of ticks (at least 2); the thumbs go to both ends.
     */
    public void setTickCount(int tickCount) {
        // Resets both indices without notifying the listener, unlike setThumbIndices.
        this.tickCount = Math.max(2, tickCount);
        leftIndex = 0;
        rightIndex = this.tickCount - 1;
        placeThumbs();
        invalidate();
    }

    public void setThumbIndices(int left, int right) {
        // Out-of-range or crossed indices are ignored silently; equal indices are allowed.
        if (left < 0 || right >= tickCount || left > right) return;
        boolean changed = left != leftIndex || right != rightIndex;
        leftIndex = left;
        rightIndex = right;
        placeThumbs();
        invalidate();
        // The listener fires only when an index actually changed, and only after the thumbs are
        // placed.
        if (changed && listener != null) listener.onIndexChanged(this, leftIndex, rightIndex);
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (VIEW_HEIGHT_DP * getResources().getDisplayMetrics().density);
        // Takes whatever width the parent offers and asks for a fixed 48dp height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumbs are recreated on every size change from half the new height, then
        // repositioned for the new width.
        leftThumb = new SwitchThumb(getContext(), h / 2f, -1, -1, -1,
                R.drawable.omp_rangebar_thumb_normal, R.drawable.omp_rangebar_thumb_pressed);
        rightThumb = new SwitchThumb(getContext(), h / 2f, -1, -1, -1,
                R.drawable.omp_rangebar_thumb_normal, R.drawable.omp_rangebar_thumb_pressed);
        placeThumbs();
    }

    private float margin() {
        // Leaves half a thumb's width on each side so the end thumbs stay fully inside the view;
        // the margin is 0 until the thumbs exist.
        return leftThumb == null ? 0 : leftThumb.getHalfNormalWidth();
    }

    private float tickX(int index) {
        float usable = getWidth() - 2 * margin();
        // Example: width 500, margin 20, 6 ticks: the usable width is 460, so index 2 sits at 20 +
        // 460·2/5 = 204.
        return margin() + usable * index / (tickCount - 1);
    }

    private int nearestIndex(float x) {
        float usable = getWidth() - 2 * margin();
        // Guards against division by zero before layout, or when the margins fill the whole width.
        if (usable <= 0) return 0;
        // Inverse of tickX, rounded to the closest tick and clamped. With the numbers above, x 204
        // gives 184·5/460 = 2, and x 230 gives 2.28, which rounds to 2.
        int index = Math.round((x - margin()) * (tickCount - 1) / usable);
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private void placeThumbs() {
        if (leftThumb == null) return;
        leftThumb.setX(tickX(leftIndex));
        rightThumb.setX(tickX(rightIndex));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (leftThumb == null) return;
        float y = getHeight() / 2f;
        canvas.drawLine(tickX(0), y, tickX(tickCount - 1), y, barPaint);
        canvas.drawLine(leftThumb.getX(), y, rightThumb.getX(), y, rangePaint);
        leftThumb.draw(canvas);
        rightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || leftThumb == null) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When both thumbs are under the finger, the one nearer to the touch is taken.
                if (leftThumb.isTouching(x, event.getY()) && (!rightThumb.isTouching(x, event.getY())
                        || Math.abs(x - leftThumb.getX()) <= Math.abs(x - rightThumb.getX()))) {
                    leftThumb.press();
                } else if (rightThumb.isTouching(x, event.getY())) {
                    rightThumb.press();
                } else {
                    return false;
                }
                // Stops a scrolling parent from taking over the gesture once a thumb is grabbed.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (leftThumb.isPressed()) {
                    // The left thumb stays between the first tick and the right thumb, so the two
                    // can meet but never cross; the right thumb is clamped the same way from the
                    // other side.
                    leftThumb.setX(Math.max(tickX(0), Math.min(x, rightThumb.getX())));
                } else if (rightThumb.isPressed()) {
                    rightThumb.setX(Math.min(tickX(tickCount - 1), Math.max(x, leftThumb.getX())));
                }
                int left = nearestIndex(leftThumb.getX());
                int right = nearestIndex(rightThumb.getX());
                // Indices follow the nearest tick while the thumb itself moves freely, and the
                // listener hears only changes of index.
                if (left != leftIndex || right != rightIndex) {
                    leftIndex = left;
                    rightIndex = right;
                    if (listener != null) listener.onIndexChanged(this, leftIndex, rightIndex);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                leftThumb.release();
                rightThumb.release();
                // Snaps the released thumbs from their free positions to the ticks of the current
                // indices.
                placeThumbs();
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers going down or up, are not handled.
        return false;
    }
}
