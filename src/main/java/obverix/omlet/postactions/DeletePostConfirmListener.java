/*
 * Runs once the user confirms deletion and starts a DeletePostTask for the shown post's id. When
 * the task reports the post deleted, it forwards the returned user reference to the fragment's
 * postListener and then leaves the screen through the activity's back action.
 */
package obverix.omlet.postactions;

import android.content.DialogInterface;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.DeletePostTask;

class DeletePostConfirmListener implements DialogInterface.OnClickListener {
    final DeletePostClickListener deleteListener;

    DeletePostConfirmListener(DeletePostClickListener listener) {
        deleteListener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        new DeletePostTask(deleteListener.menuListener.fragment.getActivity(), deleteListener.menuListener.fragment.screenshotPost.getId(), new DeletePostTask.OnPostDeletedListener() {
            @Override
            public void onPostDeleted(LongdanMessages.UserRef userRef) {
                // postListener is null when the host activity does not implement the deletion
                // callback or after the fragment has detached, so the notification is skipped in
                // those cases but the screen still closes.
                if (deleteListener.menuListener.fragment.postListener != null) {
                    deleteListener.menuListener.fragment.postListener.onPostDeleted(userRef);
                }
                deleteListener.menuListener.fragment.getActivity().onBackPressed();
            }
        }).execute();
    }
}
