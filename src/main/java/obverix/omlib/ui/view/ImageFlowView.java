/*
 * Shows a list of pictures as thumbnail cells placed at absolute positions. A caller first runs
 * PhotoAggregationHelper.computeLayoutParameters on the items and then passes the results and the
 * same list to setContent. setContent rebuilds all children: a single item gets one sized image,
 * and several items get one cell per computed rectangle. Each cell is a FrameLayout tagged with
 * its item index and wrapping a FixedSizeImageView that Glide fills from the thumbnail blob. Every
 * touch goes through one GestureDetector: a down finds the cell under the finger, a single tap
 * reports that picture, and a long press goes to the long-click callback.
 */
package obverix.omlib.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import com.bumptech.glide.Glide;

public class ImageFlowView extends FixedLayout implements View.OnTouchListener {
    /**
     * items and layoutResults are matched by index: rectangle i belongs to item i.
     */
    List<OMObject> items;
    GestureDetector gestureHelper;
    LongClickCallback longClickCallback;
    OnPictureClickListener pictureClickListener;

    /**
     * Read only when sizing a single image; the grid uses the rectangles as given.
     */
    int contentWidth;
    int contentHeight;
    PhotoAggregationHelper.Results layoutResults;

    public ImageFlowView(Context context) {
        super(context);
        init(context);
    }

