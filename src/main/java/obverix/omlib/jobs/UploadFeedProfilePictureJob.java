/*
 * Sets a feed's profile picture on the server from a blob handled by BaseJobWithBlob. perform
 * builds a SetFeedProfilePictureRequest from the inherited blobRefObj's Source and Hash plus the
 * feed field. It sends the request synchronously, reads no response and returns true. Neither
 * scheduling nor completion touches the local database.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.serialization.JsonAnnotations.JsonField;

public class UploadFeedProfilePictureJob extends BaseJobWithBlob {
    public static final String TYPE    = "FEED_PROFILE_PIC";

    @JsonField(value = "feed")
    public LongdanMessages.SecureBlob feed;

    @Override
    public long getSlice() {
        // Returns the same fixed slice value as RefreshPersonalProfileJobHandler.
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
        return true;
    }

    @Override
    public Boolean perform(LongdanClient client) throws LongdanException {
		LongdanMessages.SetFeedProfilePictureRequest setProfilePicReq = new LongdanMessages.SetFeedProfilePictureRequest();
		// blobRefObj is inherited and is dereferenced here, so it must be set before perform runs.
		setProfilePicReq.blobLink = blobRefObj.Source;
		setProfilePicReq.blobHash = blobRefObj.Hash;
        setProfilePicReq.feed = feed;
		client.msgClient().callSynchronous(setProfilePicReq);
        return true;
    }

    @Override
    public void requestComplete(LongdanClient client, Object o, OMSQLiteHelper helper, PostCommit commit) {

    }

}
