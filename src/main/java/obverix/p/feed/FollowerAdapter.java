/*
 * Backs a RecyclerView of followed accounts with a header slot at position 0, the account rows
 * after it, an optional loading spinner after the last account, and a footer last. getItemViewType
 * classifies each position with isTopPosition, isBottomPosition and isLoadingPosition, and the
 * create and bind methods branch on that result. Only account rows get a holder with looked-up
 * child views, and they are bound from the users list at position minus one. Tapping a row's icon
 * or name hands a Bundle holding the account id to the ProfileClickListener.
 */
package obverix.p.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import obverix.asynctasks.BitmapLoader;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.PostCache;
import obverix.longdan.LongdanMessages.FollowedAccount;
import obverix.omlib.api.OmlibApiManager;
import obverix.util.cancel.BlobListener;
import android.support.v7.widget.RecyclerView;

import omlet.game.sdk.R;

public class FollowerAdapter extends RecyclerView.Adapter {

    private final int TYPE_HEADER = 0;
    private final int TYPE_FOOTER = 1;
    private final int TYPE_USER = 2;
    private final int TYPE_LOADING = 3;

    /**
     * Decides whether bindUserRow wires the follow and unfollow buttons or hides both of them.
     */
    private final boolean followEnabled;

    /**
     * Given in dp; bindUserRow converts it to pixels on each bind and applies it as left and right
     * padding of the row.
     */
    private final int horizontalPadding;

    /**
     * Besides filling position 0, this view is searched for follow_count by the follow and
     * unfollow click handlers.
     */
    private final View headerView;

    private View footerView;
    private Context context;
    List<FollowedAccount> users;
    OmlibApiManager omlib;
    private ProfileClickListener profileClickListener;
    private boolean loadingVisible;

