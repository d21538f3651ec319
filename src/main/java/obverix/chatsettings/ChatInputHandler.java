/*
 * Shows a full-screen overlay with one text field for typing a chat message into the current feed,
 * and sends the text when the keyboard's send action fires. setFeed must run before show2 or hide,
 * since both build the feed URI from feed.id and the hint comes from the feed. show2 attaches the
 * view and announces typing, and hide announces the end of typing and removes the view. Sending a
 * message and pressing back both navigate to Screen.Cancel.
 */
package obverix.chatsettings;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.SendUtils;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

public class ChatInputHandler extends Overlay implements BackHandlingRelativeLayout.BackListener {
    private BackHandlingRelativeLayout rootLayout;
    private EditText inputField;
    private WindowManager.LayoutParams layoutParams;

    public ChatInputHandler(WindowManager wm, Context context, SpringSystem session, OverlayHost host,
            int layoutType, int windowFlags) {
        super(wm, context, session, host, layoutType, windowFlags);
        rootLayout = (BackHandlingRelativeLayout) inflater.inflate(R.layout.chat_input_view, null);
        inputField = (EditText) rootLayout.findViewById(R.id.input_field);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends as GameChatViewHandler sends text, then goes back to the bubble. An empty
                // field sends nothing.
                String body = inputField.getText().toString();
                // Returning false when the action doesn't match or the text is empty leaves the
                // action to the editor's default handling.
                if ((actionId == EditorInfo.IME_ACTION_SEND || actionId == KeyEvent.ACTION_DOWN)
                        && !TextUtils.isEmpty(body)) {
                    api.messaging().send(OmletModel.Feeds.uriForFeed(context, feed.id),
                            SendUtils.createText(body), null);
                    navigate(Screen.Cancel);
                    return true;
                }
                return false;
            }
        });
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, layoutType, windowFlags, PixelFormat.TRANSLUCENT);
        // The dim only shows behind the window when windowFlags include FLAG_DIM_BEHIND.
        layoutParams.dimAmount = 0.5f;
    }

    @Override
    public void setFeed(OMFeed feed) {
        super.setFeed(feed);
        String name;
        // Public feeds get a fixed label in the hint in place of feed.name.
        if (OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            name = context.getString(R.string.omp_send_sticker_to, context.getString(R.string.public_chat));
        } else {
            name = context.getString(R.string.omp_send_sticker_to, feed.name);
        }

        inputField.setHint(name);
    }

    @Override
    public void show2() {
        this.addView(rootLayout, layoutParams);
        // Paired with the NOTHING indicator in hide, so the feed is told of typing only while this
        // input is on screen.
        api.feeds().sendActiveStatusIndicator(OmletModel.Feeds.uriForFeed(context, feed.id),
                OmletFeedApi.StatusIndicator.TYPING);
        rootLayout.setBackListener(this);
        fadeIn(rootLayout);
    }

    @Override
    public void hide() {
        api.feeds().sendActiveStatusIndicator(OmletModel.Feeds.uriForFeed(context, feed.id),
                OmletFeedApi.StatusIndicator.NOTHING);
        // Dropped before the fade so this handler stops receiving back presses from the layout
        // once hidden.
        rootLayout.setBackListener(null);
        fadeOutAndRemove(rootLayout);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the input the same way a successful send does.
        navigate(Screen.Cancel);
        return true;
    }
}
