/*
 * Pages through a cursor of OMObject rows, one full-screen image per page, and remembers the
 * object the viewer was opened on. Each page is inflated fresh in instantiateItem, loads its image
 * through Glide from blob hashes and is removed again in destroyItem. setItems adopts a new cursor
 * only when it still contains the selected object, then tells GalleryAdapterListener which page to
 * show. Passing the current cursor again reports -1 instead. Because getItemPosition answers
 * POSITION_NONE, every page is rebuilt after a cursor swap.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import android.support.v4.view.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import omlet.game.sdk.R;

public class GalleryAdapter extends PagerAdapter {
    /**
     * Column index read as an object's id, both here and in setItems.
     */
    private final int unusedIndex = 0;
    private final GalleryAdapterListener listener;
    private Context context;
    private Cursor cursor;
    private LayoutInflater inflater;
    private long selectedObjectId;
    private CursorReader<OMObject> reader;

    /**
     * Returns -1 when position lies outside the cursor, since moveToPosition then returns false.
     */
    public long getObjectIdForPosition(int position) {
        if(cursor.moveToPosition(position)){
            return cursor.getLong(unusedIndex);
        }
        return -1;
    }

    public interface GalleryAdapterListener{
        void onSetCurrentItem(int index);
    }

    /**
     * The reader is built once from this first cursor and also reads every cursor later adopted by
     * setItems.
     */
    public GalleryAdapter(Context context, GalleryAdapterListener listener, long objectId, Cursor cursor) {
        this.context = context;
        this.listener = listener;
        this.selectedObjectId = objectId;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cursor = cursor;
        reader = OMSQLiteHelper.getInstance(context).getCursorReader(OMObject.class, cursor);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes ViewPager treat every existing page as gone after notifyDataSetChanged, so all
        // pages are recreated against the new cursor.
        return POSITION_NONE;
    }

    public void setItems(Cursor itemCursor) {
        // The same cursor instance means no change; the listener gets -1.
        if (itemCursor == cursor) {
            listener.onSetCurrentItem(-1);
        } else {
            // Get the position based on objectId
            int index = -1;
            // Scans forward from the cursor's current position; a freshly queried cursor starts
            // before the first row, so every row is checked.
            while (itemCursor.moveToNext()) {
                if (itemCursor.getLong(unusedIndex) == selectedObjectId) {
                    index = itemCursor.getPosition();
                    break;
                }
            }

            // If the selected object is missing from the new cursor, nothing changes and the
            // adapter keeps showing the old cursor.
            if (index != -1) {
                // The old cursor is closed only after the swap and the notification.
                Cursor oldCursor = cursor;
                cursor = itemCursor;
                notifyDataSetChanged();
                listener.onSetCurrentItem(index);
                // Errors from closing the old cursor are ignored, since the swap has already
                // happened.
                try {
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                } catch (Exception e) {
                    // no-op
                }
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView =  inflater.inflate(R.layout.picture_viewer, container, false);
        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.loading);
        final ImageView image = (ImageView) itemView.findViewById(R.id.fullsize_image);
        // The image stays hidden until Glide delivers a drawable.
        image.setVisibility(View.GONE);

        // The spinner appears only if the image is still hidden after 250 ms, so quick loads never
        // flash it.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (image.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 250);

        // Moves to the page's row before reading it into an OMObject.
        cursor.moveToPosition(position);
        OMObject objectInView = reader.readObject(cursor);

        // Ensure both photo and thumb are valid
        if (objectInView.fullsizeHash == null) {
            objectInView.fullsizeHash = objectInView.thumbnailHash;
        } else if (objectInView.thumbnailHash == null) {
            objectInView.thumbnailHash = objectInView.fullsizeHash;
        }

        // After the fallback above, a non-null thumbnailHash means both hashes are set; when both
        // were null no load starts and the page keeps its spinner.
        if (objectInView.thumbnailHash != null) {
            Uri fullImageUri = OmletModel.Blobs.uriForBlob(context, objectInView.fullsizeHash);
            Uri thumbUri = OmletModel.Blobs.uriForBlob(context, objectInView.thumbnailHash);
            // The thumbnail request lets the smaller image appear while the full-size one loads
            // into the same target.
            Glide.with(context).load(fullImageUri).thumbnail(Glide.with(context).load(thumbUri)).into(new SimpleTarget<GlideDrawable>(){
                @Override
                public void onResourceReady(GlideDrawable loadedImage, GlideAnimation<? super GlideDrawable> transition) {
                    progressBar.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    image.setImageDrawable(loadedImage);
                }
            });
        }

        (container).addView(itemView);
        // Returning the view itself is what isViewFromObject compares against.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
