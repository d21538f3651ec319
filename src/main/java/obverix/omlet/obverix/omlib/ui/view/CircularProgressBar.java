/*
 * Draws a determinate progress ring on top of a ProgressBar. The constructor sets up three paints
 * and a 0–100 range, onMeasure asks for at least a 96dp square, and onDraw paints the track, a
 * clockwise arc from the top in proportion to progress over max, and the centred title.
 * animateProgressTo drives setProgress from a ValueAnimator, so each frame redraws through onDraw.
 * setTitle only stores the text and invalidates.
 */
package obverix.omlet.obverix.omlib.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Ring-shaped progress indicator (grey track, coloured arc for the progress) with a title such as
 * "42%" in its centre.
 */
public class CircularProgressBar extends ProgressBar {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private String title = "";

    public interface ProgressAnimationListener {
        void onAnimationStart();

        void onAnimationFinish();

        void onAnimationProgress(int progress);
    }

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so getProgress holds a real value
        // instead of spinning.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(Color.LTGRAY);
        // Copies the style and stroke width from the track so both rings line up; only the colour
        // then differs.
        arcPaint.set(trackPaint);
        arcPaint.setColor(0xff2eacd4);
        titlePaint.setColor(Color.DKGRAY);
        titlePaint.setTextSize(18 * density);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // With max 100, progress reads directly as a percentage for the arc and the title.
        setMax(100);
        setMinimumWidth((int) (96 * density));
        setMinimumHeight((int) (96 * density));
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void animateProgressTo(int start, int end, int duration, final ProgressAnimationListener listener) {
        // Each animated integer goes through setProgress, which triggers a redraw, and then to the
        // optional listener.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (Integer) animation.getAnimatedValue();
                setProgress(progress);
                if (listener != null) listener.onAnimationProgress(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationFinish();
            }
        });
        animator.start();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the minimum size as the wanted size, letting an exact or at-most spec from the
        // parent override it.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting by a full stroke width keeps it inside
        // the view; a non-square view draws an ellipse.
        float inset = trackPaint.getStrokeWidth();
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, trackPaint);
        // -90 degrees is the top; progress 25 of 100 sweeps 90 degrees clockwise to the three
        // o'clock position.
        canvas.drawArc(ring, -90, 360f * getProgress() / getMax(), false, arcPaint);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the ring.
        float y = ring.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2;
        canvas.drawText(title, ring.centerX(), y, titlePaint);
    }
}
