/*
 * Toggles notifications for the owner's current feed, storing the on or off state in the owner's
 * preferences under notifenabled followed by owner.feed.id. A selected button means muted:
 * unmuting happens at once, while muting first asks for confirmation in a dialog.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import omlet.game.sdk.R;

class NotificationToggleClickListener implements android.view.View.OnClickListener {
    final GameChatViewHandler owner;

    NotificationToggleClickListener(GameChatViewHandler owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // A selected button is muted, so this branch turns notifications back on without asking.
        if (owner.notiButton.isSelected()) {
            owner.notiButton.setSelected(false);
            owner.prefs.edit().putBoolean("notifenabled" + owner.feed.id, true).apply();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
            builder.setTitle(R.string.omp_turn_off_notification_prompt);
            builder.setMessage(R.string.omp_turn_off_consequences);
            builder.setPositiveButton(R.string.omp_turn_off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    owner.notiButton.setSelected(true);
                    // The button and the stored flag change together, and only after the user
                    // confirms.
                    owner.prefs.edit().putBoolean("notifenabled" + owner.feed.id, false).apply();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
