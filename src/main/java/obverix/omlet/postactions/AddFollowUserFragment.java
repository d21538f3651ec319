/*
 * Lets the signed-in user type an Omlet ID, resolve it to an account, and then open that account's
 * profile or follow and unfollow it. onCreate stores the signed-in account in myAccount before any
 * view exists. onCreateView wires the buttons and starts a lookup of the user's own Omlet ID for
 * the id label. onSearch starts the ID lookup, and its callback sets userAccount and calls
 * showSearchResult. showSearchResult hides the follow buttons for the user's own account and
 * otherwise resets them through updateFollowButtons. The follow buttons flip isFollowing locally
 * and queue a follow job, so the buttons show the local flag rather than the job's outcome.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obverix.asynctasks.BitmapUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.LookupProfileTask;

import omlet.game.sdk.R;

/**
 * Search screen for one account. The typed Omlet ID is resolved to its account, whose profile
 * the result opens and whom the follow buttons follow and unfollow.
 */
public class AddFollowUserFragment extends Fragment {
    ImageButton backButton;
    ImageButton searchButton;
    ImageButton clearButton;
    EditText searchText;

    TextView myIdText;
    View searchResultView;
    TextView profileNameText;
    View addFollowButton;
    View cancelFollowButton;

    /**
     * Signed-in account, read once in onCreate. It is compared with userAccount to tell whether a
     * search found the user themselves.
     */
    String myAccount;

    /**
     * Local follow state shown by the buttons. Each new result for another account resets it to
     * false and the follow button taps set it; nothing here reads it back from the server.
     */
    boolean isFollowing;

    /**
     * The user's own Omlet ID. It is written on the lookup thread and read in the UI runnable
     * posted after it, and stays null when the profile has no identity of type omlet.
     */
    String omletId;

