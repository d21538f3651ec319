package obverix.omlib.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMChat;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

/**
 * Chat list in one display mode, chosen by feedType. With a section header, position 0 is a
 * "create group" row.
 */
public class FeedAdapter extends CursorRecyclerAdapter<FeedAdapter.ViewHolder> {
    private Context context;
    private OnFeedAdapterListener backListener;
    private int feedType;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM_FEED = 1;
    public static final int TYPE_ITEM_EDIT_FEED = 2;
    /**
     * feedType must be one of the three item types; onCreateViewHolder returns null for any other
     * value.
     */
    public static final int TYPE_SHARED_ITEM_FEED = 3;

    public interface OnFeedAdapterListener {

        public void onChatSelected(long chatId);
        public void onCreateGroup();
        public void onDeleteGroup(Uri feedUri, String name);
        public void onChatLongPressed(long chatId);

    }

    public FeedAdapter(Cursor c, Context context, int feedType) {
        super(c);
        this.context = context;
        this.feedType = feedType;
    }

    /**
     * Must be set before rows are clicked or long-pressed, since every handler calls the listener
     * without a null check.
     */
    public void setBackListener(OnFeedAdapterListener listener) {
        this.backListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if(isSectionHeader(position)) {
            return TYPE_HEADER;
        } else {
            // All non-header rows share one type, so a single adapter never mixes feed layouts.
            return feedType;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER: {
                View headerView = LayoutInflater.from(context).inflate(R.layout.oml_feed_create_group_item, parent, false);
                return new ViewHolder(headerView);
            }
            case TYPE_ITEM_FEED: {
                View feedView = LayoutInflater.from(context).inflate(R.layout.oml_feed_view_item, parent, false);
                return new FeedViewHolder(feedView);
            }
            case TYPE_ITEM_EDIT_FEED: {
                View editView = LayoutInflater.from(context).inflate(R.layout.oml_feed_edit_item, parent, false);
                return new EditViewHolder(editView);
            }
            case TYPE_SHARED_ITEM_FEED: {
                View sharedFeedView = LayoutInflater.from(context).inflate(R.layout.shared_feed_item, parent, false);
                return new SharedFeedViewHolder(sharedFeedView);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // The adapter position is the cursor row plus the header count.
        final int position = getPosition(cursor);
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                bindCreateGroupHolder(viewHolder);
                break;
            case TYPE_ITEM_FEED:
                final FeedViewHolder holder = (FeedViewHolder)viewHolder;
                final OMChat chat = OMSQLiteHelper.getInstance(context).getCursorReader(
                        OMChat.class,
                        cursor).readObject(cursor);
                // Long-press reports the chat id. Returning true consumes the press, so the click
                // handler does not also fire.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        backListener.onChatLongPressed(chat.id);
                        return true;
                    }
                });
                holder.chat = chat;
                bindFeed(holder);
                break;
            case TYPE_ITEM_EDIT_FEED:
                final EditViewHolder editHolder = (EditViewHolder)viewHolder;
                editHolder.chat = OMSQLiteHelper.getInstance(context).getCursorReader(
                        OMChat.class,
                        cursor).readObject(cursor);
                bindEditFeed(editHolder);
                break;
            case TYPE_SHARED_ITEM_FEED:
                final SharedFeedViewHolder sharedViewHolder = (SharedFeedViewHolder)viewHolder;
                sharedViewHolder.chat = OMSQLiteHelper.getInstance(context).getCursorReader(
                        OMChat.class,
                        cursor).readObject(cursor);
                bindSharedFeed(sharedViewHolder);

                // The type title is only ever made visible here, for the row at adapter position
                // 0.
                if(position == 0) {
                    sharedViewHolder.typeTitleView.setVisibility(View.VISIBLE);
                }
        }

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears the old picture before the holder is reused. This applies to every row type, so
        // each layout needs the picture view.
        holder.pictureView.setImageBitmap(null);
    }

    private void bindCreateGroupHolder(final ViewHolder holder) {
        holder.pictureView.setImageResource(R.drawable.oml_btn_glist_creategroup);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backListener.onCreateGroup();
            }
        });
    }

    private void bindSharedFeed(final SharedFeedViewHolder holder) {

        bindFeedInfo(holder);

        // The id is captured at bind time, so the click reports the chat this row was bound to.
        final long chatId = holder.chat.id;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backListener.onChatSelected(chatId);
            }
        });

    }

    private void bindFeed(final FeedViewHolder holder) {
        bindFeedInfo(holder);
        final OMChat chat = holder.chat;
        final long chatId = chat.id;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backListener.onChatSelected(chatId);
            }
        });
        holder.timeView.setText(Utils.formatFeedTimestamp(chat.renderableTime, context));
        // The unread badge is hidden at zero, so a recycled row does not keep another chat's
        // count.
        if (chat.numUnread > 0) {
            holder.unreadView.setText(String.valueOf(chat.numUnread));
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
        holder.memberCountView.setText(Long.toString(chat.memberCount));

        holder.lastMessageView.setText(chat.lastRenderableText);

    }

    private void bindEditFeed(EditViewHolder holder) {
        bindFeedInfo(holder);
        // Assumes the chat read from the cursor is an OMFeed; otherwise the cast throws
        // ClassCastException.
        OMFeed feed = (OMFeed)holder.chat;
        final long feedId = feed.id;
        final String feedName = feed.name;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete passes the feed's content URI, built from its id, together with its name.
                backListener.onDeleteGroup(OmletModel.Feeds.uriForFeed(context,feedId),feedName);
            }
        });
    }

    private void bindFeedInfo(final ViewHolder holder) {
        // Same OMFeed cast as the edit row, used for all three item types.
        OMFeed feed = ((OMFeed)holder.chat);
        holder.titleView.setText(feed.name);
        // The picture is keyed by the feed id with no name.
        holder.pictureView.setAccountInfo(feed.id, null, feed.thumbnailHash);
    }


    /**
     * Base holder for every row type. The header row fills only pictureView; item rows also set
     * the title.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ProfileImageView pictureView;
        OMChat chat;

        public ViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.feed_name_and_kind);
            pictureView = (ProfileImageView) v.findViewById(R.id.picture);
        }
    }

    static class EditViewHolder extends ViewHolder {

        Button deleteButton;
        public EditViewHolder(View v) {
            super(v);
            deleteButton = (Button) v.findViewById(R.id.button_delete);
        }

    }

    static class SharedFeedViewHolder extends ViewHolder {

        TextView typeTitleView;

        public SharedFeedViewHolder(View v) {
            super(v);
            typeTitleView = (TextView) v.findViewById(R.id.chat_type_title);
        }
    }

    static class FeedViewHolder extends ViewHolder {
        TextView timeView;
        TextView unreadView;
        TextView memberCountView;
        TextView lastMessageView;

        public FeedViewHolder(View v) {
            super(v);
            timeView = (TextView) v.findViewById(R.id.last_message_time);
            unreadView = (TextView) v.findViewById(R.id.unread_count);
            memberCountView = (TextView) v.findViewById(R.id.text_groupnumber);
            lastMessageView = (TextView) v.findViewById(R.id.feed_last_message);
        }
    }
}
