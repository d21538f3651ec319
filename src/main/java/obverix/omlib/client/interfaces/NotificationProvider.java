package obverix.omlib.client.interfaces;

import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;

/**
 * Hears about database changes; events queued between beginNotificationBatch and
 * releaseNotifications go out together.
 */
public interface NotificationProvider {
    void beginNotificationBatch();
    void queueAccountChangedEvent(OMAccount account);
    void queueFeedMemberChangedEvent(OMFeedMember feedMember);
    void queueFeedChangedEvent(OMFeed feed);
    void queueObjectChangedEvent();
    void queueObjectPushedEvent(OMObject object);
    void releaseNotifications();
}
