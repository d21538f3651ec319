/*
 * Shows the pictures of one feed in a swipeable pager, starting at a given object. On first
 * creation the adapter is built from a one-row MatrixCursor made from the arguments so the chosen
 * picture appears at once; a CursorLoader then queries all picture objects of the feed, oldest
 * first, and hands them to the adapter. The page change listener keeps position and objectId
 * current, onSaveInstanceState stores them, and the adapter calls onSetCurrentItem to move the
 * pager. Single taps on the pager reach the activity only if it implements InteractionListener.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.GalleryAdapter;
import android.support.v4.view.ViewPager;

import omlet.game.sdk.R;

public class GalleryPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
      GalleryAdapter.GalleryAdapterListener {

   public interface InteractionListener {
      public void onTapImage();
   }

   /**
    * Shared by the passthrough MatrixCursor and the loader query, so the adapter sees the same
    * three columns in either case.
    */
   private final String[] projection = {
      "_id",
      "thumbnailHash",
      "fullsizeHash",
   };
   /**
    * The two placeholders are bound in onCreateLoader to the feed id and the type "picture".
    */
   private final String selection = "feedId=? AND (type=?)";
   private final String sortOrder = "serverTimestamp ASC";

   public static final String OBJ_ID = "objid";
   public static final String FEED_ID = "feedId";
   public static final String THUMBNAIL_HASH = "thumbnailHash";
   public static final String FULLSIZE_HASH = "fullsizeHash";
   public static final String POSITION = "pos";


   InteractionListener listener;
   GalleryViewPager viewPager;
   GalleryAdapter adapter;
   private long feedId;
   private long objectId;
   private int position;


   ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int arg0) {
         // position always follows the selected page, while objectId keeps its last value when the
         // adapter returns -1 for that page.
         long newObjectId = adapter.getObjectIdForPosition(arg0);
         position = arg0;
         if (newObjectId != -1) {
            objectId = newObjectId;
         }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
   };

   GalleryViewPager.InteractionListener tapListener = new GalleryViewPager.InteractionListener() {

      @Override
      public void onTap() {
         if (listener != null) {
            listener.onTapImage();
         }

      }
   };

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (activity instanceof InteractionListener) {
         this.listener = (InteractionListener)activity;
      }

   }

   @Override
   public void onDetach() {
      super.onDetach();
      listener = null;
   }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Requires arguments holding FEED_ID and OBJ_ID; if either is missing, a toast is shown,
        // the activity goes back and no loader is started.
        if (savedInstance == null) {
            feedId = getArguments().getLong(FEED_ID, -1);
            objectId = getArguments().getLong(OBJ_ID, -1);
            if (feedId == -1 || objectId == -1) {
                Toast.makeText(getActivity(), R.string.invalid_params, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
                return;
            }

            byte[] fullsizeHash = getArguments().getByteArray(FULLSIZE_HASH);
            byte[] thumbnailHash = getArguments().getByteArray(THUMBNAIL_HASH);
            // If only one hash is given it fills both columns; if neither is given, both stay
            // null.
            if (thumbnailHash == null) {
                thumbnailHash = fullsizeHash;
            } else if (fullsizeHash == null) {
                fullsizeHash = thumbnailHash;
            }

            MatrixCursor passthroughCursor = new MatrixCursor(projection);
            // The row is in projection order, so the chosen picture can show before the feed query
            // returns.
            passthroughCursor.addRow(new Object[] { objectId, thumbnailHash, fullsizeHash });
            adapter = new GalleryAdapter(getActivity(), this, objectId, passthroughCursor);
        } else {
            // After a restore, only feedId, objectId and position come back. The adapter stays null, the
            // pager starts empty, and onLoadFinished creates the adapter.
            feedId = savedInstance.getLong(FEED_ID);
            objectId = savedInstance.getLong(OBJ_ID);
            position = savedInstance.getInt(POSITION);
        }

        // Runs after both branches, so the query result either replaces the single row or, after a
        // restore, creates the adapter.
        getLoaderManager().initLoader(0, null, this);
    }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      viewPager = new GalleryViewPager(inflater.getContext());
      viewPager.listener = tapListener;
      // adapter is null after a restore, which leaves the pager empty until onLoadFinished sets
      // one.
      viewPager.setAdapter(adapter);
      viewPager.addOnPageChangeListener(pageChangeListener);
      return viewPager;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putLong(FEED_ID, feedId);
      outState.putLong(OBJ_ID, objectId);
      outState.putInt(POSITION, position);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return new CursorLoader(getActivity(),
            OmletModel.Objects.getUri(getActivity()),
            projection,
            selection,
            new String[] { Long.toString(feedId), "picture" },
            sortOrder);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      if (adapter == null) {
         adapter = new GalleryAdapter(getActivity(), this, objectId, cursor);
         viewPager.setAdapter(adapter);
      } else {
         // Replaces the one-row passthrough cursor, or an earlier result, with the new query
         // result.
         adapter.setItems(cursor);
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (adapter != null) {
         adapter = null;
         viewPager.setAdapter(null);
      }
   }

   @Override
   public void onSetCurrentItem(int pos) {
      // -1 asks for the tracked position, which survives a restore; any other value is the page to
      // show. Both jumps skip the scroll animation.
      if (pos == -1) {
         viewPager.setCurrentItem(position, false);
      } else {
         viewPager.setCurrentItem(pos, false);
      }
   }

   public static class GalleryViewPager extends ViewPager {
      interface InteractionListener {
         public void onTap();
      }

      GestureDetector gestureDetector;
      InteractionListener listener;

      public GalleryViewPager(Context context) {
         super(context);
         initGestureDetector();
      }

      public GalleryViewPager(Context context, AttributeSet attrs) {
         super(context, attrs);
         initGestureDetector();
      }

      void initGestureDetector() {
         gestureDetector = new GestureDetector(getContext(), gestureListener);
      }
      /**
       * Field initializers run before the constructor body, so this listener exists by the time
       * initGestureDetector uses it.
       */
      GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onSingleTapUp(MotionEvent e) {
            if (listener != null) {
               listener.onTap();
            }
            // Returning false leaves the tap unconsumed.
            return false;
         }
      };

      @Override
      public boolean onInterceptTouchEvent(MotionEvent event) {
         // Each event goes to the detector first, then the usual ViewPager decision is returned,
         // so taps are noticed without blocking swipes.
         gestureDetector.onTouchEvent(event);
         return super.onInterceptTouchEvent(event);
      }
   }
}
