/*
 * Feeds a ListView with a flat list of strings in which some entries are section headers and the
 * rest are user account names. addHeader and addItem append in call order, and addHeader also
 * records the header's index so getItemViewType can pick the header layout. User rows show a
 * placeholder picture, open a profile when the icon is tapped, and toggle selection through the
 * ShareToPeopleFragment. A row's selected state is read from the selectedUsers list.
 */
package obverix.p.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.asynctasks.BitmapUtils;
import obverix.omlet.postactions.ShareToPeopleFragment;

import omlet.game.sdk.R;

public class SelectUserAdapter extends BaseAdapter {

    ArrayList<String> items = new ArrayList<>();
    /**
     * Indexes in items that are headers; since items only grow by appending, a recorded index
     * stays valid.
     */
    private TreeSet<Integer> headerPositions = new TreeSet();
    private Context context;
    private ShareToPeopleFragment selectionListener;
    private ArrayList<String> selectedUsers = new ArrayList<>();

    public SelectUserAdapter(Context context, ShareToPeopleFragment selectionListener,  ArrayList<String> selectedUsers){
        this.context = context;
        this.selectionListener = selectionListener;
        // The caller's list is kept by reference, so updateSelection sees any later changes made
        // to it.
        this.selectedUsers = selectedUsers;
    }

    public void addItem(final String account) {
        items.add(account);
        notifyDataSetChanged();
    }

    public void addHeader(final String header) {
        items.add(header);
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is a header and 0 is a user row, matching the two types declared in
        // getViewTypeCount.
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
        SelectUserViewHolder holder = new SelectUserViewHolder();

        int itemViewType = getItemViewType(position);

        // A fresh view is inflated and its holder stored as the tag; because two view types are
        // declared, ListView hands back only a recycled view of the same type, whose tagged holder
        // is reused.
        if(view == null) {
            switch (itemViewType) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.omp_select_user_item, parent, false);
                    holder.position = position;
                    holder.root = (ViewGroup) view;
                    holder.profileIcon = (ImageView) view.findViewById(R.id.profile_icon);
                    holder.nameText = (TextView) view.findViewById(R.id.name);
                    holder.groupView = view.findViewById(R.id.select_user_view_group);
                    holder.selectButton = (ImageButton) view.findViewById(R.id.select_user_button);

                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.omp_select_user_header, parent, false);
                    holder.position = position;

                    holder.nameText = (TextView) view.findViewById(R.id.text_header);

                    break;
            }
            view.setTag(holder);
        }
        else {
            holder = (SelectUserViewHolder) view.getTag();

        }

        bindView(holder, position);

        return view;
    }

    private void bindView(final SelectUserViewHolder holder, final int position){

        String account = items.get(position);

        // Headers show their own text; user rows show the account string as the name.
        holder.nameText.setText(account);

        if(getItemViewType(position) == 1){

        } else {

            Bitmap iconlBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
            BitmapUtils bitmapUtils = new BitmapUtils();
            iconlBmp = bitmapUtils.transformBitmap(iconlBmp);
            holder.profileIcon.setImageBitmap(iconlBmp);

            holder.profileIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String account = (String)getItem(position);
                    selectionListener.openProfile(account);
                }
            });

            updateSelection(holder, position);

            // The button's current selected state decides between remove and add, and
            // updateSelection then re-reads selectedUsers. The button therefore flips only if the
            // fragment's call changed that same list.
            holder.selectButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    String account = (String)getItem(position);

                    if(view.isSelected()){
                        selectionListener.removeSelectedUser(account);
                    } else {
                        selectionListener.addSelectedUser(account);
                    }

                    updateSelection(holder, position);

                }
            });

        }
    }

    /**
     * Marks the button selected exactly when selectedUsers contains this row's account.
     */
    private void updateSelection(SelectUserViewHolder holder, final int position) {
        String account = (String)getItem(position);
        if(selectedUsers.contains(account)){
            holder.selectButton.setSelected(true);
        } else {
            holder.selectButton.setSelected(false);
        }
    }

    class SelectUserViewHolder{
        int position;
        ViewGroup root;
        ImageView profileIcon;
        TextView nameText;
        View groupView;
        ImageButton selectButton;
    }
}
