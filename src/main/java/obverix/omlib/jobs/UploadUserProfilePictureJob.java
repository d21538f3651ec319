/*
 * Sets the current account's profile picture from a blob handled by BaseJobWithBlob. When the job
 * is scheduled, the blob hash is written into the local OMAccount's thumbnailHash, ahead of the
 * server call. perform sends only the blob link and returns the server's profile version as a
 * long. requestComplete then schedules a profile refresh if the stored profileVersion is older.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;

public class UploadUserProfilePictureJob extends BaseJobWithBlob {
	public static final String TYPE = "USER_PROFILE_BLOB";

	@Override
	public long getSlice() {
		// Every profile-picture job shares one slice value, the hash of this TYPE string.
		return TYPE.hashCode();
	}

	@Override
	public String getJobType() {
		return TYPE;
	}

	@Override
	public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper helper, PostCommit commit) {
		OMAccount account = helper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
		if (account == null) {
			return;
		}

		// The local thumbnail changes before the server has accepted the picture.
		account.thumbnailHash = blobRefObj.Hash;
		helper.updateObject(account);
	}

	@Override
	public boolean onReconstitutedRequest() {
		return true;
	}

	@Override
	public Object perform(LongdanClient client) throws LongdanException {
		LongdanMessages.SetProfilePictureRequest req = new LongdanMessages.SetProfilePictureRequest();
		// Only Source is sent; unlike the feed picture request, the blob hash is not set.
		req.blobLink = blobRefObj.Source;
		LongdanMessages.ValueResponse typed = client.msgClient().callSynchronous(req, LongdanMessages.ValueResponse.class, true);
		// Version handling matches SetUserProfileNameJobHandler: the number is truncated to a
		// long, and a newer server version schedules RefreshPersonalProfileJobHandler.
		return ((Number) typed.value).longValue();
	}

	@Override
	public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper helper, PostCommit commit) {
		Long lxTyped = (Long) result;
        if (lxTyped == null) return;

		long serverVersion = lxTyped;
		OMAccount omAccount = helper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
		if (omAccount == null) {
            return;
        }

		// For example, a local version of 5 and a server version of 6 trigger a refresh; equal
		// versions schedule nothing.
		if (omAccount.profileVersion <  serverVersion) {
			RefreshPersonalProfileJobHandler refreshJob = new RefreshPersonalProfileJobHandler();
			client.getDurableJobProcessor().scheduleFromDbThread(refreshJob, false, helper, commit);
		}
	}

}
