/*
 * Gets the share link of the fragment's screenshot post and hands it to the share flow, or sends
 * the user to sign in first. With no signed-in account it only starts the sign-in activity.
 * Otherwise it fetches the post by id, and on the UI thread it either shows a no-network toast or
 * passes the link to BitmapUtils.sharePost.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import obverix.longdan.exception.LongdanException;
import obverix.asynctasks.BitmapUtils;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

class PostLoader implements OmlibApiManager.ApiRunnable {
    final ShareClickListener owner;

    PostLoader(ShareClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run(OmletApi api) {
        if (api.auth().getAccount() == null) { // User is not signed in - need to sign in first
            // A detached fragment has no activity, so nothing is started and the tap is dropped.
            if (owner.fragment.getActivity() != null)
                owner.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mIntent = new Intent(owner.fragment.getActivity(), SigninActivity.class);
                        owner.fragment.getActivity().startActivity(mIntent);
                    }
                });
        } else {
            String postData = null;

            try {
                // A LongdanException from the fetch leaves postData null. A response whose share
                // link is null has the same result.
                postData = ((OmlibApiManager) api).getLdClient().Games.getPost(owner.fragment.screenshotPost.getId()).post.screenshotPost.shareLink;

            } catch (LongdanException e) {
                postData = null;
            }
            final String finalPostData = postData;
            // The activity is read once, so the runnable and its toast or share call use the same
            // activity even if the fragment detaches later.
            final Activity activity = owner.fragment.getActivity();

            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null link stands for a failed fetch or a missing link, and either case
                        // shows the no-network toast.
                        if (finalPostData == null)
                            Toast.makeText(activity, activity.getString(R.string.omp_upload_warning_msg_no_network_connection), Toast.LENGTH_SHORT).show();
                        else
                            BitmapUtils.sharePost(finalPostData, activity, false);
                    }
                });

        }
    }
}
