/*
 * Lists sticker thumbnails in a RecyclerView from a list of ImageInfo. Each row loads its image
 * through Glide from the sticker's thumbnail link and passes taps to StickerClickListener.
 * updateStickers replaces the list and redraws every row, and a null list shows nothing.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlib.model.OmletModel;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {
    private LayoutInflater inflater;
    private List<LongdanMessages.ImageInfo> stickers;
    private Context context;
    private StickerClickListener listener;

    /**
     * The inflater comes from the caller rather than from the parent in onCreateViewHolder.
     */
    public StickerAdapter(List<LongdanMessages.ImageInfo> stickers, LayoutInflater inflater, Context context, StickerClickListener listener) {
        super();
        this.inflater = inflater;
        this.stickers = stickers;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sticker = inflater.inflate(R.layout.sticker_item, parent, false);
        return new StickerHolder(sticker);
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        final LongdanMessages.ImageInfo sticker = stickers.get(position);

        // The thumbnail link is turned into a loadable Uri by the blob model before Glide loads
        // it.
        Uri uri = OmletModel.Blobs.uriForBlobLink(context, sticker.thumbnailUrl);

        // The handler captures this row's sticker, so a rebound holder reports the sticker it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (listener != null) {
                    listener.onStickerClicked(sticker);
                }
            }
        });

        Glide.with(context)
                .load(uri)
                .into(holder.stickerImage);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter may be created or updated with null.
        if (stickers != null) {
            return stickers.size();
        } else {
            return 0;
        }
    }

    public void updateStickers(List<LongdanMessages.ImageInfo> stickers) {
        // The list is held by reference and redrawn in full; notifyDataSetChanged gives no
        // per-item animations.
        this.stickers = stickers;
        notifyDataSetChanged();
    }


    static class StickerHolder extends RecyclerView.ViewHolder {

        private ImageView stickerImage;

        public StickerHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.sticker_image);
        }
    }

    public interface StickerClickListener {
        void onStickerClicked(LongdanMessages.ImageInfo sticker);
    }
}
