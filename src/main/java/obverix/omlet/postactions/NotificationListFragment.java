/*
 * Shows the user's stored notifications in a list, newest first. A CursorLoader with id 0 queries
 * the notifications content URI sorted by serverTimestamp descending. Each finished load turns the
 * cursor into OMNotification objects for the adapter and stores the row count as
 * notification_read_count in the default shared preferences. The API connection opens in onResume
 * and closes in onPause.
 */
package obverix.omlet.postactions;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMNotification;
import obverix.omlib.model.OmletModel;
import obverix.p.feed.NotificationAdapter;

import omlet.game.sdk.R;

/**
 * A fragment shows all the notifications owned by the user.
 */
public class NotificationListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private OmletApi api;

    NotificationAdapter notificationAdapter;


    View emptyView;
    ListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = OmlibApiManager.getInstance(getActivity());

        // The adapter starts with an empty list and is refilled on every load.
        notificationAdapter = new NotificationAdapter(getActivity(), new ArrayList<>());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.omp_fragment_notification, container, false);

        emptyView = v.findViewById(R.id.empty_notification);
        listView = (ListView)v.findViewById(R.id.notification_listview);
        // The ListView shows emptyView whenever the adapter has no items, for example before the
        // first load or when there are no notifications.
        listView.setEmptyView(emptyView);
        listView.setAdapter(notificationAdapter);


        // initLoader reuses an existing loader with id 0, for instance when the view is recreated,
        // and otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with disconnect in onPause, so the connection is held only while the fragment is
        // resumed.
        api.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        api.disconnect();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri postsUri = OmletModel.Notifications.getUri(getActivity());
        return new CursorLoader(getActivity(), postsUri,
                null, // projection
                null, // selection
                null, // selectionArgs
                "serverTimestamp DESC" // sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadNotifications(loader, data);
    }

    /**
     * Nothing is released here: the adapter is given a list read from the cursor, not the cursor
     * itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void loadNotifications(Loader<Cursor> loader, Cursor c) {

        OMSQLiteHelper db = OMSQLiteHelper.getInstance(getActivity());
        // Reads every row of the cursor into a list through the database helper's reader for
        // OMNotification.
        final List<OMNotification> notifications = db.getCursorReader(OMNotification.class, c).readAsList(c);
        notificationAdapter.setNotifications(notifications);

        // Record the read count;
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt("notification_read_count", c.getCount())
                .apply();
    }
}
