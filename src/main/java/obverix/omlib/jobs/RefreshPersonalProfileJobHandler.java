/*
 * Fetches the current account's profile details from the server and applies them locally. perform
 * sends a GetProfileDetailsRequest synchronously and returns the typed response. requestComplete
 * casts that result back and passes any profileDetails to client.Identity.applyProfileDetails,
 * using the same helper and commit. Nothing is written locally when the job is scheduled.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public class RefreshPersonalProfileJobHandler implements DurableJobHandler<Object> {
	public static final String TYPE = "USER_PROFILE_DETAILS";

	@Override
	public long getSlice() {
		// Returns the same fixed slice value as UploadFeedProfilePictureJob.
		return 314159265359L;
	}

	@Override
	public String getJobType() {
		return TYPE;
	}

	@Override
	public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper helper, PostCommit commit) {

	}

	@Override
	public boolean onReconstitutedRequest() {
		return false;
	}

	@Override
	public Object perform(LongdanClient client) throws LongdanException {
		LongdanMessages.GetProfileDetailsRequest req = new LongdanMessages.GetProfileDetailsRequest();
		return client.msgClient().callSynchronous(req, LongdanMessages.GetProfileDetailsResponse.class);
	}

	@Override
	public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper helper, PostCommit commit) {
		LongdanMessages.GetProfileDetailsResponse detailsResponse = (LongdanMessages.GetProfileDetailsResponse) result;
		// A response without profile details leaves local data unchanged.
		if (detailsResponse.profileDetails == null) {
            return;
        }
        client.Identity.applyProfileDetails(helper, commit, detailsResponse.profileDetails);
	}
}
