/*
 * Looks up the profile for one RawIdentity through the client's Identity API in the background
 * while a progress dialog is shown. It then passes the profile, or null when the lookup threw, to
 * the listener on the UI thread. execute must receive exactly one identity.
 */
package obverix.omlib.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.model.RawIdentity;

import omlet.game.sdk.R;

public class LookupProfileTask extends AsyncTask<RawIdentity, Void, LongdanMessages.IdentityProfile> {
    private ProgressDialog progressDialog;

    private OnTaskCompleted listener;
    private OmlibApiManager apiManager;

    private Context context;

    public LookupProfileTask(Context context, OmlibApiManager apiManager, OnTaskCompleted listener) {
        this.context = context;
        this.apiManager = apiManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.just_a_moment));
    }

    protected LongdanMessages.IdentityProfile lookupProfile(RawIdentity... params) {
        if(params.length != 1) {
            // A wrong argument count throws on the background thread instead of producing null, so
            // onPostExecute is not reached.
            throw new IllegalArgumentException("Requires exactly one feed uri");
        }
        RawIdentity identity = params[0];
        try {
            // Any exception from the lookup is swallowed, so the listener cannot tell a failed
            // lookup from any other null result.
            final LongdanMessages.IdentityProfile p = apiManager.getLdClient().Identity.lookupProfileForIdentity(identity);
            return p;
        } catch(Exception e) {
            return null;
        }
    }

    protected void deliverProfile(LongdanMessages.IdentityProfile result) {
        // The dialog is dismissed before the listener runs, so a listener that opens its own UI
        // does not stack on top of it.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        listener.onTaskCompleted(result);
        // Only the context is cleared. The listener and API manager stay referenced as long as
        // this task object does.
        context = null;
    }

    @Override
    protected void onPostExecute(LongdanMessages.IdentityProfile profile) {
        deliverProfile(profile);
    }

    @Override
    protected LongdanMessages.IdentityProfile doInBackground(RawIdentity... params) {
        return lookupProfile(params);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(LongdanMessages.IdentityProfile response);
    }
}
