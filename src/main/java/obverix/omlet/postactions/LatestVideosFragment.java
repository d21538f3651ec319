/*
 * Loads pages through GameWallFetcher into fetchListener. fetchListener appends posts to items,
 * the list the adapter renders, and stores the response's continuation key for the next request.
 * Fetches start from onStart, from scrolling near the end, and from choosing or clearing a tag in
 * the filter menu. reload(true) resets the list and key before its fetch. Each new fetch cancels
 * the task held in pageTask, so only the latest one delivers a page.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.util.VideoDefaults;
import android.support.v7.widget.RecyclerView;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.FetchCallback;
import obverix.asynctasks.PostCache;
import obverix.asynctasks.GameWallFetcher;
import obverix.p.feed.PostAdapter;
import obverix.p.feed.TagFilterAdapter;
import android.support.v7.widget.GridLayoutManager;

import omlet.game.sdk.R;

/**
 * Shows a paged grid of posts for one package, optionally narrowed to a single tag. Pages come
 * from GameWallFetcher and are appended in order.
 */
public class LatestVideosFragment extends MediaItemFragment implements OmplayActivity.Resumable{
    private TextView headerText;
    private RecyclerView itemsContainer;
    private GridLayoutManager layoutManager;

    /**
     * Null requests the first page. After a response with no continuation key, endReached stops
     * further scroll and start fetches until reload(true).
     */
    private byte[] nextPageKey;
    private boolean endReached;
    /**
     * True from a task's onStart until fetchListener receives a result; it keeps the scroll
     * listener from starting overlapping fetches.
     */
    private boolean loading;
    private GameWallFetcher pageTask;

    /**
     * The same list object is handed to PostAdapter, so every change to it must be followed by an
     * adapter notification.
     */
    List<LongdanMessages.WallPost> items;
    PostAdapter adapter;
    ViewGroup filterMenu;
    ViewGroup filterMenuView;
    ImageButton filterButton;
    ListView filterList;
    TextView filterCleanText;
    /**
     * Null means no tag filter. It is passed to every GameWallFetcher and changed only by the
     * filter menu and the arguments.
     */
    String customTag;
    private String packageId;

