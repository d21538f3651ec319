/*
 * Runs an overlay window that works in one of two modes, chosen by whether a feed id was passed.
 * The constructor sets the texts and the send and copy handlers for that mode and shows the user's
 * own Omlet id. It also connects the search field to a ContactSearchResultViewHandler whose mode
 * follows the same choice. show2 and hide only add and remove the window, and hide also hides the
 * search results.
 */
package obverix.chatsettings;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.rebound.SpringSystem;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.GetChatSharingLinkTask;
import obverix.omlib.ui.dialog.SendChatSharingLinkTask;

import omlet.game.sdk.R;

/**
 * Screen 11, the overlay form of InviteContactFragment: with args "FEED_ID_KEY" it invites to that
 * feed (send or copy its link, add a found user to the chat); without, it adds friends by id.
 */
public class InviteFriendsHandler extends Overlay implements BackHandlingRelativeLayout.BackListener,
        ChatControlRelativeLayout.ControlListener {
    private final WindowManager.LayoutParams layoutParams;
    private final BackHandlingRelativeLayout rootView;
    private final ContactSearchResultViewHandler searchResult;
    /**
     * -1 when args are null or lack the key; that value selects the add-friends mode.
     */
    private final long feedId;

    public InviteFriendsHandler(WindowManager windowManager, Context context, SpringSystem session,
            OverlayHost host, int layoutType, int windowFlags, Bundle args) {
        super(windowManager, context, session, host, layoutType, windowFlags);
        feedId = args == null ? -1 : args.getLong("FEED_ID_KEY", -1);
        rootView = (BackHandlingRelativeLayout) inflater.inflate(R.layout.omo_viewhandler_chat, null);
        ((ChatControlRelativeLayout) rootView.findViewById(R.id.chat_control)).setControlListener(this);
        View inviteView = inflater.inflate(R.layout.oml_fragment_invite_contact, null);
        ((ViewGroup) rootView.findViewById(R.id.content_frame)).addView(inviteView);
        inviteView.findViewById(R.id.image_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Screen.Back);
            }
        });
        TextView titleText = (TextView) inviteView.findViewById(R.id.text_title);
        TextView inviteSendText = (TextView) inviteView.findViewById(R.id.text_invite_send);
        View linkCopyView = inviteView.findViewById(R.id.view_group_link_copy);
        // In add-friends mode the send row gets no click handler and the copy row is hidden.
        if (feedId == -1) {
            titleText.setText(R.string.add_friends);
            inviteSendText.setText(R.string.send_omlet_id_message);
            linkCopyView.setVisibility(View.GONE);
        } else {
            titleText.setText(R.string.invite_friends);
            inviteSendText.setText(R.string.send_invite_message);
            inviteView.findViewById(R.id.view_group_invite_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both link tasks take an Activity, so these clicks assume the overlay's
                    // context is one.
                    new SendChatSharingLinkTask((Activity) InviteFriendsHandler.this.context,
                            InviteFriendsHandler.this.context.getString(R.string.send_invite_to)).execute(feedUri());
                }
            });
            linkCopyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GetChatSharingLinkTask((Activity) InviteFriendsHandler.this.context).execute(feedUri());
                }
            });
        }
        TextView omletIdText = (TextView) inviteView.findViewById(R.id.text_omlet_id);
        // The first OmletId identity is shown; with none, the layout's own text remains.
        for (RawIdentity ident : api.auth().getLinkedIdentities()) {
            if (ident.type == RawIdentity.IdentityType.OmletId) {
                omletIdText.setText(context.getString(R.string.my_omlet_id, ident.value));
                break;
            }
        }
        final EditText contactEdit = (EditText) inviteView.findViewById(R.id.edit_text_contact);
        contactEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers an Enter key press, which reports no editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // searchResult is assigned only later in the constructor, but this listener
                    // can only fire after construction, so the field is set by then.
                    searchResult.show();
                    searchResult.search(contactEdit.getText().toString());
                    // The field is cleared after its text has been passed to search.
                    contactEdit.setText("");
                    return true;
                }
                return false;
            }
        });
        searchResult = new ContactSearchResultViewHandler(windowManager, context, layoutType, windowFlags);
        // Mode 0 adds the result as a contact, mode 1 adds it to a chat.
        searchResult.setMode(feedId == -1 ? 0 : 1);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, layoutType, windowFlags, PixelFormat.TRANSLUCENT);
        // Dimming takes effect only when windowFlags include FLAG_DIM_BEHIND.
        layoutParams.dimAmount = 0.5f;
    }

    private Uri feedUri() {
        // Built from feedId on each click.
        return OmletModel.Feeds.uriForFeed(context, feedId);
    }

    @Override
    public void show2() {
        addView(rootView, layoutParams);
        rootView.setBackListener(this);
        fadeIn(rootView);
    }

    @Override
    public void hide() {
        // The search result window is hidden first so it does not outlive this screen.
        searchResult.hide();
        rootView.setBackListener(null);
        fadeOutAndRemove(rootView);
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
}
