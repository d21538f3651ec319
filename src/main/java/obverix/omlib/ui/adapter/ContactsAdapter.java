/*
 * Binds a cursor of accounts to a RecyclerView contact list, with an optional header at position 0
 * labelled with the friends string, followed by one row per account. Header positions come from
 * the base class, which offsets cursor rows by the header count. Tapping a contact reports its
 * account to ContactAdapterListener.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class ContactsAdapter
        extends CursorRecyclerAdapter<ContactsAdapter.ViewHolder> {

    public interface ContactAdapterListener {
        public void onMyProfile();
        public void onFriendProfile(String accountId);
        public void onInviteFriends();
    }

    private Context context;
    private final ContactAdapterListener listener;

    public ContactsAdapter(Cursor cursor, Context context, ContactAdapterListener listener) {
        super(cursor);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Same rule as the base class: 0 for the header slot, 1 for a contact.
     */
    @Override
    public int getItemViewType(int position) {
        if (isSectionHeader(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int i) {
        View v = null;
        switch (i) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.oml_contact_list_header_item, viewGroup, false);
                break;
            case 1:
                // Contacts reuse the chat member row layout, so the ViewHolder looks up the same
                // view ids.
                v = LayoutInflater.from(context).inflate(R.layout.oml_chat_member_item, viewGroup, false);
                break;
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder,final Cursor cursor) {
        switch (getItemViewType(getPosition(cursor))) {
            case 0:
                bindHeader(viewHolder);
                break;
            case 1:
                // A new OMAccount is read from the current row on every bind and stored on the
                // holder.
                viewHolder.account = OMSQLiteHelper.getInstance(context).getCursorReader(
                        OMAccount.class,
                        cursor).readObject(cursor);
                bindContact(viewHolder);
                break;
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Drops the old bitmap so recycled rows don't flash a previous contact's picture.
        holder.pictureView.setImageBitmap(null);
        super.onViewRecycled(holder);
    }

    private void bindHeader(final ViewHolder holder) {
        // The header has no account; only its name view is set.
        holder.nameView.setText(context.getResources().getString(R.string.friends));
    }

    private void bindContact(final ViewHolder holder) {
        final OMAccount account = holder.account;
        holder.nameView.setText(account.name);
        // The picture view gets the id field, while the click reports the account field; they are
        // separate fields of OMAccount.
        holder.pictureView.setAccountInfo(account.id, account.name, account.thumbnailHash);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.account at click time, which is the account from the latest bind.
                listener.onFriendProfile(holder.account.account);
            }
        });
    }

    /**
     * Holds the views of either layout, plus the account bound to a contact row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ProfileImageView pictureView;
        CheckBox checkBox;
        OMAccount account;

        public ViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.chat_member_name);
            pictureView = (ProfileImageView)v.findViewById(R.id.image_profile_picture);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }
}