    /**
     * The button's selected state tracks whether the menu is open. Views are removed first, so
     * tapping while selected just closes it. The menu is inflated once and reused on later
     * openings.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filterMenu.removeAllViews();
            if (filterButton.isSelected()) {
                filterButton.setSelected(false);
            } else {
                if (filterMenuView == null || filterList == null) {
                    filterMenuView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.omp_filter_menu, null);
                    filterList = (ListView) filterMenuView.findViewById(R.id.filter_listview);

                    filterCleanText = (TextView) filterMenuView.findViewById(R.id.filter_clean_text);
                    filterCleanText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customTag = null;
                            filterMenu.removeAllViews();
                            filterButton.setSelected(false);
                            reload(true);
                        }
                    });

                    // Builds the tag list from VideoDefaults.getDefaultTags, each as a GameTag of
                    // type "String".
                    ArrayList<LongdanMessages.GameTag> standardTagList = new ArrayList<>();
                    String[] sl=VideoDefaults.getDefaultTags(getActivity());
                    for(int i=0;i<sl.length;i++) {
                        LongdanMessages.GameTag tag=new LongdanMessages.GameTag();
                        tag.tagValue=sl[i];
                        tag.tagType="String";
                        standardTagList.add(tag);
                    }

                    TagFilterAdapter filterAdapter = new TagFilterAdapter(getActivity(), standardTagList);
                    filterList.setAdapter(filterAdapter);
                    filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // A tap at position 0 does nothing and leaves the menu open.
                            if (i == 0) return;
                            LongdanMessages.GameTag tag = (LongdanMessages.GameTag) filterList.getItemAtPosition(i);
                            customTag = tag.tagValue;
                            reload(true);
                            filterMenu.removeAllViews();
                            filterButton.setSelected(false);
                        }
                    });
                }
                // The clear option shows only while a tag is active; this is checked again each
                // time the menu opens.
                filterCleanText.setVisibility(customTag != null ? View.VISIBLE : View.GONE);
                filterMenu.addView(filterMenuView);
                filterButton.setSelected(true);
            }
        }
    };

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omp_fragment_latest, container, false);

        headerText = (TextView) view.findViewById(R.id.header_text);
        filterMenu = (ViewGroup) view.findViewById(R.id.filter_menu);
        filterButton = (ImageButton) view.findViewById(R.id.filter);
        filterButton.setOnClickListener(filterClickListener);
        itemsContainer = (RecyclerView) view.findViewById(R.id.items_container);
        itemsContainer.addOnScrollListener(scrollListener);
        items = new ArrayList<>();
        adapter = new PostAdapter(getActivity(), items, false, null, null, itemActionListener);
        itemsContainer.setAdapter(adapter);
        int columnCount = getResources().getInteger(R.integer.video_column_count);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        itemsContainer.setLayoutManager(layoutManager);
        // Header and loading rows fill a whole row and posts take one column. With a span count of
        // 3, the header spans 3.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int i) {
                if (adapter.isHeaderPosition(i) || adapter.isLoadingPosition(i)) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        // package_id falls back to the app's own package name. Without custom_tag the header keeps
        // its layout text.
        if (getArguments() != null) {
            if (getArguments().containsKey("package_id")) {
                packageId = getArguments().getString("package_id");
            } else {
                packageId = getActivity().getApplicationContext().getPackageName();
            }
            if (getArguments().containsKey("custom_tag")) {
                customTag = getArguments().getString("custom_tag");
                headerText.setText(getString(R.string.omp_videosByTagFragment_videos_tagged, customTag));
            }
        } else {
            packageId = getActivity().getApplicationContext().getPackageName();
            customTag = null;
        }
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Without asap, the items and page key are kept, so this fetch continues from nextPageKey.
        // On the first start that key is null, so the first page is loaded. Once the last page
        // has arrived there is nothing more to fetch.
        if (!endReached) {
            reload(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops scroll events from the discarded view from starting fetches through this
        // fragment's fields.
        itemsContainer.removeOnScrollListener(scrollListener);
    }


    /**
     * Cancelling the old task makes AsyncTask run onCancelled instead of onPostExecute, so its
     * page never reaches fetchListener. With asap, the header, key, end flag and items are reset
     * so the new fetch starts from the first page.
     */
    final void reload(boolean asap) {
        if (pageTask != null) {
            pageTask.cancel(true);
        }
        if (asap) {
            headerText.setText(customTag != null ? getString(R.string.omp_videosByTagFragment_videos_tagged, customTag) : getString(R.string.omp_legend_of_the_turret));
            nextPageKey = null;
            endReached = false;

            items.clear();
            adapter.notifyDataSetChanged();
        }
        pageTask = new GameWallFetcher(fetchListener, getActivity(), nextPageKey, packageId, customTag);
        pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerKit, int dx, int dy) {
            // Only downward scrolls can trigger a load.
            if (dy <= 0) return;

            // Loads when first visible position + visible child count + 10 reaches the total. For
            // example, 30 + 12 + 10 = 52 ≥ 50 fetches, but 20 + 12 + 10 = 42 < 50 does not.
            int lastVisible = layoutManager.findFirstVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            int visibleThreshold = layoutManager.getChildCount();

            // Close to the end of the list: load the next page
            if (!loading && lastVisible + visibleThreshold + 10 >= totalItemCount && !endReached) {
                if (pageTask != null) {
                    pageTask.cancel(true);
                }
                pageTask = new GameWallFetcher(fetchListener, getActivity(), nextPageKey, packageId, customTag);
                pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Shared by every task this fragment starts, so results always update the same items, key and
     * flags.
     */
    private final FetchCallback<LongdanMessages.WallResponse> fetchListener =
            new FetchCallback<LongdanMessages.WallResponse>() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onStart() {
                    adapter.setLoading(true);
                    loading = true;
                }

                @Override
                public void onSuccess(LongdanMessages.WallResponse result) {
                    // Reset before the isAdded check, so a result arriving after detach still
                    // clears the flag.
                    loading = false;
                    if (!isAdded()) return;
                    adapter.setLoading(false);
                    // A null result leaves nextPageKey and endReached unchanged, so the next
                    // trigger asks for the same page again.
                    if (null != result) {
                        // Each post is cached under its video post, or under its screenshot post
                        // when there is no video.
                        for (LongdanMessages.WallPost post : result.wall.posts) {
                            if (post.videoPost != null) {
                                PostCache.put(post.videoPost);
                            } else if (post.screenshotPost != null) {
                                PostCache.put(post.screenshotPost);
                            }
                        }
                        nextPageKey = result.wall.continuationKey;
                        if (nextPageKey == null) {
                            endReached = true;
                        }
                        // Inserted positions start at the adapter's count before the add. With 20
                        // rows and 20 new posts, positions 20 to 39 are announced.
                        int oldLength = adapter.getItemCount();
                        items.addAll(result.wall.posts);
                        adapter.notifyItemRangeInserted(oldLength, result.wall.posts.size());
                    }
                }
            };

    @Override
    public void onResumed() {
        // Called through OmplayActivity.Resumable; passes the current adapter and items to
        // BitmapUtils.refreshItems.
        BitmapUtils.refreshItems(adapter, items);
    }

}
