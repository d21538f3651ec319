/*
 * Turns pushed-object broadcasts into user notifications, keeping a running summary across pushes
 * in static fields. Each OBJECT_PUSHED intent carries object ids. For each object outside the
 * observed feed, in a push-enabled feed with a known sender, it builds a one-line message, updates
 * the counters and flashes a ticker. Then, if the observed feed is OBSERVING_NONE or
 * OBSERVING_ALL, showNotification rebuilds one summary notification from those counters.
 * DISMISS_NOTIFICATIONS, sent by dismissNotifications and when the summary is swiped away, resets
 * the counters. setObservedFeed lets a screen mute one feed and clears what is shown.
 */
package obverix.omlib.ui.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import obverix.omlib.service.OmlibNotificationServiceBase;
import obverix.omlib.ui.activity.ChatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import omlet.game.sdk.R;

/**
 * Posts notifications for new objects.
 *
 */
public class OmlibNotificationService extends OmlibNotificationServiceBase {
    /**
     * Sentinels for observedFeedId; any other value is the id of the one feed whose objects are
     * skipped.
     */
    public static final long OBSERVING_NONE = 0;
    public static final long OBSERVING_ALL = -1;

    /**
     * Summary state shared by every service instance in the process: distinct feeds notified,
     * per-message lines while only one feed is involved, that feed, and the total object count
     * since the last clear.
     */
    static final Set<Long> notifiedFeedIds = new HashSet<Long>();
    static final List<String> notificationMessages = new ArrayList<String>();
    static OMFeed singleNotifiedFeed;
    static int notificationCount = 0;
    static long observedFeedId;

    /**
     * Time of the last notification sound in milliseconds; starting at 0 means the first summary
     * always plays one.
     */
    static long lastRingtoneTime;

    /**
     * Unknown actions go to the base class.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("obverix.omlib.action.OBJECT_PUSHED".equals(action)) {
            handlePushMessage(intent);
        } else if ("obverix.omlib.intent.action.DISMISS_NOTIFICATIONS".equals(action)) {
            clearNotifications();
        } else {
            super.onHandleIntent(intent);
        }
    }

    /**
     * Records the observed feed and dismisses notifications unless it is OBSERVING_NONE.
     */
    public static void setObservedFeed(Context context, long feedId) {
        observedFeedId = feedId;

        if (feedId != OBSERVING_NONE) {
            dismissNotifications(context);
        }
    }

