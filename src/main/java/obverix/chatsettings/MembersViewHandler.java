/*
 * Runs the overlay screen for choosing chat members. It merges a searchable contact list with a
 * horizontal strip of selected accounts, and returns the chosen accounts to the host. Two cursor
 * loaders share the single loader field. Id 0 queries visible contacts filtered by the search
 * text, and id 1 reloads accounts named in a saved bundle. The selectedAccounts list is the shared
 * state that both adapters read. The strip adapter appends a search field after the chosen
 * accounts. The contact adapter's checkboxes add to or remove from that list. Done packs the list
 * and feedId back into a bundle with the keys restoreState reads.
 */
package obverix.chatsettings;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.CursorRecyclerAdapter;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

public class MembersViewHandler extends Overlay implements Loader.OnLoadCompleteListener<Cursor>, BackHandlingRelativeLayout.BackListener, ChatControlRelativeLayout.ControlListener {

    /**
     * SQL filter for loader 0: accounts not owned locally, whose Display column equals the
     * ExplicitShow value, and whose name matches the single LIKE argument that createLoader builds
     * from searchText.
     */
    static final String accountFilterSelection =
            "owned=0 AND "
                    + "Display=" + OmletModel.DisplayIdentityType.ExplicitShow.getVal()
                    + " AND " + "name" + " LIKE ?";

    /* Overlay Members */
    private final WindowManager.LayoutParams layoutParams;
    /**
     * The host passed to the constructor must implement MembersListener, otherwise the cast there
     * throws ClassCastException.
     */
    private final MembersListener listener;
    private BackHandlingRelativeLayout chatView;
    private ChatControlRelativeLayout chatControl;
    private RelativeLayout contentFrame;
    private ViewGroup memberView;
    private RecyclerView memberList;
    private RecyclerView selectedList;
    private ContactCursorAdapter contactAdapter;
    private MemberListAdapter selectedAdapter;
    private TextView doneButton;
    /**
     * Current filter text; createLoader reads it, so setSearchQuery must assign it before it
     * builds a new loader.
     */
    private String searchText;
    private ContactSearchResultViewHandler windowHelper;

    /**
     * -1 means no feed: the add row then shows the add-friends text and opens the invite screen
     * without arguments.
     */
    private long feedId = -1;
    /**
     * Accounts currently chosen, kept unique by case-insensitive account comparison. The strip
     * adapter, the contact checkboxes and the done button all read this list.
     */
    private ArrayList<OMAccount> selectedAccounts;
    /**
     * Holds whichever loader was started last: the restore loader from restoreState, or the search
     * loader from show2 or setSearchQuery.
     */
    private Loader<Cursor> loader;

