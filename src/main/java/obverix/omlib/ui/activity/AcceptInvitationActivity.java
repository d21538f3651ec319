/*
 * Handles links whose authority is this app's package. Path join runs a chat invitation flow and
 * path add runs a friend request flow, each in a fragment that runs its network call through
 * AsyncProgressFragment. Each fragment shows a non-cancelable yes/no dialog and starts a task on
 * yes. It gets the outcome in deliverResult, which either leaves the activity or shows the same
 * dialog with retry wording. Parameters come from the launching intent's URI query: f and p for a
 * chat, a and p for a friend.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import obverix.imaging.Logger;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.ui.fragment.AsyncProgressFragment;

import omlet.game.sdk.R;

public class AcceptInvitationActivity extends Activity {
    final static String logTag = AcceptInvitationActivity.class.getSimpleName();

    AsyncProgressFragment fragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oml_activity_fragment_frame);

        final String packageName = getPackageName();
        // A URI matches only if its authority is this package name and its path is exactly join
        // (code 1) or add (code 2). Any other URI, or no data at all, gives NO_MATCH and the
        // activity closes.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(packageName, "join", 1);
        matcher.addURI(packageName, "add", 2);

        Uri data = getIntent().getData();
        int m = data == null ? UriMatcher.NO_MATCH : matcher.match(data);
        if (m == UriMatcher.NO_MATCH) {
            Logger.warn(logTag, "Unmatched URI " + data);
            finish();
            return;
        }

        // On recreation the fragment manager restores the fragment tagged "main", so adding
        // another would stack a second copy. The fragment field stays null in that case.
        if (savedInstanceState == null) {
            switch (m) {
                case 1:
                    fragment = new JoinChatFragment();
                    break;
                case 2:
                    fragment = new AddFriendFragment();
                    break;
                // Unreachable while only codes 1 and 2 are registered. Any new addURI needs a
                // matching case here.
                default:
                    throw new IllegalStateException("Uri matched but no fragment available");
            }

            getFragmentManager().beginTransaction()
                    .add(R.id.activity_root, fragment, "main").commit();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public static class JoinChatFragment extends AsyncProgressFragment<Uri, Void, Uri> {
        /**
         * Set when a join returns null and never cleared, so every later dialog in this fragment
         * uses the retry wording.
         */
        boolean joinFailed;

        public void onResume() {
            super.onResume();
            // While a task runs the dialog is not re-shown. Its outcome arrives through
            // deliverResult, which may already have shown the retry dialog.
            if (isTaskRunning() || (progressDialog != null && progressDialog.isShowing())) return;

            showJoinDialog();
        }

        void showJoinDialog() {
            final Activity activity = getActivity();

            int msg, cancel, ok;
            if (joinFailed) {
                msg = R.string.error_joining_chat;
                cancel = R.string.omp_cancel;
                ok = R.string.retry;
            }
            else {
                msg = R.string.wanna_join_chat;
                cancel = R.string.no;
                ok = R.string.yes;
            }

            // The dialog is stored in progressDialog, which onResume checks, so resuming while it
            // shows does not open a second one. Because it cannot be cancelled, its two buttons
            // are the only exits.
            progressDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the first try and each retry read the URI again from the
                            // activity intent, so a retry repeats the same request with task id 0.
                            startAsyncAction(0, activity.getIntent().getData());
                        }
                    })
                    .show();
        }

        /**
         * A null chatUri means the join failed. The flag is set and the dialog is shown again
         * with the retry wording.
         */
        protected void deliverResult(int id, Uri chatUri) {
            if (chatUri == null) {
                joinFailed = true;
                showJoinDialog();
                return;
            }

            final Activity activity = getActivity();
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(activity, R.string.joined_the_chat, 0).show();

            // The chat opens in an activity in this package that handles ACTION_VIEW for the feed
            // MIME type. If none exists, the failure is only logged and the activity still
            // finishes.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(activity.getPackageName());
            intent.setDataAndType(chatUri, "vnd.android.cursor.item/vnd.obverix.omlib.feed");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.warn(logTag, "No activity found to view a chat -- requires action " +
                        "ACTION_VIEW and type vnd.android.cursor.item/vnd.obverix.omlib.feed");
            }
            activity.finish();
        }

        protected AsyncProgressFragment<Uri, Void, Uri>.AsyncProgressTask createTask(int id) {
            return new AsyncProgressTask() {
                // Any exception, such as a missing or malformed f parameter or a failed accept
                // call, becomes null, which deliverResult treats as a failed join.
                protected Uri doInBackground(Uri... params) {
                    try {
                        Uri uri = params[0];
                        // The feed is passed Base64-encoded in the "f" parameter
                        String encodedFeed = uri.getQueryParameter("f");
                        String feed = new String(Base64.decode(encodedFeed, Base64.NO_WRAP));
                        String pin = uri.getQueryParameter("p");
                        return OmlibApiManager.getInstance(JoinChatFragment.this.getActivity())
                                .feeds().acceptInvitationForFeed(feed, pin);
                    } catch (Exception e) {
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Task 1 looks up the profile named by the URI's a parameter, and task 2 adds that identity as
     * a contact using pin p. A non-null profile marks that the lookup has already succeeded.
     */
    public static class AddFriendFragment extends AsyncProgressFragment<Uri, Void, Object> {
        AccountProfile profile;
        boolean failed;

        public void onResume() {
            super.onResume();
            if (isTaskRunning() || (progressDialog != null && progressDialog.isShowing())) return;

            // The lookup runs first so the question can name the person. Once profile is set,
            // resuming only shows the dialog again without another lookup.
            if (profile == null)
                startAsyncAction(1, getActivity().getIntent().getData());
            else
                showAddFriendDialog();
        }

        /**
         * Id 1 is the profile lookup, and a null result sets failed and shows the retry dialog.
         * Any other id finishes the activity if the add returned true, and otherwise shows the
         * retry dialog.
         */
        protected void deliverResult(int id, Object result) {
            if (id == 1) {
                if (result != null) {
                    profile = (AccountProfile) result;
                    showAddFriendDialog();
                }
                else {
                    failed = true;
                    showAddFriendDialog();
                }
            }
            else if (Boolean.TRUE.equals(result))
                getActivity().finish();
            else {
                failed = true;
                showAddFriendDialog();
            }
        }

        void showAddFriendDialog() {
            final Activity activity = getActivity();

            String msg;
            int cancel, ok;
            // The failure wording does not use profile, so this dialog can still show after a
            // failed lookup has left profile null. The normal wording inserts profile.name.
            if (failed) {
                msg = getString(R.string.error_joining_chat);
                cancel = R.string.omp_cancel;
                ok = R.string.retry;
            }
            else {
                msg = getString(R.string.wanna_add_friend, profile.name);
                cancel = R.string.no;
                ok = R.string.yes;
            }

            progressDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startAsyncAction(2, activity.getIntent().getData());
                        }
                    })
                    .show();
        }

        protected AsyncProgressFragment<Uri, Void, Object>.AsyncProgressTask createTask(int id) {
            if (id == 1) {
                return new AsyncProgressTask() {
                    // Only NetworkException becomes null here. Other exceptions from the lookup
                    // are not caught by this task.
                    protected Object doInBackground(Uri... params) {
                        try {
                            Uri u = params[0];
                            String ownedIdentity = u.getQueryParameter("a");
                            return OmlibApiManager.getInstance(AddFriendFragment.this.getActivity())
                                    .identity().lookupProfile(ownedIdentity);
                        } catch (NetworkException e) {
                            return null;
                        }
                    }
                };
            }
            if (id == 2) {
                return new AsyncProgressTask() {
                    // The boolean is boxed into the Object result, which deliverResult compares
                    // with Boolean.TRUE.
                    protected Object doInBackground(Uri... params) {
                        Uri uri = params[0];
                        String identity = uri.getQueryParameter("a");
                        String pin = uri.getQueryParameter("p");
                        try {
                            OmlibApiManager.getInstance(AddFriendFragment.this.getActivity())
                                    .identity().addContactWithPin(identity, pin);
                            return true;
                        } catch (NetworkException e) {
                            return false;
                        }
                    }
                };
            }
            // Thrown for any id other than 1 or 2. This fragment starts only those two ids.
            throw new IllegalArgumentException("Invalid action");
        }
    }
}