    /**
     * Cancels everything posted through this app's notification manager, then has the service
     * reset the counters so the next push starts a new summary.
     */
    public static void dismissNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
        Intent dismiss = new Intent("obverix.omlib.intent.action.DISMISS_NOTIFICATIONS");
        dismiss.setClass(context, OmlibNotificationService.class);
        context.startService(dismiss);
    }

    /**
     * Leaves the state as at startup: no feeds, no lines, count 0.
     */
    private synchronized static void clearNotifications() {
        notifiedFeedIds.clear();
        notificationMessages.clear();
        singleNotifiedFeed = null;
        notificationCount = 0;
    }

    private synchronized void handlePushMessage(Intent intent) {
        NotificationManagerCompat nh = NotificationManagerCompat.from(this);
        OMSQLiteHelper db = OMSQLiteHelper.getInstance(this);
        for (long objId : intent
                .getLongArrayExtra("obverix.omlib.extra.OBJECT_ID_ARRAY")) {
            OMObject obj = db.getObjectById(OMObject.class, objId);
            if (obj == null) continue;
            // Objects in the feed the user is viewing are dropped silently, with no ticker and no
            // count.
            if (obj.feedId == observedFeedId) {
                // don't notify on this feed
                continue;
            }

            OMFeed feed = db.getObjectById(OMFeed.class, obj.feedId);
            OMAccount sender = db.getObjectById(OMAccount.class, obj.senderId);
            // Objects whose feed or sender row is missing, or whose feed has push turned off, are
            // skipped.
            if (feed == null || sender == null || !feed.isPushEnabled()) {
                continue;
            }

            String messageText = buildMessageText(sender, obj);
            notificationCount++;
            notifiedFeedIds.add(feed.id);
            // While every object comes from one feed its lines accumulate. The first object from a
            // second feed switches to count-only mode and drops the lines for good until a clear.
            // Example: two texts in feed A give two lines under A; a third from feed B gives "3
            // messages in 2 chats".
            if (notifiedFeedIds.size() == 1) {
                singleNotifiedFeed = feed;
                notificationMessages.add(messageText);
            } else {
                singleNotifiedFeed = null;
                notificationMessages.clear();
            }

            // posts a ticker notification and cancels it right away
            nh.notify(
                    1,
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.oml_ic_noti_small)
                            .setContentTitle((CharSequence) getString(R.string.new_message))
                            .setTicker(messageText)
                            .build());
            // Cancelled at once so only the ticker text flashes; id 1 keeps it apart from the
            // summary's id 0.
            nh.cancel(1);
        }

        // While a specific feed is observed, other feeds still get tickers and counts but no
        // lasting summary.
        if (observedFeedId == OBSERVING_NONE || observedFeedId == OBSERVING_ALL) {
            showNotification();
        }
    }

    /**
     * Rebuilds the single summary notification from the static state, replacing any earlier one
     * under the same id.
     */
    private void showNotification() {
        NotificationManagerCompat nh = NotificationManagerCompat.from(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String contentTitle;
        String contentText;

        TaskStackBuilder intentStack = TaskStackBuilder.create(this);
        Bitmap largeIcon = null;
        Intent returnIntent;
        // Single-feed mode opens that feed's chat with ChatActivity's parent stack behind it;
        // count mode just launches the app.
        if (singleNotifiedFeed != null) {
            contentTitle = singleNotifiedFeed.name;
            returnIntent = new Intent(Intent.ACTION_VIEW);
            returnIntent.setPackage(getPackageName());
            returnIntent.setDataAndType(OmletModel.Feeds.uriForFeed(this, singleNotifiedFeed.id),
                    "vnd.android.cursor.item/vnd.obverix.omlib.feed");
            intentStack.addParentStack(ChatActivity.class);
            intentStack.addNextIntent(returnIntent);
            if (singleNotifiedFeed.thumbnailHash != null) {
                try {
                    // Any read failure leaves largeIcon null, which the scaling step and the
                    // builder both accept.
                    Uri icon = OmletModel.Blobs.uriForBlob(this, singleNotifiedFeed.thumbnailHash, 2);
                    InputStream in = getContentResolver().openInputStream(icon);
                    try {
                        largeIcon = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    // the notification is shown without a large icon
                }
            }
            // One message is shown as plain text; more become inbox-style lines under a count
            // summary.
            if (notificationMessages.size() == 1) {
                contentText = notificationMessages.get(0);
            } else {
                contentText = getString(R.string.n_new_messages, notificationMessages.size());
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setBigContentTitle(contentTitle);
                style.setSummaryText(contentText);
                for (String msg : notificationMessages) {
                    style.addLine(msg);
                }
                builder.setStyle(style);
            }
        } else {
            contentTitle = getString(R.string.new_messages);
            contentText = getString(R.string.n_messages_in_m_chats, notificationCount,
                    notifiedFeedIds.size());
            returnIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intentStack.addNextIntent(returnIntent);
        }
        // Scaled to the platform's large-icon size, which needs Honeycomb or later.
        if (largeIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Resources res = getResources();
            largeIcon = Bitmap.createScaledBitmap(largeIcon,
                    res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                    false);
        }
        // Fixed id, so each call replaces the previous summary rather than adding one.
        final int NOTIFICATION_ID = 0;
        PendingIntent contentIntent =
                intentStack.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismiss = new Intent("obverix.omlib.intent.action.DISMISS_NOTIFICATIONS");
        dismiss.setClass(this, OmlibNotificationService.class);
        // Swiping the notification away sends DISMISS_NOTIFICATIONS to this service, clearing the
        // counters.
        PendingIntent deleteIntent = PendingIntent.getService(this, 0, dismiss, 0);

        builder
                .setSmallIcon(R.drawable.oml_ic_noti_small)
                .setLargeIcon(largeIcon)
                .setContentTitle((CharSequence) contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setCategory("msg")
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setColor(getResources().getColor(R.color.oml_accent_blue));

        long now = System.currentTimeMillis();
        // Sound plays at most once every 120000 ms (two minutes); a push 90 seconds after a
        // sounded one posts silently and keeps the old time.
        if (now - lastRingtoneTime > 120000) {
            lastRingtoneTime = now;
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        nh.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Text objects show the sender and body, pictures a fixed phrase, and every other type a
     * generic phrase.
     */
    private String buildMessageText(OMAccount sender, OMObject obj) {
        String objName = sender.name;
        if ("text".equals(obj.type)) {
            String text = obj.text;
            return getString(R.string.sent_text, objName, text);
        } else if ("picture".equals(obj.type)) {
            return getString(R.string.sent_a_picture, objName);
        } else {
            return getString(R.string.sent_a_message, objName);
        }
    }

    /**
     * The service cannot be bound; it is only started with intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
}