    public MembersViewHandler(WindowManager windowManager, Context context, SpringSystem settings, OverlayHost overlayHost, int layoutType, int flags, Bundle args) {
        super(windowManager, context, settings, overlayHost, layoutType, flags);
        listener = (MembersListener) overlayHost;
        searchText = "";

        selectedAccounts = new ArrayList<OMAccount>();
        contactAdapter = new ContactCursorAdapter(null);
        selectedAdapter = new MemberListAdapter();

        // xml locations
        chatView = (BackHandlingRelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.omo_viewhandler_chat, null);
        chatControl = (ChatControlRelativeLayout) chatView.findViewById(R.id.chat_control);
        chatControl.setControlListener(this);

        contentFrame = (RelativeLayout) chatView.findViewById(R.id.content_frame);

        // Member selection view
        memberView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.oml_fragment_set_members, null);
        ImageButton backImage = (ImageButton) memberView.findViewById(R.id.image_button_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Screen.Back);
            }
        });
        memberList = (RecyclerView) memberView.findViewById(R.id.contact_list);
        LinearLayoutManager memberLayout = new LinearLayoutManager(this.context, LinearLayout.VERTICAL, false);
        memberList.setLayoutManager(memberLayout);
        memberList.setAdapter(contactAdapter);

        selectedList = (RecyclerView) memberView.findViewById(R.id.contact_selected_list);
        LinearLayoutManager selectedLayout = new LinearLayoutManager(this.context, LinearLayout.HORIZONTAL, false);
        selectedList.setLayoutManager(selectedLayout);
        selectedList.setAdapter(selectedAdapter);

        doneButton = (TextView) memberView.findViewById(R.id.text_done);
        doneButton.setOnClickListener(doneClickListener);

        contentFrame.addView(memberView);

        // A full-screen translucent window; the 0.5 dim only takes effect when the flags include
        // FLAG_DIM_BEHIND.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutType, flags, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.5f;

        windowHelper = new ContactSearchResultViewHandler(windowManager, context, layoutType, flags);
        windowHelper.setMode(1);

        // Runs last so that selectedAccounts, selectedAdapter and selectedList already exist
        // before a restore load can deliver rows into them.
        restoreState(args);
    }

    @Override
    public void show2() {
        addView(chatView, layoutParams);
        chatView.setBackListener(this);

        fadeIn(chatView);

        // Replaces the field even if the restore loader started in the constructor is still
        // running; onLoadComplete for id 1 copes with this by comparing references.
        loader = createLoader(0, null);
        loader.registerListener(0, this);
        loader.startLoading();
    }

    @Override
    public void hide() {
        // Detaching the back listener first stops back presses from navigating while the fade-out
        // runs.
        chatView.setBackListener(null);
        fadeOutAndRemove(chatView);
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            // The adapter drops the cursor before reset, because resetting a CursorLoader closes
            // the cursor it delivered.
            contactAdapter.changeCursor(null);
            loader.reset();
            loader = null;
        }
    }

    /**
     * Reads the feed id and account list that the done button writes. It starts loader 1 only when
     * an account list is present. A bundle without accounts still sets feedId.
     */
    public void restoreState(Bundle savedInstance) {
        if (savedInstance != null) {
            feedId = savedInstance.getLong("FEED_ID_KEY", -1);
            ArrayList<String> accounts = savedInstance.getStringArrayList("MEMBERS_ACCOUNT_KEY");
            if (accounts == null) return;
            // Loader 1 takes a String array as selection arguments, so the list is converted and
            // passed in its own bundle.
            String[] accountsString = accounts.toArray(new String[accounts.size()]);
            Bundle accountBundle = new Bundle();
            accountBundle.putStringArray("MEMBERS_ACCOUNT_KEY", accountsString);

            loader = createLoader(1, accountBundle);
            loader.registerListener(1, this);
            loader.startLoading();
        }
    }

    @Override
    public boolean onBackPressed() {
        navigate(Screen.Back);
        // Returns false after navigating, so the back event is not reported as consumed.
        return false;
    }

    @Override
    public void onCloseClicked() {
        navigate(Screen.Close);
    }

    @Override
    public void onMinimizeClicked() {
        navigate(Screen.Cancel);
    }

    /**
     * Id 0 builds the contact search query and id 1 the lookup of restored accounts; any other id
     * throws. For id 0 with searchText "ann" the argument is "%ann%", so a name such as "Joanne"
     * matches. Results are ordered by messageCount descending, then by name.
     */
    public Loader<Cursor> createLoader(int i, Bundle args) {
        if (i == 0) {
            return new CursorLoader(context,
                    OmletModel.Accounts.getUri(context),
                    new String[]{"_id", "account", "name", "Display", "thumbnailHash"},
                    accountFilterSelection,
                    new String[]{"%" + searchText + "%"},
                    "messageCount DESC, " + "name" + " ASC");
        } else if (i == 1) {
            // Builds one placeholder per account: three accounts give "account=? OR account=? OR
            // account=?", which matches the three selection arguments one to one.
            String selection = "account" + "=?";
            String[] selectionArgs = args.getStringArray("MEMBERS_ACCOUNT_KEY");
            if (selectionArgs != null) {
                for (int j = 0; j < selectionArgs.length - 1; j++) {
                    selection = selection + " OR " + "account" + "=?";
                }
            }

            return new CursorLoader(context,
                    OmletModel.Accounts.getUri(context),
                    new String[]{"_id", "account", "name", "thumbnailHash"},
                    selection,
                    selectionArgs,
                    null);
        } else {
            throw new IllegalArgumentException("Invalid loader requested");
        }
    }

    /**
     * Routes results by loader id. Search results replace the contact cursor. Restored accounts
     * are read row by row into selectedAccounts, skipping any already present.
     */
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        if (loaderId == 0) {
            contactAdapter.changeCursor(data);
            // Called after every cursor swap so the add or invite row is present in the new data.
            contactAdapter.addSectionHeaderItem();
        } else if (loaderId == 1) {
            // Moving to the first row explicitly is required, because a delivered cursor's
            // position is not guaranteed to be at the start.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                OMAccount OMAccount = OMSQLiteHelper.getInstance(context).getCursorReader(OMAccount.class, data).readObject(data);
                if (indexOfAccount(OMAccount) == -1) {
                    selectedAccounts.add(OMAccount);
                    selectedAdapter.notifyDataSetChanged();
                    // The strip's last index equals selectedAccounts.size() and holds the search
                    // field, so this scrolls the field into view past the new chip.
                    selectedList.scrollToPosition(selectedAccounts.size());
                }
                data.moveToNext();
            }
            // The restored accounts are copied out, so this loader and its cursor are released.
            loader.unregisterListener(this);
            loader.reset();
            // show2 may already have put the search loader in the field, so the field is cleared
            // only when it still refers to this restore loader.
            if (this.loader == loader) {
                this.loader = null;
            }
        }
    }

    /**
     * Linear scan comparing account strings case-insensitively. Returns the first matching index,
     * or -1 when the account is not selected.
     */
    private int indexOfAccount(OMAccount OMAccount) {
        for (int i = 0; i < selectedAccounts.size(); i++) {
            if (selectedAccounts.get(i).account.equalsIgnoreCase(OMAccount.account)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the selection to the host under MEMBERS_ACCOUNT_KEY and FEED_ID_KEY, the same keys
     * restoreState reads, so the bundle can be fed back in to rebuild this screen.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> accounts = new ArrayList<String>();
            for (OMAccount account : selectedAccounts) {
                accounts.add(account.account);
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("MEMBERS_ACCOUNT_KEY", accounts);
            bundle.putLong("FEED_ID_KEY", feedId);
            listener.onMembersSelected(bundle);
        }
    };

    /**
     * Adapter for the horizontal strip. Positions 0 to size-1 are selected accounts and position
     * size is the search field. With two accounts the count is 3, position 2 is the search field,
     * and its view type is 0.
     */
    class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public MemberListAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            if (isSearchItem(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // The extra item is the search field, so the count is 1 even when nothing is selected.
            return selectedAccounts.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            switch (i) {
                case 0:
                    View searchItem = LayoutInflater.from(context)
                            .inflate(R.layout.oml_chat_member_search_item, viewGroup, false);
                    return new SearchViewHolder(searchItem);
                case 1:
                    View accountItem = LayoutInflater.from(context)
                            .inflate(R.layout.oml_group_setting_member_item, viewGroup, false);
                    return new MemberViewHolder(accountItem);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    bindSearchHolder((SearchViewHolder) holder);
                    break;
                case 1:
                    MemberViewHolder memberViewHolder = (MemberViewHolder) holder;
                    // Safe to index by position here, because type 1 is returned only for
                    // positions below selectedAccounts.size().
                    memberViewHolder.account = selectedAccounts.get(position);
                    bindMemberHolder(memberViewHolder);
                    break;
            }
        }

        // The search field is always the last item
        public boolean isSearchItem(int position) {
            return position == getItemCount() - 1;
        }

        private void bindSearchHolder(final SearchViewHolder holder) {
            // The search button shows only when the count is 1, that is, when no account is
            // selected and the field is the only item.
            holder.searchButton.setVisibility(getItemCount() > 1 ? View.GONE : View.VISIBLE);

            holder.searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Only asks for the keyboard; it does not move focus to the field.
                    imm.showSoftInput(holder.searchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            holder.searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Passing false leaves the field's text untouched, because the user is the one
                    // editing it.
                    setSearchQuery(s.toString(), false);
                }
            });

            holder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false lets the editor action continue with its default handling
                    // after the keyboard is hidden.
                    hideKeyboard();
                    return false;
                }
            });
        }

        private void bindMemberHolder(MemberViewHolder holder) {
            final OMAccount account = holder.account;
            holder.profileImage.setAccountInfo(account.id.longValue(), account.name, account.thumbnailHash);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the account up again on click, because earlier removals may have
                    // shifted its index since binding. It does nothing if the account is already
                    // gone.
                    final int index = indexOfAccount(account);
                    if (index == -1) return;
                    selectedAccounts.remove(index);
                    selectedAdapter.notifyDataSetChanged();
                    // The contact list is refreshed too, so the matching checkbox turns unchecked.
                    contactAdapter.notifyDataSetChanged();
                }
            });
            holder.cancelImage.setVisibility(View.VISIBLE);
        }

        /* View Holder */
        protected class SearchViewHolder extends RecyclerView.ViewHolder {
            ImageButton searchButton;
            EditText searchEdit;

            public SearchViewHolder(View itemView) {
                super(itemView);
                searchButton = (ImageButton) itemView.findViewById(R.id.image_button_search);
                searchEdit = (EditText) itemView.findViewById(R.id.contact_search);
            }
        }

        protected class MemberViewHolder extends RecyclerView.ViewHolder {
            ProfileImageView profileImage;
            ImageView cancelImage;
            OMAccount account;

            public MemberViewHolder(View itemView) {
                super(itemView);
                profileImage = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
                cancelImage = (ImageView) itemView.findViewById(R.id.image_view_cancel);
            }
        }
    }

    /**
     * Adapter for the contact list. The section header item, type 0, becomes the add or invite
     * row, and every other row becomes a contact with a checkbox.
     */
    class ContactCursorAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

        public ContactCursorAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getItemViewType(int position) {
            if (isSectionHeader(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = null;
            switch (i) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.oml_chat_member_add_item, viewGroup, false);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.oml_chat_member_item, viewGroup, false);
                    break;
            }
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            // The view type comes from the cursor's current position, because this bind method
            // receives the cursor rather than an index.
            int viewType = getItemViewType(getPosition(cursor));
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            switch (viewType) {
                case 0:
                    bindAddHolder(contactViewHolder);
                    break;
                case 1:
                    contactViewHolder.account = OMSQLiteHelper.getInstance(context).getCursorReader(OMAccount.class, cursor).readObject(cursor);
                    bindContactHolder(contactViewHolder);
                    break;
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ContactViewHolder tempHolder = (ContactViewHolder) holder;
            // Clears the avatar so a recycled row does not briefly show the previous contact's
            // picture.
            tempHolder.profileImage.setImageBitmap(null);
            super.onViewRecycled(holder);
        }

        private void bindAddHolder(ContactViewHolder holder) {
            if (feedId == -1) {
                holder.nameText.setText(context.getString(R.string.add_friends));
            } else {
                holder.nameText.setText(context.getString(R.string.invite_friends));
            }
            holder.profileImage.setImageResource(R.drawable.oml_btn_groupsetting_addmember);
            holder.checkBox.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedId == -1) {
                        // Without a feed the invite screen gets no arguments; otherwise it
                        // receives the feed id under FEED_ID_KEY.
                        navigateWithArgs(Screen.InviteContactScreen, null);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putLong("FEED_ID_KEY", feedId);
                        navigateWithArgs(Screen.InviteContactScreen, bundle);
                    }
                }
            });
        }

        private void bindContactHolder(final ContactViewHolder holder) {
            final OMAccount account = holder.account;
            holder.nameText.setText(account.name);
            holder.profileImage.setAccountInfo(account.id.longValue(), account.name, account.thumbnailHash);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Checked state is derived from selectedAccounts on every bind, so recycled rows
            // reflect the current selection.
            holder.checkBox.setChecked(indexOfAccount(account) >= 0);

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership: a selected account is removed and an unselected one is
                    // added and scrolled to in the strip. The checkbox is then set explicitly to
                    // match the list.
                    final int index = indexOfAccount(account);
                    if (index >= 0) {
                        selectedAccounts.remove(index);
                        selectedAdapter.notifyDataSetChanged();
                        holder.checkBox.setChecked(false);
                    } else {
                        selectedAccounts.add(account);
                        selectedAdapter.notifyDataSetChanged();
                        selectedList.scrollToPosition(selectedAccounts.size());
                        holder.checkBox.setChecked(true);
                    }
                    // After each toggle the search is cleared and the search field gets focus
                    // again, ready for the next name.
                    setSearchQuery("", true);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click goes through the checkbox's click handler, so tapping the row
                    // and tapping the box share one toggle path.
                    holder.checkBox.performClick();
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ACCOUNT_KEY", holder.account.account);
                    navigateWithArgs(Overlay.Screen.ProfileScreen, bundle);
                    // Returning true consumes the long press, so no row click follows it.
                    return true;
                }
            });
        }

        protected class ContactViewHolder extends RecyclerView.ViewHolder {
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
    }

    /**
     * Restarts the search loader when the query changes. When clear is true it also writes the
     * query into the strip's search field. Because searchText is assigned before setText, the
     * TextWatcher's own call returns early and does not start a second loader.
     */
    private void setSearchQuery(String query, boolean clear) {
        // An unchanged query returns early, which keeps repeated TextWatcher callbacks from
        // restarting the loader.
        if (query.equals(searchText)) return;
        searchText = query;
        // Whatever loader the field holds is torn down the same way as in hide, with the adapter
        // detached before reset.
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            contactAdapter.changeCursor(null);
            loader.reset();
        }
        loader = createLoader(0, null);
        loader.registerListener(0, this);
        loader.startLoading();
        if (clear) {
            // Looks the field up inside the strip, which returns null when the search item is not
            // currently laid out; the text is then left as it is.
            final EditText searchEdit = (EditText) selectedList.findViewById(R.id.contact_search);
            if (searchEdit != null) {
                searchEdit.setText(query);
                // Focus is requested on a later pass of the message loop, after the setText and
                // the adapter refresh have been handled.
                searchEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        searchEdit.requestFocus();
                    }
                });
            }
        }
    }

    private void hideKeyboard() {
        // Expects context to be an Activity, since the cast is unchecked; nothing is done when no
        // view has focus.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the host to receive the done bundle holding the account list and the feed id.
     */
    public interface MembersListener {
        public void onMembersSelected(Bundle bundle);
    }
}
