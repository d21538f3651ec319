/*
 * Opens the keyboard on the owner's message field, then after 200 ms sets the input mode by
 * whether text is present and redraws the input bar.
 */
package obverix.chatsettings;

import android.view.View;

class TextButtonClickListener implements android.view.View.OnClickListener {
    final GameChatViewHandler owner;

    TextButtonClickListener(GameChatViewHandler owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.showKeyboard();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.inputMode = (owner.messageInput.getText().length() == 0 ? GameChatViewHandler.INPUT_MODE_CLOSED : GameChatViewHandler.INPUT_MODE_KEYBOARD);
                owner.updateInputBar();
            }
        }, 200);
    }
}
