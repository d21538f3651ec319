/*
 * Starts a DeletePostTask for the fragment's post when the dialog button is pressed; once the task
 * reports the deletion, the fragment's deleteListener is told the author and the activity is
 * backed out of.
 */
package obverix.omlet.postactions;

import android.content.DialogInterface;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.DeletePostTask;

class ShareConfirmListener implements DialogInterface.OnClickListener {
	final VideoDeletePostClickListener parent;

	ShareConfirmListener(VideoDeletePostClickListener pp) {
		parent = pp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new DeletePostTask(parent.moreMenuListener.fragment.getActivity(), parent.moreMenuListener.fragment.videoPost.getPostId(), new DeletePostTask.OnPostDeletedListener() {

			@Override
			public void onPostDeleted(LongdanMessages.UserRef author) {
				if (parent.moreMenuListener.fragment.deleteListener != null) {
					parent.moreMenuListener.fragment.deleteListener.onPostDeleted(author);
				}

				// The activity may be gone by the time the task finishes, so back is pressed only
				// while attached.
				if (parent.moreMenuListener.fragment.getActivity() != null) {
					parent.moreMenuListener.fragment.getActivity().onBackPressed();
				}
			}

		}).execute();
	}
}
