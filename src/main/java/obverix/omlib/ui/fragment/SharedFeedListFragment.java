/*
 * Lists chats in a vertical RecyclerView, filtered by name and newest first, and passes the tapped
 * chat's feed id to the host activity. Loader 0 queries the chats table with the static
 * projection. When the launching intent has a non-zero EXTRA_FIRST_ITEM_RESOURCE, a one-row cursor
 * whose name is that string and whose _id is -1 is merged in front. A sync-state listener,
 * registered in onActivityCreated and unregistered in onDestroy, shows or hides a progress bar.
 * The create, delete and long-press adapter callbacks do nothing.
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
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.FeedAdapter;
import android.support.v7.widget.RecyclerView;
import obverix.imaging.OmlibUtils;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class SharedFeedListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SyncStateListener, FeedAdapter.OnFeedAdapterListener {

    public static final String TYPE = "share_type";
    public static final String TAG = "MainFragment";

    //Activity & Fragment
    private Context context;
    private OnFragmentInteractionListener listener;

    //Cursor & Adapter
    private FeedAdapter feedAdapter;

    //Views
    private RecyclerView feedList;
    private ProgressBar loadingBar;
    private LinearLayoutManager layoutManager;
    private ProgressBar syncingBar;

    //Data
    private String searchFilter;

    private TextView closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, searchFilter survives configuration changes.
        setRetainInstance(true);
        searchFilter = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onActivityCreated, so the messaging layer stops calling a
        // destroyed fragment.
        OmlibApiManager.getInstance(getActivity()).messaging().unregisterSyncStateListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.context = activity;
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, not in onCreate, because it needs the attached context and
        // the feedList made in onCreateView, which runs before this.
        feedAdapter = new FeedAdapter(null, context, 3);
        feedAdapter.setBackListener(this);
        feedList.setAdapter(feedAdapter);
        getLoaderManager().initLoader(0, null, this);
        OmlibApiManager.getInstance(getActivity()).messaging().registerSyncStateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_fragment_chat_list, container, false);
        feedList = (RecyclerView) view.findViewById(R.id.feed_list);
        syncingBar = (ProgressBar) view.findViewById(R.id.syncing_data);
        // vertical list
        layoutManager = new LinearLayoutManager(context, 1, false);
        feedList.setLayoutManager(layoutManager);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading);

        closeButton = (TextView) view.findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(context,
                OmletModel.Chats.getUri(context),
                projection,
                "name LIKE ?",
                new String[]{"%" + searchFilter + "%"},
                "renderableTime" + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Swaps the loading spinner for the list once results arrive; onLoaderReset reverses this.
        loadingBar.setVisibility(View.GONE);
        feedList.setVisibility(View.VISIBLE);

        // A resource id of 0, or no extras at all, means no extra first row.
        int firstItemResource = 0;
        if (getActivity().getIntent().getExtras() != null) {
            firstItemResource = getActivity().getIntent().getExtras().getInt("EXTRA_FIRST_ITEM_RESOURCE", 0);
        }

        if (firstItemResource != 0) {
            MatrixCursor addFriendExtra = new MatrixCursor(projection);
            // Values follow the projection's order, twelve for twelve columns: _id -1, name from
            // the resource, 0 for numUnread, memberCount and lastSenderOwned, and null elsewhere.
            addFriendExtra.newRow()
                    .add(-1)
                    .add(getString(firstItemResource))
                    .add(null)
                    .add(null)
                    .add(0)
                    .add(0)
                    .add(null)
                    .add(null)
                    .add(0)
                    .add(null)
                    .add(null)
                    .add(null);
            // The merged cursor lists the extra row first, followed by the chats.
            cursor = new MergeCursor(new Cursor[]{addFriendExtra, cursor});
        }
        feedAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        loadingBar.setVisibility(View.VISIBLE);
        feedList.setVisibility(View.GONE);
        feedAdapter.changeCursor(null);
    }

//    ======================================LISTENER================================================

    public interface OnFragmentInteractionListener {
        public void onChatSelected(long feedId);

        void onExtraFirstItemSelected();
    }

    @Override
    public void onCreateGroup() {

    }

    @Override
    public void onDeleteGroup(Uri feedUri, String groupName) {

    }

    @Override
    public void onSyncStateChanged(final SyncState state) {
        // View changes are posted through runOnMainThread, so the bar is updated on the main
        // thread whichever thread reports the sync state.
        OmlibUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                syncingBar.setVisibility(state == SyncState.Running ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onChatSelected(long feedId) {
        listener.onChatSelected(feedId);
    }

    @Override
    public void onChatLongPressed(long feedId) {

    }

    /**
     * Shared by the loader query and the extra first row, whose values must line up with these
     * columns.
     */
    static final String[] projection = {
            "_id",
            "name",
            "thumbnailHash",
            "renderableTime",
            "numUnread",
            "memberCount",
            "lastSenderName",
            "lastSenderId",
            "lastSenderOwned",
            "lastSenderThumbnailHash",
            "lastRenderableType",
            "lastRenderableText"
    };

}
