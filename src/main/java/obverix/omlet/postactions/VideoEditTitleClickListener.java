/*
 * Opens a one-line text dialog, prefilled with the shown title, that only the post owner can
 * reach. OK trims the input and writes it to the title view, the top bar, the cached feed item
 * when PostCache holds one, and the server through updatePostTitleAsJob; Cancel changes nothing.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import obverix.asynctasks.PostCache;
import obverix.longdan.LongdanMessages;

import omlet.game.sdk.R;

class VideoEditTitleClickListener implements View.OnClickListener {
    private final VideoDetailsFragment fragment;

    VideoEditTitleClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.omp_edit_title));

        final EditText input = new EditText(fragment.getActivity());
        input.setText(fragment.videoTitleText.getText());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(fragment.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming means input of only spaces is saved as an empty title, which still goes
                // to the cache and the server.
                String title = input.getText().toString().trim();
                fragment.videoTitleText.setText(title);
                fragment.topBarTitle.setText(title);

                // Updating the cached item lets the fragment's onResumed rebuild videoPost with
                // the new title.
                LongdanMessages.FeedItem feedItem = PostCache.get(fragment.videoPost.getPostId());
                if (feedItem != null) {
                    feedItem.title = title;
                    PostCache.put(feedItem);
                }
                fragment.omlibManager.getLdClient().Games.updatePostTitleAsJob(fragment.videoPost.getPostId(), title);
            }
        });
        builder.setNegativeButton(fragment.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
