/*
 * Lets the user rename the current private chat through a dialog holding an EditText prefilled
 * with the shown title. On OK the title view changes at once, the new name is sent through the
 * owner's api to the feed with id owner.feed.id, and the keyboard is hidden; taps in the public
 * chat do nothing.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import obverix.omlib.model.OmletModel;

import omlet.game.sdk.R;

class RenameChatClickListener implements android.view.View.OnClickListener {
    final GameChatViewHandler owner;

    RenameChatClickListener(GameChatViewHandler owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // Public chats have no editable name, so taps are ignored there.
        if (owner.publicChat) return;
        final EditText nameInput = new EditText(owner.context);
        nameInput.setText(owner.titleText.getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
        builder.setTitle(R.string.new_chat_name_hint);
        builder.setView(nameInput);
        builder.setPositiveButton(owner.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String chatName = nameInput.getText().toString();
                owner.titleText.setText(chatName);
                if (owner.context != null) {
                    Uri feedUri = OmletModel.Feeds.uriForFeed(owner.context, owner.feed.id);
                    owner.api.feeds().setFeedName(feedUri, chatName);
                }

                // Hide the soft keyboard if shown
                InputMethodManager imm = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The dialog's EditText holds the keyboard, so its window token is the one used to
                // hide it.
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(owner.context.getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        AlertDialog renameChat = builder.create();
        // Uses the overlay's window type, like the other dialogs of this handler.
        renameChat.getWindow().setType(owner.layoutType);
        renameChat.show();
    }
}
