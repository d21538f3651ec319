/*
 * Fetches a post's share link in the background and shows it on the UI thread, or sends a
 * signed-out user to the sign-in screen instead. run does the blocking getPost request on the
 * calling thread and hands the result to a UI-thread Runnable through a final copy. A failed
 * request becomes null, which shows the no-network toast instead of the image.
 */
package obverix.omlet.postactions;

import android.content.Intent;
import android.widget.Toast;

import obverix.longdan.exception.LongdanException;
import obverix.asynctasks.BitmapUtils;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

class LoadPostRunnable implements OmlibApiManager.ApiRunnable {
	final VideoShareClickListener parent;

	LoadPostRunnable(VideoShareClickListener hh) {
		parent = hh;
	}

	@Override
	public void run(OmletApi api) {
		// Without an account nothing is fetched; the sign-in activity is started only while the
		// fragment is still attached.
		if (api.auth().getAccount() == null) {
			if (parent.fragment.getActivity() != null) {
				parent.fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(parent.fragment.getActivity(),
								SigninActivity.class);
						parent.fragment.getActivity().startActivity(i);
					}

				});
			}

			return;
		}

		String imageUrl;
		try {
			// The api is cast to OmlibApiManager to reach getLdClient.
			imageUrl = ((OmlibApiManager) api).getLdClient().Games.getPost(
					parent.fragment.videoPost.getPostId()).post.videoPost.shareLink;
		} catch (LongdanException e) {
			imageUrl = null;
		}

		final String finalImageUrl = imageUrl;

		if (parent.fragment.getActivity() != null) {
			parent.fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (finalImageUrl == null) {
						Toast.makeText(
								parent.fragment.getActivity(),
								parent.fragment
										.getActivity()
										.getString(
												R.string.omp_upload_warning_msg_no_network_connection),
								Toast.LENGTH_SHORT).show();
					} else {
						BitmapUtils.showImage(finalImageUrl,
								parent.fragment.getActivity(), true);
					}
				}

			});
		}
	}
}