    /**
     * Account of the latest search hit. It is set only when a lookup returns an account, and the
     * profile tap and both follow buttons use it.
     */
    String userAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myAccount = OmlibApiManager.getInstance(getActivity()).auth().getAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omp_fragment_add_follow_user, container, false);

        backButton = (ImageButton)view.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        searchButton = (ImageButton)view.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focuses the field and forces the soft keyboard up. The search itself starts from
                // the keyboard's action, not from this button.
                searchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
            }
        });

        clearButton = (ImageButton)view.findViewById(R.id.cleantext_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the clear button, empties the field, drops focus and hides the result
                // panel. userAccount and isFollowing keep their values until the next result.
                clearButton.setVisibility(View.INVISIBLE);
                searchText.setText("");
                searchText.clearFocus();
                searchResultView.setVisibility(View.GONE);
            }
        });

        searchText = (EditText)view.findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_SEARCH comes from the keyboard's search key, and IME_NULL is reported
                // for an Enter key press. Returning false leaves the action unconsumed, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    onSearch();
                }
                return false;
            }
        });

        myIdText = (TextView)view.findViewById(R.id.my_id_text);
        // Starts with the bare label. The profile lookup below later appends the ID or hides the
        // label.
        myIdText.setText(getText(R.string.omp_followUserFragment_your_id));

        searchResultView = view.findViewById(R.id.search_result);

        ImageView profileImageView = (ImageView)view.findViewById(R.id.user_profile_image);
        // Placeholder avatar, decoded from a drawable and rounded by BitmapUtils.roundBitmap.
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
        profileImageView.setImageBitmap(BitmapUtils.roundBitmap(defaultBitmap));

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the result for your own account opens your own profile page. Any other
                // account found is passed as the account to show.
                if (userAccount.compareTo(myAccount) == 0) {
                    ((OmplayActivity) getActivity()).openScreen(OmplayActivity.OmplayPage.PROFILE);
                } else {
                    Bundle args = new Bundle();
                    args.putString("extraUserAccount", userAccount);
                    ((OmplayActivity) getActivity()).showScreen(OmplayActivity.OmplayPage.PROFILE, args);
                }
            }
        });
        profileNameText = (TextView)view.findViewById(R.id.user_profile_name);

        addFollowButton = view.findViewById(R.id.add_follow_btn);
        cancelFollowButton = view.findViewById(R.id.cancel_follow_btn);
        addFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the job is queued so the button swap shows at once.
                // followUserAsJob with true follows the account and with false unfollows it.
                isFollowing = true;
                OmlibApiManager.getInstance(getActivity()).getLdClient().Games.followUserAsJob(userAccount, true);
                updateFollowButtons();
            }
        });
        cancelFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFollowing = false;
                OmlibApiManager.getInstance(getActivity()).getLdClient().Games.followUserAsJob(userAccount, false);
                updateFollowButtons();
            }
        });

        // Looks up your own profile in the background to fill in the id label. Without a
        // profile the label keeps its plain text.
        OmlibApiManager.getInstance(getActivity()).run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                LongdanMessages.Profile profileLookup = null;
                profileLookup = ((OmlibApiManager) api).getLdClient().Identity.lookupProfileForAccount(myAccount);
                if (profileLookup == null) {
                    return;
                }

                // Keeps the value of the first identity whose type equals omlet, ignoring case,
                // and skips every other type.
                for (LongdanMessages.IdentityProvider idp : profileLookup.identities) {
                    if (!"omlet".equalsIgnoreCase(idp.type)) {
                        continue;
                    }
                    omletId = idp.value;
                    break;
                }

                // getActivity returns null after the fragment detaches. A lookup that ends after
                // the user has left therefore drops its UI update.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // View changes must run on the main thread, so the label update is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (omletId != null) {
                            // Appends the ID directly after the base label text; no separator is
                            // added here.
                            myIdText.setText(getText(R.string.omp_followUserFragment_your_id) + omletId);
                        } else {
                            myIdText.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });

        return view;
    }

    /**
     * Empty text does nothing, so the clear button and result panel keep their current state.
     * Other text is looked up as an Omlet ID, as OmletGameSDK.showProfile does, and the result
     * shows once its account is known.
     */
    private void onSearch() {
        if (searchText.getText().length() > 0) {
            // The clear button appears as soon as a search starts, before the lookup answers.
            clearButton.setVisibility(View.VISIBLE);
            final Activity activity = getActivity();
            // Builds a RawIdentity of type OmletId from the current text and runs
            // LookupProfileTask with it. The callback fires later with the found profile or null.
            new LookupProfileTask(activity, OmlibApiManager.getInstance(activity), new LookupProfileTask.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(LongdanMessages.IdentityProfile found) {
                    // No profile means the lookup failed; a profile without an account means no
                    // such user. Either shows its toast and no result.
                    if (found != null && found.account != null) {
                        userAccount = found.account;
                        showSearchResult(true);
                    } else {
                        Toast.makeText(activity, found == null ? R.string.omp_check_network : R.string.omp_no_such_user, Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(RawIdentity.create(searchText.getText().toString(), RawIdentity.IdentityType.OmletId));
        }
    }

    private void showSearchResult(boolean show) {
        if (show) {
            searchResultView.setVisibility(View.VISIBLE);
            // The label is built from the prefix string and the text in the search box, not from
            // any field of the looked-up profile.
            profileNameText.setText(getText(R.string.omp_followUserFragment_omlet_id) + searchText.getText().toString());

            // compareTo returning 0 means the two account strings are equal. The user's own
            // account gets neither follow button.
            if (userAccount.compareTo(myAccount) == 0) {
                addFollowButton.setVisibility(View.GONE);
                cancelFollowButton.setVisibility(View.GONE);
            } else {
                // Every new result for another account starts out not followed, so the add button
                // shows.
                isFollowing = false;
                updateFollowButtons();
            }
        }
    }

    private void updateFollowButtons() {
        // Exactly one of the two buttons is visible at a time: cancel while following, add
        // otherwise.
        if (isFollowing) {
            addFollowButton.setVisibility(View.GONE);
            cancelFollowButton.setVisibility(View.VISIBLE);
        } else {
            addFollowButton.setVisibility(View.VISIBLE);
            cancelFollowButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs onSearch again, so text left in the box is looked up anew. With empty
        // text nothing happens.
        onSearch();
    }
}
