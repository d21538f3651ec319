/*
 * Shows overlay toasts in a window added through the WindowManager: previews of incoming chat
 * messages, status snackbars described by a Bundle, and a prompt offering to turn off
 * notifications for a busy feed. An OBJECT_PUSHED broadcast is filtered by package, per-feed
 * preference, last-notified timestamp and the feed currently open, then showIncomingMessage is
 * posted on the handler, or delayed by a content observer until the sender's account has a name.
 * All three toast kinds share one wrapper layout, the shown flag, the mode field and the pending
 * dismiss callback. showToast slides the wrapper in with a spring, hideRunnable fades it out, and
 * the dismiss callback then resets the layout and removes the wrapper from the window. onDestroy
 * must be called to unregister the receiver and any observer.
 */
package obverix.chatsettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.asynctasks.OpenPostTask;
import obverix.imaging.Logger;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObjectWithSender;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.util.Utils;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;

import omlet.game.sdk.R;

public class NotificationViewHandler extends Overlay {

    private static final String TAG = "NotificationViewHandler";
    /**
     * Default shared preferences holding the "firstnotification" and "notifenabled" flags per feed
     * id and the "last_notified" timestamp; TurnOffClickListener also writes to it.
     */
    SharedPreferences prefs;
    /**
     * Which layout currently sits in the wrapper; while it is SETTINGS, incoming messages are
     * ignored until the prompt's dismiss callback sets it back to INCOMING_MESSAGE.
     */
    private ToastMode mode;
    /**
     * Supplies the id of the feed currently open; messages from that feed are never toasted.
     */
    private FeedIdProvider feedIdProvider;

    public interface FeedIdProvider {
        long getFeedId();
    }

    /**
     * Clearing the listener before cancel keeps a fade-out still in progress from running its end
     * handler, which would hide the wrapper and fire the old callback. The wrapper is then placed
     * one own height above its slot, and the spring is driven from that offset to 0.
     */
    protected void showToast(int duration, ToastDismissCallback callback) {
            wrapper.animate().setListener(null).cancel();
            wrapper.setAlpha(1.0f);
            wrapper.setTranslationY(-wrapper.getHeight());
            wrapper.setVisibility(View.VISIBLE);
            spring.setCurrentValue(-wrapper.getHeight());
            spring.setEndValue(0.0);

            // A hide scheduled by an earlier toast must not cut this one short.
            handler.removeCallbacks(hideRunnable);

            // Any previous callback is replaced without being run.
            this.pendingCallback = callback;

            // A duration of zero or less schedules no hide; showSettings passes -1 so its prompt
            // stays until hideImmediately is called.
            if (duration > 0) {
                handler.postDelayed(hideRunnable, duration);
            }
    }

    @Override
    public void show2() {

    }

    @Override
    public void hide() {

    }

    /**
     * Used by the settings prompt's buttons: cancels the scheduled hide and runs it at once.
     */
    protected void hideImmediately() {
        handler.removeCallbacks(hideRunnable);
        hideRunnable.run();
    }

    /**
     * With a pending callback it uses fadeOut2 so the callback runs after the fade; otherwise it
     * falls back to the base fadeOut.
     */
    protected final Runnable hideRunnable = new Runnable() {
        public void run() {
            if (pendingCallback != null) {
                fadeOut2(wrapper);
            } else {
                fadeOut(wrapper);
            }
        }
    };
    /**
     * Full-width, content-height window pinned to the top-left corner; FLAG_NOT_FOCUSABLE keeps
     * the overlay from taking key focus.
     */
    protected final WindowManager.LayoutParams windowParams;
    protected void showCentered(View v) {
        updateView(v, centeredParams);
    }
    /**
     * The wrapper holds one child at a time, so swapping the child switches between the incoming,
     * status and settings layouts.
     */
    protected void updateView(View v, RelativeLayout.LayoutParams params) {
        wrapper.removeAllViews();
        wrapper.addView(v, params);
    }