    public FollowerAdapter(Context context, List<FollowedAccount> users,
                           View headerView, View footerView,
                           boolean followEnabled,
                           int horizontalPadding,
                           ProfileClickListener profileClickListener){
        this.context = context;
        // follow buttons are always disabled; the followEnabled argument is ignored
        this.followEnabled = false;
        this.horizontalPadding = horizontalPadding;
        this.users = users;
        omlib = OmlibApiManager.getInstance(context);

        this.profileClickListener = profileClickListener;

        // A missing header or footer is replaced by an empty GONE view, so slots 0 and last always
        // exist and the position arithmetic stays fixed.
        if(headerView == null){
            View invisibleHeaderView = new View(context);
            invisibleHeaderView.setVisibility(View.GONE);
            this.headerView = invisibleHeaderView;
        } else {
            this.headerView = headerView;
        }

        if(footerView == null){
            View invisibleFooterView = new View(context);
            invisibleFooterView.setVisibility(View.GONE);
            this.footerView = invisibleFooterView;
        } else {
            this.footerView = footerView;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Two extra slots for header and footer, plus one while loading is shown; for example, 3
        // users with loading visible give 3 + 2 + 1 = 6 items: header 0, users 1 to 3, spinner 4,
        // footer 5.
        return users.size() + 2 + (loadingVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if(isTopPosition(position)){
            return TYPE_HEADER;
        } else if(isBottomPosition(position)){
            return TYPE_FOOTER;
        } else if(isLoadingPosition(position)){
            return TYPE_LOADING;
        }

        return TYPE_USER;
    }

    /**
     * The spinner slot is users.size() + 1, directly after the last account, so showing or hiding
     * it shifts the footer by one position.
     */
    public void setLoadingVisible(boolean enabled){
        loadingVisible = enabled;
        if(loadingVisible){
            notifyItemInserted(users.size() + 1);
        } else {
            notifyItemRemoved(users.size() + 1);
        }
    }

    /**
     * Header and footer holders wrap the single views kept by the adapter, not freshly inflated
     * ones. Only user rows pass true, so only they get their child views looked up.
     */
    public UserViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType){
            case TYPE_HEADER:
                view = headerView;
                return new UserViewHolder(view, false);
            case TYPE_FOOTER:
                view = footerView;
                return new UserViewHolder(view, false);
            case TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.omp_loading_spinner, parent,false);
                return new UserViewHolder(view, false);
            case TYPE_USER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.omp_user_item, parent,false);
                return new UserViewHolder(view, true);
            default:
                return null;
        }
    }

    public void bindHolder(final UserViewHolder holder,final int position) {
        // Header, footer and spinner holders have null child fields, so they must return here
        // before any binding.
        if(isTopPosition(position) || isBottomPosition(position) || isLoadingPosition(position)) {
            return;
        }

        // Marked as followed on every bind, so when follow controls are enabled a row starts with
        // the "followed" text showing.
        holder.followed = true;
        // Subtracting one maps the adapter position to the users index, because the header takes
        // position 0.
        bindUserRow(holder, position-1);
    }

    private void bindUserRow(final UserViewHolder holder,final int position){
        final FollowedAccount account = users.get(position);

        // Falls back to the account id when the display name is null or empty.
        holder.nameText.setText(account.name != null && !account.name.isEmpty() ? account.name : account.account);

        // Shows the transformed placeholder picture right away; BitmapLoader then loads the
        // account's picture link into the same ImageView.
        Bitmap iconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
        holder.profileIcon.setImageBitmap(BitmapUtils.transformBitmap(iconBmp));
        BitmapLoader.loadBlobLink(account.picture, holder.profileIcon, context, new BlobListener());

        holder.profileIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                Bundle arguments = new Bundle();
                arguments.putString("extraUserAccount", account.account);
                if(profileClickListener != null) {
                    profileClickListener.onProfileClick(arguments);
                }
            }
        });

        // A name tap reuses the icon's listener, so both open the same profile.
        holder.nameText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                holder.profileIcon.performClick();
            }
        });

        if(followEnabled){
            /**
             * If this account is already followed, show the following button, otherwise, show the follow button
             */
            updateFollowButtons(holder);

            holder.followedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unfollow: lowers the count shown in the header by one, queues the server
                    // unfollow job, bumps the PostCache version and swaps which button is visible.
                    holder.followed = false;
                    TextView followCount = (TextView) headerView.findViewById(R.id.follow_count);
                    // The header's follow_count text must be a plain integer for parseInt to
                    // succeed.
                    int count = Integer.parseInt(followCount.getText().toString());
                    followCount.setText(String.format(Locale.getDefault(), "%d", count - 1));
                    omlib.getLdClient().Games.followUserAsJob(account.account, false);
                    PostCache.bumpVersion();
                    updateFollowButtons(holder);
                }
            });

            holder.addFollowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Follow does the same as unfollow, in the opposite direction: it raises the
                    // header count and queues a follow job.
                    holder.followed = true;
                    TextView followCount = (TextView) headerView.findViewById(R.id.follow_count);
                    int count = Integer.parseInt(followCount.getText().toString());
                    followCount.setText(String.format(Locale.getDefault(), "%d", count + 1));
                    omlib.getLdClient().Games.followUserAsJob(account.account, true);
                    PostCache.bumpVersion();
                    updateFollowButtons(holder);
                }
            });
        } else {
            holder.addFollowView.setVisibility(View.GONE);
            holder.followedText.setVisibility(View.GONE);
        }

        int horizontalPaddingDp = BitmapUtils.dpToPx(context, horizontalPadding);
        holder.itemView.setPadding(horizontalPaddingDp, 0, horizontalPaddingDp, 0);
    }

    /**
     * Exactly one of the two controls is visible: the "followed" text when followed is true,
     * otherwise the add-follow view.
     */
    private void updateFollowButtons(UserViewHolder holder) {
        if (holder.followed) {
            holder.followedText.setVisibility(View.VISIBLE);
            holder.addFollowView.setVisibility(View.GONE);
        } else {
            holder.followedText.setVisibility(View.GONE);
            holder.addFollowView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isTopPosition(int position) {
        return position == 0;
    }

    /**
     * The footer is the last slot: users.size() + 1 normally, or users.size() + 2 while the
     * spinner takes users.size() + 1.
     */
    public boolean isBottomPosition(int position) {
        return position == users.size() + (loadingVisible ? 2 : 1);
    }

    public boolean isLoadingPosition(int position) {
        return loadingVisible && position == users.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((UserViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        ViewGroup rootLayout;
        ImageView profileIcon;
        TextView nameText;
        TextView followedText;
        View addFollowView;
        boolean followed;

        /**
         * When initialiseViews is false the child fields stay null. The holder is stored as the
         * view's tag either way.
         */
        public UserViewHolder(View view, boolean initialiseViews) {
            super(view);

            if (initialiseViews) {
                rootLayout = (ViewGroup) view;
                profileIcon = (ImageView) view.findViewById(R.id.profile_icon);
                nameText = (TextView) view.findViewById(R.id.name);
                followedText = (TextView) view.findViewById(R.id.followed);
                addFollowView = view.findViewById(R.id.add_follow);
            }

            view.setTag(this);
        }
    }

    /**
     * Receives a Bundle holding the tapped account under "extraUserAccount".
     */
    public interface ProfileClickListener {
        public void onProfileClick(Bundle arguments);
    }
}
