/*
 * Shows a paged grid of wall posts from followed users. Each resume starts a FollowingWallsFetcher
 * with the stored cursor. feedCallback caches video and screenshot posts in PostCache, appends
 * each section's posts to items (the list PostAdapter draws from), stores the continuation key and
 * marks the end when it is null. The scroll listener asks for the next page when a downward scroll
 * nears the last loaded row, gated by loading and reachedEnd. When no posts are loaded, an
 * empty-state panel appears whose button opens the add-follow-user screen.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.FetchCallback;
import obverix.asynctasks.FollowingWallsFetcher;
import obverix.asynctasks.PostCache;
import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlib.api.OmlibApiManager;
import android.support.v7.widget.RecyclerView;
import obverix.p.feed.PostAdapter;
import android.support.v7.widget.GridLayoutManager;

import omlet.game.sdk.R;

public class FollowingFragment extends MediaItemFragment implements OmplayActivity.Resumable{
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Continuation key from the last page, passed to each new fetcher; null until the first page
     * arrives.
     */
    private byte[] nextCursor;
    /**
     * Set once a page comes back with a null continuation key and never cleared here, so from then
     * on no further fetch is started.
     */
    private boolean reachedEnd;
    /**
     * True from feedCallback.onStart until onSuccess; only the scroll listener reads it, while
     * loadFollowing cancels any running task instead.
     */
    private boolean loading;
    private OmlibApiManager apiManager;
    private FollowingWallsFetcher loadTask;
    /**
     * Shared by reference with the adapter: onSuccess appends to it and then reports the inserted
     * range, so the list must not be replaced after the adapter is built.
     */
    ArrayList<LongdanMessages.WallPost> items;
    PostAdapter adapter;
    ScrollView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        apiManager = OmlibApiManager.getInstance(getActivity());
        items = new ArrayList<LongdanMessages.WallPost>();
        final View view = inflater.inflate(R.layout.omp_fragment_following, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.items_container);
        int columnCount = getResources().getInteger(R.integer.video_column_count);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new PostAdapter(getActivity(), items, false, itemActionListener);
        recyclerView.setAdapter(adapter);
        // Loading, header and footer rows span the whole row, and each post takes one column; with
        // a column count of 2, the loading row gets span 2 and a post gets 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.isLoadingPosition(position)
                        || adapter.isHeaderPosition(position)
                        || adapter.isFooterPosition(position))
                        ? layoutManager.getSpanCount() : 1;
            }
        });

        emptyView = (ScrollView)view.findViewById(R.id.empty_following);
        emptyView.setVisibility(View.GONE);
        ImageButton addFollowBtn = (ImageButton)view.findViewById(R.id.add_follow_user_btn);
        addFollowBtn.setOnClickListener(addUserClickListener);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the fragment fetches the page after nextCursor
        // and appends it rather than reloading from the start.
        loadFollowing();
    }

    public void loadFollowing() {
        Activity activity = getActivity();
        // Cancels any fetch still in flight so that only one task at a time delivers pages into
        // items.
        if (loadTask != null) {loadTask.cancel(true);}
        if (!reachedEnd) {
            loadTask = new FollowingWallsFetcher(feedCallback, getActivity(), nextCursor);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is added again in onCreateView, so each new view gets exactly one.
        recyclerView.removeOnScrollListener(scrollListener);
        super.onDestroyView();
    }
    public void updateEmptyState(){
        Activity activity = getActivity();
        // Called after every page and also for a null result, so a first fetch with no posts shows
        // the empty panel and any later non-empty page hides it.
        if(items.size()==0){
            emptyView.setVisibility(View.VISIBLE);
            boolean hasRecommendUsers = false;
            TextView hintTextView = (TextView)emptyView.findViewById(R.id.text_hint);
            if(hasRecommendUsers){
                View findFriendsView = emptyView.findViewById(R.id.view_group_find_user);
                ViewGroup recommendUserViewGroup = (ViewGroup)emptyView.findViewById(R.id.view_group_recommend_user);
                findFriendsView.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(activity);
                int count = 4;
                for(int i = 0;i < count; ++i){
                    View recommendUser = inflater.inflate(R.layout.omp_recommend_user,null);
                    ImageView userImg = (ImageView)recommendUser.findViewById(R.id.image_user);
                    TextView userName =(TextView)recommendUser.findViewById(R.id.text_name);

                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.omp_btn_loadingheadpic_onpost,null);
                    bitmap = BitmapUtils.createAvatarBitmap(bitmap);
                    userImg.setImageBitmap(bitmap);
                    userName.setText(activity.getString(R.string.omp_followingFragment_superplayer)+i);
                    recommendUserViewGroup.addView(recommendUser);
                }
            }
        }else{
            emptyView.setVisibility(View.GONE);
        }

    }
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls (dy > 0) can trigger paging.
            if (dy > 0) {
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getItemCount();
                int totalItemCount = layoutManager.getChildCount();

                // Pre-paging
                int threshold = 10;
                if (!loading) {
                    // Example: first visible 20, child count 6 and threshold 10 give 36, which
                    // triggers a fetch when the layout holds 36 items but not when it holds 50.
                    if ((firstVisibleItem + totalItemCount + threshold) >= visibleItemCount) {
                        if(!reachedEnd) {
                            if (loadTask != null) loadTask.cancel(true);
                            loadTask = new FollowingWallsFetcher(feedCallback, getActivity(), nextCursor);
                            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    };

    private final FetchCallback<LongdanMessages.FeedPage> feedCallback = new FetchCallback<LongdanMessages.FeedPage>() {
        @Override
        public void onStart() {
            // Shows the adapter's loading row while the page is fetched.
            adapter.setLoading(true);
            loading = true;
        }

        @Override
        public void onProgress(int complete) {}

        @Override
        public void onSuccess(LongdanMessages.FeedPage result) {
            loading = false;
            // loading is cleared before the attachment check, so a result that arrives after
            // detach does not leave the flag stuck at true.
            if (!isAdded()) return;

            adapter.setLoading(false);
            if (result != null) {
                // A post with both fields set is cached as a video post; a post with neither is
                // not cached but is still added to items below.
                for (LongdanMessages.FeedSection fs : result.sections) {
                    for (LongdanMessages.WallPost fe : fs.posts) {
                        if (fe.videoPost != null) {
                            PostCache.put(fe.videoPost);
                        } else if (fe.screenshotPost != null) {
                            PostCache.put(fe.screenshotPost);
                        }
                    }
                }

                nextCursor = result.continuationKey;
                // A null key ends paging; any other value becomes the cursor for the next fetch.
                if (nextCursor == null) {
                    reachedEnd = true;
                }

                // Example: with 12 adapter rows and a page of two sections holding 5 and 3 posts,
                // this reports 8 rows inserted at position 12.
                int startPos = adapter.getItemCount();
                int count = 0;
                for (int i = 0; i < result.sections.size(); ++i) {
                    List<LongdanMessages.WallPost> sectionEntries = result.sections.get(i).posts;
                    items.addAll(sectionEntries);
                    count += sectionEntries.size();
                }
                adapter.notifyItemRangeInserted(startPos, count);
            }
            updateEmptyState();
        }
    };
    /**
     * Casts the host to OmplayActivity, so this fragment must live in that activity.
     */
    private View.OnClickListener addUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((OmplayActivity)getActivity()).openScreen(OmplayActivity.OmplayPage.ADDFOLLOWUSER);
        }
    };

    /**
     * Called by the host through Resumable; hands the adapter and current items to
     * BitmapUtils.refreshAdapter.
     */
    @Override
    public void onResumed() {
        BitmapUtils.refreshAdapter(adapter,items);
    }
}
