/*
 * Shows sticker-pack previews in a RecyclerView and highlights the one that is selected. Each
 * preview is keyed by a blob link string, and a null key shows the fixed recent-stickers drawable
 * instead of a loaded image. Tapping an item records its position and rebinds every item, so only
 * that item shows its background. It also looks up the tapped key in the shared sticker map and
 * hands that list to the StickerAdapter. updatePreviews swaps in a new preview list.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import obverix.longdan.LongdanMessages;
import obverix.omlib.model.OmletModel;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class StickerPreviewAdapter extends RecyclerView.Adapter<StickerPreviewAdapter.StickerPreviewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<String> previews;
    /**
     * Maps a preview key to that pack's stickers and is read only in the click handler. A key with
     * no entry passes null to updateStickers.
     */
    private Map<String, List<LongdanMessages.ImageInfo>> stickerMap;

    private StickerAdapter stickerAdapter;
    /**
     * Starts at 0, so the first preview is highlighted until a tap changes it. It is compared
     * against the adapter position on each bind.
     */
    private long selectedPosition = 0;

    public StickerPreviewAdapter(List<String> previews, LayoutInflater inflater, Context context, StickerAdapter stickerAdapter, Map<String, List<LongdanMessages.ImageInfo>> stickerMap) {
        super();
        this.inflater = inflater;
        this.previews = previews;
        this.stickerMap = stickerMap;
        this.stickerAdapter = stickerAdapter;
        this.context = context;
    }

    @Override
    public StickerPreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.sticker_preview_item, parent, false);
        return new StickerPreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerPreviewHolder holder, final int position) {
        holder.background.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
        final String key = previews.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the position it was bound with. Because every tap calls
                // notifyDataSetChanged, each item is rebound and the captured value is refreshed.
                selectedPosition = position;
                // A full refresh is needed because the previously selected item must hide its
                // background too, not only the tapped one.
                notifyDataSetChanged();
                stickerAdapter.updateStickers(stickerMap.get(key));
            }
        });

        if (key == null) {
            // A recycled holder may still have a Glide load pending from the pack it showed
            // before. Clearing it keeps that load from later replacing the fixed drawable.
            Glide.clear(holder.image);
            holder.image.setImageResource(R.drawable.oml_recent_sticker);
        } else {
            Uri uri = OmletModel.Blobs.uriForBlobLink(context, key);
            Glide.with(context).load(uri).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any previews are supplied.
        return previews != null ? previews.size() : 0;
    }

    public void updatePreviews(List<String> previewList) {
        previews = previewList;
        notifyDataSetChanged();
    }

    static class StickerPreviewHolder extends RecyclerView.ViewHolder {

        private View background;
        private ImageView image;

        public StickerPreviewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.sticker_pack_bg);
            image = (ImageView)itemView.findViewById(R.id.sticker_image);
        }
    }
}
