/*
 * A RecyclerView with a grid layout whose column count follows its measured width and the
 * android:columnWidth attribute. A nested decoration adds uniform spacing around each item.
 */
package obverix.omlib.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class AutofitRecyclerView extends RecyclerView {

    /**
     * Column width in pixels from android:columnWidth. It is -1 when the attribute is absent and 0
     * when no attribute set is given; both turn automatic column counting off.
     */
    int columnWidth;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one column; onMeasure changes the count once a width is known.
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
        addItemDecoration(new SpacesItemDecoration(context.getResources().getDimensionPixelSize(R.dimen.stickers_viewhandler_spacing)));
    }

    GridLayoutManager layoutManager;

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Fit as many columns of the configured width as the measured width allows
        if (columnWidth > 0) {
            // Integer division with a floor of one column: a 1080 px width with 300 px columns
            // gives 3, and a 200 px width gives 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }

    static class SpacesItemDecoration extends android.support.v7.widget.RecyclerView.ItemDecoration {
        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   android.support.v7.widget.RecyclerView parent,
                                   android.support.v7.widget.RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            // Only the item at layout position 0 gets top spacing, so the gaps between rows come
            // from the bottom spacing of the row above.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
