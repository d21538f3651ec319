/*
 * Lets the signed-in user pick people from their following and followers lists. The two lists are
 * filled by asynchronous fetchers and shown through a freshly built SelectUserAdapter, which gets
 * this fragment and the shared selection list. Non-empty search text replaces the list with one
 * row holding the typed text. Selections are kept in selectedUsers and shown as chips in a
 * horizontal strip. onResume rebuilds the chips from that list so the views match it. Back and
 * finish both just press back.
 */
package obverix.omlet.postactions;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.FetchCallback;
import obverix.asynctasks.FollowersFetcher;
import obverix.asynctasks.FollowingFetcher;
import obverix.longdan.LongdanMessages;
import obverix.p.feed.SelectUserAdapter;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

public class ShareToPeopleFragment extends Fragment {
    ImageButton backButton;
    TextView finishButton;
    ImageButton searchButton;
    ImageButton clearButton;
    EditText searchText;
    HorizontalScrollView selectedUserScroll;
    ViewGroup selectedUserContainer;
    TextView emptyHint;
    TextView noResultText;
    ListView peopleList;

    /**
     * Both start empty when the view is created and grow when the fetchers report results.
     */
    List<String> followingList;
    List<String> followerList;

    /**
     * The same list object is given to every adapter this fragment builds. addSelectedUser and
     * removeSelectedUser change it.
     */
    private ArrayList<String> selectedUsers = new ArrayList<>();
    /**
     * Read once in onCreate. The fetchers use it as the account to look up, and openProfile
     * compares against it.
     */
    String myAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OmlibApiManager api = OmlibApiManager.getInstance(getActivity());
        myAccount = api.auth().getAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.omp_fragment_share_to_people, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.image_button_back);
        finishButton = (TextView)rootView.findViewById(R.id.text_finish);

        // Finish does the same as back, and the selection is not passed anywhere from here.
        View.OnClickListener onBackButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };

        backButton.setOnClickListener(onBackButtonClicked);

        View.OnClickListener onFinishButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };

        finishButton.setOnClickListener(onFinishButtonClicked);

        searchButton = (ImageButton)rootView.findViewById(R.id.search_btn);
        clearButton = (ImageButton)rootView.findViewById(R.id.cleantext_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");

                // Clearing through setText alone would leave the filtered list and the clear
                // button in place. This call hides the button and reloads the full list.
                onSearchTextChanged();
            }
        });

        searchText = (EditText)rootView.findViewById(R.id.search_text);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the enter key from a hardware keyboard. Returning false lets the
                // default editor handling go on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL) {
                    onSearchTextChanged();
                }
                return false;
            }
        });

        selectedUserScroll = (HorizontalScrollView)rootView.findViewById(R.id.selected_user_scrollview);
        selectedUserContainer = (ViewGroup)rootView.findViewById(R.id.selected_user_container);

        emptyHint = (TextView)rootView.findViewById(R.id.text_empty_hint);
        noResultText = (TextView)rootView.findViewById(R.id.text_search_no_result);

        peopleList = (ListView)rootView.findViewById(R.id.share_to_people_listview);
        // The signed-in user's following and followers, fetched as the profile page fetches its
        // first page of each; the list is shown again as each arrives.
        followingList = new ArrayList<>();
        // Both fetchers run on the thread pool at once, so either result may come first. Each
        // writes only its own list.
        new FollowingFetcher(new FetchCallback<LongdanMessages.AccountsFollowedResponse>() {
            @Override public void onStart() { }
            @Override public void onProgress(int count) { }
            @Override public void onSuccess(LongdanMessages.AccountsFollowedResponse result) {
                showFetched(followingList, result == null ? null : result.accounts);
            }
        }, myAccount, getActivity(), false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        followerList = new ArrayList<>();
        new FollowersFetcher(new FetchCallback<LongdanMessages.FollowersResponse>() {
            @Override public void onStart() { }
            @Override public void onProgress(int count) { }
            @Override public void onSuccess(LongdanMessages.FollowersResponse result) {
                showFetched(followerList, result == null ? null : result.accounts);
            }
        }, myAccount, getActivity(), false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The first load shows only the two headers, because both lists are still empty.
        loadUserList();

        return rootView;
    }

    /** Adds the fetched people to their list and shows the list again. */
    private void showFetched(List<String> list, List<LongdanMessages.FollowedAccount> accounts) {
        // A null result adds nothing, and a detached fragment skips the update. Each call appends,
        // so a repeated result adds the same accounts again.
        if (accounts != null && isAdded()) {
            for (LongdanMessages.FollowedAccount person : accounts) {
                list.add(person.account);
            }
            // Refreshing through onSearchTextChanged keeps an active search on screen instead of
            // the full list.
            onSearchTextChanged();
        }
    }

    private void loadUserList() {
        // A new adapter is built on each call, in the order following header, following items,
        // follower header, follower items. An account found in both lists shows twice.
        SelectUserAdapter feedAdapter = new SelectUserAdapter(getActivity(), this, selectedUsers);

        feedAdapter.addHeader(getActivity().getString(R.string.omp_shareToPeopleFragment_following));
        for (int i = 0; i < followingList.size(); ++i) {
            feedAdapter.addItem(followingList.get(i));
        }

        feedAdapter.addHeader(getActivity().getString(R.string.omp_shareToPeopleFragment_follower));
        for (int i = 0; i < followerList.size(); ++i) {
            feedAdapter.addItem(followerList.get(i));
        }

        peopleList.setAdapter(feedAdapter);
    }

    private void onSearchTextChanged() {
        if (searchText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
            // For example, typing "abc" shows a list with the single row "abc". The text is not
            // matched against either list.
            filterUsers(true);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
            loadUserList();
        }
    }

    private void filterUsers(boolean found) {
        if (found) {
            noResultText.setVisibility(View.GONE);
            SelectUserAdapter feedAdapter = new SelectUserAdapter(getActivity(), this, selectedUsers);
            feedAdapter.addItem(searchText.getText().toString());
            peopleList.setAdapter(feedAdapter);
        } else {
            noResultText.setVisibility(View.VISIBLE);
        }
    }

    public void addSelectedUser(String userId) {
        // No duplicate check is made, so adding the same id twice gives two entries and two chips.
        selectedUsers.add(userId);
        addSelectedUserView(userId);
    }

    private void addSelectedUserView(String userId) {
        // The search button stays hidden while any chip is shown. removeSelectedUser shows it
        // again when the list empties.
        searchButton.setVisibility(View.GONE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.omp_selected_user_item, null);

        ImageView profileIcon = (ImageView) v.findViewById(R.id.profile_icon);

        // Every chip gets the same placeholder picture made into a profile icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.omp_btn_loadingheadpic_onpost, null);

        icon = BitmapUtils.makeProfileIcon(icon);
        profileIcon.setImageBitmap(icon);

        TextView idText = (TextView) v.findViewById(R.id.text_test);
        idText.setText(userId);

        // The id is read from the view's tag, set just below, and removeSelectedUser matches chips
        // by that same tag.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userAccount = (String) view.getTag();
                openProfile(userAccount);
            }
        });

        v.setTag(userId);

        selectedUserContainer.addView(v);

        // Posting waits until the new chip is laid out, so the scroll reaches its right edge.
        selectedUserScroll.post(new Runnable() {

            @Override
            public void run() {
                selectedUserScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    public void removeSelectedUser(String userId) {
        View dropView = null;

        // Only the first chip whose tag equals the id is taken, since compareTo of 0 means equal
        // strings.
        for (int i = 0; i < selectedUserContainer.getChildCount(); ++i) {
            View v = selectedUserContainer.getChildAt(i);

            if (v.getTag() != null && ((String)v.getTag()).compareTo(userId) == 0)
            {
                dropView = v;
                break;
            }
        }

        // When no chip matches, the list is left as is. ArrayList.remove drops only the first
        // equal entry.
        if (dropView != null) {
            selectedUserContainer.removeView(dropView);
            selectedUsers.remove(userId);
        }

        // This is checked even when nothing was removed, so an empty selection always shows the
        // search button.
        if (selectedUsers.size() == 0) {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    public void openProfile(String userAccount) {
        // Your own account opens your own profile page. Any other account is passed under the key
        // "extraUserAccount".
        if (userAccount.compareTo(myAccount) == 0) {
            ((OmplayActivity)getActivity()).openScreen(OmplayActivity.OmplayPage.PROFILE);
        } else {
            Bundle extraArgus = new Bundle();
            extraArgus.putString("extraUserAccount", userAccount);
            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.OmplayPage.PROFILE, extraArgus);
        }
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onResume() {
        super.onResume();

        // Chips are rebuilt from selectedUsers so the strip matches the list after the view is
        // recreated. For example, two selected ids give two chips and a hidden search button.
        selectedUserContainer.removeAllViews();

        for (int i = 0; i < selectedUsers.size(); ++i) {
            addSelectedUserView(selectedUsers.get(i));
        }

        // This refreshes the list for the current search text, either the single typed row or the
        // full lists.
        onSearchTextChanged();
    }

    @Override public void onPause() {
        super.onPause();
    }
}
