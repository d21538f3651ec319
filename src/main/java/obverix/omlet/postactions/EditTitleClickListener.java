/*
 * Lets the user retitle the post in a single-line dialog seeded with the current title. On OK the
 * trimmed title is written to the body title and the top bar, and to the cached feed item when
 * PostCache holds one. It is also queued to the server via updatePostTitleAsJob.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.PostCache;

import omlet.game.sdk.R;

class EditTitleClickListener implements View.OnClickListener {
    final PostDetailFragment fragment;

    EditTitleClickListener(PostDetailFragment f) {
        fragment = f;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.omp_edit_title));
        final EditText text = new EditText(fragment.getActivity());
        text.setText(fragment.videoTitle.getText());
        // Plain single-line text input, unlike the multi-line description editor.
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(text);
        builder.setPositiveButton(fragment.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed, so for example "  My run  " becomes "My run" everywhere it is written
                // below.
                String input = text.getText().toString().trim();
                fragment.videoTitle.setText(input);
                fragment.topBarTitle.setText(input);
                // The cached item is looked up by the post id and written back with the new title;
                // when the post is not cached, only the two views and the server job receive it.
                LongdanMessages.FeedItem post = PostCache.get(fragment.screenshotPost.getId());
                if (post != null) {
                    post.title = input;
                    PostCache.put(post);
                }
                fragment.apiManager.getLdClient().Games.updatePostTitleAsJob(fragment.screenshotPost.getId(), input);
            }
        });
        builder.setNegativeButton(fragment.getString(R.string.omp_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
