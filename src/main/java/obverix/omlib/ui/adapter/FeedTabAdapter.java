/*
 * Shows a row of chat tabs from a cursor: a header row for the public chat, then one row per chat
 * read as an OMChat. The selected tab is kept in tabHighlight, where -1 means the public-chat
 * header. Every bind compares the row against that value to choose the background, the quit button
 * and the unread badge. Clicks go to OnFeedTabAdapterListener with the chosen chat id, or -1 for
 * the header. The quit button reports the chat to leave, and both row kinds share one layout and
 * one holder.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMChat;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class FeedTabAdapter extends CursorRecyclerAdapter<FeedTabAdapter.FeedTabHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM_FEED = 1;
    /**
     * -1 selects the public-chat header; any other value is matched against OMChat.id while
     * binding.
     */
    private long tabHighlight = -1;
    private Context context;
    private final OnFeedTabAdapterListener listener;

    public interface OnFeedTabAdapterListener{
        void onChatSelected(long feedId);
        void onQuitChat(long feedId);
    }

    public FeedTabAdapter(Cursor c, Context context, OnFeedTabAdapterListener listener) {
        super(c);
        this.context = context;
        this.listener = listener;
    }

    public long getTabHighlight() {
        return tabHighlight;
    }

    /**
     * Only stores the value; rows show the new highlight once they are rebound, for instance after
     * the caller notifies the adapter.
     */
    public void setTabHighlight(long tabHighlight) {
        this.tabHighlight = tabHighlight;
    }

    @Override
    public int getItemViewType(int position) {
        // Whether a position is the header is decided by isSectionHeader from the base class, not
        // by the cursor's columns.
        if (isSectionHeader(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM_FEED;
        }
    }

    @Override
    public FeedTabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout, so viewType is ignored here and only the bind
        // step tells them apart.
        View fv = LayoutInflater.from(context).inflate(R.layout.oml_feed_tab_item, parent, false);
        return new FeedTabHolder(fv);
    }

    @Override
    public void onBindViewHolder(final FeedTabHolder holder, Cursor cursor) {
        // The view type is worked out again from the cursor's position, because this bind overload
        // receives a cursor rather than an index.
        final int position = getPosition(cursor);
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                holder.feedName.setText(context.getString(R.string.public_chat));
                // The header looks selected only while tabHighlight is -1.
                if (tabHighlight == -1) {
                    holder.tabBackground.setBackgroundResource(R.drawable.oml_background_feed_tab_selected);
                } else {
                    holder.tabBackground.setBackgroundResource(R.drawable.oml_background_feed_tab);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // tabHighlight is read when the click happens, not when the row was bound,
                        // so tapping the header while it is already selected fires nothing.
                        if (tabHighlight != -1) {
                            listener.onChatSelected(-1);
                        }
                    }
                });

                // The header never shows a quit button; holders are reused across rows, so the
                // button must be hidden here explicitly.
                holder.quitButton.setVisibility(View.GONE);
                break;
            case TYPE_ITEM_FEED:
                // A reader is obtained for this cursor on every bind and reads the current row
                // into an OMChat.
                CursorReader<OMChat> reader = OMSQLiteHelper.getInstance(context).getCursorReader(OMChat.class,
                        cursor);
                final OMChat chat = reader.readObject(cursor);

                holder.feedName.setText(chat.name);
                // With tabHighlight 42, the chat with id 42 gets the selected background and a
                // visible quit button; every other chat gets the plain background and no quit
                // button.
                if (chat.id == tabHighlight) {
                    holder.tabBackground.setBackgroundResource(R.drawable.oml_background_feed_tab_selected);
                    holder.quitButton.setVisibility(View.VISIBLE);
                } else {
                    holder.tabBackground.setBackgroundResource(R.drawable.oml_background_feed_tab);
                    holder.quitButton.setVisibility(View.GONE);
                }

                // The badge is suppressed on the selected chat: a chat with numUnread 3 shows it
                // only while another tab is selected.
                if (chat.numUnread > 0 && chat.id != tabHighlight) {
                    holder.unreadBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadBadge.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting the chat that is already current is ignored; the check uses
                        // the field's value at click time.
                        if (chat.id != tabHighlight) {
                            listener.onChatSelected(chat.id);
                        }
                    }
                });

                holder.quitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     // Quit is reported without checking the highlight; the button is only visible
                     // on the selected chat.
                     listener.onQuitChat(chat.id);
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onViewRecycled(FeedTabHolder holder) {
    }

    /**
     * Looks up the row's views once so binding doesn't search the hierarchy again.
     */
    static class FeedTabHolder extends RecyclerView.ViewHolder {

        private TextView feedName;
        private View tabBackground;
        private View unreadBadge;
        private ImageButton quitButton;

        public FeedTabHolder(View itemView) {
            super(itemView);
            feedName = (TextView) itemView.findViewById(R.id.text_feed_name);
            tabBackground = itemView.findViewById(R.id.view_feed_tab_bg);
            unreadBadge = itemView.findViewById(R.id.view_feed_unread);
             quitButton = (ImageButton) itemView.findViewById(R.id.image_button_quitchat);
        }
    }
}