    public ImageFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        gestureHelper = new GestureDetector(context, new FlowViewGestureListener());
        // FixedLayout keeps View's normal listener slot, so every touch on this view reaches the
        // gesture detector.
        setOnTouchListener(this);
    }

    public void setmLongClickCallback(LongClickCallback longClickCallback) {
        this.longClickCallback = longClickCallback;
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        pictureClickListener = listener;
    }

    /**
     * With more than one item, results must come from computeLayoutParameters on this same list.
     * An empty list takes the grid path and adds no cells.
     */
    public void setContent(int width, int height, PhotoAggregationHelper.Results results, List<OMObject> items) {
        contentWidth = width;
        contentHeight = height;
        this.items = items;
        this.layoutResults = results;
        refreshViews();
    }

    private void refreshViews() {
        // Cells are not reused; each call discards them all and builds new ones.
        removeAllViews();

        if (items.size() == 1) {
            layoutSingleImage();
        } else {
            layoutGrid();
        }
    }

    /**
     * Without known dimensions the box is 50% of the content width by 40% of the content height.
     * For landscape, content 1000x800 and a 400x300 picture give width 500 and height 500*300/400
     * = 375. For portrait or square, a 300x600 picture gives height 320 and width 160. The integer
     * division truncates.
     */
    private void layoutSingleImage() {
        OMObject picture = items.get(0);
        float widthPercent = 0.5f;
        float heightPercent = 0.4f;
        int width = Math.round(contentWidth * widthPercent);
        int height = Math.round(contentHeight * heightPercent);
        if (picture.fullsizeHeight != null && picture.fullsizeHeight > 0
                && picture.fullsizeWidth != null && picture.fullsizeWidth > 0) {
            if (picture.fullsizeWidth > picture.fullsizeHeight) {
                width = Math.round(contentWidth * 0.5f);
                height = (width * picture.fullsizeHeight) / picture.fullsizeWidth;
            } else {
                height = Math.round(contentHeight * 0.4f);
                width = (height * picture.fullsizeWidth) / picture.fullsizeHeight;
            }
        } else {
            // Fullsize area unknown...
        }

        addPhotoView(0, picture, width, height, 0, 0);
    }

    /**
     * Each float rectangle is rounded to ints; size and position are rounded separately, so an
     * edge can land one pixel off the rounded float edge.
     */
    private void layoutGrid() {
        getContext();
        PhotoAggregationHelper.Results results = layoutResults;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            OMObject picture = items.get(i);
            RectF layout = results.LayoutParameters.get(i);
            addPhotoView(i, picture, Math.round(layout.width()),
                    Math.round(layout.height()), Math.round(layout.left), Math.round(layout.top));

        }
    }

    /**
     * Builds one cell. The frame is the direct child of this FixedLayout and gets the
     * FixedLayout.LayoutParams with the position and size. The image fills the frame.
     */
    private ViewGroup addPhotoView(int index, OMObject picture, int width, int height, int x, int y) {
        Context context = getContext();
        picture.id.longValue();
        FixedSizeImageView imageView = null;
        if (imageView == null) {
            imageView = new FixedSizeImageView(getContext());
        }

        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FixedLayout.LayoutParams lp = new FixedLayout.LayoutParams(width, height, x, y);
        imageView.setLayoutParams(lp);

        FrameLayout frame = new FrameLayout(getContext());
        frame.setLayoutParams(lp);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(imageView);
        // Glide loads the thumbnail asynchronously and center-crops it into the image view.
        Glide.with(context).load(OmletModel.Blobs.uriForBlob(context, picture.thumbnailHash))
                .centerCrop().into(imageView);
        addView(frame);
        // onSingleTapUp reads this tag from the image's parent to find the clicked item.
        frame.setTag(Integer.valueOf(index));
        return frame;
    }

    /**
     * The detector returns true for each down, because onDown does, so this view keeps receiving
     * the rest of the gesture.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return gestureHelper.onTouchEvent(event);
    }

    public interface LongClickCallback {
        void onLongClick();
    }

    public interface OnPictureClickListener {
        public void onPicureClicked(OMObject picture);
    }

    /**
     * Searches only one level down: the view itself, or the first child of a group; otherwise
     * null.
     */
    ImageView findImageView(View containerView) {
        if (containerView instanceof ImageView) {
            return (ImageView) containerView;
        } else if (containerView instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) containerView;
            View child = container.getChildAt(0);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        return null;
    }

    class FlowViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The image under the last down. A single tap clears it.
         */
        View targetView;

        public boolean onDown(MotionEvent ev) {
            this.targetView = null;
            int hitx = (int) ev.getX();
            int hity = (int) ev.getY();
            int count = getChildCount();
            Rect rect = new Rect();
            // Walks from the last-added child down, so the topmost cell wins where cells overlap.
            // Hit rects are in this view's coordinates, the same as the event's.
            for (int i = count - 1; i >= 0; --i) {
                View child = getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(hitx, hity)) {
                    // Going up the containers and into the one that should be a photo
                    // view.
                    this.targetView = findImageView(child);
                    break;
                }
            }
            // Returns true even when nothing was hit, so the detector keeps tracking for tap and
            // long press.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (targetView == null || pictureClickListener == null) {
                targetView = null;
                return true;
            }
            // The image's parent is the tagged frame. Its index is valid only while items is the
            // list given to the last setContent.
            View v = (View) targetView.getParent();
            int index = (Integer)v.getTag();
            pictureClickListener.onPicureClicked(items.get(index));

            targetView = null;
            return true;
        }

        /**
         * Fires for a press anywhere in the view, empty space included, and does not say which
         * picture was pressed.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // Photo cells don't handle long press themselves; it is passed to the
            // long click callback.
            if (longClickCallback != null) {
                longClickCallback.onLongClick();
            }
        }
    }

    /**
     * Lays pictures out in two columns. Each call clears and refills the same Results instance, so
     * the object returned earlier is overwritten by the next call.
     */
    public static class PhotoAggregationHelper {
        final Results results = new Results();

        public PhotoAggregationHelper() {
        }

        /**
         * The first pass gives each item the shortest column at columnWidth with an aspect-kept
         * height; the first item may instead span both columns. The second pass rescales each
         * column so that it fills the tallest height.
         */
        public Results computeLayoutParameters(int width, List<OMObject> items) {
            final int spacing = 2;
            List<RectF> layouts = results.LayoutParameters;
            layouts.clear();

            final int columnCount = 2;
            // For example, width 400 gives 200 - 2 = 198, and two columns plus the 2-pixel gap
            // fill 398.
            final int columnWidth = (int)Math.floor(width/(double)columnCount - 2);
            final int itemCount = items.size();
            float requestedHeights[] = new float[itemCount];
            float columnHeights[] = new float[columnCount];
            for (int i =0; i < itemCount; i++) {
                // Both fullsize dimensions must be non-null; unboxing a null throws. For example,
                // an 800x600 picture at columnWidth 198 asks for 600*198/800 = 148.5.
                int fullsizeHeight = items.get(i).fullsizeHeight;
                int fullsizeWidth = items.get(i).fullsizeWidth;
                requestedHeights[i] = (float) fullsizeHeight * columnWidth / fullsizeWidth;
            }

            float contentHeight = 0;
            float contentWidth = 0;

            ArrayList<Integer> columns[] = new ArrayList[columnCount];
            for (int column = 0; column < columnCount; column++) {
                columns[column] = new ArrayList<Integer>();
            }

            float leadHeight = 0;
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                float requestedHeight = requestedHeights[itemIndex];

                int column = 0;
                // The strict comparison sends ties to the lower index, so the left column fills
                // first.
                float minHeight = Float.MAX_VALUE;
                for (int i = 0; i < columnCount; i++) {
                    // Find the column that is the shortest
                    if (columnHeights[i] < minHeight) {
                        column = i;
                        minHeight = columnHeights[i];
                    }
                }

                RectF rect = new RectF();
                layouts.add(rect);

                boolean addedAsDouble = false;
                // Only the first item can span. The ratio works out to
                // columnWidth/requestedHeight, the picture's own width-to-height ratio, so it
                // spans when not portrait and there are at least three items. For example, 800x600
                // at 198 gives width 398, height 297*398/396 = 298.5 and ratio 1.33, so it spans.
                if (itemIndex == 0) {
                    // Items over some aspect ratio span the full width, and adjust the
                    // height so the aspect ratio is honored.
                    float newDesiredWidth = columnWidth;
                    float newDesiredHeight = requestedHeight;

                    float finalThumbWidth = columnWidth * columnCount;
                    newDesiredWidth *= 2; newDesiredWidth += spacing;
                    newDesiredHeight *= 2;
                    newDesiredHeight *= (newDesiredWidth/finalThumbWidth);

                    float ratio = newDesiredWidth / newDesiredHeight;
                    // Expand unless there are only one or two items
                    if (!(ratio < 1.0) && itemCount != 2 && itemCount != 1) {
                        addedAsDouble = true;
                        leadHeight = newDesiredHeight;
                        float increment = newDesiredHeight/2.0f;

                        // For the first item both column heights are 0, so column is 0 and the
                        // rectangle starts at the top-left.
                        float y = columnHeights[column] + increment;

                        rect.left = 0;
                        rect.top = y - newDesiredHeight / 2;
                        rect.right = rect.left + newDesiredWidth;
                        rect.bottom = rect.top + newDesiredHeight;
                        layouts.set(itemIndex, rect);
                        // Both columns advance by twice the requested height plus spacing, not by
                        // the drawn lead height.
                        columnHeights[0] += requestedHeight * 2;
                        columnHeights[1] += requestedHeight * 2;
                        if (columnHeights[column] > contentHeight) {
                            contentHeight = columnHeights[column];
                        }
                        float maxChildRight = column * (columnWidth + spacing) + columnWidth;
                        if (maxChildRight > contentWidth) {
                            contentWidth = maxChildRight;
                        }
                        columnHeights[0] += spacing;
                        columnHeights[1] += spacing;
                    }
                }

                // The item is placed at the chosen column's current height. The column then grows
                // by its height plus spacing and records the item index; the spanning lead is
                // recorded in no column.
                if (itemIndex > 0 || !addedAsDouble) {
                    rect.left = column * (columnWidth + spacing);
                    rect.top = columnHeights[column];
                    rect.right = rect.left + columnWidth;
                    rect.bottom = rect.top + requestedHeight;
                    layouts.set(itemIndex, rect);
                    columnHeights[column] += requestedHeight;
                    if (columnHeights[column] > contentHeight) {
                        contentHeight = columnHeights[column];
                    }
                    float maxChildRight = column * (columnWidth + spacing) + columnWidth;
                    if (maxChildRight > contentWidth) {
                        contentWidth = maxChildRight;
                    }
                    columnHeights[column] += spacing;
                    columns[column].add(itemIndex);
                }
            }

            // Column heights still include the trailing spacing from the first pass. With a lead,
            // each column's target height loses leadHeight plus spacing, since with two columns
            // both sit below it.
            if (itemCount > 1) {
                float tallest = columnHeights[0];
                for (int i = 1; i < columnCount; i++) {
                    tallest = Math.max(columnHeights[i], tallest);
                }

                for (int column = 0; column < columns.length; column++) {
                    contentHeight = Math.max(tallest, leadHeight);
                    float scaleTo = contentHeight;

                    // Leave room for the lead, which spans two columns if two columns.
                    // If there is one column in addition to large item, left room for one
                    // column
                    scaleTo += (column == 0 || column == 1) && leadHeight > 0 ? -(leadHeight + spacing) : 0;

                    // The lead needs to be adjusted, because both columns have been adjusted
                    // to account for it.
                    if (leadHeight > 0 && leadHeight < scaleTo) {
                        if (columns[0].size() == 0 && columns[1].size() == 0) {
                            RectF newRect = layouts.get(0);
                            newRect.right = newRect.left + newRect.width();
                            newRect.bottom = newRect.top + scaleTo;
                            layouts.set(0, newRect);
                        }
                    }
                    List<Integer> list = columns[column];
                    float total = 0;
                    for (int idx = 0; idx < list.size(); idx++) {
                        total += requestedHeights[list.get(idx)];
                    }
                    // For example, target 300 and items of 148.5 and 100 with one gap give (300 -
                    // 2)/248.5 ≈ 1.2. An empty column divides by zero, but its loop below does not
                    // run.
                    float scaleFactor =  (scaleTo - ((list.size() - 1) * spacing)) / total;

                    float scaledTotal = leadHeight + spacing;

                    // Items start just below the lead when there is one, else at the top.
                    float y = (leadHeight > 0) && (column == 0 || column == 1) ? scaledTotal : 0;
                    for (int imageIndex : list) {
                        RectF newRect = layouts.get(imageIndex);
                        float firstPassHeight = newRect.height();
                        // y adds up only heights, so each item also gets its list position times
                        // spacing as its gaps; the heights are the first-pass ones scaled.
                        newRect.top = y + list.indexOf(imageIndex) * spacing;
                        newRect.right = newRect.left + newRect.width();
                        newRect.bottom = newRect.top + (firstPassHeight * scaleFactor);
                        layouts.set(imageIndex, newRect);
                        y += newRect.height();
                    }

                    // When only the left column holds items, each is widened to the width of
                    // rectangle 0.
                    if (columns[0].size() >= 1 && columns[1].size() == 0) {
                        for (int imageIndex : columns[0]) {
                            RectF newRect = layouts.get(imageIndex);
                            RectF leadRect = layouts.get(0);
                            newRect.right = newRect.left + leadRect.width();
                            newRect.bottom = newRect.top + newRect.height();
                            layouts.set(imageIndex, newRect);
                        }
                    }
                }
            }
            // contentWidth is the farthest column edge reached, for example 198 + 2 + 198 = 398;
            // the height is the second pass's target when there are two or more items.
            results.ContentWidth = Math.round(contentWidth);
            results.ContentHeight = Math.round(contentHeight);
            return results;

        }
        /**
         * LayoutParameters holds one rectangle per item in item order, in the units of the width
         * passed in and relative to the view's top-left.
         */
        public class Results {
            public int ContentWidth;
            public int ContentHeight;
            public final List<RectF> LayoutParameters = new ArrayList<>();
        }
    }
}
