/*
 * A ViewGroup that places each child at fixed X/Y offsets carried in its own LayoutParams.
 * Measuring sizes the group to the bounding box of the right and bottom edges of its non-GONE
 * children. Layout puts each child at its offset with its measured size. The layout-param hooks
 * make sure every child carries FixedLayout.LayoutParams, so both passes can cast without checks.
 */
package obverix.omlib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FixedLayout extends ViewGroup {
    public FixedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLayout(Context context) {
        super(context);
    }

    public FixedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Children are measured with the group's own specs. Then, for example, a child at X=10 and 50
     * wide plus one at X=40 and 30 wide give a width of 70, which resolveSize fits to the spec.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;
        
        // Find out how big everyone wants to be
        int count = getChildCount();
        for (int index = 0; index < count; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // This cast holds because checkLayoutParams rejects other types and
            // generateLayoutParams converts them.
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            int childRight = lp.X + child.getMeasuredWidth();
            int childBottom = lp.Y + child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, childRight);
            maxHeight = Math.max(maxHeight, childBottom);
        }
        
        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        
        setMeasuredDimension(
            resolveSize(maxWidth, widthMeasureSpec),
            resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap-content size at offset 0,0.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int index = 0; index < count; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            // Offsets count from the group's own top-left corner; the l and t arguments and the
            // padding are not applied.
            child.layout(
                lp.X,
                lp.Y,
                lp.X + child.getMeasuredWidth(),
                lp.Y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied from the source params, so converted children start at
        // X=0, Y=0.
        return new LayoutParams(p);
    }

    /**
     * This is an inner class, so it is created with an enclosing FixedLayout, as subclasses do
     * when they construct it from an instance method.
     */
    public class LayoutParams extends ViewGroup.LayoutParams {
        public int X;
        public int Y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            X = x;
            Y = y;
        }


        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