    // Fades the view out, then hands the pending dismiss callback over exactly once
    private void fadeOut2(final View view) {
        // Nothing happens unless the view is visible, so an already hidden wrapper never triggers
        // the callback. The field is cleared before onDismiss runs, so a callback that starts
        // another toast (as the burst callback does via showSettings) keeps the new callback it
        // sets.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                    if (pendingCallback != null) {
                        ToastDismissCallback callback = pendingCallback;
                        pendingCallback = null;
                        callback.onDismiss();
                    }
                }
            });
        }
    }
    /**
     * Set by showToast and consumed at most once by fadeOut2.
     */
    private ToastDismissCallback pendingCallback;

    private RelativeLayout wrapper;
    private View incomingView;
    private LinearLayout statusView;
    private TextView statusText;
    private ImageView statusImage;
    private RelativeLayout.LayoutParams incomingParams;
    private final RelativeLayout.LayoutParams centeredParams;
    /**
     * Whether the wrapper is currently added to the window; guards addView and is cleared before
     * each removeView.
     */
    private boolean shown;
    private TextView senderNameView;
    private TextView feedNameView;
    private TextView sentTextView;
    private ObjectPushedReceiver receiver;
    private Spring spring;
    /**
     * Per feed id, the arrival times in milliseconds of at most the two latest counted messages,
     * used to spot bursts.
     */
    private LongSparseArray<List<Long>> notificationTimes;

    /**
     * Registers the broadcast receiver right away, so onDestroy is the paired teardown. The
     * wrapper starts holding the incoming layout but is not added to the window until the first
     * toast.
     */
    public NotificationViewHandler(WindowManager windowManager,
                                   Context context,
                                   SpringSystem settings,
                                   OverlayHost host,
                                   int type,
                                   int flags,
                                   FeedIdProvider feedIdProvider) {
        super(windowManager, context, settings, host, type, flags);
        this.feedIdProvider = feedIdProvider;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        notificationTimes = new LongSparseArray<>();

        spring = settings.createSpring();
        // Rebound tension 200 and friction 15 set how fast and how springy the slide-in is.
        final SpringConfig config = new SpringConfig(200.0, 15.0);
        spring.setSpringConfig(config);

        // Each spring update moves the wrapper vertically to the spring's current value.
        spring.addListener(new EmptyFeedListener() {
            @Override
            public void onSpringUpdate(final Spring event) {
                wrapper.setTranslationY((float) event.getCurrentValue());
            }
        });

        // Setup layout params
        centeredParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centeredParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Layouts to be inflated
        wrapper = (RelativeLayout)inflater.inflate(R.layout.omo_chat_widget_toast_wrapper, null);

        receiver = new ObjectPushedReceiver();
        // Only this action is received; onReceive also checks the intent's package.
        IntentFilter objectPushedFilter = new IntentFilter("obverix.omlib.action.OBJECT_PUSHED");
        this.context.registerReceiver(receiver, objectPushedFilter);

        // SNACKBAR LAYOUT
        statusView = (LinearLayout) inflater.inflate(R.layout.omo_snackbar_status_layout, null);
        statusText = (TextView) statusView.findViewById(R.id.error_text);
        statusImage = (ImageView) statusView.findViewById(R.id.toast_image);

        // Incoming message layout
        incomingView = inflater.inflate(R.layout.omo_chat_received_toast, null);
        // The incoming message card is fixed at 370dp wide and centred in the wrapper.
        incomingParams = new RelativeLayout.LayoutParams(Utils.dpToPx(370, this.context), RelativeLayout.LayoutParams.WRAP_CONTENT);
        incomingParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        senderNameView = (TextView)incomingView.findViewById(R.id.sender_name);
        feedNameView = (TextView)incomingView.findViewById(R.id.feed_name);
        sentTextView = (TextView)incomingView.findViewById(R.id.sent_text);

        mode = ToastMode.INCOMING_MESSAGE;
        updateView(incomingView, incomingParams);
    }

    public interface ToastDismissCallback {
        void onDismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationTimes.clear();
        context.unregisterReceiver(receiver);
        receiver.clearObserver();
    }

    /**
     * The bundle carries resource ids for the text and image plus a duration in milliseconds; a
     * missing key reads as 0, and a duration of 0 schedules no hide. The dismiss callback puts the
     * incoming layout back and removes the wrapper.
     */
    public void showStatus(Bundle args) {
        if (!shown) {
            shown = true;
            addView(wrapper, windowParams);
        }
        int text = args.getInt("status_text");
        int image = args.getInt("status_image");
        int duration = args.getInt("duration");

        // The layout is swapped only on a mode change, so repeated status calls just update
        // statusView.
        if (mode != ToastMode.STATUS) {
            mode = ToastMode.STATUS;
            showCentered(statusView);
        }
        statusImage.setImageResource(image);
        statusText.setText(text);
        showToast(duration, new ToastDismissCallback() {
            @Override
            public void onDismiss() {
                mode = ToastMode.INCOMING_MESSAGE;
                showCentered(incomingView);
                // shown is cleared before removeView so it is reset even when removeView throws.
                try {
                    shown = false;
                    windowManager.removeView(wrapper);
                } catch (Exception e){
                    // whatever, view wasn't in window manager
                }
            }
        });

    }
    /**
     * Shows the message in a "toast" notification.
     * If more than 2 messages of a feed arrive within 5 seconds, the settings toast follows it.
     **/
    private void showIncomingMessage(final OMObjectWithSender message) {
        // Returns before the wrapper is added, so nothing is shown.
        if (message.feedId == null) {
            Logger.warn(TAG, "Account hasn't been loaded or object doesn't have a feed, there is most likely a deep bug");
            return;
        }

        if (!shown) {
            shown = true;
            addView(wrapper, windowParams);
        }

        // A settings prompt already on screen takes precedence over any new message.
        if (mode == ToastMode.SETTINGS) return;
        if (mode != ToastMode.INCOMING_MESSAGE){
            mode = ToastMode.INCOMING_MESSAGE;
            showCentered(incomingView);
        }

        // Transparent while showing a message; the dismiss callbacks restore
        // oml_overlay_toast_background.
        wrapper.setBackgroundResource(android.R.color.transparent);

        final OMFeed feed = OMSQLiteHelper.getInstance(context).getObjectById(OMFeed.class, message.feedId);
        final String key = "firstnotification" + message.feedId;
        // True once the settings prompt has been triggered for this feed (set in the burst
        // callback below), after which arrivals are no longer counted.
        boolean firstNotify = prefs.getBoolean(key, false);
        boolean tooManyNotifications = false;
        // Once the settings toast has been shown for this feed, notifications are no longer counted
        if (!firstNotify) {
            List times = notificationTimes.get(feed.id);
            long now = System.currentTimeMillis();
            if (times == null) {
                times = new ArrayList();
            }
            times.add(now);
            // A third arrival within 5 s flags a burst: arrivals at 0, 1000 and 3000 ms give 3000
            // - 0 = 3000 < 5000, so it is true, and the oldest is dropped leaving [1000, 3000].
            // Arrivals at 0, 1000 and 6000 ms give 6000, so it stays false.
            if (times.size() > 2) {
                long lastDelta = now - (Long) times.get(0);
                tooManyNotifications = lastDelta < 5000L;
                times.remove(0);
            }
            notificationTimes.put(feed.id, times);
        }
        // Public chats open ChatScreen with feed id -1; other feeds pass the message's own feed
        // id.
        incomingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle arg = new Bundle();
                if (Utils.isPublicChat(feed)) {
                    arg.putLong("FEED_ID_KEY", -1);
                } else {
                    arg.putLong("FEED_ID_KEY", message.feedId);
                }
                navigateWithArgs(Screen.ChatScreen, arg);
            }
        });
        feedNameView.setText(OmletFeedApi.FeedKind.Public.equals(feed.kind) ? context.getString(R.string.public_chat) :
                TextUtils.isEmpty(feed.name) ? "Unknown" : feed.name);

        senderNameView.setText(TextUtils.isEmpty(message.senderName) ? "Unknown" : message.senderName);
        // The preview text follows the message type; rdl and app objects with a web callback are
        // classed by their URI as video, screenshot or link. Other types return before showToast.
        if (message.type.equals("text")) {
            sentTextView.setText(message.text);
        } else if (message.type.equals("sticker")) {
            sentTextView.setText(R.string.omp_sent_a_sticker);
        } else if (message.type.equals("audio")) {
            sentTextView.setText(R.string.omp_sent_voice_note);
        } else if (message.webCallback != null && (message.type.equals("rdl") || message.type.equals("app"))) {
            Uri uri = Uri.parse(message.webCallback);
            if (OpenPostTask.isVideoUri(uri)) {
                sentTextView.setText(R.string.omp_sent_video);
            } else if (OpenPostTask.isPhotoUri(uri)) {
                sentTextView.setText(R.string.omp_sent_screenshot);
            } else {
                sentTextView.setText(R.string.omp_sent_url);
            }
        } else {
            return; // unknown type
        }

        ToastDismissCallback callback;
        // After a burst, the toast's dismissal marks the feed so it is not counted again, then
        // shows the settings prompt in the same wrapper, which stays in the window.
        if (tooManyNotifications && !firstNotify) {
            callback = new ToastDismissCallback() {
                @Override
                public void onDismiss() {
                    prefs.edit().putBoolean(key, true).apply();
                    showSettings(feed);
                }
            };
        } else {
            callback = new ToastDismissCallback() {
                @Override
                public void onDismiss() {
                    wrapper.setBackgroundResource(R.color.oml_overlay_toast_background);
                    try {
                        shown = false;
                        windowManager.removeView(wrapper);
                    } catch (Exception e) {
                        // Just in case
                        // whatever, view wasn't in window manager
                    }
                }
            };
        }

        // Message toasts hide after 4000 ms.
        showToast(4000, callback);
    }

    /**
     * Builds a fresh prompt each time. Its text width is capped at the screen width minus 177dp.
     * Cancel just hides it; turn off hides it and asks for confirmation. Its dismiss callback
     * restores the incoming layout and background and removes the wrapper.
     */
    private void showSettings(final OMFeed feed) {
        View settingsView = inflater.inflate(R.layout.omo_toast_settings_layout, null);
        TextView turnOffMessage = (TextView)settingsView.findViewById(R.id.chat_notifications_for);
        turnOffMessage.setText(context.getResources().getString(R.string.omp_turn_off_notifications_for,
                OmletFeedApi.FeedKind.Public.equals(feed.kind) ? context.getString(R.string.public_chat) : feed.name));
        turnOffMessage.setMaxWidth(metrics.widthPixels - Utils.dpToPx(177, context));
        settingsView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediately();
            }
        });

        settingsView.findViewById(R.id.turn_off).setOnClickListener(new TurnOffClickListener(this, feed));
        mode = ToastMode.SETTINGS;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        updateView(settingsView, params);
        showToast(-1, new ToastDismissCallback() {
            @Override
            public void onDismiss() {
                mode = ToastMode.INCOMING_MESSAGE;
                updateView(incomingView, incomingParams);
                wrapper.setBackgroundResource(R.color.oml_overlay_toast_background);
                try {
                    shown = false;
                    windowManager.removeView(wrapper);
                } catch (Exception e) {
                    // whatever, view wasn't in window manager
                }
            }
        });
    }

    enum ToastMode {
        STATUS,
        SETTINGS,
        INCOMING_MESSAGE

    }

    /**
     * lastNotified starts from the persisted "last_notified" value, or -1 if none, so objects
     * already toasted before a restart are not shown again.
     */
    class ObjectPushedReceiver extends BroadcastReceiver {
        private long lastNotified;
        private OMSQLiteHelper db;
        SenderAccountObserver observer;

        public ObjectPushedReceiver() {
            lastNotified = prefs.getLong("last_notified", -1);
            db = OMSQLiteHelper.getInstance(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose intent names no package, or another package, are dropped.
            if (!NotificationViewHandler.this.context.getPackageName().equals(intent.getPackage())) return;

            long[] oids = intent.getLongArrayExtra("obverix.omlib.extra.OBJECT_ID_ARRAY");
            String[] oids_type = intent.getStringArrayExtra("obverix.omlib.extra.OBJECT_TYPE_ARRAY");
            if (oids == null || oids_type == null) return;

            // Only the first message-like object in the batch is considered; -1 means none was
            // found and the rest of the batch is ignored.
            long theOne = -1;
            for (int i = 0; i < oids_type.length; i++) {
                String type = oids_type[i];
                if ("text".equals(type) || "sticker".equals(type) || "audio".equals(type) || "app".equals(type) || "rdl".equals(type)) {
                    theOne = oids[i];
                    break;
                }
            }
            if (theOne == -1) return;

            final OMObjectWithSender message = db.getObjectById(OMObjectWithSender.class, theOne);
            if (message == null || message.feedId == null)
                return; // feed was deleted or we just don't know
            if (!prefs.getBoolean("notifenabled" + message.feedId, true))
                return; // notifications disabled
            // Objects at or below the last notified server timestamp are skipped: with
            // lastNotified 500, a message stamped 500 is dropped. The new value is stored before
            // the same-feed check, so a message in the open feed still advances it.
            if (lastNotified >= message.serverTimestamp)
                return; // already notified

            lastNotified = message.serverTimestamp;
            prefs.edit().putLong("last_notified", lastNotified).apply();
            if (message.feedId == feedIdProvider.getFeedId()) return; // same feed;

            // At most one observer waits at a time; a new message replaces one still waiting for
            // its sender's name.
            if (observer != null) {
                NotificationViewHandler.this.context.getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
            // Without a sender name, the toast waits until the sender's account row changes;
            // otherwise it is posted to the handler rather than shown from the receiver.
            if (message.senderName == null) {
                observer = new SenderAccountObserver(handler, message);
                NotificationViewHandler.this.context.getContentResolver().registerContentObserver(
                        OmletModel.Accounts.uriForAccount(NotificationViewHandler.this.context, message.senderId), false, observer);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showIncomingMessage(message);
                    }
                });
            }
        }

        /**
         * Called from onDestroy so a waiting observer does not outlive the handler.
         */
        public void clearObserver() {
            if (observer != null) {
                context.getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
        }

    }

    /**
     * One-shot observer: once the sender's account has a name, it unregisters itself, fills in the
     * name and shows the held message; callbacks arrive on the handler passed in.
     */
    class SenderAccountObserver extends ContentObserver {
        OMObjectWithSender pendingObject;

        public SenderAccountObserver(Handler handler, OMObjectWithSender obj) {
            super(handler);
            pendingObject = obj;
        }

        @Override
        public void onChange(boolean selfChange) {
            // This form carries no URI, so it returns without acting.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The account id is taken from the URI's last path segment via ContentUris.parseId.
            if (uri == null) return;

            OMAccount acct = OMSQLiteHelper.getInstance(context).getObjectById(OMAccount.class, ContentUris.parseId(uri));
            // Keeps waiting until the account row has a name.
            if (acct.name == null) return;
            context.getContentResolver().unregisterContentObserver(this);
            pendingObject.senderName = acct.name;
            showIncomingMessage(pendingObject);
        }
    }
}
