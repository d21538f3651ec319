/*
 * Full-screen chat host that waits for the Omlib API and then puts either a sign-in fragment or
 * the feed list into content_frame. Further screens are layered on top by showScreen and pushed
 * onto the back stack. feedId holds the chat in focus, is read by the screens built from it, and
 * is -1 when no chat is chosen. onChatSelected also serves two launch actions:
 * "ACTION_CHOOSE_CHAT" returns the chosen feed id as a result, and ACTION_SEND posts shared text
 * or an image to the chosen chat. The API manager is connected in onResume and disconnected in
 * onPause.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import obverix.imaging.Logger;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.ui.activity.SideswipeGalleryActivity;
import obverix.omlib.ui.fragment.ChatFragment;
import obverix.omlib.ui.fragment.ChatMembersFragment;
import obverix.omlib.ui.fragment.ChatSettingsFragment;
import obverix.omlib.ui.fragment.ContactListFragment;
import obverix.omlib.ui.fragment.CreateChatFragment;
import obverix.omlib.ui.fragment.FeedListFragment;
import obverix.omlib.ui.fragment.InviteContactFragment;
import obverix.omlib.ui.fragment.SetChatMembersFragment;
import obverix.omlib.ui.signin.SignInFragment;
import obverix.omlet.app.OmletBaseFragment;

import omlet.game.sdk.R;

public class OmchatActivity extends OmletBaseFragment implements ChatFragment.OnFragmentInteractionListener,
        ChatMembersFragment.OnFragmentInteractionListener, ChatSettingsFragment.OnFragmentInteractionListener,
        ContactListFragment.OnFragmentInteractionListener, CreateChatFragment.OnFragmentInteractionListener,
        FeedListFragment.OnFragmentInteractionListener, SetChatMembersFragment.OnFragmentInteractionListener, SignInFragment.SignInActivityCallbacks
{
    private OmlibApiManager apiManager;
    private ProgressBar loadingBar;
    private SignInFragment signInFragment;
    private FeedListFragment feedListFragment;
    private RelativeLayout contentFrame;
    private View miniFrame;
    private View closeFrame;
    private ImageView miniImage;
    ViewGroup.LayoutParams layoutParams;
    /**
     * -1 means no chat is in focus. onSetMembers relies on this value to tell creating a chat
     * apart from editing the members of an existing one.
     */
    private long feedId = -1L;

    private FragmentManager fragmentManager = null;
    /**
     * onBackPressed looks up a fragment by this tag so it can notify a BackStackListener before
     * popping.
     */
    private final String contentTag = "content";

    /**
     * Set from the auth state in onApiReady, and set to true in onAuthFinished.
     */
    boolean loggedIn;

    /**
     * The screens showScreen can push over the base fragment.
     */
    public enum Screen {
        CHAT,
        CREATE_CHAT,
        CONTACT_LIST,
        CHAT_MEMBER,
        CHAT_SETTING,
        ADD_MEMBERS,
        INVITE_CONTACT
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_activity_chat);

        // On recreation the base fragments are found again by their tags, and the whole back stack
        // is popped so only the base screen remains. This fits feedId, which is not saved and
        // starts again at -1.
        if (savedInstanceState != null) {
            signInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("loginfragment");
            feedListFragment = (FeedListFragment) getFragmentManager().findFragmentByTag("feedlistfragment");

            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // This path runs only on first creation. After recreation these fields come from the
            // tag lookups above, and either may be null if that fragment was never added.
            signInFragment = new SignInFragment();
            Bundle args = new Bundle();
            args.putBoolean("chatscope", true);
            signInFragment.setArguments(args);
            feedListFragment = new FeedListFragment();
        }


        loadingBar = (ProgressBar)findViewById(R.id.loading);

        closeFrame = findViewById(R.id.close_frame);
        closeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        miniFrame = findViewById(R.id.mini_frame);
        // The listener does nothing itself, but registering it makes the view clickable. A
        // clickable view consumes ACTION_DOWN, so the touch listener below also receives the
        // matching ACTION_UP.
        miniFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        miniFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The background is swapped for press feedback. Returning false leaves the normal
                // click handling in place.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    miniImage.setBackgroundResource(R.drawable.omp_btn_minimizechat_press);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    miniImage.setBackgroundResource(R.drawable.omp_btn_minimizechat_normal);
                }
                return false;
            }
        });
        // The touch listener reads miniImage only when a touch arrives, which comes after this
        // assignment.
        miniImage = (ImageView)findViewById(R.id.image_mini);
        contentFrame = (RelativeLayout)findViewById(R.id.content_frame);
        layoutParams = contentFrame.getLayoutParams();

        // Logger.level is static, so this raises the log level for every user of Logger, not just
        // this activity.
        Logger.level = Log.DEBUG;
        apiManager = OmlibApiManager.getInstance(this);

        // onApiReady runs once the API is available. It checks isFinishing because the callback
        // can arrive after the activity has started to close.
        apiManager.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                OmchatActivity.this.onApiReady(api);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        apiManager.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        apiManager.disconnect();
    }

    @Override
    public void onBackPressed() {
        // The feed list gets the first chance to consume back, before any back-stack handling.
        if (feedListFragment != null && feedListFragment.isAdded() && feedListFragment.onBackPressed()) {
            return;
        }

        // With nothing pushed, back closes the activity. Otherwise the tagged content fragment is
        // notified and then the top screen is popped.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            if (fragmentManager.findFragmentByTag(contentTag) instanceof BackStackListener) {
                ((BackStackListener) fragmentManager.findFragmentByTag(contentTag)).onContentPopped();
            }
            // popBackStack is asynchronous, so the count read next still includes the entry being
            // popped. With one chat screen pushed, the count is 1 before and after this call, so
            // feedId is reset as the view returns to the base screen.
            fragmentManager.popBackStack();

            if (fragmentManager.getBackStackEntryCount() == 1) {
                feedId = -1L;
            }
        }
    }

    /**
     * Implemented by a fragment tagged contentTag so that it is told just before back pops it.
     */
    public interface BackStackListener {
        void onContentPopped();
    }

    public void onApiReady(OmletApi api) {
        if (isFinishing()) {
            return;
        }

        loadingBar.setVisibility(View.GONE);
        loggedIn = api.auth().isAuthenticated();
        if (!loggedIn) {
            Log.d("OmchatActivity", "device info has no account - showing login screen");
            // commitAllowingStateLoss does not throw if the state has already been saved, which
            // matters when this callback arrives late.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, signInFragment, "loginfragment")
                    .commitAllowingStateLoss();
        } else {
            Log.d("OmchatActivity", "device info has account already");
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, feedListFragment, "feedlistfragment")
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public void onError(OmlibApiManager.Error code) {
        // Only these error codes show a toast, but every code finishes the activity.
        switch(code) {
            case NETWORK: Toast.makeText(this, R.string.oml_network_error, Toast.LENGTH_SHORT).show(); break;
            case UNKNOWN: Toast.makeText(this, R.string.oml_auth_error, Toast.LENGTH_SHORT).show(); break;
            case ACCESS_CODE_INVALID: Toast.makeText(this, R.string.oml_auth_error, Toast.LENGTH_SHORT).show(); break;
            default: break;
        }
        finish();
    }

    @Override
    public void onAuthFinished() {
        // After recreation while the sign-in screen was showing, the tag lookup in onCreate finds
        // no feed list, so one is made here.
        if (feedListFragment == null) {
            feedListFragment = new FeedListFragment();
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, feedListFragment, "feedlistfragment")
                .commit();
        loggedIn = true;
    }

    @Override
    public void onChatSelected(final long chatId) {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        String type = intent.getType();


        // A caller that launched this activity to pick a chat gets the id back under
        // "EXTRA_FEED_ID".
        if ("ACTION_CHOOSE_CHAT".equals(action)) {
            Intent data = new Intent();
            data.putExtra("EXTRA_FEED_ID", chatId);
            setResult(RESULT_OK, data);
            finish();
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text")) {
                final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                apiManager.run(new OmlibApiManager.ApiRunnable() {
                    @Override
                    public void run(OmletApi api) {
                        api.messaging().send(OmletModel.Feeds.uriForFeed(OmchatActivity.this, chatId), SendUtils.createText(text));
                    }
                });
            }
            else if (type.startsWith("image")) {
                final Uri parcelableExtra = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                apiManager.run(new OmlibApiManager.ApiRunnable() {
                    @Override
                    public void run(OmletApi api) {
                        api.messaging().send(OmletModel.Feeds.uriForFeed(OmchatActivity.this, chatId), SendUtils.createPicture(parcelableExtra));
                    }
                });
            }
            // The toast and the finish happen right after the send is handed to the API manager,
            // without waiting on its result.
            Toast.makeText(this, "Message Sent!", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // With no special action, the chosen chat becomes the focus and its screen is pushed.
            feedId = chatId;
            showScreen(Screen.CHAT);
        }
    }

    @Override
    public void onCreateGroup() {
        showScreen(Screen.CREATE_CHAT);
    }

    @Override
    public void onContactList() {
        showScreen(Screen.CONTACT_LIST);
    }

    @Override
    public void onChatLongPressed(long chatId) {

    }

    @Override
    public void onCreateChat() {

        Fragment f = fragmentManager.findFragmentByTag("createchatfragment");
        if (f != null & f instanceof CreateChatFragment) {
            // The form values are read here, outside the runnable, and the runnable uses these
            // copies.
            final ArrayList<String> selectedAccounts = ((CreateChatFragment) f).getSelectedAccounts();
            final String chatName = ((CreateChatFragment) f).getChatName();
            final Uri chatPictureUri = ((CreateChatFragment) f).getChatPictureUri();

            apiManager.run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(OmletApi api) {
                    // The chat is created first, then named and given its members. Its image is
                    // set only if a picture was chosen.
                    final Uri uri = api.feeds().createFeed(OmletFeedApi.FeedKind.Chat);
                    api.feeds().setFeedName(uri, chatName);
                    api.feeds().addAccountsToFeed(uri, selectedAccounts.toArray(new String[selectedAccounts.size()]));
                    // An IOException while opening or reading the picture is only logged. The chat
                    // stays created, just without an image.
                    try {
                        if (chatPictureUri != null) {
                            InputStream inputStream = getContentResolver().openInputStream(chatPictureUri);
                            try {
                                api.feeds().setFeedImage(uri, inputStream);
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Back pops the create-chat screen, then the new chat's id becomes feedId and
                    // its chat screen is pushed.
                    onBackPressed();
                    // parseId reads the id from the last path segment of the feed uri.
                    feedId = ContentUris.parseId(uri);
                    showScreen(Screen.CHAT);
                }
            });
        }
    }

    @Override
    public void onSetChatMembers(ArrayList<String> accounts) {
        Bundle args = new Bundle();
        args.putStringArrayList("memberAccount", accounts);
        args.putLong("feedId", feedId);
        showScreen(Screen.ADD_MEMBERS, args);
    }

    @Override
    public void onPictureClicked(byte[] imageBytes, byte[] thumbnailBytes, long messageId) {
        SideswipeGalleryActivity.launchGallery(this, imageBytes, thumbnailBytes, feedId, messageId);
    }

    @Override
    public void onChatMembers() {
        showScreen(Screen.CHAT_MEMBER);
    }

    @Override
    public void onChatSetting() {
        showScreen(Screen.CHAT_SETTING);
    }

    @Override
    public void onMyProfile() {

    }

    @Override
    public void onFriendProfile(String account) {

    }

    @Override
    public void onSelectedContactsUpdated(ArrayList<OMAccount> selectedContacts) {

    }

    @Override
    public void onSetMembers(ArrayList<OMAccount> accounts) {
        // The picker returns account objects, and the API calls below take account strings.
        ArrayList<String> accountString = new ArrayList<String>();
        for (OMAccount a : accounts) {
            accountString.add(a.account);
        }

        // -1 means the members were picked while creating a chat, so they go to the create-chat
        // form. Otherwise the new list is applied to the existing chat through whichever member or
        // settings screen is present; if both are present it is applied twice.
        if (feedId == -1L) {
            Fragment f = fragmentManager.findFragmentByTag("createchatfragment");
            if (f != null & f instanceof CreateChatFragment) {
                ((CreateChatFragment) f).updateMemberAccounts(accountString);
            }

        } else {
            Fragment f = fragmentManager.findFragmentByTag("chatmemberfragment");
            if (f != null & f instanceof ChatMembersFragment) {
                updateMembers(((ChatMembersFragment) f).getChatMembers(), accountString);
            }
            f = fragmentManager.findFragmentByTag("chatsettingfragment");
            if (f != null & f instanceof ChatSettingsFragment) {
                updateMembers(((ChatSettingsFragment) f).getChatMembers(), accountString);
            }
        }
        // Pops the member picker screen that delivered this result.
        onBackPressed();
    }

    // removes members missing from accounts, then adds the accounts that are not members yet
    private void updateMembers(final ArrayList<OMAccount> members, final List<String> accounts) {
        apiManager.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                // addAccounts is a copy of the caller's list, trimmed down to the
                // accounts still to add. Example: members [a, b] and accounts [b, c] remove a and
                // then add [c].
                List<String> addAccounts = new ArrayList<String>(accounts);
                for (OMAccount a : members) {
                    if (!addAccounts.contains(a.account))
                        api.feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(getApplicationContext(), feedId), a.account);
                    else
                        addAccounts.remove(a.account);
                }
                // feedId is read when the runnable runs, not when updateMembers was called. This
                // call happens even when no accounts remain to add.
                api.feeds().addAccountsToFeed(OmletModel.Feeds.uriForFeed(getApplicationContext(), feedId), addAccounts.toArray(new String[addAccounts.size()]));
            }
        });
    }

    @Override
    public void onInviteFriends() {
        Bundle args = new Bundle();
        args.putLong("feedId", feedId);
        showScreen(Screen.INVITE_CONTACT, args);
    }

    /**
     * Builds the fragment for the given screen. Only ADD_MEMBERS and INVITE_CONTACT use the
     * optional Bundle, and only args[0]. Tags are set only for the three screens that are later
     * looked up by tag; the others get an empty tag.
     */
    public void showScreen(Screen screen, Bundle... args) {
        Fragment f = null;
        String tag = "";
        switch (screen)
        {
            case CHAT:
                f = ChatFragment.newInstance(OmletModel.Feeds.uriForFeed(this, feedId));
                break;
            case CREATE_CHAT:
                f = new CreateChatFragment();
                tag = "createchatfragment";
                break;
            case CONTACT_LIST:
                f = new ContactListFragment();
                break;
            case CHAT_MEMBER:
                f = ChatMembersFragment.newInstance(feedId);
                tag = "chatmemberfragment";
                break;
            case CHAT_SETTING:
                f = ChatSettingsFragment.newInstance(feedId);
                tag = "chatsettingfragment";
                break;
            case ADD_MEMBERS:
                f = new SetChatMembersFragment();
                if (args.length > 0)
                    f.setArguments(args[0]);
                break;
            case INVITE_CONTACT:
                f = new InviteContactFragment();
                if (args.length > 0)
                    f.setArguments(args[0]);
                break;
        }
        if (f != null) {
            // The fragment now shown in the content frame is hidden rather than replaced. It keeps
            // its state and reappears when this entry is popped.
            Fragment p = fragmentManager.findFragmentById(contentFrame.getId());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(p);
            transaction.add(contentFrame.getId(), f, tag);
            // The hide and the add share one back-stack entry, so a single back press reverses
            // both.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }


}
