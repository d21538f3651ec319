/*
 * Lists the members of one chat feed and lets the host activity edit them. The feed id comes from
 * the arguments set by newInstance. A CursorLoader over the feed's member rows fills the adapter,
 * and onLoadFinished rebuilds chatMembers from every row whose owned flag is false. The add button
 * and the adapter's callback both hand those account names to the host through
 * OnFragmentInteractionListener. A result arriving with REQUEST_CONTACT_PICKER is compared with
 * chatMembers to remove and add feed members through the API. The host activity must implement the
 * listener, and loading starts in onActivityCreated once the adapter exists.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import android.support.v7.widget.LinearLayoutManager;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.ChatMembersAdapter;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class ChatMembersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ChatMembersAdapter.ChatMembersAdapterListener {

    public static final String EXTRA_FEED_ID = "feedId";
    public static final String TAG = "ChatMembersFragment";
    public static final int REQUEST_CONTACT_PICKER = 1;

    /**
     * -1 means no feed was given; onCreate then leaves the screen and onActivityCreated skips the
     * loader.
     */
    private long feedId = -1;
    private Activity activity;
    private ArrayList<OMAccount> chatMembers;
    private LinearLayoutManager layoutManager;
    private OnFragmentInteractionListener interactionListener;
    private RecyclerView membersList;
    private ChatMembersAdapter adapter;
    private ImageButton backButton;
    private TextView titleView;
    private TextView addMembersButton;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    };

    public static ChatMembersFragment newInstance(long feedId) {
        ChatMembersFragment fragment = new ChatMembersFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_FEED_ID, feedId);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatMembersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            feedId = getArguments().getLong(EXTRA_FEED_ID, -1);
        }

        // Without a feed the fragment backs out right away, and chatMembers stays null.
        if (feedId == -1) {
            Toast.makeText(activity, "No feed specified", Toast.LENGTH_LONG).show();
            activity.onBackPressed();
        }
        else {
            chatMembers = new ArrayList<>();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_CONTACT_PICKER && resultCode == Activity.RESULT_OK) {
            // The picked accounts are compared with the current non-owned members inside an API
            // runnable. A member missing from the picks is removed from the feed, and a member
            // present is dropped from accounts, so only newcomers remain to be added. With members
            // {a, b} and picks {b, c}, a is removed and only c is added.
            OmlibApiManager.getInstance(getActivity()).run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(OmletApi api) {
                    List<String> accounts = data.getStringArrayListExtra("obverix.omlib.extra.RESULTS");
                    for (OMAccount omAccount : chatMembers) {
                        if (!accounts.contains(omAccount.account)) {
                            api.feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(activity, feedId), omAccount.account);
                        }  else {
                            accounts.remove(omAccount.account);
                        }
                    }
                    String[] accountArrs = accounts.toArray(new String[accounts.size()]);
                    api.feeds().addAccountsToFeed(OmletModel.Feeds.uriForFeed(activity, feedId), accountArrs);
                }
            });

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            this.interactionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement OnFragmentInteractionListener fails here at attach,
            // rather than later on a click.
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        this.interactionListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        // Queries this feed's member rows with a fixed column projection and no selection or sort
        // order.
        return new CursorLoader(activity, OmletModel.MembersOfFeed.uriForFeed(activity, feedId),
                new String[]{
                        "_id",
                        "account",
                        "accountId",
                        "owned",
                        "lastRead",
                        "name",
                        "thumbnailHash",
                },
                                null,
                                null,
                                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter gets the new cursor before the section header is added. The title shows the
        // total row count in parentheses, owned rows included.
        adapter.changeCursor(data);
        adapter.addSectionHeaderItem();

        titleView.setText(getString(R.string.members) + "(" + data.getCount() + ")");

        chatMembers.clear();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // chatMembers stays empty.
        data.moveToFirst();
        while (!data.isAfterLast()) {
            OMAccount account = OMSQLiteHelper.getInstance(activity)
                    .getCursorReader(OMAccount.class, data).readObject(data);
            // Rows flagged owned are left out, so chatMembers, and everything built from it, holds
            // only the other members.
            if (!account.owned) {
                chatMembers.add(account);
            }

            data.moveToNext();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the old cursor when the loader discards it.
        adapter.changeCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ChatMembersAdapter(null, activity, this);
        membersList.setAdapter(adapter);
        // initLoader reuses an existing loader with id 0 when one is already present. Without a
        // feed (the screen is leaving) there is nothing to load.
        if (feedId != -1) getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.oml_fragment_chat_members, container, false);

        titleView = (TextView) view.findViewById(R.id.text_title);

        membersList = (RecyclerView) view.findViewById(R.id.chat_members_list);
        // Vertical orientation, not reversed
        layoutManager = new LinearLayoutManager(activity, 1, false);
        membersList.setLayoutManager(layoutManager);

        backButton = (ImageButton) view.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(backClickListener);

        addMembersButton = (TextView) view.findViewById(R.id.chat_members_add);
        addMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatMembers();
            }
        });
        return view;
    }

    /**
     * Sends account names only, not OMAccount objects; both the add button and the adapter
     * callback reach the host through here.
     */
    private void sendChatMembers() {
        ArrayList<String> accountList = new ArrayList<>();
        for(OMAccount account : chatMembers) {
            accountList.add(account.account);
        }
        interactionListener.onSetChatMembers(accountList);
    }

    /**
     * Returns the same list that onLoadFinished clears and refills, not a copy.
     */
    public ArrayList<OMAccount> getChatMembers() {
        return chatMembers;
    }

    @Override
    public void onMyProfile() {
        interactionListener.onMyProfile();
    }

    @Override
    public void onFriendProfile(String account) {
        interactionListener.onFriendProfile(account);
    }

    @Override
    public void onSetChatMembers() {
        sendChatMembers();
    }

    @Override
    public void onRemoveMember(String account) {
        // Removes the member by calling the API directly, not through the ApiRunnable path used in
        // onActivityResult.
        OmlibApiManager.getInstance(getActivity()).feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(activity, feedId), account);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        void onSetChatMembers(ArrayList<String> accounts);

        void onMyProfile();

        void onFriendProfile(String account);
    }

}
