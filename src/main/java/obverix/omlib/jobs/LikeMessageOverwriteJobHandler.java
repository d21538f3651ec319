/*
 * Turns a like on a referenced object into a message overwrite by filling feed, body and message
 * id before the inherited scheduling logic runs. The new tally is the local account's existing
 * like count on that object plus tally, or tally alone when ignoreExisting is set. The message id
 * is built from the account and the referenced message's typed id, so all likes from one account
 * on one object share one id.
 */
package obverix.omlib.jobs;

import java.util.Collections;
import java.util.Map;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.LikeEncoder;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;

public class LikeMessageOverwriteJobHandler extends MessageOverwriteJobHandler {

    public static final String TYPE = "like-overwrite";

    @Override
    public String getJobType() {
        return TYPE;
    }

    @JsonField(name = "refId")
    public long referenceObjId;

    @JsonField(name = "tally")
    public int tally;

    /**
     * Serialized under the name "total": when true, tally is sent as the complete count and
     * existing likes are ignored.
     */
    @JsonField(name = "total")
    public boolean ignoreExisting;

    @JsonField(name = "agg")
    public boolean aggregateLike;

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
        // Must run before super, which builds the envelope and send hash from feed, body and
        // messageId.
        prepareLikeOverwrite(ldc, db, commit);
        super.requestAboutToBeScheduled(ldc, db, commit);
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    void prepareLikeOverwrite(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
        OMObject referencedObject = db.getObjectById(OMObject.class, referenceObjId);
        // Throws, stopping the scheduling, when the object row is missing or has no message behind
        // it.
        if(referencedObject == null || referencedObject.messageId == null){
            throw new IllegalArgumentException("Referenced object does not exist");
        } else {
            // The decoded map is keyed by account id, and its value is that account's current like
            // count.
            Map<Long, Long> likes = ignoreExisting || referencedObject.encodedLikes == null ?
                    Collections.<Long, Long>emptyMap() :
                    LikeEncoder.decode(referencedObject.encodedLikes);
            OMAccount localPerson = db.getObjectByKey(OMAccount.class, ldc.Auth.getAccount());
            Long existingLikes = likes.get(localPerson.id);
            // An account with no previous like counts as 0, so a tally of 1 sends 1.
            if(existingLikes == null) existingLikes = new Long(0);
            OMMessage referencedMessage = db.getObjectById(OMMessage.class, referencedObject.messageId);
            // The feed and the base typed id both come from decoding the referenced message's
            // feed-and-id key.
            ClientFeedUtils.FeedIdTypedId feedTy = ClientFeedUtils.decodeMessageKey(referencedMessage.feedIdTypedId);
            LongdanMessages.TypedId baseObject = feedTy.id;
            this.feed = feedTy.feed;
            // New tally is the existing count plus tally, e.g. existing 3 with tally 1 sends 4.
            // Aggregate is 1 when aggregateLike is set, otherwise 0.
            this.body = encodeLikeObj(existingLikes.longValue() + tally, aggregateLike ? 1 : 0);
            this.messageId = buildMessageId(baseObject, ldc.Auth.getAccount());
        }
    }

    private byte[] encodeLikeObj(long amount, long aggregate) {
        LikeObj likeObj = new LikeObj();
        likeObj.tally = amount;
        likeObj.aggregate = aggregate;
        return Json.toBytes(likeObj);
    }

    private LongdanMessages.TypedId buildMessageId(LongdanMessages.TypedId base, String sender) {
        LongdanMessages.Envelope env = new LongdanMessages.Envelope();
        env.account = sender;
        env.typedId = base;
        // The id bytes are the JSON of an envelope holding only the account and the base typed id,
        // so the same account and object always give the same id of type "like".
        byte[] raw = Json.toBytes(env);
        LongdanMessages.TypedId likeMsg = new LongdanMessages.TypedId();
        likeMsg.id = raw;
        likeMsg.type = "like";
        return likeMsg;
    }

    /**
     * Serialized with the capitalized names Tally and Aggregate.
     */
    private static class LikeObj {
        @JsonField(name = "Tally")
        public Long tally;

        @JsonField(name = "Aggregate")
        public Long aggregate;
    }
}
