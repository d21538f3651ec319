/*
 * Runs the enable-button flow as a state machine over fragment.signInState. State 2 reports
 * success at once, 0 signs in with Baidu and moves to 1, and 1 links the typed Omlet ID and saves
 * the nickname and any new picture. After a successful sign-in, state 0 falls into the state 1
 * block in the same run. Values other than 0, 1 and 2, such as the initial -1, do nothing. Each UI
 * change is posted with runOnUiThread and skipped when the fragment has no activity or is not
 * added.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import obverix.asynctasks.BaiduLoginHelper;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.helper.OmletIdHelper;

import omlet.game.sdk.R;

class LinkOmletIdRunnable implements OmlibApiManager.ApiRunnable {

    final EnableClickListener parentTask;

    public LinkOmletIdRunnable(EnableClickListener parentTask) {
        this.parentTask = parentTask;
    }

    @Override
    public void run(OmletApi api) {
        if (parentTask.fragment.signInState == 2) { //Already finished
            parentTask.fragment.callbacks.onSignInSuccess();
            return;
        }

        if (parentTask.fragment.signInState == 0) {
            try {
                // A false result shows the register-failed toast and ends this run.
                // NeedLoginException is handled in the catch below and reports failure to the
                // callbacks.
                boolean success = parentTask.fragment.getSignInHelper().signInWithBaidu(api);

                if (!success) {
                    final Activity activity = parentTask.fragment.getActivity();
                    if (activity == null || !parentTask.fragment.isAdded()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parentTask.fragment.getSignInHelper().showRegisterFailedToast();
                        }
                    });
                    return;

                }

                try {
                    // Waits one second before moving on; an interrupt just cuts the wait short.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //Ignore
                }
                // Setting state 1 lets the block below run in this same call, so one tap can both
                // sign in and link.
                parentTask.fragment.signInState = 1;
            } catch (BaiduLoginHelper.NeedLoginException e) {
                final Activity activity = parentTask.fragment.getActivity();
                if (activity != null && parentTask.fragment.isAdded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parentTask.fragment.getSignInHelper().showLoginFirstToast();
                        }
                    });
                }
                // Failure is reported even when the toast was skipped because the fragment is
                // gone.
                parentTask.fragment.callbacks.onSignInFailed();
                return;
            }
        }

        if (parentTask.fragment.signInState == 1) {
            final String nickname = parentTask.fragment.nameEdit.getText().toString();
            final String id = parentTask.fragment.omletIdEdit.getText().toString();
            // An empty nickname stops the run before linking. Only the nickname is checked here;
            // the ID goes to linkOmletId as typed.
            if (nickname.isEmpty()) {
                if (parentTask.fragment.getActivity() == null || !parentTask.fragment.isAdded()) {
                    return;
                }
                parentTask.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parentTask.fragment.getActivity(), parentTask.fragment.getText(R.string.omp_input_name), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            // If linking fails, result.msg is shown in invalidIdMsg and neither the nickname nor
            // the picture is saved.
            final OmletIdHelper.OmletIdResult result = OmletIdHelper.linkOmletId(api, parentTask.fragment.getActivity(), id);
            if (!result.isSuccess) {
                if (parentTask.fragment.getActivity() == null || !parentTask.fragment.isAdded()) {
                    return;
                }
                parentTask.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parentTask.fragment.invalidIdMsg.setVisibility(View.VISIBLE);
                        parentTask.fragment.invalidIdMsg.setText(result.msg);
                    }
                });
                return;
            }
            // Saves the nickname first, then the picture only when the camera returned one, and
            // reports success last.
            parentTask.fragment.saveNickname(api, nickname);
            if (parentTask.fragment.hasNewPicture) {
                parentTask.fragment.saveProfileImage(api, parentTask.fragment.pendingBitmap);
            }
            parentTask.fragment.callbacks.onSignInSuccess();
        }
    }
}
