/*
 * Builds a ShapeDrawable filled with one colour and draws a centred string over it. The builder is
 * one object seen through two interfaces: beginConfig and endConfig just return it, so the width,
 * height, text colour and font set between them apply to the buildRound or buildRect that follows,
 * which passes the builder to the private constructor. The text is sized at draw time from the
 * bounds, not from the configured size.
 */
package obverix.omlib.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A round or square tile in one colour with a short text (an initial, a mark) centred on it.
 * Width and height of -1 mean the size of the bounds it is drawn in.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;

    /**
     * Copies the builder's settings, so later changes to the same builder do not reach this
     * drawable; the shape's paint gets the fill colour, and a separate anti-aliased,
     * centre-aligned paint draws the text.
     */
    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        getPaint().setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The text size is half the shorter side; e.g. 80x60 bounds give a size of 30.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Subtracting half of descent plus ascent, a negative sum because ascent is negative,
        // moves the baseline below the centre so the middle of the glyphs lands on it.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The builder's default of -1 reports no intrinsic size, so the drawable takes whatever
        // bounds it is given.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRect(String text, int color);
    }

    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        IConfigBuilder useFont(Typeface font);

        IShapeBuilder endConfig();
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder {
        int width = -1;
        int height = -1;
        int textColor = Color.WHITE;
        Typeface font = Typeface.DEFAULT;

        public IConfigBuilder beginConfig() {
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, new RectShape(), text, color);
        }
    }
}
