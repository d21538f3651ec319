package obverix.omlet.postactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import obverix.asynctasks.PostCache;
import obverix.longdan.LongdanMessages;

import omlet.game.sdk.R;

/**
 * Owner-only dialog for editing the description. Like the title edit, the new text goes into the
 * view, into the cached feed item if one exists, and to the server job.
 */
class VideoEditDescriptionClickListener implements View.OnClickListener {
    private final VideoDetailsFragment fragment;

    VideoEditDescriptionClickListener(VideoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.omp_edit_description));
        final EditText input = new EditText(fragment.getActivity());
        // The lines can be increased for what ever number we want, not sure what to go with
        input.setMinLines(2);
        input.setText(fragment.videoDescriptionText.getText());
        // Multi-line long-message input. The trimmed text is sent even when it is empty.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(fragment.getString(R.string.omp_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String description = input.getText().toString().trim();
                fragment.videoDescriptionText.setText(description);
                LongdanMessages.ProductItem feedItem = (LongdanMessages.ProductItem) PostCache.get(fragment.videoPost.getPostId());
                if (feedItem != null) {
                    feedItem.description = description;
                    PostCache.put(feedItem);
                }
                fragment.omlibManager.getLdClient().Games.updatePostDescriptionAsJob(fragment.videoPost.getPostId(), description);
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
