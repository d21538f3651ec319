/*
 * Renames the current account. When the job is scheduled, the new name is written straight into
 * the local OMAccount row. perform then sends it to the server and returns the server's profile
 * version. requestComplete compares that version with the stored profileVersion and, if the local
 * one is older, schedules a RefreshPersonalProfileJobHandler through the same helper and commit.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.serialization.JsonAnnotations.JsonField;

public class SetUserProfileNameJobHandler implements DurableJobHandler<Object> {
	public static final String TYPE = "USER_PROFILE_NAME";

	@JsonField(value = "name")
	public String name;

	/**
	 * The no-argument form leaves name null until it is assigned, so a job built this way sends a
	 * null name.
	 */
	public SetUserProfileNameJobHandler() {

	}

	public SetUserProfileNameJobHandler(String name) {
		this.name = name;
	}

	@Override
	public long getSlice() {
		// The slice is the int hashCode of TYPE widened to long, so every rename job has the same
		// slice value.
		return TYPE.hashCode();
	}

	@Override
	public String getJobType() {
		return TYPE;
	}

	@Override
	public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper helper, PostCommit commit) {
		OMAccount account = helper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
		// If no row exists for the current account key, the local name is left unchanged.
		if (account == null) {
			return;
		}

		account.name = name;
		helper.updateObject(account);

	}

	@Override
	public boolean onReconstitutedRequest() {
		return false;
	}

	@Override
	public Object perform(LongdanClient client) throws LongdanException {
		LongdanMessages.SetProfileNameRequest req = new LongdanMessages.SetProfileNameRequest();
		req.name = name;
		LongdanMessages.ValueResponse typed = client.msgClient().callSynchronous(req, LongdanMessages.ValueResponse.class, true);
		// The value is read as a number and truncated to a long profile version, e.g. 12.0 becomes
		// 12. Any other value type throws ClassCastException.
		return ((Number) typed.value).longValue();
	}

	@Override
	public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper helper, PostCommit commit) {
		Long lxTyped = (Long) result;
        // A null result skips the version check.
        if (lxTyped == null) return;

		long serverVersion = lxTyped;
		OMAccount omAccount = helper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
		if (omAccount == null) {
            return;
        }

		// Example: a stored version of 11 and a server version of 12 schedule a refresh, while a
		// stored version of 12 or higher schedules nothing.
		if (omAccount.profileVersion <  serverVersion) {
			RefreshPersonalProfileJobHandler refreshJob = new RefreshPersonalProfileJobHandler();
			client.getDurableJobProcessor().scheduleFromDbThread(refreshJob, false, helper, commit);
		}
	}
}
