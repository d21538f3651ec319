/*
 * Lets the post's owner rewrite the description in a dialog seeded with the current text. On OK
 * the trimmed text is shown at once and queued to the server through updatePostDescriptionAsJob,
 * without waiting for a reply.
 */
package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import omlet.game.sdk.R;

class EditDescriptionClickListener implements View.OnClickListener {
    final PostDetailFragment fragment;

    EditDescriptionClickListener(PostDetailFragment f) {
        fragment = f;
    }

    public void onClick(View v) {
        // Returns early for posts that are not the viewer's own; PostDetailFragment also attaches
        // this listener only when isOwnPost is true.
        if (!fragment.isOwnPost) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.omp_edit_description));
        final EditText text = new EditText(fragment.getActivity());
        text.setMinLines(2);
        text.setText(fragment.videoDescription.getText());
        // Multi-line long-message input lets the description span several lines, and
        // setMinLines(2) keeps the box at least two lines tall even for a short text.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(text);
        builder.setPositiveButton(fragment.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed before use, so an input of only spaces becomes an empty description both
                // on screen and in the queued update.
                String input = text.getText().toString().trim();
                fragment.videoDescription.setText(input);
                fragment.apiManager.getLdClient().Games.updatePostDescriptionAsJob(fragment.screenshotPost.getId(), input);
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
