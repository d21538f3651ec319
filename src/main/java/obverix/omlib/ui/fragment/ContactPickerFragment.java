/*
 * Lets the user pick one contact or, when the allow-multiple argument is set, several contacts
 * from the local accounts table, filtered by a search box, and reports each selection change to
 * the host activity. A cursor loader queries accounts not owned by the user whose name contains
 * the typed text, and its cursor feeds a vertical list. Each text change restarts that loader.
 * Both adapters and all click handlers share one selectedAccounts list, which holds the only
 * selection state. A horizontal strip mirrors that list and is visible only while it is non-empty.
 * The host must implement OnFragmentInteractionListener, which is checked in onAttach, and it
 * receives the fragment's own list after each change and again on resume.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.CursorRecyclerAdapter;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import obverix.omlib.ui.view.TextDrawable;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class ContactPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "ContactPickerFragment";
    public static final String EXTRA_FEED_ID = "feedId";

    private Activity activity;
    private RecyclerView contactList;
    private RecyclerView selectedList;
    private ContactsAdapter contactsAdapter;
    private SelectedContactsAdapter selectedAdapter;
    private EditText searchField;
    /**
     * The current search text, empty at start. It is wrapped in % signs as a LIKE pattern, so an
     * empty query matches every name.
     */
    private String query;
    /**
     * Read once from the arguments in onCreate, and false when no arguments were set. It decides
     * whether row checkboxes show and whether a click toggles the account or replaces the
     * selection.
     */
    private boolean allowMultiple;
    /**
     * Holds the selection in click order and is shared by both adapters. Strip positions are
     * indexes into this list, so each add or remove must be followed by the matching notify call
     * on selectedAdapter. Accounts are matched by their account string, ignoring case.
     */
    private ArrayList<OMAccount> selectedAccounts;
    private OnFragmentInteractionListener listener;

    public ContactPickerFragment() {
    }

    /**
     *
     * @param allowMultiple allow the user to select multiple contacts
     * @return A new instance of ContactPickerFragment
     */
    public static ContactPickerFragment getInstance(boolean allowMultiple) {
        // Stores the flag under Intent.EXTRA_ALLOW_MULTIPLE in the arguments bundle, which the
        // framework keeps across recreation. onCreate reads the flag back.
        ContactPickerFragment fragment = new ContactPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps selectedAccounts, query and both adapters across configuration
        // changes. onCreate is not run again for it, so these objects are not rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            allowMultiple = getArguments().getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
        }
        query = "";
        selectedAccounts = new ArrayList<>();
        // Starts with no cursor; onLoadFinished supplies one when loader 0 delivers.
        contactsAdapter = new ContactsAdapter(null);
        selectedAdapter = new SelectedContactsAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            // The cast ties the fragment to hosts that implement the listener. A host that does
            // not fails here at attach time rather than on the first click.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no old activity. Because the instance is
        // retained, onAttach sets both fields again for the new activity.
        activity = null;
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a live loader with id 0, so results for the current query are kept.
        // Only the search watcher restarts it.
        getLoaderManager().initLoader(0, null, this);
        // Re-sends a non-empty selection so that a host recreated while the fragment was retained
        // learns the current accounts. An empty selection is not reported.
        if (!selectedAccounts.isEmpty()) {
            listener.onSelectedContactsUpdated(getSelectedAccounts());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Contacts not owned by the user whose name matches the query
        return new CursorLoader(activity,
            OmletModel.Accounts.getUri(activity),
            new String[]{"_id", "account",
                    "name", "thumbnailHash"},
            "owned=0 AND name LIKE ?",
            new String[] { "%"+ query +"%" },
            "messageCount DESC, name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        contactsAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor on reset so that rows no longer read from it.
        contactsAdapter.changeCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.oml_fragment_contact_picker,
                container, false);

        contactList = (RecyclerView) rootView.findViewById(R.id.contact_picker_list);
        // vertical list
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, 1, false);
        contactList.setLayoutManager(layoutManager);
        contactList.setAdapter(contactsAdapter);

        selectedList = (RecyclerView) rootView.findViewById(R.id.contact_picker_selected_list);
        // horizontal list
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(activity, 0, false);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setAdapter(selectedAdapter);
        // Hides the strip when the view is rebuilt with nothing selected, and shows it when a
        // retained selection is present.
        refreshSelectedView();

        searchField = (EditText) rootView.findViewById(R.id.contact_picker_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text and restarts loader 0. onCreateLoader then builds the
                // new pattern, and the old results are replaced rather than reused as initLoader
                // would.
                query = s.toString();
                getLoaderManager().restartLoader(0, null, ContactPickerFragment.this);
            }
        });

        return rootView;
    }

    /**
     * Called after each selection change. The show path relies on the item notifications its
     * callers already sent, while the hide path also refreshes the whole strip.
     */
    void refreshSelectedView() {
        if (selectedAccounts.size() > 0) {
            showSelectedList();
        } else {
            hideSelectedList();
        }
    }

    /**
     * Linear search by account string, ignoring case, so an account re-read from a new cursor
     * matches the stored object even though it is a different instance. With the selection [a, B]
     * and the account b, it returns 1. It returns -1 when the account is absent.
     */
    private int indexOfAccount(OMAccount account) {
        for (int i = 0; i < selectedAccounts.size(); i++) {
            if (selectedAccounts.get(i).account.equalsIgnoreCase(account.account)) {
                return i;
            }
        }
        return -1;
    }

    private void showSelectedList() {
        selectedList.setVisibility(View.VISIBLE);
    }

    private void hideSelectedList() {
        selectedList.setVisibility(View.GONE);
        selectedAdapter.notifyDataSetChanged();
    }

    public ArrayList<OMAccount> getSelectedAccounts() {
        return selectedAccounts;
    }

    class ContactsAdapter extends CursorRecyclerAdapter<ContactViewHolder> {

        public ContactsAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View item = activity.getLayoutInflater().inflate(R.layout.oml_contact_picker_item, viewGroup, false);
            return new ContactViewHolder(item);
        }

        @Override
        public void onBindViewHolder(final ContactViewHolder holder, Cursor cursor) {
            OMSQLiteHelper helper = OMSQLiteHelper.getInstance(activity);
            // The account read from the cursor's current row is captured by the click handler
            // below, so the handler acts on this row's account even after the cursor moves on.
            final OMAccount account = helper.getCursorReader(OMAccount.class, cursor).readObject(cursor);
            holder.nameView.setText(account.name);
            holder.pictureView.setAccountInfo(account.id, account.name, account.thumbnailHash);

            if (allowMultiple) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checked state is taken from the selection, not from the view, because a
                // recycled holder still carries the state of its previous row.
                holder.checkBox.setChecked(indexOfAccount(account) >= 0);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (allowMultiple) {
                        int accountIndex = indexOfAccount(account);

                        if (accountIndex >= 0) {
                            // The strip loses the same index the list lost, so notifyItemRemoved
                            // keeps the two in step.
                            selectedAccounts.remove(accountIndex);
                            selectedAdapter.notifyItemRemoved(accountIndex);
                            holder.checkBox.setChecked(false);
                        } else {
                            // New accounts are appended, so the new strip position is size - 1.
                            // With two accounts selected, the third goes to index 2 and the strip
                            // scrolls to it.
                            selectedAccounts.add(account);
                            selectedAdapter.notifyItemInserted(selectedAccounts.size() - 1);
                            selectedList.scrollToPosition(selectedAccounts.size() - 1);
                            holder.checkBox.setChecked(true);
                        }

                        refreshSelectedView();
                    } else {
                        // In single mode no checkbox or strip is updated. The account replaces any
                        // earlier selection, and the listener is told below.
                        selectedAccounts.clear();
                        selectedAccounts.add(account);
                    }
                    // Both modes report the list returned by getSelectedAccounts, which is the
                    // fragment's own list and not a copy.
                    listener.onSelectedContactsUpdated(getSelectedAccounts());
                }
            });
        }

        @Override
        public void onViewRecycled(ContactViewHolder holder) {
            // Clears the picture before the holder is reused, so the old bitmap does not show
            // while the next row binds.
            holder.pictureView.setImageBitmap(null);
            super.onViewRecycled(holder);
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ProfileImageView pictureView;
        CheckBox checkBox;

        public ContactViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.contact_name);
            pictureView = (ProfileImageView) v.findViewById(R.id.contact_picture);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            // The button drawable shows a check mark in both states, and only its colour changes
            // with the checked state.
            checkBox.setButtonDrawable(new StyledCheckboxDrawable(getActivity()));

        }
    }

    /**
     * Keeps no data of its own: the item count and the items come straight from selectedAccounts,
     * so its positions are list indexes.
     */
    class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.ViewHolder> {

        public SelectedContactsAdapter() {
        }

        @Override
        public int getItemCount() {
            return selectedAccounts.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View item = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.oml_contact_picker_selected_item, viewGroup, false);
            return new ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final OMAccount account = selectedAccounts.get(position);
            viewHolder.nameView.setText(account.name);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up again at click time because earlier removals may have
                    // shifted it. A value of -1 means the account is already gone, and nothing is
                    // reported.
                    int index = indexOfAccount(account);
                    if (index == -1) return;
                    selectedAccounts.remove(index);
                    selectedAdapter.notifyItemRemoved(index);
                    // Refreshes the whole contact list so that the removed account's row, wherever
                    // it is, clears its checkbox when it is bound again.
                    contactsAdapter.notifyDataSetChanged();
                    listener.onSelectedContactsUpdated(getSelectedAccounts());
                    refreshSelectedView();
                }
            });
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            public ViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.name);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         *
         * @param selectedContacts the currently selected accounts
         */
        void onSelectedContactsUpdated(ArrayList<OMAccount> selectedContacts);
    }

    /**
     * Builds round check-mark drawables, 100 by 100 each, in an active or inactive colour picked
     * by the checked state. States are matched in the order they are added, so the checked entry
     * comes first and the wildcard comes last as the fallback.
     */
    static class StyledCheckboxDrawable extends StateListDrawable {
        StyledCheckboxDrawable(Context context) {
            int activeColor = context.getResources().getColor(R.color.oml_action_bg);
            int inactiveColor = context.getResources().getColor(R.color.oml_action_bg_disabled);
            int size = 100;

            TextDrawable activeDrawable = TextDrawable.builder().beginConfig()
                .width(size).height(size).endConfig()
                .buildRound("\u2713", activeColor);
            TextDrawable inactiveDrawable = TextDrawable.builder().beginConfig()
                .width(size).height(size).endConfig()
                .buildRound("\u2713", inactiveColor);
            addState(new int[]{android.R.attr.state_checked}, activeDrawable);
            addState(new int[]{-android.R.attr.state_checked}, inactiveDrawable);
            // Default state
            addState(StateSet.WILD_CARD, inactiveDrawable);
        }
    }

}
