/*
 * Models the draggable thumb of a switch: it keeps a horizontal position x on a fixed centerY and
 * a pressed flag, and it draws either a bitmap or an anti-aliased circle. Callers move it with
 * setX, mark touches with press and release, and hit-test with isTouching against a square touch
 * slop around the centre. Both bitmaps are decoded in every mode, because their half sizes set the
 * starting x and the value returned by getHalfNormalWidth.
 */
package obverix.omlet.obverix.omlib.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class SwitchThumb {
    private final Bitmap normalBitmap;
    private final float halfNormalWidth;
    private final float halfNormalHeight;
    
    private final Bitmap pressedBitmap;
    private final float halfPressedWidth;
    private final float halfPressedHeight;
    
    private final float touchSlop;
    
    private final float centerY;
    private float x;
    private boolean pressed = false;
    
    // circle drawing, used when a radius or a color is given
    private boolean useBitmaps;
    private float radius;
    private int normalColor;
    private int pressedColor;
    private Paint normalPaint;
    private Paint pressedPaint;
    
    SwitchThumb(Context context, float centerY, int normalColor, int pressedColor,
            float radius, int resource, int pressedResource) {
        Resources resources = context.getResources();
        normalBitmap = BitmapFactory.decodeResource(resources, resource);
        pressedBitmap = BitmapFactory.decodeResource(resources, pressedResource);
        
        // A -1 for all three of radius, normalColor and pressedColor selects bitmap drawing.
        // Passing any one of them switches to circle drawing, and any of the three still left at
        // -1 falls back to a default below.
        if (radius == -1 && normalColor == -1 && pressedColor == -1) {
            useBitmaps = true;
        } else {
            useBitmaps = false;
            
            if (radius == -1) {
                // The radius is given in dp and stored in pixels. Without one the circle is 14dp.
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                        resources.getDisplayMetrics());
            } else {
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
                        resources.getDisplayMetrics());
            }
            if (normalColor == -1) {
                this.normalColor = 0xff33b5e5;
            } else {
                this.normalColor = normalColor;
            }
            if (pressedColor == -1) {
                this.pressedColor = 0xff33b5e5;
            } else {
                this.pressedColor = pressedColor;
            }
            
            normalPaint = new Paint();
            normalPaint.setColor(this.normalColor);
            normalPaint.setAntiAlias(true);
            pressedPaint = new Paint();
            pressedPaint.setColor(this.pressedColor);
            pressedPaint.setAntiAlias(true);
        }
        
        // These half sizes are taken from the bitmaps even in circle mode.
        halfNormalWidth = normalBitmap.getWidth() / 2f;
        halfNormalHeight = normalBitmap.getHeight() / 2f;
        halfPressedWidth = pressedBitmap.getWidth() / 2f;
        halfPressedHeight = pressedBitmap.getHeight() / 2f;
        
        // The raw radius argument sets the slop, not the converted pixel radius, and the (int)
        // cast truncates it. A radius of -1 or anything under 24 gives 24dp, and 30.7 gives 30dp.
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                (int) Math.max(24, radius), resources.getDisplayMetrics());
        
        // The thumb starts with the left edge of its normal bitmap at x = 0.
        x = halfNormalWidth;
        this.centerY = centerY;
    }
    
    float getHalfNormalWidth() {
        return halfNormalWidth;
    }
    
    void setX(float x) {
        this.x = x;
    }
    
    float getX() {
        return x;
    }
    
    boolean isPressed() {
        return pressed;
    }
    
    void press() {
        pressed = true;
    }
    
    void release() {
        pressed = false;
    }
    
    /**
     * The hit area is a square, not a circle, so a touch must fall within touchSlop on both axes.
     * With a slop of 24px and the centre at (100, 50), (120, 70) hits and (125, 50) misses.
     */
    boolean isTouching(float x, float y) {
        return Math.abs(x - this.x) <= touchSlop && Math.abs(y - centerY) <= touchSlop;
    }
    
    void draw(Canvas canvas) {
        if (useBitmaps) {
            // Each bitmap is centred on (x, centerY) using its own half size, because the pressed
            // and normal images may differ in size.
            Bitmap resource = pressed ? pressedBitmap : normalBitmap;
            if (pressed) {
                canvas.drawBitmap(resource, x - halfPressedWidth, centerY - halfPressedHeight, null);
            } else {
                canvas.drawBitmap(resource, x - halfNormalWidth, centerY - halfNormalHeight, null);
            }
        } else {
            if (pressed) {
                // The radius here is already in pixels.
                canvas.drawCircle(x, centerY, radius, pressedPaint);
            } else {
                canvas.drawCircle(x, centerY, radius, normalPaint);
            }
        }
    }
}
