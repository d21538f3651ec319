/*
 * Feeds a ListView of game tags for filtering, topped by one header row. The constructor appends a
 * synthetic header tag holding a localized filter label and then appends each given tag in order,
 * so the real tags sit at positions 1 to n. Header indexes are recorded so getItemViewType can
 * choose the header layout, and every row, header or not, just displays its tagValue.
 */
package obverix.p.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.longdan.LongdanMessages.GameTag;

import omlet.game.sdk.R;

public class TagFilterAdapter extends BaseAdapter {

    ArrayList<GameTag> items = new ArrayList<>();
    private TreeSet<Integer> headerPositions = new TreeSet();
    private Context context;

    public TagFilterAdapter(Context context, ArrayList<GameTag> tags){
        this.context = context;

        //add header
        GameTag tag = new GameTag();
        tag.tagValue = this.context.getString(R.string.omp_tagItemAdapter_filter);
        tag.tagType = "String";

        addHeader(tag);

        // Each addItem also calls notifyDataSetChanged; with an empty list only the header row is
        // left.
        for(int i = 0; i < tags.size(); i++){
            addItem(tags.get(i));
        }
    }

    public void addItem(final GameTag tag) {
        items.add(tag);
        notifyDataSetChanged();
    }

    public void addHeader(final GameTag tag) {
        items.add(tag);
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        return headerPositions.contains(i) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        TagViewHolder holder = new TagViewHolder();

        int itemViewType = getItemViewType(position);

        // Views are inflated only when no recycled view is given; otherwise the holder comes from
        // the view's tag, and ListView recycles only within one of the two declared types.
        if(view == null) {
            switch (itemViewType) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.omp_filter_tag_item, parent, false);
                    holder.position = position;
                    holder.root = (ViewGroup) view;

                    holder.groupView = view.findViewById(R.id.view_group_filter_tag);
                    holder.nameText = (TextView) view.findViewById(R.id.name);

                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.omp_filter_tag_header, parent, false);
                    holder.position = position;

                    holder.nameText = (TextView) view.findViewById(R.id.text_header);

                    break;
            }
            view.setTag(holder);
        }
        else {
            holder = (TagViewHolder) view.getTag();

        }

        bindView(holder, position);

        return view;
    }

    private void bindView(final TagViewHolder holder, final int position){

        GameTag gameTag = items.get(position);

        // Both headers and tag rows bind the same way, by setting tagValue as the text.
        holder.nameText.setText(gameTag.tagValue);


        if(getItemViewType(position) == 1){
            return;
        }
    }

    class TagViewHolder{
        int position;
        ViewGroup root;
        View groupView;
        TextView nameText;
    }
}
