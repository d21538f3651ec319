/*
 * Handles the turn-off button on the settings prompt: hides the toast at once, then asks for
 * confirmation in an AlertDialog. Confirming stores "notifenabled" plus the feed id as false,
 * which the broadcast receiver checks before toasting that feed; the negative button only closes
 * the dialog.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import obverix.omlib.db.entity.OMFeed;

import omlet.game.sdk.R;

class TurnOffClickListener implements View.OnClickListener {
    final NotificationViewHandler handler;
    final OMFeed feed;

    TurnOffClickListener(NotificationViewHandler handler, OMFeed feed) {
        this.handler = handler;
        this.feed = feed;
    }

    @Override
    public void onClick(View v) {
        // Starts the prompt's fade-out; its dismiss callback removes the overlay once the fade
        // ends, while the dialog opens.
        handler.hideImmediately();

        AlertDialog.Builder builder = new AlertDialog.Builder(handler.context);
        builder.setTitle(R.string.omp_turn_off_notification_prompt);
        builder.setMessage(R.string.omp_turn_off_consequences);
        builder.setPositiveButton(R.string.omp_turn_off, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.prefs.edit().putBoolean("notifenabled" + feed.id, false).apply();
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
