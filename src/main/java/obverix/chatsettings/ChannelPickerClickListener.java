/*
 * Shows a dialog listing ten numbered channels and switches the owning GameChatViewHandler to the
 * one picked. It reads and writes the owner's fields directly: the 1-based channelNumber fixes the
 * checked row, and a changed choice updates the channel labels and asks chatListener for that
 * channel, with the owner's taskCompletedListener receiving the result.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import omlet.game.sdk.R;

class ChannelPickerClickListener implements android.view.View.OnClickListener {
    final GameChatViewHandler owner;

    ChannelPickerClickListener(GameChatViewHandler owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        CharSequence[] channels = new CharSequence[10];
        for (int i=0; i<channels.length; i++) {
            channels[i] = owner.context.getString(R.string.omp_channel, i + 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
        builder.setTitle(owner.context.getString(R.string.public_chat));
        // Row i holds channel i + 1, so channel 3 starts with row 2 checked; with no item listener
        // the choice is only read when OK is pressed.
        builder.setSingleChoiceItems(channels, owner.channelNumber - 1, null);
        builder.setPositiveButton(owner.context.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();
                int choice = listView.getCheckedItemPosition();
                // Picking the channel already shown sends no request and only closes the dialog.
                if (choice + 1 != owner.channelNumber) {
                    owner.channelNumber = choice + 1;
                    owner.channelNameText.setText(owner.context.getString(R.string.omp_channel, owner.channelNumber));
                    owner.channelPeopleText.setText("");

                    owner.chatListener.requestChannel(owner.channelNumber, owner.taskCompletedListener);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(owner.context.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog channelSelectDialog = builder.create();
        // The dialog uses the overlay's own window type from layoutType, like the other dialogs of
        // this handler.
        channelSelectDialog.getWindow().setType(owner.layoutType);
        channelSelectDialog.show();
    }

}
