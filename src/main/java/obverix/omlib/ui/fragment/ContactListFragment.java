/*
 * Lists the user's contacts under a header showing the user's own profile. Two loaders read the
 * accounts table: loader 0, started in onCreate, fetches the owned account for the header, and
 * loader 1, started in onResume, fetches shown non-owned accounts whose name matches mSearchQuery,
 * sorted by message count then name, for ContactsAdapter. Taps on the invite buttons, the
 * own-profile row and adapter rows (this fragment is the adapter's listener) all go to the host
 * activity through OnFragmentInteractionListener.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.ContactsAdapter;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactsAdapter.ContactAdapterListener {
    public static final String TAG = "ContactListFragment";

    private OnFragmentInteractionListener mListener;
    private Activity mActivity;

    private ImageButton mBackButton;
    private ImageButton mAddFriendButton;
    private View mOwnProfileView;
    private ProfileImageView mProfileImage;
    private TextView mChatMemberName;
    private Button mInviteButton;

    private View mEmptyContactView;
    private RecyclerView mContactRecyclerView;
    private ContactsAdapter mContactsAdapter;

    /**
     * Filter for loader 1, wrapped in % wildcards; it is set only to empty here, so the pattern
     * '%%' matches every non-null name.
     */
    private String mSearchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSearchQuery = "";
        // The adapter starts with no cursor and is filled in onLoadFinished; mActivity is already
        // set because onAttach runs before onCreate.
        mContactsAdapter = new ContactsAdapter(null, mActivity, this);
        final LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with a message naming the
        // interface.
        try {
            mActivity = activity;
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LoaderManager lm = getLoaderManager();
        // initLoader reuses a loader that already has this id, so later resumes keep the existing
        // query and mSearchQuery is bound only when it is first created.
        lm.initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.oml_fragment_contact_list, container, false);

        mAddFriendButton = (ImageButton)view.findViewById(R.id.image_button_addfriend);
        mAddFriendButton.setOnClickListener(mInviteClickListener);

        mBackButton = (ImageButton)view.findViewById(R.id.image_button_back);
        mBackButton.setOnClickListener(mBackClickListener);

        mOwnProfileView = view.findViewById(R.id.view_group_own_profile);
        mOwnProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyProfile();
            }
        });
        mProfileImage = (ProfileImageView) view.findViewById(R.id.image_profile_picture);
        mChatMemberName = (TextView) view.findViewById(R.id.chat_member_name);
        mInviteButton = (Button) view.findViewById(R.id.button_addfriend);
        mInviteButton.setOnClickListener(mInviteClickListener);

        mEmptyContactView = view.findViewById(R.id.view_group_empty_contact);
        mContactRecyclerView = (RecyclerView) view.findViewById(R.id.contact_list);
        // vertical orientation, not reversed
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, 1, false);
        mContactRecyclerView.setLayoutManager(layoutManager);
        mContactRecyclerView.setAdapter(mContactsAdapter);

        return view;
    }

    /**
     * Keeps non-owned accounts marked ExplicitShow whose name matches the single placeholder,
     * bound from mSearchQuery in onCreateLoader.
     */
    static final String contactSelection = "owned=" + 0 +
            " AND Display=" + OmletModel.DisplayIdentityType.ExplicitShow.getVal() +
            " AND " + "name" + " LIKE ?";

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == 0){
            // The sort text "_ID LIMIT 1" adds a limit after the ORDER BY, so at most one owned
            // row is returned.
            loader = new CursorLoader(mActivity,
                    OmletModel.Accounts.getUri(mActivity),
                    new String[]{"name", "thumbnailHash"},
                    "owned=" + 1,
                    null,
                    "_ID LIMIT 1");
        } else if(id == 1) {
            // Selects the account and Display columns the adapter rows use, with the most-messaged
            // contacts first.
            loader = new CursorLoader(mActivity,
                    OmletModel.Accounts.getUri(mActivity),
                    new String[]{BaseColumns._ID, "account", "name", "Display", "thumbnailHash"},
                    contactSelection,
                    new String[]{"%" + mSearchQuery + "%"},
                    "messageCount DESC, " + "name" + " ASC");
        } else {
            throw new IllegalArgumentException("Invalid loader requested");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if(id == 0){
            if(cursor.moveToFirst()){
                OMAccount account = OMSQLiteHelper.getInstance(mActivity).getCursorReader(OMAccount.class, cursor).readObject(cursor);
                // The id passed is 0 because this query does not select the account id column.
                mProfileImage.setAccountInfo(0L, account.name, account.thumbnailHash);
                mChatMemberName.setText(account.name + " (" + getString(R.string.me) + ")");
            }
        } else if(id == 1) {
            // A non-empty result swaps the adapter's cursor and adds its section header; an empty
            // one hides the list and shows the empty-contact view instead.
            if (cursor.getCount()>0) {
                mContactsAdapter.changeCursor(cursor);
                mContactsAdapter.addSectionHeaderItem();
                mContactRecyclerView.setVisibility(View.VISIBLE);
                mEmptyContactView.setVisibility(View.GONE);
            }

            else {
                mContactRecyclerView.setVisibility(View.GONE);
                mEmptyContactView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter when the loader is reset, so it holds no reference to
        // it.
        mContactsAdapter.changeCursor(null);
    }

    /**
     * Shared by the add-friend image button and the invite button, both leading to
     * onInviteFriends.
     */
    private View.OnClickListener mInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onInviteFriends();
        }
    };

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onInviteFriends();
        public void onMyProfile();
        public void onFriendProfile(String account);
    }

    /**
     * The three ContactAdapterListener callbacks below forward each tap unchanged to the host
     * listener.
     */
    @Override
    public void onInviteFriends() {
        mListener.onInviteFriends();
    }

    @Override
    public void onMyProfile() {
        mListener.onMyProfile();
    }

    @Override
    public void onFriendProfile(String account) {
        mListener.onFriendProfile(account);
    }
}
