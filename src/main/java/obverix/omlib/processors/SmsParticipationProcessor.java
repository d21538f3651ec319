/*
 * Keeps a single boolean setting, stored under the key sms_available, in step with SMS opt-out
 * messages posted to the features feed. A new message sets the flag to the inverse of its optOut
 * field, and deleting such a message clears the flag. Both paths ignore messages from any other
 * feed. setSmsAvailable holds the insert-or-update step that both paths share.
 */
package obverix.omlib.processors;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMSetting;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;

public class SmsParticipationProcessor implements DurableMessageProcessor {

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {
    }

    @Override
    public void processMessage(LongdanClient client,
                               OMSQLiteHelper helper,
                               PostCommit emitter,
                               OMFeed f,
                               OMAccount account,
                               LongdanMessages.Envelope msg,
                               ProcessedMessageReceipt receipt) {
        // The check is made against the envelope's own feed, msg.feed, rather than the OMFeed
        // argument.
        if (!client.Feed.isFeaturesFeed(msg.feed)) {
            return;
        }

        SmsParticipationObj body = Json.fromBytes(msg.body, SmsParticipationObj.class);
        // optOut true stores false, and optOut false stores true.
        setSmsAvailable(helper, !body.optOut);
    }

    @Override
    public void processDelete(LongdanClient client,
                              OMSQLiteHelper helper,
                              PostCommit emitter,
                              OMFeed f,
                              LongdanMessages.Envelope msg,
                              ProcessedMessageReceipt receipt) {
        // This is the same feed filter as in processMessage, so deletes in other feeds do not
        // clear the flag.
        if (!client.Feed.isFeaturesFeed(msg.feed)) {
            return;
        }
        // Turn off sms if the message is deleted.
        setSmsAvailable(helper, false);
    }


    @Override
    public void endBatch(LongdanClient client,
                         OMSQLiteHelper helper,
                         PostCommit emitter) {
    }


    void setSmsAvailable(OMSQLiteHelper helper, boolean available) {
        // The existing row is looked up first, so repeated calls update that one row instead of
        // inserting another: insert when it is missing, update otherwise.
        OMSetting smsAvailableSetting = helper.getObjectByKey(OMSetting.class, "sms_available");
        if (smsAvailableSetting == null) {
            smsAvailableSetting = new OMSetting();
            smsAvailableSetting.key = "sms_available";
            smsAvailableSetting.booleanValue = available;
            helper.insertObject(smsAvailableSetting);
        } else {
            smsAvailableSetting.booleanValue = available;
            helper.updateObject(smsAvailableSetting);
        }
    }


    /**
     * Holds only the one field that this processor reads from the message body.
     */
    static class SmsParticipationObj {
        @JsonField(name = "optOut") public boolean optOut;
    }
}
