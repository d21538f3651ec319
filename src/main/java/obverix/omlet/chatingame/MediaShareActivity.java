/*
 * Shares a text to a chat the user picks. It accepts only the SEND_TO_CHAT action with a non-empty
 * EXTRA_SHARE_TEXT, opens the chat chooser for a result, and sends the text to the chosen feed
 * with SendToPublicChatTask. The activity finishes when the task reports back through onResult, or
 * at once if the intent is invalid or the chooser is cancelled.
 */
package obverix.omlet.chatingame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import obverix.asynctasks.SendToPublicChatTask;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.activity.SharedFeedListActivity;

import omlet.game.sdk.R;

public class MediaShareActivity extends Activity implements SendToPublicChatTask.OnSentListener {
    private String shareText;
    private OmlibApiManager apiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiManager = OmlibApiManager.getInstance(this);
        Intent intent = getIntent();

        String extra = intent.getStringExtra("EXTRA_SHARE_TEXT");
        if (!"SEND_TO_CHAT".equals(intent.getAction()) || extra == null || extra.isEmpty()) {
            Toast.makeText(this, R.string.omp_fragment_called_invalid, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        shareText = extra;
        Intent chatChooser = new Intent(this, SharedFeedListActivity.class);
        chatChooser.setAction("ACTION_CHOOSE_CHAT");
        // Offers the public chat entry at the top of the chooser only when a public chat URI
        // exists.
        if (ChatInGameController.getPublicChatUri() != null) {
            chatChooser.putExtra("EXTRA_FIRST_ITEM_RESOURCE", R.string.public_chat);
        }
        // Only the first creation starts the chooser; after recreation the result still arrives
        // through onActivityResult, and shareText has already been set again from the intent
        // above.
        if (savedInstanceState == null) {
            startActivityForResult(chatChooser, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    Uri feedUri;
                    // A result with no EXTRA_FEED_ID, read as -1, is sent to the public chat URI;
                    // any other id is mapped to that local feed's URI.
                    long local_id = data.getLongExtra("EXTRA_FEED_ID", -1);
                    if (local_id != -1) {
                        feedUri = OmletModel.Feeds.uriForFeed(this, local_id);
                    } else {
                        feedUri = ChatInGameController.getPublicChatUri();
                    }
                    SendToPublicChatTask sendToPublicChatTask = new SendToPublicChatTask(this, feedUri, this);
                    sendToPublicChatTask.execute(shareText);
                } else {
                    // Cancelling the chooser ends the activity without sending anything.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            Toast.makeText(this, R.string.oml_message_shared, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.omp_share_failed, Toast.LENGTH_SHORT).show();
        }
        // Finishes after either outcome, once the toast is shown.
        finish();
    }
}
