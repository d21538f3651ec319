/*
 * Lets the user choose the accounts for a chat, from a vertical list of contacts filtered by a
 * name search and a horizontal strip that shows the chosen accounts followed by a search field.
 * Loader 0 queries contacts matching searchText. Loader 1 runs once, from the arguments, to put
 * the given member accounts into the selection. Both adapters read the shared selectedAccounts
 * list, so each change to it is followed by adapter notifications and, for user edits, a report to
 * the host through OnFragmentInteractionListener. An add-friend dialog opens a
 * ContactSearchResultFragment in an overlay, and its onAdd, onCancel and ContactNotFound callbacks
 * close that overlay again.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.adapter.CursorRecyclerAdapter;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class SetChatMembersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactSearchResultFragment.Listener {
    public static final String TAG = "AddMembersFragment";
    public  static final String EXTRA_FEED_ID = "feedId";
    public static final String EXTRA_MEMBER_ACCOUNT = "memberAccount";
    /**
     * Stays -1 when the arguments carry no feed id. -1 makes the add row open the add-friend
     * dialog instead of asking the host to invite friends.
     */
    private long feedId = -1;

    //Activity
    private Activity activity;
    //Sub views
    private ViewGroup inviteOverlay;
    private RecyclerView contactList;
    private RecyclerView selectedList;
    private ContactsAdapter contactsAdapter;
    private SelectedContactsAdapter selectedAdapter;
    private ImageButton backButton;
    private TextView doneButton;

    private String searchText;
    /**
     * Accounts in the order they were picked. Every add path first checks indexOfAccount, so an
     * account string appears at most once, compared without regard to case.
     */
    private ArrayList<OMAccount> selectedAccounts;
    /**
     * Non-null only while the search overlay shows a result fragment; onCancel treats null as
     * nothing to remove.
     */
    private ContactSearchResultFragment searchResultFragment;
    private OnFragmentInteractionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs once, so the selection and both adapters built
        // below outlive configuration changes while the views are rebuilt.
        setRetainInstance(true);
        searchText = "";
        selectedAccounts = new ArrayList<>();
        // Starts without a cursor; loader 0 supplies one in onLoadFinished.
        contactsAdapter = new ContactsAdapter(null);
        selectedAdapter = new SelectedContactsAdapter();

        //Setup field and data from bundle
        Bundle arguments = getArguments();
        if(arguments != null) {
            feedId = arguments.getLong(EXTRA_FEED_ID, -1);
            final ArrayList<String> members = getArguments().getStringArrayList(EXTRA_MEMBER_ACCOUNT);
            // Without a member list, loader 1 is never started and the selection starts empty.
            if (members == null) {
                return;
            }
            //Begin loading data for selected members
            String[] memberAccountsArray = members.toArray(new String[members.size()]);
            Bundle bundle = new Bundle();
            bundle.putStringArray(EXTRA_MEMBER_ACCOUNT,memberAccountsArray);
            // Loader 1 gets the member ids as its selection args; onCreateLoader builds one
            // "account=?" clause per id to match them.
            getLoaderManager().initLoader(1,bundle,this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            // The cast fails at attach time with a descriptive ClassCastException when the host
            // does not implement the listener, rather than on the first callback.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both are cleared on detach, so the fragment holds no reference to the old activity;
        // callbacks that run after this would find them null.
        activity = null;
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses loader 0 if it already exists and does not re-run the query; only
        // restartLoader in updateSearch re-queries with new text.
        getLoaderManager().initLoader(0, null, this);
        // Reports a non-empty selection again on each resume, for example the members preloaded by
        // loader 1, so the host's copy is current.
        if(!selectedAccounts.isEmpty()){
            listener.onSelectedContactsUpdated(getSelectedAccounts());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loader 0 returns contacts whose name contains searchText, by message count then name.
        // For searchText "an" the argument is "%an%", matching "Dana" and "Andy"; an empty
        // searchText gives "%%", which matches any name.
        if(i == 0) {
            return new CursorLoader(activity,
                    OmletModel.Accounts.getUri(activity),
                    new String[] {
                            "_id", "account", "name",
                            "Display", "thumbnailHash"
                    },
                    accountSelection,
                    new String[] { "%" + searchText + "%"},
                    "messageCount DESC, name ASC");
        }else if (i == 1){
            // Adds one placeholder per extra member: with 3 members the loop runs twice, giving
            // "account=? OR account=? OR account=?", one "?" for each selection arg.
            String rawQuery = "account" + "=?";
            String members[] = bundle.getStringArray(EXTRA_MEMBER_ACCOUNT);
            if(members != null) {
                for (int a = 0; a < members.length - 1; a++) {
                    rawQuery += " OR " + "account" + "=?";
                }
            }
            return new CursorLoader(activity,
                    OmletModel.Accounts.getUri(activity),
                    new String[] {
                            "_id", "account", "name", "thumbnailHash"
                    },
                    rawQuery,
                    members,
                    null);
        }
        // This fragment only ever starts loaders 0 and 1.
        throw new IllegalArgumentException("Invalid loader requested");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int loaderID = cursorLoader.getId();
        if(loaderID == 0) {
            // After each cursor swap the section header item is added again; ContactsAdapter
            // renders that position as the add or invite row.
            contactsAdapter.changeCursor(cursor);
            contactsAdapter.addSectionHeaderItem();
        }else if (loaderID == 1){
            // Every row not yet selected is appended to the selection. The strip scrolls to
            // position size(), which is the trailing search item: with 2 accounts selected,
            // position 2 is the search field.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                OMAccount account = OMSQLiteHelper.getInstance(activity)
                        .getCursorReader(OMAccount.class, cursor).readObject(cursor);
                if (indexOfAccount(account) < 0) {
                    selectedAccounts.add(account);
                }
                selectedAdapter.notifyDataSetChanged();
                selectedList.scrollToPosition(selectedAccounts.size());
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Only the contact cursor is dropped; the selection strip reads selectedAccounts and is
        // unaffected.
        contactsAdapter.changeCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are rebuilt on each creation, while the retained adapters and selection carry
        // over, so the new lists show the existing state.
        View view = inflater.inflate(R.layout.oml_fragment_set_members, container, false);

        //Setup invite overlay
        inviteOverlay = (ViewGroup) view.findViewById(R.id.invite_overlay);
        // The overlay takes touches itself, and releasing a touch on it closes any open search
        // result.
        inviteOverlay.setOnTouchListener(overlayTouchListener);

        //Setup Friends list (vertical)
        contactList = (RecyclerView) view.findViewById(R.id.contact_list);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        LinearLayoutManager contactLayoutManager = new LinearLayoutManager(activity, 1, false);
        contactList.setLayoutManager(contactLayoutManager);
        contactList.setAdapter(contactsAdapter);

        //Setup selected list (horizontal)
        selectedList = (RecyclerView) view.findViewById(R.id.contact_selected_list);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, for the strip of selected accounts.
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(activity, 0, false);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setAdapter(selectedAdapter);

        backButton = (ImageButton) view.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(backClickListener);
        doneButton = (TextView) view.findViewById(R.id.text_done);
        doneButton.setOnClickListener(doneClickListener);

        return view;
    }

    /**
     * Linear scan comparing account strings without regard to case; returns -1 when absent. With a
     * selection of [alice, Bob], looking up "bob" returns 1.
     */
    private int indexOfAccount(OMAccount account) {
        for (int i = 0; i < selectedAccounts.size(); i++) {
            if (selectedAccounts.get(i).account.equalsIgnoreCase(account.account)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Restarts loader 0 only when the text actually changes. With forceUpdate, the text is also
     * written into the strip's search field; the resulting afterTextChanged call passes text equal
     * to searchText, so the loader is not restarted a second time.
     */
    private void updateSearch(String newText, boolean forceUpdate) {
        if (!newText.equals(searchText)) {
            searchText = newText;
            getLoaderManager().restartLoader(0, null, this);
            if (forceUpdate) {
                    // The search field is the trailing cell of selectedList, so it is looked up
                    // there; it is null when that cell is not currently laid out.
                    final EditText input = (EditText) selectedList.findViewById(R.id.contact_search);
                    if (input != null) {
                        input.setText(newText);
                        // Focus is requested from a posted Runnable, so it runs on a later pass of
                        // the message loop after the current handling finishes.
                        input.post(new Runnable(){
                            @Override
                            public void run() {
                                input.requestFocus();
                            }
                        });
                    }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so receivers see later changes to the selection.
     */
    public ArrayList<OMAccount> getSelectedAccounts(){
        return selectedAccounts;
    }

    /**
     * The host receives the selection after each user change, receives it again when Done is
     * tapped, is asked to invite friends from the add row when a feed id was given, and is given
     * an account on a long press of a contact.
     */
    public interface OnFragmentInteractionListener {
        void onSelectedContactsUpdated(ArrayList<OMAccount> selectedAccounts);
        void onSetMembers(ArrayList<OMAccount> selectedAccounts);
        void onInviteFriends();
        void onFriendProfile(String account);
    }

//    =========================================SUB VIEWS=====================================

    class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public SelectedContactsAdapter() {
            super();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the search field, type 1 a selected account.
            if (isSectionSearch(position)) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            // One cell per selected account plus the trailing search cell; with nothing selected
            // the strip shows only the search field.
            return selectedAccounts.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    View searchSection = activity.getLayoutInflater().inflate(R.layout.oml_chat_member_search_item, parent, false);
                    return new SearchViewHolder(searchSection);
                case 1:
                    View selectedContact = activity.getLayoutInflater().inflate(R.layout.oml_group_setting_member_item, parent, false);
                    return new ViewHolder(selectedContact);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    //noinspection ConstantConditions
                    bindSearchHolder((SearchViewHolder) holder);
                    break;
                case 1:
                    ViewHolder contactHolder = (ViewHolder) holder;
                    // Positions 0 to size-1 map straight onto selectedAccounts because the search
                    // cell comes last.
                    contactHolder.account = selectedAccounts.get(position);
                    bindSelectedHolder(contactHolder);
                    break;
            }
        }

        public boolean isSectionSearch(int position) {
            // The last position is the search cell: with 2 accounts the item count is 3 and
            // position 2 is the search field.
            if (position == getItemCount() - 1) {
                return true;
            }
            return false;
        }

        private void bindSearchHolder(final SearchViewHolder holder) {
            //Hide search button once any contact is selected
            holder.searchButton.setVisibility(getItemCount() > 1 ? View.GONE : View.VISIBLE);
            holder.searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.searchInput.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(holder.searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            // A holder can be bound many times; the flag ensures one TextWatcher per field, so
            // each edit causes a single updateSearch.
            if (!holder.watching) {
            holder.watching = true;
            holder.searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    updateSearch(s.toString(), false);
                }
            });
            }
            // Hides the keyboard on any editor action; returning false lets the field's default
            // handling still run.
            holder.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }
        private void bindSelectedHolder(final ViewHolder holder) {
            final OMAccount account = holder.account;
            holder.profilePicture.setAccountInfo(account.id, account.name, account.thumbnailHash);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time, not taken from the bound position,
                    // since the list may have shifted since binding; -1 means the account is
                    // already gone.
                    int index = indexOfAccount(account);
                    if (index == -1) {
                        return;
                    }
                    selectedAccounts.remove(index);
                    selectedAdapter.notifyDataSetChanged();
                    // The contact list is refreshed too, so the removed account's checkbox is
                    // shown unchecked.
                    contactsAdapter.notifyDataSetChanged();
                    listener.onSelectedContactsUpdated(getSelectedAccounts());
                }
            });
            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        protected class SearchViewHolder extends RecyclerView.ViewHolder {
            ImageButton searchButton;
            EditText searchInput;
            boolean watching;
            public SearchViewHolder(View itemView) {
                super(itemView);
                searchButton = (ImageButton) itemView.findViewById(R.id.image_button_search);
                searchInput = (EditText) itemView.findViewById(R.id.contact_search);
            }
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            ProfileImageView profilePicture;
            ImageView cancelButton;
            /**
             * Set in onBindViewHolder before bindSelectedHolder reads it.
             */
            OMAccount account;

            public ViewHolder(View itemView) {
                super(itemView);
                profilePicture = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
                cancelButton = (ImageView) itemView.findViewById(R.id.image_view_cancel);
            }
        }
    }

    class ContactsAdapter extends CursorRecyclerAdapter<ContactViewHolder> {
        public ContactsAdapter(Cursor c) {
            super(c);
        }

        @Override
        public int getItemViewType(int position) {
            // The position the base adapter reports as its section header becomes the add or
            // invite row.
            if (isSectionHeader(position)) {
                return 0;
            }
            return 1;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = activity.getLayoutInflater().inflate(R.layout.oml_chat_member_add_item, parent, false);
                    break;
                case 1:
                    view = activity.getLayoutInflater().inflate(R.layout.oml_chat_member_item, parent, false);
                    break;
            }
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, Cursor cursor) {
            // The view type is worked out again from the cursor's position, so header and contact
            // rows bind differently.
            switch (getItemViewType(getPosition(cursor))) {
                case 0:
                    bindAddHolder(holder);
                    break;
                case 1:
                    // Reads the current cursor row into an OMAccount, the same reader loader 1
                    // uses for the selection.
                    OMAccount account = OMSQLiteHelper.getInstance(activity).getCursorReader(OMAccount.class, cursor).readObject(cursor);
                    holder.account = account;
                    bindContactHolder(holder);
                    break;
            }
        }

        @Override
        public void onViewRecycled(ContactViewHolder holder) {
            // Clears the bitmap so a recycled holder does not show the previous contact's picture
            // while it is bound again.
            holder.profileImage.setImageBitmap(null);
            super.onViewRecycled(holder);
        }

        private void bindAddHolder(ContactViewHolder holder) {
            // Without a feed id the row offers to add friends through the dialog; with one it asks
            // the host to invite friends to that feed.
            if (feedId == -1)
                holder.nameText.setText(getString(R.string.add_more_friends));
            else
                holder.nameText.setText(getString(R.string.invite_friends));
            holder.profileImage.setImageResource(R.drawable.oml_btn_groupsetting_addmember);
            holder.checkBox.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedId == -1)
                        showAddFriendDialog();
                    else
                        listener.onInviteFriends();
                }
            });
        }
        private void bindContactHolder(final ContactViewHolder holder) {
            final OMAccount account = holder.account;
            holder.nameText.setText(account.name);
            holder.profileImage.setAccountInfo(account.id, account.name, account.thumbnailHash);
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox shows membership as it stands at bind time.
            holder.checkBox.setChecked(indexOfAccount(account) >= 0);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership: a present account is removed, an absent one is appended.
                    int index = indexOfAccount(account);
                    if (index >= 0) {
                        selectedAccounts.remove(index);
                        selectedAdapter.notifyDataSetChanged();
                        holder.checkBox.setChecked(false);
                    } else {
                        selectedAccounts.add(account);
                        selectedAdapter.notifyDataSetChanged();
                        // Scrolls to position size(), the trailing search cell, so the search
                        // field stays visible after an add.
                        selectedList.scrollToPosition(selectedAccounts.size());
                        holder.checkBox.setChecked(true);
                    }
                    listener.onSelectedContactsUpdated(getSelectedAccounts());
                    // Clears the search after every toggle, which reloads the full contact list
                    // and refocuses the field; when the search is already empty, updateSearch does
                    // nothing.
                    updateSearch("", true);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callOnClick runs the checkbox's listener, which sets the checked state
                    // itself, so a tap on the row and a tap on the box act the same.
                    holder.checkBox.callOnClick();
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click toggle follows it.
                    listener.onFriendProfile(holder.account.account);
                    return true;
                }
            });
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        ProfileImageView profileImage;
        CheckBox checkBox;
        OMAccount account;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.chat_member_name);
            profileImage = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Selects accounts not owned by this user, whose Display value is ExplicitShow and whose name
     * matches the single LIKE argument.
     */
    static final String accountSelection = "owned"  + "=0 AND "
            + "Display" + "=" + OmletModel.DisplayIdentityType.ExplicitShow.getVal() + " AND "
            + "name" + " LIKE ?";

    private void hideKeyboard() {
        // Hides the keyboard for whichever view has focus; if none has focus, nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showAddFriendDialog() {
        final EditText input = new EditText(activity);
        input.setHint(R.string.enter_contact_hint);
        // Stays "-" in the dialog message when no linked identity of type OmletId exists;
        // otherwise the first such identity is used.
        String myOmletId = "-";
        for (RawIdentity ident : OmlibApiManager.getInstance(getActivity()).auth().getLinkedIdentities()) {
            if (ident.type == RawIdentity.IdentityType.OmletId) {
                myOmletId = ident.value.toString();
                break;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_more_friends)
                .setMessage(getString(R.string.my_omlet_id, myOmletId))
                .setView(input)
                .setPositiveButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The overlay is shown, then a result fragment for the typed query is
                        // placed into it; that fragment reports back through this class's onAdd,
                        // onCancel and ContactNotFound.
                        inviteOverlay.setVisibility(View.VISIBLE);
                        searchResultFragment = new ContactSearchResultFragment();
                        searchResultFragment.setInteractionListener(SetChatMembersFragment.this);
                        searchResultFragment.setAddToWhere(1);
                        searchResultFragment.setQuery(input.getText().toString());
                        activity.getFragmentManager().beginTransaction()
                                .replace(R.id.invite_overlay, searchResultFragment, "contact")
                                .commit();

                    }
                })
                .setNegativeButton(getString(R.string.omp_cancel), new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

//    =======================================LISTENER=========================================
    private View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true for every event but the release keeps the gesture on the overlay; on
            // release the search result is closed and false is returned.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onCancel();
                return false;
            } else {
                return true;
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the live selection list to the host.
            listener.onSetMembers(selectedAccounts);
        }
    };

    @Override
    public void onCancel() {
        // Does nothing when no result fragment is shown, so repeated calls are harmless.
        if (searchResultFragment != null) {
            getActivity().getFragmentManager().beginTransaction()
                    .remove(searchResultFragment)
                    .commit();
            searchResultFragment = null;
            inviteOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdd() {
        // The found account gets its local row (its profile follows, as for any new member) and
        // joins the selection as a tap on its contact row adds it.
        final String found = searchResultFragment.getAccount();
        // A one-element array carries the result out of the anonymous runnable;
        // runOnDbThreadAndWait returns only after run has set it.
        final OMAccount[] account = new OMAccount[1];
        final LongdanClient client = OmlibApiManager.getInstance(activity).getLdClient();
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                account[0] = client.Identity.ensureAccountInTransaction(found, helper, postCommit, OmletModel.DisplayIdentityType.NotSet);
            }
        });
        // Skips an account already selected, so adding the same id twice changes nothing.
        if (indexOfAccount(account[0]) < 0) {
            selectedAccounts.add(account[0]);
            selectedAdapter.notifyDataSetChanged();
            contactsAdapter.notifyDataSetChanged();
            selectedList.scrollToPosition(selectedAccounts.size());
            listener.onSelectedContactsUpdated(getSelectedAccounts());
        }
        // The overlay closes whether or not the account was new.
        onCancel();
    }

    @Override
    public void ContactNotFound() {
        // The overlay is closed before the not-found dialog appears; its OK button has no listener
        // and only dismisses.
        onCancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.user_not_found);
        builder.setMessage(getString(R.string.please_try_again));
        builder.setNegativeButton(R.string.ok, null);
        builder.create().show();
    }
}
