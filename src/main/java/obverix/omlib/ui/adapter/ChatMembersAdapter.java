/*
 * Binds a cursor of feed members to a RecyclerView list. A section-header position shows an "add
 * member" row, and other rows show one member read from the cursor. The base class maps list
 * positions to cursor rows by subtracting the header count. Clicks and confirmed removals are
 * passed out through ChatMembersAdapterListener; the adapter itself changes no data.
 */
package obverix.omlib.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class ChatMembersAdapter
        extends CursorRecyclerAdapter<ChatMembersAdapter.ChatMemberViewHolder> {

    /**
     * Callbacks for the host. onFriendProfile and onRemoveMember receive the member's account
     * field.
     */
    public interface ChatMembersAdapterListener {
        public void onMyProfile();
        public void onFriendProfile(String accountId);
        public void onSetChatMembers();
        public void onRemoveMember(String accountId);
    }

    private Context context;
    private final ChatMembersAdapterListener listener;

    public ChatMembersAdapter(Cursor cursor, Context context, ChatMembersAdapterListener listener) {
        super(cursor);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Type 0 is the header, which the base class puts only at position 0, after
     * addSectionHeaderItem. Type 1 is a member row.
     */
    @Override
    public int getItemViewType(int position) {
        if (isSectionHeader(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public ChatMemberViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int i) {
        // The view type comes from getItemViewType, so only 0 and 1 reach this switch.
        View v = null;
        switch (i) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.oml_chat_member_add_item, viewGroup, false);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.oml_chat_member_item, viewGroup, false);
                break;
        }
        return new ChatMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatMemberViewHolder viewHolder,final Cursor cursor) {
        // The list position is rebuilt from the cursor's row plus the header count. For example,
        // cursor row 3 with one header gives position 4, which is type 1.
        switch (getItemViewType(getPosition(cursor))) {
            case 0:
                bindAddMemberHolder(viewHolder);
                break;
            case 1:
                // Each bind reads a fresh OMMemberOfFeed from the current cursor row and keeps it
                // on the holder for the click handlers.
                viewHolder.member = OMSQLiteHelper.getInstance(context).getCursorReader(
                        OMMemberOfFeed.class,
                        cursor).readObject(cursor);
                bindMemberHolder(viewHolder);
                break;
        }
    }

    @Override
    public void onViewRecycled(ChatMemberViewHolder holder) {
        // Clears the picture so a reused row does not briefly show the previous member's image.
        holder.pictureView.setImageBitmap(null);
        super.onViewRecycled(holder);
    }

    private void bindAddMemberHolder(final ChatMemberViewHolder holder) {
        // The add row reuses the profile picture view for the add-member icon. Tapping anywhere on
        // the row asks the host to edit the members.
        holder.pictureView.setImageResource(R.drawable.oml_ic_groupsetting_memberlist_addmember);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySetChatMembers();
            }
        });
    }

    private void bindMemberHolder(final ChatMemberViewHolder holder) {
        final OMMemberOfFeed member = holder.member;
        holder.nameView.setText(member.name);
        // Members marked owned are the current user and get a localized "me" suffix.
        if (member.owned) {
            holder.nameView.setText(member.name + " (" + context.getString(R.string.me) + ")");
        }
        holder.pictureView.setAccountInfo(member.accountId, member.name, member.thumbnailHash);

        // The handlers capture this member and are replaced on each bind, so a reused row never
        // acts on an earlier member.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.owned) {
                    listener.onMyProfile();
                } else {
                    listener.onFriendProfile(member.account);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on another member opens the removal dialog. On the user's own row
                // it does nothing, but it is still consumed, so no click follows.
                if (!member.owned) {
                    confirmRemoveMember(member);
                    return true;
                }
                return true;
            }
        });
        // Unlike the long press, the remove control opens the dialog without checking owned.
        holder.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveMember(member);
            }
        });
    }

    private void notifySetChatMembers() {
        listener.onSetChatMembers();
    }

    /**
     * Asks for confirmation, naming the member in the title and message. Only the positive button
     * reports the removal to the host, and either button dismisses the dialog.
     */
    private void confirmRemoveMember(final OMMemberOfFeed member) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.remove_member, member.name));
        builder.setMessage(context.getString(R.string.remove_confirm, member.name));
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRemoveMember(member.account);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        // The window type is set before show because it cannot change once the window has been
        // added.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        alert.show();
    }

    /**
     * Looks up its views once at creation. member is filled only for member rows.
     */
    public static class ChatMemberViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ProfileImageView pictureView;
        TextView removeView;
        OMMemberOfFeed member;

        public ChatMemberViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.chat_member_name);
            pictureView = (ProfileImageView)v.findViewById(R.id.image_profile_picture);
            removeView = (TextView) v.findViewById(R.id.chat_member_remove);
        }
    }
}
