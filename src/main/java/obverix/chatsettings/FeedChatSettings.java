/*
 * Shows a full-screen settings overlay for one chat feed, found by the FEED_ID_KEY id in the
 * constructor's Bundle, where the user can rename the chat, toggle push notifications, share its
 * link, leave it and view or edit its members. The constructor wires all views and listeners and
 * sets the feed. show2 then starts cursor loaders, id 0 for feed info and id 1 for members on
 * non-public feeds, whose results come back through onLoadComplete to updateFeedInfo and
 * updateMembers, and hide tears them down. updateMembers keeps the non-owned members and writes
 * their account ids back into that same Bundle.
 */
package obverix.chatsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.dialog.SendChatSharingLinkTask;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.ProfileImageView;
import com.bumptech.glide.Glide;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

public class FeedChatSettings extends Overlay implements
        Loader.OnLoadCompleteListener<Cursor>,
        BackHandlingRelativeLayout.BackListener,
        ChatControlRelativeLayout.ControlListener {
    private final WindowManager.LayoutParams layoutParams;
    private BackHandlingRelativeLayout rootLayout;
    private ChatControlRelativeLayout chatControl;
    private RelativeLayout contentFrame;

    private ViewGroup settingsView;
    private ImageView chatPicture;
    TextView chatName;
    private ImageButton setNameButton;
    private View membersGroup;
    private TextView membersText;
    private View notificationWrapper;
    private CompoundButton pushSwitch;
    private Button shareButton;
    private Button leaveButton;
    private ImageButton backButton;

    private ImageButton setPictureButton;
    private FlowLayout membersLayout;
    private View leaveWrapper;
    /**
     * Accounts from the last members load whose owned flag is false; openSetMembers passes their
     * account ids on.
     */
    private ArrayList<OMAccount> members;
    /**
     * Set in show2 from feed.kind and read by updateFeedInfo and the share button, so it stays
     * false until show2 runs.
     */
    private boolean isPublicFeed;
    /**
     * Non-null only between show2 and hide; hide nulls both loaders so the next show2 creates
     * fresh ones.
     */
    private Loader<Cursor> loader;
    private Loader<Cursor> membersLoader;
    /**
     * The caller's Bundle object itself, so the MEMBERS_ACCOUNT_KEY written by updateMembers lands
     * in it.
     */
    private Bundle args;


    public FeedChatSettings(WindowManager windowManager, Context context,
            SpringSystem settings, OverlayHost host, int layoutType, int xLayoutFlags, Bundle args) {
        super(windowManager, context, settings, host, layoutType, xLayoutFlags);

        this.args = args;
        members = new ArrayList<OMAccount>();

        LayoutInflater inflater = LayoutInflater.from(context);
        rootLayout = (BackHandlingRelativeLayout) inflater.inflate(R.layout.omo_viewhandler_chat,
                null);

        chatControl = (ChatControlRelativeLayout) rootLayout.findViewById(R.id.chat_control);
        chatControl.setControlListener(this);

        contentFrame = (RelativeLayout) rootLayout.findViewById(R.id.content_frame);

        settingsView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.oml_fragment_chat_settings, null);
        contentFrame.addView(settingsView);
        chatPicture = (ImageView) settingsView.findViewById(R.id.chat_picture);
        chatName = (TextView) settingsView.findViewById(R.id.chat_name);
        setPictureButton = (ImageButton) settingsView.findViewById(R.id.set_chat_picture);
        setNameButton = (ImageButton) settingsView.findViewById(R.id.set_chat_name);
        membersGroup = settingsView.findViewById(R.id.view_group_members);
        membersText = (TextView) settingsView.findViewById(R.id.text_members);
        membersLayout = (FlowLayout) settingsView.findViewById(R.id.flowlayout_members);
        notificationWrapper = settingsView.findViewById(R.id.view_group_notification_wrapper);
        notificationWrapper.setVisibility(View.GONE);
        pushSwitch = (CompoundButton) settingsView.findViewById(R.id.switch_button);
        pushSwitch.setOnCheckedChangeListener(pushListener);
        shareButton = (Button) settingsView.findViewById(R.id.btn_share_group);
        leaveButton = (Button) settingsView.findViewById(R.id.btn_leave_group);
        leaveWrapper = settingsView.findViewById(R.id.view_group_leave_wrapper);
        
        setPictureButton.setOnClickListener(pictureClickListener);
        setNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's field starts with the current name, so the user edits it rather
                // than retyping it.
                final EditText editText = new EditText(FeedChatSettings.this.context);
                editText.setText(chatName.getText());
                AlertDialog.Builder builder = new AlertDialog.Builder(FeedChatSettings.this.context);
                builder.setTitle(R.string.new_chat_name_hint);
                builder.setView(editText);
                builder.setPositiveButton(FeedChatSettings.this.context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String query = editText.getText().toString();
                                // The label updates at once, before the API call, and the name
                                // goes to the API only when context is non-null.
                                chatName.setText(query);
                                if (FeedChatSettings.this.context != null) {
                                    Uri channelUri = OmletModel.Feeds.uriForFeed(
                                            FeedChatSettings.this.context, feed.id);
                                    api.feeds().setFeedName(channelUri, query);
                                }

                            }
                        });
                builder.setNegativeButton(FeedChatSettings.this.context.getString(R.string.omp_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                // Gives the dialog the overlay's own window type so it shows at the same window
                // layer as this overlay.
                alertDialog.getWindow().setType(FeedChatSettings.this.layoutType);
                alertDialog.show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPublicFeed) {
                    Toast.makeText(FeedChatSettings.this.context, "Under construction",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                shareFeedLink();
            }
        });

        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLeave();
            }
        });


        backButton = (ImageButton) settingsView.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(Screen.Back);
            }
        });

        // Full-screen and translucent; dimAmount takes effect only if xLayoutFlags include
        // FLAG_DIM_BEHIND.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                this.layoutType, xLayoutFlags, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.5f;

        // Reads the feed synchronously from the database by the id under FEED_ID_KEY, before any
        // listener that uses feed.id can fire. If this yields null, show2 reports it and navigates
        // back.
        OMFeed f = api.getLdClient().getDbHelper().getObjectById(OMFeed.class, args.getLong
                ("FEED_ID_KEY"));
        setFeed(f);
    }

    private CompoundButton.OnCheckedChangeListener pushListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Fires on user toggles and also when updateFeedInfo calls setChecked with a changed
            // value, which sends that stored value back to the API.
            if (context != null) {
                Uri channelUri = OmletModel.Feeds.uriForFeed(context, feed.id);
                api.feeds().enablePushNotifications(channelUri, checked);
            }
        }
    };

    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only forwards the feed URI to the host; this overlay changes no picture itself.
            host.onNotify(2, OmletModel.Feeds.uriForFeed(context, feed.id));
        }
    };

    @Override
    public void show2() {
        // The view is added and faded in before the null-feed check, so a missing feed still
        // appears briefly before navigating back.
        this.addView(rootLayout, layoutParams);
        rootLayout.setBackListener(this);
        fadeIn(rootLayout);

        if (feed == null) {
            Toast.makeText(context, "No feed specified", Toast.LENGTH_LONG).show();
            navigate(Screen.Back);
            return;
        }
        // Public feeds hide the rename, picture and leave controls and skip the members loader, so
        // updateMembers never runs for them.
        isPublicFeed = OmletFeedApi.FeedKind.Public.equals(feed.kind);
        if (isPublicFeed) {
            setPictureButton.setVisibility(View.INVISIBLE);
            setNameButton.setVisibility(View.INVISIBLE);
            leaveWrapper.setVisibility(View.GONE);
        } else {
            membersLoader = createLoader(1, null);
            membersLoader.registerListener(1, this);
            membersLoader.startLoading();
        }
        // The feed-info loader runs for every feed kind. The loader field holds this one.
        loader = createLoader(0, null);
        loader.registerListener(0, this);
        loader.startLoading();
    }

    @Override
    public void hide() {
        rootLayout.setBackListener(null);
        fadeOutAndRemove(rootLayout);

        // Each loader is unregistered before stopping so no late result reaches this hidden
        // overlay. The null checks cover hide without a prior show2 and a members loader never
        // created for public feeds.
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            loader.reset();
            loader = null;
        }
        if (membersLoader != null) {
            membersLoader.unregisterListener(this);
            membersLoader.stopLoading();
            membersLoader.reset();
            membersLoader = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        navigate(Screen.Back);
        return true;
    }

    @Override
    public void onCloseClicked() {
        navigate(Screen.Close);
    }

    @Override
    public void onMinimizeClicked() {
        navigate(Screen.Cancel);
    }

    /**
     * Loader ids must match those passed to registerListener and handled in onLoadComplete: 0
     * queries the feed row and 1 the feed's member rows, while any other id throws. The bundle
     * argument is ignored.
     */
    public Loader<Cursor> createLoader(int i, Bundle bundle) {
        if (i == 0) {
            return new CursorLoader(context, OmletModel.Feeds.uriForFeed(context, feed.id),
                    new String[] {"_id", "thumbnailHash", "name",
                            "acceptance"}, null, null, null);
        } else if (i == 1) {
            return new CursorLoader(context, OmletModel.MembersOfFeed.uriForFeed(
                    context, feed.id), new String[] {
                    "_id", "account", "accountId",
                    "owned", "lastRead", "name",
                    "thumbnailHash"
            }, null, null, null);
        } else {
            throw new IllegalArgumentException("Invalid loader requested");
        }
    }

    public void onLoadComplete(Loader loader, Cursor cursor) {
        // Results from ids other than 0 and 1 are ignored.
        switch (loader.getId()) {
            case 0:
                updateFeedInfo(cursor);
                break;
            case 1:
                updateMembers(cursor);
                break;
        }
    }

    private void updateFeedInfo(Cursor cursor) {
        // An empty cursor leaves every view as it was.
        if (cursor.moveToFirst()) {
            OMFeed omFeed = OMSQLiteHelper.getInstance(context)
                    .getCursorReader(OMFeed.class, cursor).readObject(cursor);
            // Comparing first avoids setChecked when nothing changed, since a change fires
            // pushListener and sends the value back to the API; jumpDrawablesToCurrentState then
            // skips the switch animation.
            if (pushSwitch.isChecked() != omFeed.isPushEnabled()) {
                pushSwitch.setChecked(omFeed.isPushEnabled());
                pushSwitch.jumpDrawablesToCurrentState();
            }
            chatName.setText(omFeed.name);
            // Public feeds replace the stored name with a fixed label built from two strings plus
            // " 1".
            if (isPublicFeed) {
                chatName.setText(context.getString(R.string.public_chat) + context.getString(R.string.omp_channel) + " 1");
            }

            // A thumbnail hash wins. Without one, public feeds get a fixed blue background and
            // others a color derived from the feed id.
            if (omFeed.thumbnailHash != null) {
                Uri imageUri = OmletModel.Blobs.uriForBlob(context, omFeed.thumbnailHash);
                Glide.with(context).load(imageUri).into(chatPicture);
            } else if (isPublicFeed) {
                chatPicture.setBackgroundResource(R.color.oml_omlet_blue);
            } else {
                chatPicture.setBackgroundColor(
                        ColorGenerator.DEFAULT.getAlternateRandomColor(omFeed.id));
            }
        }
    }

    private void updateMembers(Cursor cursor) {
        membersGroup.setVisibility(View.VISIBLE);
        membersText.setText(context.getString(R.string.members) + " (" + cursor.getCount() + ")");
        // The flow layout is rebuilt on each load so repeated loads don't stack items, and the
        // add-member button is always the first item.
        membersLayout.removeAllViews();

        // member add button
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.oml_group_setting_member_item, null);
        ProfileImageView profileImage = (ProfileImageView) viewGroup.findViewById(
                R.id.image_profile_picture);

        View onlineIndicator = viewGroup.findViewById(R.id.view_group_user_online);
        onlineIndicator.setVisibility(View.INVISIBLE);
        membersLayout.addView(viewGroup);

        profileImage.setBackgroundResource(R.drawable.oml_btn_groupsetting_addmember);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSetMembers();
            }
        });


        // Counts how many member items fit in one row: screen width less 78dp of margin, divided
        // by a 56dp item width, using integer division. For example, with 78dp as 234px and 56dp
        // as 168px on a 1080px-wide screen, (1080-234)/168 = 5.
        int maxMemberItems = (context.getResources().getDisplayMetrics().widthPixels -
                Utils.dpToPx(78, context)) / Utils.dpToPx(56, context);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.oml_group_setting_member_item, null);
            profileImage = (ProfileImageView) viewGroup.findViewById(R.id.image_profile_picture);
            onlineIndicator = viewGroup.findViewById(R.id.view_group_user_online);
            membersLayout.addView(viewGroup);

            final OMMemberOfFeed member = OMSQLiteHelper.getInstance(context)
                    .getCursorReader(OMMemberOfFeed.class, cursor).readObject(cursor);
            profileImage.setAccountInfo(member.accountId, member.name, member.thumbnailHash);
            // Every member item opens the member list screen, whichever member is tapped.
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChatMembers();
                }
            });

            // Stops once the add button plus members fill twice maxMemberItems. With
            // maxMemberItems 5 the loop breaks at position 8, the ninth member, and with 12
            // members remainingAccounts is 12-10+1 = 3, so that item is masked with "+3". With 9
            // or fewer members nothing is masked. If maxMemberItems is 0, position -2 is never
            // reached and every member is shown.
            if (cursor.getPosition() == maxMemberItems * 2 - 2) {
                int remainingAccounts = cursor.getCount() - maxMemberItems * 2 + 1;
                if (remainingAccounts > 0) {
                    onlineIndicator.setVisibility(View.INVISIBLE);
                    viewGroup.findViewById(R.id.view_group_mask).setVisibility(View.VISIBLE);
                    TextView moreCount = (TextView) viewGroup.findViewById(R.id.text_more_count);
                    moreCount.setText("+" + remainingAccounts);
                }
                break;
            }
        }

        // Rereads the same cursor from the start, since the display loop may have broken early;
        // rows whose owned flag is true are left out.
        members.clear();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            OMAccount account = OMSQLiteHelper.getInstance(context)
                    .getCursorReader(OMAccount.class, cursor).readObject(cursor);
            if (!account.owned) {
                members.add(account);
            }
        }
        ArrayList<String> memberIds = new ArrayList<>();
        for (OMAccount member : members) {
            memberIds.add(member.account);
        }
        // Writes into the constructor's Bundle, so anyone holding that Bundle sees these ids.
        args.putStringArrayList("MEMBERS_ACCOUNT_KEY", memberIds);
    }



    private void openSetMembers() {
        ArrayList<String> memberIds = new ArrayList<>();
        for (OMAccount member : members) {
            memberIds.add(member.account);
        }
        // A fresh Bundle, separate from the args field, carries the member ids and the feed id to
        // the set-members screen.
        Bundle args = new Bundle();
        args.putStringArrayList("MEMBERS_ACCOUNT_KEY", memberIds);
        args.putLong("FEED_ID_KEY", feed.id);
        navigateWithArgs(Screen.SetMembersScreen, args);
    }

    private void openChatMembers() {
        navigate(Screen.ChatMembersScreen);
    }

    void shareFeedLink() {
        final Uri feedUri = OmletModel.Feeds.uriForFeed(context, feed.id);
        // Requires context to be an Activity; any other Context makes this cast throw
        // ClassCastException.
        new SendChatSharingLinkTask((Activity) context,
                context.getString(R.string.share_group_via))
                .execute(feedUri);
    }

    void confirmLeave() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.leave_chat);
        // Uses chatName's current text rather than feed.name, so a rename made in this overlay
        // shows in the message.
        builder.setMessage(context.getString(R.string.leave_chat_confirm, chatName.getText()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri feedUri = OmletModel.Feeds.uriForFeed(context, feed.id);
                // Removes the account returned by api.auth() from the feed's members, then goes
                // back from this screen.
                api.feeds().removeMemberFromFeed(feedUri, api.auth().getAccount());
                dialog.dismiss();
                navigate(Screen.Back);
            }
        });
        builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Same window type as the overlay, as in the rename dialog.
        alertDialog.getWindow().setType(layoutType);
        alertDialog.show();
    }

}
