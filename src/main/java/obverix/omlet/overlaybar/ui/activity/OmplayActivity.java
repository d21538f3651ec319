/*
 * Full-screen activity with a side navigation bar and one content frame that shows the feed,
 * following, profile, notification, detail and sharing fragments. showScreen is the single path
 * for changing content. Tab screens replace the content and clear the back stack. Detail and
 * overlay screens hide the current content, are added on top and push a back-stack entry.
 * onBackPressed pops those entries and tells Leavable and Resumable fragments. Screens that need
 * an account store pendingScreen and start SigninActivity, and onResume opens that screen only if
 * an account now exists. A cursor loader over notifications drives the unread badge, and a
 * first-run tutorial pointer is shown on start and placed once the layout has run.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.model.OmletModel;
import obverix.p.feed.FollowerAdapter;
import obverix.p.feed.PostAdapter;
import obverix.omlet.postactions.AddFollowUserFragment;
import obverix.omlet.postactions.FollowingFragment;
import obverix.omlet.postactions.LatestVideosFragment;
import obverix.omlet.postactions.NotificationListFragment;
import obverix.omlet.postactions.ProfileFragment;
import obverix.asynctasks.DeletePostTask;
import obverix.omlet.postactions.PostDetailFragment;
import obverix.omlet.postactions.ShareToPeopleFragment;
import obverix.omlet.postactions.VideoDetailsFragment;
import obverix.asynctasks.BitmapUtils;

import omlet.game.sdk.R;

public class OmplayActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        PostAdapter.PostActionListener, FollowerAdapter.ProfileClickListener, DeletePostTask.OnPostDeletedListener {
    /**
     * Screens the content frame can show; the label lets an intent extra name a screen as a plain
     * string.
     */
    static public enum OmplayPage {
        LATEST("LATEST"),
        POPULAR("POPULAR"),
        FOLLOWING("FOLLOWING"),
        PROFILE("PROFILE"),
        NOTIFICATION("NOTIFICATION"),
        VIDEODETAILS("VIDEODETAILS"),
        SCREENSHOT_DETAILS("SCREENSHOT_DETAILS"),
        ADDFOLLOWUSER("ADDFOLLOWUSER"),
        SHARE_PEOPLE("SHARE_PEOPLE");

        private String label;
        OmplayPage(String label) {
            this.label = label;
        }

        /**
         * Case-insensitive match against each label, so "latest" gives LATEST; a null or unmatched
         * label gives null.
         */
        public static OmplayPage fromLabel(String label) {
            if (label == null) {
                return null;
            }
            for (OmplayPage p : values()) {
                if (label.equalsIgnoreCase(p.label)) {
                    return p;
                }
            }
            return null;
        }
    };

    ScrollView navigationBar;

    View accountButton;
    View latestButton;
    View followingButton;
    View profileButton;
    View notificationButton;

    /**
     * Highlights over the four tab buttons; hideActiveOverlays clears all of them before
     * showScreen makes the chosen tab's overlay visible.
     */
    View latestActiveOverlay;
    View followingActiveOverlay;
    View profileActiveOverlay;
    View notificationActiveOverlay;
    /**
     * Unread badge, set by updateNotificationBadge and hidden when the notification button is
     * pressed.
     */
    TextView notiCountView;

    RelativeLayout contentFrame;
    View closeFrame;

    View tutorialGroup;
    View tutorialProfileGroup;

    OmlibApiManager apiManager;

    /**
     * Save screen info when user is trying to access following, profile or notification screen
     * but no Sign in yet. Navigate to this screen when user return from SignInActivity.
     */
    OmplayPage pendingScreen = null;
    /**
     * Layout params the frame had at creation; exitFullScreen puts them back after enterFullScreen
     * replaced them.
     */
    ViewGroup.LayoutParams contentLayoutParams;

    private FragmentManager fragmentManager = null;
    private final String contentTag = "content";
    /**
     * Last ProfileFragment built by showScreen, with or without arguments; onPostDeleted forwards
     * to it.
     */
    private ProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiManager = OmlibApiManager.getInstance(this);

        fragmentManager = getFragmentManager();
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.omp_omplay_frame);
        closeFrame = findViewById(R.id.close_frame);
        closeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        tutorialGroup = findViewById(R.id.view_group_tutorial);
        tutorialProfileGroup = findViewById(R.id.view_group_tutorial_profile);

        contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
        // Captured before any full-screen change so the original size can be restored.
        contentLayoutParams = contentFrame.getLayoutParams();

        accountButton = findViewById(R.id.button0);
        latestButton = findViewById(R.id.button1);
        followingButton = findViewById(R.id.button3);
        profileButton = findViewById(R.id.button4);
        notificationButton = findViewById(R.id.button5);

        latestActiveOverlay = findViewById(R.id.button1_active_overlay);
        followingActiveOverlay = findViewById(R.id.button3_active_overlay);
        profileActiveOverlay = findViewById(R.id.button4_active_overlay);
        notificationActiveOverlay = findViewById(R.id.button5_active_overlay);

        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users go to SigninActivity; signed-in users only get a toast.
                if (apiManager.auth().getAccount() == null) {
                    Intent intent = new Intent(getApplicationContext(), SigninActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(OmplayActivity.this, getString(R.string.omp_already_signed_in), Toast.LENGTH_SHORT).show();
                }
            }
        });
        accountButton.setLongClickable(true);
        accountButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The Twitch preference is cleared even when no account exists, because
                // confirmLogout returns early only after this line.
                AppPrefs.setTwitch(OmplayActivity.this, null);
                confirmLogout();
                return true;
            }
        });

        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(OmplayPage.LATEST);
            }
        });

        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(OmplayPage.FOLLOWING);
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(OmplayPage.PROFILE);
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The badge is hidden at once on tap, before the notification list opens.
                notiCountView.setVisibility(View.GONE);
                openScreen(OmplayPage.NOTIFICATION);
            }
        });

        Intent intent = getIntent();
        // A screen is preselected only when both extras are present; removing them afterwards
        // keeps later reads of getIntent() from opening the same screen again.
        if (getIntent().hasExtra("show_screen") && getIntent().hasExtra("bundle")) {
            OmplayPage screen = OmplayPage.fromLabel(intent.getStringExtra("show_screen"));
            showScreen(screen, intent.getBundleExtra("bundle"));
            getIntent().removeExtra("show_screen");
            getIntent().removeExtra("bundle");
        } else if (fragmentManager.findFragmentById(contentFrame.getId()) == null) {
            openScreen(OmplayPage.LATEST);
        }

        notiCountView = (TextView) findViewById(R.id.noti_count);
        notiCountView.setVisibility(View.GONE);

        navigationBar = (ScrollView) findViewById(R.id.navigation_bar);

        // Once laid out, place the profile tutorial pointer next to the profile button
        navigationBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (AppPrefs.isProfileTutorialDone(OmplayActivity.this)) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Landscape: the pointer's top sits at the vertical middle of the profile
                        // button and its left edge 8dp inside the button's right edge; e.g. y=200
                        // and height 80 give topMargin 240.
                        lp.topMargin = (int) profileButton.getY() + profileButton.getMeasuredHeight()/2;
                        lp.leftMargin = (int) profileButton.getX() + profileButton.getMeasuredWidth() -
                                BitmapUtils.dpToPx(OmplayActivity.this, 8);

                        tutorialProfileGroup.setLayoutParams(lp);
                    } else {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Portrait: the pointer is anchored bottom-right (-1 is
                        // RelativeLayout.TRUE), 3dp above the button's height. rightMargin is
                        // screen width minus the parent's right edge minus 11dp; e.g. width 1080,
                        // right 1000 and 11dp = 22px give 58.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        lp.bottomMargin = profileButton.getMeasuredHeight() +
                                BitmapUtils.dpToPx(OmplayActivity.this, 3);
                        lp.rightMargin = dm.widthPixels - ((View) profileButton.getParent()).getRight() -
                                BitmapUtils.dpToPx(OmplayActivity.this, 11);

                        tutorialProfileGroup.setLayoutParams(lp);
                    }
                }
                // Unregistered after the first pass so the placement runs once.
                navigationBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void close() {
        finish();
    }

    /**
     * Maps the shown fragment back to its page so showScreen can spot a repeat request; null or
     * any other fragment type gives null.
     */
    private OmplayPage screenOf(Fragment f) {
        if (f instanceof LatestVideosFragment) {
            return OmplayPage.LATEST;
        } else if (f instanceof FollowingFragment) {
            return OmplayPage.FOLLOWING;
        } else if (f instanceof ProfileFragment) {
            return OmplayPage.PROFILE;
        } else if (f instanceof NotificationListFragment) {
            return OmplayPage.NOTIFICATION;
        } else if (f instanceof VideoDetailsFragment) {
            return OmplayPage.VIDEODETAILS;
        } else if (f instanceof PostDetailFragment) {
            return OmplayPage.SCREENSHOT_DETAILS;
        } else if (f instanceof AddFollowUserFragment) {
            return OmplayPage.ADDFOLLOWUSER;
        } else if (f instanceof ShareToPeopleFragment) {
            return OmplayPage.SHARE_PEOPLE;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen left pending before sign-in opens only if an account now exists; it is cleared
        // either way, so a cancelled sign-in does not retry it.
        if (pendingScreen != null) {
            if (apiManager.auth().getAccount() != null) {
                openScreen(pendingScreen);
            }
            pendingScreen = null;
        }
        // Loader id 0 is reused on later resumes, so the loader is created only once and keeps
        // feeding the badge.
        getLoaderManager().initLoader(0, null, this);
    }

    public void openScreen(OmplayPage page) {
        showScreen(page, null);
    }

    /**
     * Single entry for changing content. A request for the page already shown, with no args and an
     * empty back stack, is ignored; e.g. tapping Latest while Latest is showing does nothing.
     */
    public void showScreen(OmplayPage page, Bundle args) {
        Fragment content = fragmentManager.findFragmentById(contentFrame.getId());
        if (screenOf(content) == page && args == null && fragmentManager.getBackStackEntryCount() == 0) {
            return;
        }

        Fragment f = null;
        switch (page) {
            case LATEST: {
                hideActiveOverlays();
                latestActiveOverlay.setVisibility(View.VISIBLE);
                f = new LatestVideosFragment();
                Bundle bundle = new Bundle();
                // The package id from the activity's own intent is passed to the latest feed under
                // the key "package_id".
                if (getIntent().hasExtra("extra_package_id")) {
                    bundle.putString("package_id", getIntent().getStringExtra("extra_package_id"));
                }
                if (args != null && args.containsKey("custom_tag")) {
                    bundle.putString("custom_tag", args.getString("custom_tag"));
                }

                f.setArguments(bundle);
                break;
            }
            case FOLLOWING: {
                // When signed out, f stays null, so no transaction runs and the page is remembered
                // for onResume.
                if (apiManager.auth().getAccount() == null) {
                    pendingScreen = OmplayPage.FOLLOWING;
                    startActivity(new Intent(this, SigninActivity.class));
                } else {
                    hideActiveOverlays();
                    followingActiveOverlay.setVisibility(View.VISIBLE);
                    f = new FollowingFragment();

                }
                break;
            }
            case PROFILE: {
                // Viewing another user's profile (args present) needs no sign-in; only the own
                // profile does, and only the own profile moves the tab highlight.
                if (args == null && apiManager.auth().getAccount() == null) {
                    pendingScreen = OmplayPage.PROFILE;
                    startActivity(new Intent(this, SigninActivity.class));
                } else {
                    f = new ProfileFragment();
                    // Kept so onPostDeleted can forward to the most recently created profile
                    // page.
                    profileFragment = (ProfileFragment) f;
                    if (args != null) {
                        f.setArguments(args);
                    } else {
                        hideActiveOverlays();
                        profileActiveOverlay.setVisibility(View.VISIBLE);
                    }
                }

                break;
            }
            case NOTIFICATION: {
                if (apiManager.auth().getAccount() == null) {
                    pendingScreen = OmplayPage.NOTIFICATION;
                    startActivity(new Intent(this, SigninActivity.class));
                } else {
                    hideActiveOverlays();
                    notificationActiveOverlay.setVisibility(View.VISIBLE);
                    f = new NotificationListFragment();

                }
                break;
            }
            case VIDEODETAILS: {
                f = new VideoDetailsFragment();
                if (args != null)
                    f.setArguments(args);
                break;
            }
            case SCREENSHOT_DETAILS: {
                f = new PostDetailFragment();
                if (args != null)
                    f.setArguments(args);
                break;
            }
            case ADDFOLLOWUSER: {
                f = new AddFollowUserFragment();
                break;
            }
            case SHARE_PEOPLE: {
                f = new ShareToPeopleFragment();
                break;
            }
            default:
                break;
        }

        if (f != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Add-follow and share screens slide in and slide down on pop; other screens use the
            // default transition.
            if (f instanceof AddFollowUserFragment || f instanceof ShareToPeopleFragment) {
                transaction.setCustomAnimations(R.anim.omp_slide_in,
                        R.anim.omp_fade_out, R.anim.omp_fade_in, R.anim.omp_slide_down);
            }

            // Stacked screens hide the current content and push a back-stack entry so Back returns
            // to it; if the frame was empty, the fragment is added with no entry.
            if (f instanceof VideoDetailsFragment || f instanceof PostDetailFragment ||
                    f instanceof AddFollowUserFragment || f instanceof ShareToPeopleFragment) {
                if (content != null) {
                    transaction.hide(content);
                    transaction.addToBackStack(null);
                }
                transaction.add(contentFrame.getId(), f);
            } else if ((f instanceof ProfileFragment) && args != null) {
                if (content != null) {
                    transaction.hide(content);
                    transaction.addToBackStack(null);
                }
                transaction.add(contentFrame.getId(), f);
            } else {
                // Tab screens replace the content under contentTag. Queuing the pop ahead of this
                // commit clears every stacked screen first, so the new tab starts with an empty
                // back stack.
                transaction.replace(contentFrame.getId(), f, contentTag);
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            transaction.commit();
        }
    }

    @Override
    public void onOpenDetails(Bundle args) {
        // A video post key is checked before a screenshot post key; a bundle with neither opens
        // nothing.
        if (args.get("extraVideoPost") != null) {
            showScreen(OmplayPage.VIDEODETAILS, args);
        } else if (args.get("extraScreenshotPost") != null) {
            showScreen(OmplayPage.SCREENSHOT_DETAILS, args);
        }
    }

    @Override
    public void onProfileSelected(String followeeAccount) {
        // A null account means the user's own profile, which goes through the sign-in check;
        // otherwise the account is passed under "extraUserAccount".
        if (followeeAccount == null) {
            openScreen(OmplayPage.PROFILE);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("extraUserAccount", followeeAccount);
            showScreen(OmplayPage.PROFILE, bundle);
        }
    }

    @Override
    public void onShareToPeople() {
        openScreen(OmplayPage.SHARE_PEOPLE);
    }

    @Override
    public void onShare(LongdanMessages.FeedItem item) {
        BitmapUtils.sharePost(item, this);
    }

    @Override
    public void onProfileClick(Bundle args) {
        showScreen(OmplayPage.PROFILE, args);
    }

    /**
     * Forwards a deleted post only to the last ProfileFragment created, which may be the own profile or another
     * user's.
     */
    @Override
    public void onPostDeleted(LongdanMessages.UserRef userRef) {
        if (profileFragment != null) {
            profileFragment.setPendingVideo(userRef);
        }
    }

    private void hideActiveOverlays() {
        latestActiveOverlay.setVisibility(View.GONE);
        followingActiveOverlay.setVisibility(View.GONE);
        profileActiveOverlay.setVisibility(View.GONE);
        notificationActiveOverlay.setVisibility(View.GONE);
    }

    /**
     * Does nothing when signed out. The same listener serves both buttons, and only the positive
     * one acts.
     */
    private void confirmLogout() {
        OmlibApiManager api = OmlibApiManager.getInstance(this);
        if (api.auth().getAccount() == null) {
            return;
        }

        DialogInterface.OnClickListener logoutClickListener = new LogoutClickListener(
                this, api);
        new AlertDialog.Builder(this)
                .setMessage(R.string.oml_logout_confirm)
                .setPositiveButton(android.R.string.yes, logoutClickListener)
                .setNegativeButton(android.R.string.no, logoutClickListener)
                .show();
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked, Back closes the activity.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            Fragment curContent = fragmentManager.findFragmentById(contentFrame.getId());
            // The top fragment gets onLeaving before it is popped.
            if (curContent instanceof Leavable) {
                ((Leavable) curContent).onLeaving();
            }
            // The immediate pop makes the next lookup return the revealed fragment, which then
            // gets onResumed.
            fragmentManager.popBackStackImmediate();
            curContent = fragmentManager.findFragmentById(contentFrame.getId());
            if (curContent instanceof Resumable) {
                ((Resumable) curContent).onResumed();
            }
        }
    }

    /**
     * Sizes the content frame to the full display in pixels, centres it and hides the close frame;
     * exitFullScreen undoes both.
     */
    public void enterFullScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dm.widthPixels, dm.heightPixels);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        contentFrame.setLayoutParams(lp);
        closeFrame.setVisibility(View.GONE);
    }

    public void exitFullScreen() {
        contentFrame.setLayoutParams(contentLayoutParams);
        closeFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The tutorial may appear each time the activity starts and is always hidden on stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showTutorial();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideTutorial();
    }

    /**
     * Runs only until the tutorial-done flag is set, and sets it right away, so the pointer shows
     * once per install. The touch listener returns false, so the touch that dismisses it still
     * reaches the views below. The animation is picked by orientation and hides the tutorial when
     * it ends.
     */
    private void showTutorial() {
        if (!AppPrefs.isProfileTutorialDone(this)) {
            tutorialGroup.setVisibility(View.VISIBLE);
            tutorialGroup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideTutorial();
                    return false;
                }
            });

            Animation animation;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                animation = AnimationUtils.loadAnimation(this, R.anim.omp_tutorial_right_to_left);
            } else {
                animation = AnimationUtils.loadAnimation(this, R.anim.omp_tutorial_up_to_down);
            }
            tutorialProfileGroup.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideTutorial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            AppPrefs.setProfileTutorialDone(this, true);
        }
    }

    private void hideTutorial() {
        // The animation is cleared before hiding, because the animated group would otherwise keep
        // drawing.
        tutorialProfileGroup.clearAnimation();
        tutorialGroup.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of the notifications URI, with no selection or sort order.
        return new CursorLoader(this, OmletModel.Notifications.getUri(this), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateNotificationBadge(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Shows the total row count, not the difference, when it is non-zero and differs from the
     * stored "notification_read_count" (default 0); e.g. 7 rows with 5 read shows "7", and 5 rows
     * with 5 read hides the badge.
     */
    public void updateNotificationBadge(Loader<Cursor> loader, Cursor data) {
        int numRead = PreferenceManager.getDefaultSharedPreferences(this).getInt("notification_read_count", 0);
        if (data.getCount() > 0 && data.getCount() != numRead) {
            notiCountView.setText(String.valueOf(data.getCount()));
            notiCountView.setVisibility(View.VISIBLE);
        } else {
            notiCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the top fragment just before onBackPressed pops it.
     */
    public interface Leavable {
        void onLeaving();
    }

    /**
     * Called on the fragment that a Back pop reveals.
     */
    public interface Resumable {
        void onResumed();
    }
}
