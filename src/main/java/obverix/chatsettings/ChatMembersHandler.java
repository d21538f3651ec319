/*
 * Runs an overlay window listing a feed's members. The constructor builds the views, buttons, list
 * and window parameters once; show2 adds the window and starts a CursorLoader for the feed's
 * members. Each load refreshes the adapter, the title count and the list of members that are not
 * owned. hide unregisters and resets the loader before the view is removed. Adapter callbacks open
 * a profile, open the member picker or remove a member through the feeds API.
 */
package obverix.chatsettings;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import com.facebook.rebound.SpringSystem;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.ChatMembersAdapter;

import omlet.game.sdk.R;

/**
 * Screen 9: the members of the feed in args "FEED_ID_KEY", the overlay form of
 * ChatMembersFragment. A member opens the profile screen, "add" opens the members picker (10) with
 * the current members, which the controller diffs against this screen's args.
 */
public class ChatMembersHandler extends Overlay implements Loader.OnLoadCompleteListener<Cursor>,
        BackHandlingRelativeLayout.BackListener, ChatControlRelativeLayout.ControlListener,
        ChatMembersAdapter.ChatMembersAdapterListener {
    private final WindowManager.LayoutParams layoutParams;
    private final BackHandlingRelativeLayout rootView;
    private final TextView titleView;
    private final ChatMembersAdapter adapter;
    private final Bundle args;
    private final long feedId;
    /**
     * Accounts of members whose rows are not owned; it is rebuilt on every load and copied
     * whenever it is handed on.
     */
    private final ArrayList<String> members = new ArrayList<>();
    private Loader<Cursor> loader;

    public ChatMembersHandler(WindowManager windowManager, Context context, SpringSystem session,
            OverlayHost host, int layoutType, int windowFlags, Bundle args) {
        super(windowManager, context, session, host, layoutType, windowFlags);
        this.args = args;
        // -1 when the args carry no feed id.
        feedId = args.getLong("FEED_ID_KEY", -1);
        // Inflated without a parent because the view becomes a window root through addView.
        rootView = (BackHandlingRelativeLayout) inflater.inflate(R.layout.omo_viewhandler_chat, null);
        ((ChatControlRelativeLayout) rootView.findViewById(R.id.chat_control)).setControlListener(this);
        View membersView = inflater.inflate(R.layout.oml_fragment_chat_members, null);
        ((ViewGroup) rootView.findViewById(R.id.content_frame)).addView(membersView);
        titleView = (TextView) membersView.findViewById(R.id.text_title);
        membersView.findViewById(R.id.image_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Screen.Back);
            }
        });
        membersView.findViewById(R.id.chat_members_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetChatMembers();
            }
        });
        RecyclerView list = (RecyclerView) membersView.findViewById(R.id.chat_members_list);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Starts without a cursor; rows appear only after the first onLoadComplete.
        adapter = new ChatMembersAdapter(null, context, this);
        list.setAdapter(adapter);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, layoutType, windowFlags, PixelFormat.TRANSLUCENT);
        // Dimming takes effect only when windowFlags include FLAG_DIM_BEHIND.
        layoutParams.dimAmount = 0.5f;
    }

    @Override
    public void show2() {
        addView(rootView, layoutParams);
        rootView.setBackListener(this);
        fadeIn(rootView);
        // Loading starts only when the screen is shown, so a screen that is built but never shown
        // does no query.
        loader = new CursorLoader(context, OmletModel.MembersOfFeed.uriForFeed(context, feedId),
                new String[]{"_id", "account", "accountId", "owned", "lastRead", "name", "thumbnailHash"},
                null, null, null);
        loader.registerListener(0, this);
        loader.startLoading();
    }

    @Override
    public void hide() {
        rootView.setBackListener(null);
        fadeOutAndRemove(rootView);
        // loader is null if hide runs before show2 or runs twice. Unregistering first stops a late
        // load from filling a hidden screen; the adapter then drops the cursor before the loader
        // is reset.
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            adapter.changeCursor(null);
            loader.reset();
            loader = null;
        }
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
        adapter.addSectionHeaderItem();
        // The count covers every row, owned ones too, e.g. "Members(3)".
        titleView.setText(context.getString(R.string.members) + "(" + data.getCount() + ")");
        // Other members only: the picker's result is diffed against this list.
        members.clear();
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and the
        // list stays empty.
        data.moveToFirst();
        while (!data.isAfterLast()) {
            OMAccount account = OMSQLiteHelper.getInstance(context)
                    .getCursorReader(OMAccount.class, data).readObject(data);
            if (!account.owned) {
                members.add(account.account);
            }
            data.moveToNext();
        }
    }

    @Override
    public void onMyProfile() {
        // The user's own profile goes through the same path with the signed-in account.
        onFriendProfile(api.auth().getAccount());
    }

    @Override
    public void onFriendProfile(String accountId) {
        Bundle profileArgs = new Bundle();
        profileArgs.putString("ACCOUNT_KEY", accountId);
        navigateWithArgs(Screen.ProfileScreen, profileArgs);
    }

    @Override
    public void onSetChatMembers() {
        // Stores a snapshot in this screen's own args, copied so a later reload cannot change what
        // was passed.
        args.putStringArrayList("MEMBERS_ACCOUNT_KEY", new ArrayList<>(members));
        Bundle pickerArgs = new Bundle();
        pickerArgs.putStringArrayList("MEMBERS_ACCOUNT_KEY", new ArrayList<>(members));
        pickerArgs.putLong("FEED_ID_KEY", feedId);
        navigateWithArgs(Screen.SetMembersScreen, pickerArgs);
    }

    @Override
    public void onRemoveMember(String accountId) {
        api.feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(context, feedId), accountId);
    }

    @Override
    public boolean onBackPressed() {
        navigate(Screen.Back);
        // Returning true consumes the back press after navigating.
        return true;
    }

    @Override
    public void onCloseClicked() {
        navigate(Screen.Close);
    }

    @Override
    public void onMinimizeClicked() {
        // Minimize maps to Screen.Cancel, while the close button maps to Screen.Close.
        navigate(Screen.Cancel);
    }
}
