package obverix.omlet.postactions;

import android.content.DialogInterface;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.DeletePostTask;

class ShareConfirmListener implements DialogInterface.OnClickListener {
	final DeletePostClickListener2 parent;

	ShareConfirmListener(DeletePostClickListener2 pp) {
		parent = pp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deletes the shown post. On success the optional delete listener is told first, then the
		// activity is backed out of, since the post is gone.
		new DeletePostTask(parent.moreMenu.fragment.getActivity(), parent.moreMenu.fragment.post.getId(), new DeletePostTask.OnPostDeletedListener() {

			@Override
			public void onPostDeleted(LongdanMessages.UserRef author) {
				if (parent.moreMenu.fragment.deleteListener != null) {
					parent.moreMenu.fragment.deleteListener.onPostDeleted(author);
				}

				parent.moreMenu.fragment.getActivity().onBackPressed();
			}

		}).execute();
	}
}
