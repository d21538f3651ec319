/*
 * Shows the pictures of one feed as a swipeable full-screen gallery overlay. restoreState reads
 * the feed and picture ids, and it seeds the adapter with a single-row cursor so the requested
 * picture can appear immediately. show2 then starts a CursorLoader for every picture object in
 * that feed, ordered by server timestamp. onLoadComplete hands the full cursor to the same
 * adapter. The page listener records the current position and picture id, and onSetCurrentItem
 * uses that position when the adapter passes -1.
 */
package obverix.chatsettings;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.GalleryAdapter;
import android.support.v4.view.ViewPager;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

public class PictureGalleryViewHandler extends Overlay implements Loader.OnLoadCompleteListener<Cursor>, BackHandlingRelativeLayout.BackListener, GalleryAdapter.GalleryAdapterListener {
    /**
     * The two placeholders take the feed id and the type string "picture", in that order, from
     * createLoader.
     */
    private final String pictureSelection = "feedId=? AND (type=?)";
    /**
     * The column order must match the row built in restoreState: id, thumbnail hash, then
     * full-size hash.
     */
    private final String[] pictureProjection = new String[]{"_id", "thumbnailHash", "fullsizeHash"};
    private final String pictureOrder = "serverTimestamp ASC";

    private final WindowManager.LayoutParams layoutParams;
    private BackHandlingRelativeLayout backHandlingLayout;
    private RelativeLayout contentFrame;
    ViewPager pagerView;
    GalleryAdapter galleryAdapter;
    private long feedId;
    /**
     * Id of the picture in view. It is set from the arguments, then updated on page changes
     * whenever the adapter reports an id.
     */
    private long picId;
    /**
     * Last selected page index, used when the adapter asks for the current item with -1.
     */
    private int currentPosition;
    private Loader<Cursor> loader;

    public PictureGalleryViewHandler(WindowManager windowManager, Context context, SpringSystem settings, OverlayHost overlayHost, int layoutType, int flags, Bundle args) {
        super(windowManager, context, settings, overlayHost, layoutType, flags);

        backHandlingLayout = (BackHandlingRelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.omo_viewhandler_sideswipe, null);

        contentFrame = (RelativeLayout) backHandlingLayout.findViewById(R.id.content_frame);

        pagerView = new ViewPager(this.context);
        pagerView.setAdapter(galleryAdapter);
        pagerView.addOnPageChangeListener(pageListener);
        contentFrame.addView(pagerView);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutType, flags, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.5f;

        restoreState(args);
    }

    @Override
    public void show2() {
        addView(backHandlingLayout, layoutParams);
        backHandlingLayout.setBackListener(this);
        fadeIn(backHandlingLayout);

        loader = createLoader();
        loader.registerListener(0, this);
        loader.startLoading();
    }

    @Override
    public void hide() {
        backHandlingLayout.setBackListener(null);
        fadeOutAndRemove(backHandlingLayout);
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            loader.reset();
            loader = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        navigate(Screen.Back);
        // Returns true after navigating, so the back event counts as consumed.
        return true;
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            feedId = savedState.getLong("FEED_ID_KEY", -1);
            picId = savedState.getLong("PIC_ID_KEY", -1);
            // Both ids are required. If either is missing, a toast is shown, the screen navigates
            // back, and no adapter is created.
            if (feedId == -1 || picId == -1) {
                Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_SHORT).show();
                navigate(Screen.Back);
                return;
            } else {
                byte[] fullsizeHash = savedState.getByteArray("PIC_FULLSIZE_HASH_KEY");
                byte[] thumbnailHash = savedState.getByteArray("PIC_THUMBNAIL_HASH_KEY");
                // Whichever hash is missing is replaced by the other, so the seed row always has
                // both columns filled when at least one was given.
                if (thumbnailHash == null) {
                    thumbnailHash = fullsizeHash;
                } else if (fullsizeHash == null) {
                    fullsizeHash = thumbnailHash;
                }

                // Show the requested picture until the feed's pictures are loaded
                MatrixCursor cursor = new MatrixCursor(pictureProjection);
                cursor.addRow(new Object[]{picId, thumbnailHash, fullsizeHash});
                // The adapter is created with picId, so it can find and show the requested picture
                // within the cursor it is given.
                galleryAdapter = new GalleryAdapter(context, this, picId, cursor);
                pagerView.setAdapter(galleryAdapter);
            }
        }
    }

    public Loader<Cursor> createLoader() {
        return new CursorLoader(context,
                OmletModel.Objects.getUri(context),
                pictureProjection,
                pictureSelection,
                new String[]{Long.toString(feedId), "picture"},
                pictureOrder);
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // Without restored arguments no adapter exists yet, so the first load creates one. Later
        // loads only replace the adapter's items.
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryAdapter(context, this, picId, cursor);
            pagerView.setAdapter(galleryAdapter);
        } else {
            galleryAdapter.setItems(cursor);
        }
    }

    @Override
    public void onSetCurrentItem(int position) {
        // A position of -1 falls back to the last recorded page. Passing false makes the jump
        // happen without a scroll animation.
        if (position == -1) {
            pagerView.setCurrentItem(currentPosition, false);
        } else {
            pagerView.setCurrentItem(position, false);
        }
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            long id = galleryAdapter.getObjectIdForPosition(position);
            currentPosition = position;

            // A -1 id from the adapter leaves picId unchanged, while currentPosition is always
            // updated.
            if (id != -1) {
                picId = id;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
