/*
 * Holds the shared binding logic for a cursor-backed chat message list and is left abstract, with
 * protected bind helpers for subclasses. It keeps one OMObject reader, created from the first
 * non-null cursor given to changeCursor or swapCursor. Beside it sit a map of attachment progress
 * and a map of per-account MemberInfo, both of which callers may replace. Holders look up their
 * views once and build a context menu whose entries depend on the holder type. bindImage,
 * bindStory and bindText each fill one kind of holder from an OMObject, and MessageDateFormatter
 * turns message times into labels that show less detail as messages age.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public abstract class MessageAdapterBase extends CursorRecyclerAdapter<MessageAdapterBase.MessageHolder> {
    protected final MessageDateFormatter dateFormatter = new MessageDateFormatter();
    protected final OnMessageAdapterListener listener;
    protected Context context;
    protected int screenHeight;
    protected int screenWidth;
    /**
     * Fixed display height in pixels for images bound by bindImage.
     */
    protected final int stickerEdgeSize;
    /**
     * Replaced wholesale by setAttachmentProgress; the adapter holds the caller's map itself.
     */
    protected Map<Long, Float> attachmentProgress;
    protected CursorReader<OMObject> reader;

    /**
     * Per-account cache; getMemberInfo adds entries on a miss, writing into whatever map
     * setMemberDetails last supplied.
     */
    private Map<Long, MemberInfo> memberInfos;

    public MessageAdapterBase(Cursor cursor, Context context, OnMessageAdapterListener listener) {
        super(cursor);
        this.context = context;
        this.listener = listener;
        memberInfos = new HashMap<>();
        attachmentProgress = new HashMap<Long, Float>();
        stickerEdgeSize = context.getResources().getDimensionPixelSize(R.dimen.sticker_default_edge);
        initScreenMetrics();
    }

    public Context getContext() {
        return context;
    }

    public interface OnMessageAdapterListener {
        void onClickPlayAudioClip(final byte[] objJson);

        void onClickPicture(OMObject obj);

        void onClickProfilePicture(String profileId);

        void onClickLikeHeart(long objId);

        void onLongClickLikeHeart(long objId);

        void onClickItemView(OMObject obj);
    }

    static class TextHolder extends MessageHolder {
        TextView text;

        public TextHolder(View row) {
            super(row);
            text = (TextView) row.findViewById(R.id.text);
        }
    }

    public static class ImageHolder extends MessageHolder {

        ImageView image;

        public ImageHolder(View row) {
            super(row);
            image = (ImageView) row.findViewById(R.id.image);
        }
    }

    /**
     * Base holder for every message kind. Views that are absent from a given layout come back null
     * from findViewById, which is why bindImage checks the bubble tails before touching them.
     */
    public static class MessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final View aggregatorSpacer;
        final View contentBubbleWrapper;
        final View contentWrapper;
        final View content;
        final ProfileImageView profilePic;
        final TextView timestamp;
        final TextView senderName;
        final View senderWrapper;
        final ImageView readReceipt;
        final View chatBubbleTailLeft;
        final View chatBubbleTailRight;
        final View accentBar;
        final View progressBar;
        final RelativeLayout progressBarWrapper;
        final TextView likeString;
        final ImageView likeHeart;
        final RelativeLayout likeHeartWrapper;

        final StringBuilder textBuilder = new StringBuilder();
        Animation animation;

        public MessageHolder(View row) {
            super(row);
            aggregatorSpacer = row.findViewById(R.id.aggregator_spacer);
            contentWrapper = row.findViewById(R.id.content_wrapper);
            content = row.findViewById(R.id.content);
            contentBubbleWrapper = row.findViewById(R.id.content_bubble_wrapper);
            profilePic = (ProfileImageView) row.findViewById(R.id.profile_pic);
            timestamp = (TextView) row.findViewById(R.id.timestamp);
            senderName = (TextView) row.findViewById(R.id.sender);
            senderWrapper = row.findViewById(R.id.sender_wrapper);
            readReceipt = (ImageView) row.findViewById(R.id.read);
            chatBubbleTailLeft = row.findViewById(R.id.chat_bubble_tail_left);
            chatBubbleTailRight = row.findViewById(R.id.chat_bubble_tail_right);
            accentBar = row.findViewById(R.id.accent_bar);
            progressBarWrapper = (RelativeLayout) row.findViewById(R.id.progress_bar_wrapper);
            progressBar = row.findViewById(R.id.progress_bar);
            likeString = (TextView) row.findViewById(R.id.like_string);
            likeHeart = (ImageView) row.findViewById(R.id.like_heart);
            likeHeartWrapper = (RelativeLayout) row.findViewById(R.id.like_heart_wrapper);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Menu item ids: 0 (delete) for every holder, 1 (copy) for text and story rows, 2
            // (share) for text, story and photo-album rows.
            menu.add(0, 0, 0, R.string.delete);

            if(this instanceof TextHolder || this instanceof StoryHolder){
                menu.add(0, 1, 0, R.string.copy);
                menu.add(0, 2, 0, R.string.share);
            } else if(this instanceof MessageAdapter.PhotoAlbumHolder){
                menu.add(0, 2, 0, R.string.share);
            }
        }
    }

    public static class StoryHolder extends MessageHolder {

        public ImageView contentPreviewImage;
        public ImageView contentDecoration;
        public TextView title;
        public TextView caption;
        public TextView url;

        public StoryHolder(View row) {
            super(row);
            contentPreviewImage = (ImageView) row.findViewById(R.id.content_preview_image);
            contentDecoration = (ImageView) row.findViewById(R.id.content_decoration);
            title = (TextView) row.findViewById(R.id.title);
            caption = (TextView) row.findViewById(R.id.description);
            url = (TextView) row.findViewById(R.id.url);
        }
    }

    /**
     * Only the first non-null cursor builds the reader; later cursors reuse it, and a null cursor
     * leaves it untouched.
     */
    private void ensureCursorReader(Cursor c) {
        if (reader == null && c != null) {
            reader = OMSQLiteHelper.getInstance(context).getCursorReader(
                    OMObject.class, c);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The reader is prepared before the base class takes the cursor, so it is in place for any
        // rebinding the swap triggers.
        ensureCursorReader(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        ensureCursorReader(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Read once at construction; bindStory uses screenWidth to cap preview widths.
     */
    private void initScreenMetrics() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    protected void bindImage(OMObject obj, MessageHolder holder) {
        // Callers must pass an ImageHolder; any other holder fails this cast.
        ImageHolder imageHolder = (ImageHolder) holder;
        int displayedSize = stickerEdgeSize;

        // Images get a fixed height of stickerEdgeSize with a wrapping width, scaled to fit
        // inside.
        int w = LinearLayout.LayoutParams.WRAP_CONTENT;
        int h = displayedSize;
        imageHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(w, h);
        imageHolder.image.setLayoutParams(lparams);

        // Both tails are hidden and the wrapper made transparent, so the image shows without a
        // bubble around it.
        if (holder.chatBubbleTailLeft != null)
            holder.chatBubbleTailLeft.setVisibility(View.GONE);
        if (holder.chatBubbleTailRight != null)
            holder.chatBubbleTailRight.setVisibility(View.GONE);
        holder.contentWrapper.setBackgroundColor(Color.TRANSPARENT);

        // The thumbnail is preferred and the full-size blob is the fallback; with neither hash, no
        // load starts.
        if (obj.thumbnailHash != null) {
            Uri uri = OmletModel.Blobs.uriForBlob(context, obj.thumbnailHash);
            Glide.with(context)
                    .load(uri)
                    .centerCrop()
                    .into(imageHolder.image);
        } else if (obj.fullsizeHash != null) {
            Uri uri = OmletModel.Blobs.uriForBlob(context, obj.fullsizeHash);
            Glide.with(context)
                    .load(uri)
                    .centerCrop()
                    .into(imageHolder.image);
        }
    }

    protected void bindStory(StoryHolder holder, final OMObject obj) {
        boolean hasCaption = obj.displayText != null && !obj.displayText.isEmpty();
        // Parsed once per bind and captured by the click listener; without a webCallback a tap
        // shows a toast instead of launching a VIEW intent.
        final Uri url = obj.webCallback != null ? Uri.parse(obj.webCallback) : null;

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    Intent launch = new Intent(Intent.ACTION_VIEW, url);
                    context.startActivity(launch);
                } else {
                    Toast.makeText(context, "No url to open", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (obj.displayTitle != null && !obj.displayTitle.isEmpty()) {
            holder.title.setText(obj.displayTitle);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        if (hasCaption) {
            holder.caption.setText(obj.displayText);
            holder.caption.setVisibility(View.VISIBLE);
        } else {
            holder.caption.setVisibility(View.GONE);
        }

        if (obj.webCallback != null) {
            holder.url.setText(obj.webCallback);
            holder.url.setVisibility(View.VISIBLE);
        } else {
            holder.url.setVisibility(View.GONE);
        }

        if (obj.displayThumbnailHash != null) {
            Uri uri = OmletModel.Blobs.uriForBlob(context, obj.displayThumbnailHash);

            holder.contentDecoration.setVisibility(View.GONE);
            holder.contentPreviewImage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = holder.contentPreviewImage.getLayoutParams();
            // Width keeps the thumbnail's aspect ratio at the preview's current height: height 200
            // with a 400x300 thumbnail gives 200*400/300 = 266 in integer math. A zero
            // thumbnailHeight falls back to a square, which avoids dividing by zero.
            lp.width = obj.thumbnailHeight != 0
                    ? lp.height * obj.thumbnailWidth / obj.thumbnailHeight : lp.height;
            // Capped at 85% of the screen width; on a 1080-pixel screen the limit is 918.
            if (lp.width > screenWidth * 85 / 100) lp.width = screenWidth * 85 / 100;
            holder.contentPreviewImage.setLayoutParams(lp);

            Glide.with(context).load(uri).centerCrop().into(holder.contentPreviewImage);
        } else {
            holder.contentDecoration.setVisibility(View.GONE);
            holder.contentPreviewImage.setVisibility(View.GONE);
        }
    }

    protected void bindText(TextHolder holder, OMObject obj) {
        // Gravity is reset on each bind so a reused row always starts left-aligned.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
        lparams.gravity = Gravity.LEFT;
        holder.text.setLayoutParams(lparams);
        StringBuilder text = new StringBuilder(80);
        // Text messages show their body, or the type in angle brackets if the body is null. Any
        // other type shows its type name marked unsupported, followed by its serverTimestamp.
        if (obj.type.equals("text")) {
            text.append(obj.text != null ? obj.text : "<" + obj.type
                    + ">");
            holder.text.setText(text.toString());
        } else {
            String t = "<" + obj.type + ">"
                    + " currently unsupported";
            text.append(t);
            text.append(" (" + obj.serverTimestamp + ")");
            holder.text.setText(text.toString());
        }
    }

    public void setAttachmentProgress(Map<Long, Float> attachmentProgress){
        // Keeps the given map itself rather than a copy, so the caller's later changes are visible
        // to the adapter.
        this.attachmentProgress = attachmentProgress;
    }

    public void setMemberDetails( Map<Long, MemberInfo> memberInfos){
        this.memberInfos = memberInfos;
    }

    public Iterable<Map.Entry<Long, MemberInfo>> getMembers(){
        // A live view of the current member map, not a snapshot.
        return memberInfos.entrySet();
    }

    /**
     * On a cache miss, builds an inactive MemberInfo from the stored OMAccount and caches it.
     * Returns null when neither the map nor the database has the account; that miss isn't cached,
     * so each later call queries the database again.
     */
    public MemberInfo getMemberInfo(long accountId){
        MemberInfo info = memberInfos.get(accountId);
        if(info == null){
            OMAccount account = OMSQLiteHelper.getInstance(context).getObjectById(OMAccount.class, accountId);
            if(account != null){
                info = new MemberInfo();
                // Members found only through the account table count as inactive, so
                // getActiveMemberCount ignores them.
                info.active = false;
                info.member = new OMMemberOfFeed();
                info.member.owned = account.owned;
                info.member.thumbnailHash = account.thumbnailHash;
                info.member.name = account.name;
                info.member.accountId = account.id;
                info.member.account = account.account;
                info.member.hasAppDate = account.hasAppDate;
                info.member.display =account.display;
                info.member.messageCount = account.messageCount;
                info.member.profileVersion = account.profileVersion;
                if(account.thumbnailHash != null){
                    info.thumbnailUri = OmletModel.Blobs.uriForBlob(context, info.member.thumbnailHash);
                }
                memberInfos.put( accountId, info);
            }
        }
        return info;
    }

    /**
     * Counts only the entries whose active flag is set, in whatever map setMemberDetails last
     * supplied.
     */
    public int getActiveMemberCount(){
        int counter = 0;
        for(Map.Entry<Long, MemberInfo> entry : getMembers()){
            if(entry.getValue().active){
                counter++;
            }
        }
        return counter;
    }

    /**
     * Reuses one Date and four formats built with the default locale at construction. Neither
     * SimpleDateFormat nor the shared Date may be used by two threads at once, so all formatting
     * must stay on one thread.
     */
    protected static class MessageDateFormatter {
        final SimpleDateFormat[] formats = new SimpleDateFormat[4];
        final Date date = new Date();

        public MessageDateFormatter() {
            // Chinese locales put the am/pm marker before the time.
            if (Locale.getDefault().getLanguage().toLowerCase().startsWith("zh")) {
                formats[0] = new SimpleDateFormat("a h:mm");
                formats[1] = new SimpleDateFormat("EEEE a hh:mm");
            } else {
                formats[0] = new SimpleDateFormat("h:mm a");
                formats[1] = new SimpleDateFormat("EEEE hh:mm a");
            }
            formats[2] = new SimpleDateFormat("MM/dd");
            formats[3] = new SimpleDateFormat("MM/dd/y");
        }

        public String formatMessageTimestamp(long timestamp){
            long now = System.currentTimeMillis();
            // Buckets by age: under 1 day shows only the time, under 6 days the weekday and time,
            // under 365 days month/day, and anything older month/day/year. A message 3 days old
            // uses formats[1], giving a weekday name followed by something like 09:05 PM. Future
            // timestamps give a negative delta and show only the time.
            long delta = now - timestamp;
            long d1 = TimeUnit.DAYS.toMillis(1);
            long d6 = TimeUnit.DAYS.toMillis(6);
            long d365 = TimeUnit.DAYS.toMillis(365);
            SimpleDateFormat format;
            if (delta < d1) {
                format = formats[0];
            } else if (delta < d6) {
                format = formats[1];
            } else if (delta < d365) {
                format = formats[2];
            } else {
                format = formats[3];
            }

            // The shared Date is overwritten on every call before formatting.
            date.setTime(timestamp);
            return format.format(date);
        }
    }

}
