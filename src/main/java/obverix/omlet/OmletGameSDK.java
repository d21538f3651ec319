/*
 * Static entry points a game calls to drive per-activity overlay bars and in-game chat
 * controllers, which are kept in two maps keyed by the activity. onGameActivityResume builds a
 * fresh OverlayBarService and ChatInGameController for the activity and onGameActivityPause tears
 * them down, so each resume must be matched by a pause on the same instance. Broadcast methods
 * such as streamNoServers or setRecordingControlsEnabled fan out only to the bars registered at
 * that moment. Chat visibility and the last saved chat state live in static fields so they carry
 * over from one controller to the next. Most public methods first run the one-time auto-recording
 * setup and manifest check.
 */
package obverix.omlet;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cards.user.cardlib.CardLib;

import eldaro.Initializer;

import java.util.HashMap;
import java.util.Map;

import obverix.overlay.OverlayBarService;
import obverix.omlet.postactions.EmbeddedVideoViewFragment;
import obverix.imaging.OmlibUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlet.chatingame.ChatInGameController;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.service.OmlibContentProvider;
import obverix.omlib.service.util.ConfigHelper;

import omlet.game.sdk.R;

public final class OmletGameSDK {
    public static final String TAG = "OmletGameSDK";

    public static final String EXTRA_EMBEDDED_POST_ID = "extra_embedded_post_id";

    /**
     * Starts false; initAutoRecording sets it to true once if the glreclib.automatic config flag
     * is true and recording is supported, and later only setRecordingControlsEnabled changes it.
     */
    private static boolean recordingEnabled;

    /**
     * Both maps are filled by onGameActivityResume and emptied by onGameActivityPause; lookups use
     * the activity instance itself, so pause must get the same object that resume got.
     */
    private static Map<Context, OverlayBarService> overlayBars = new HashMap<Context, OverlayBarService>();
    private static Map<Context, ChatInGameController> chatOverlays = new HashMap<Context, ChatInGameController>();

    /**
     * Last chat state saved from a controller being hidden or destroyed; the next resumed
     * controller is given this value, and it starts as ChatInGameController.EMPTY_STATE.
     */
    public static Object sChatOverlayState = ChatInGameController.EMPTY_STATE;
    /**
     * Decides on resume whether the saved state goes through applyState (hidden) or restoreState
     * (shown).
     */
    public static boolean sChatHidden = true;

    /**
     * Account message held when dispatchChatMessage finds no controller; the next
     * onGameActivityResume opens it, unhides chat and clears it, and a newer message replaces an
     * unconsumed one.
     */
    private static String pendingChatMessage;

    private OmletGameSDK() {}

    private static boolean initialized = false;
    /**
     * The flag is set before the config is read, so a second call returns at once even if the
     * first call threw.
     */
    private static void initAutoRecording(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        // A null result, for an absent key, leaves recording off just like an explicit false.
        Boolean autoEnabled = ConfigHelper.getProvider(context).getBoolean("glreclib.automatic");
        if (autoEnabled != null && autoEnabled) {
            recordingEnabled = isRecordingSupported(context);
        }
    }

    private static boolean checked = false;
    /**
     * Runs once per process and only logs problems: every failure, including the
     * NameNotFoundException getProviderInfo throws for an undeclared component, is caught below
     * and never reaches the caller.
     */
    private static void checkManifest(Context context) {
        if (checked) {
            return;
        }

        checked = true;
        PackageManager mgr = context.getPackageManager();
        try {
            ProviderInfo provider = mgr.getProviderInfo(
                    new ComponentName(context, OmlibContentProvider.class),
                    PackageManager.GET_META_DATA);
            if (provider == null) {
                throw new Exception("Missing " + context.getPackageName() + ".omlib.provider");
            }
            // The content provider's authority must be exactly the package name plus
            // .omlib.provider, e.g. com.example.game.omlib.provider for package com.example.game.
            if (provider.authority == null || !provider.authority.equals(
                    context.getPackageName() + ".omlib.provider")) {
                throw new Exception("Wrong authority for " + OmlibContentProvider.class.getName()
                        + " should be " + context.getPackageName() + ".omlib.provider");
            }

            ProviderInfo initProvider = mgr.getProviderInfo(
                    new ComponentName(context, Initializer.class),
                    PackageManager.GET_META_DATA);
            if (initProvider == null) {
                throw new Exception("Missing " + context.getPackageName() + ".eldaro.initializer");
            }
            // The initializer only needs an authority starting with "p.", although the message
            // names p.eldaro.initializer.
            if (initProvider.authority == null || !initProvider.authority.startsWith(
                    context.getPackageName() + ".")) {
                throw new Exception("Wrong authority for " + Initializer.class.getName()
                        + " should be " + context.getPackageName() + ".eldaro.initializer");
            }
        } catch (Exception e) {
            Log.e(TAG, "Check your manifest configuration for the correct provider entries", e);
        }
    }

    /**
     * Enables/disables the recording controls of the overlay bars.
    * @param active the new enabled state for the recording controls
    * */
    public static void setRecordingControlsEnabled(Context context, boolean active) {
        initAutoRecording(context);
        checkManifest(context);

        // Turning controls on is refused with a toast when neither GL video nor GL screenshot
        // recording is available; turning them off always goes through.
        if (!isRecordingSupported(context) && active) {
            Toast.makeText(context, R.string.omp_omletGameSDK_recording_not_supported, Toast.LENGTH_LONG).show();
            return;
        }
        recordingEnabled = active;
        // onGameActivityResume calls this again with the stored flag, so a newly built bar picks
        // up the current state.
        for (OverlayBarService instance : overlayBars.values()) {
           instance.setBarVisible(context, active);
        }
    }

    /**
     * Tells the overlay bars that video can no longer be recorded
     * */
    public static void videoNoLongerRecordable() {
        // This and the stream notices below reach only bars that are registered now; nothing is
        // queued for a bar created later.
        for (OverlayBarService instance : overlayBars.values()) {
            instance.revertToScreenshot();
        }
    }

    public static void streamFailedAuth() {
        for (OverlayBarService instance : overlayBars.values()) {
            instance.showAuthRequiredMessage();
        }
    }

    public static void streamFailedBitrate() {
        for (OverlayBarService instance : overlayBars.values()) {
            instance.showBitrateDialog();
        }
    }

    public static void streamNoServers() {
        for (OverlayBarService instance : overlayBars.values()) {
            instance.showNoServersMessage();
        }
    }

    /**
     * Returns whether recording controls are enabled
     * @return are controls enabled?
     */
    public static boolean areRecordingControlsEnabled(Context context) {
        // Reads only the static flag and skips the one-time setup, so it reports false until some
        // other method has run initAutoRecording.
        return recordingEnabled;
    }

    public static boolean isRecordingSupported(Context context) {
        initAutoRecording(context);
        checkManifest(context);

        // Supported when either of the two Initializer availability flags is true.
        return Initializer.GL_VIDEO_RECORDING_AVAILABLE || Initializer.GL_SCREENSHOT_RECORDING_AVAILABLE;
    }

    /**
     * One shared listener is put on each resumed activity's decor view, and it forwards the
     * visibility flags to every registered bar and chat controller, not only to those of the
     * activity that fired.
     */
    private static final View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int panelsState) {
            for (OverlayBarService instance : overlayBars.values()) {
                instance.refreshSystemUi(panelsState);
            }
            for (ChatInGameController chat : chatOverlays.values()) {
                chat.setPanelMode(panelsState);
            }
        }
    };

    public static void onGameActivityPause(Activity context) {
        initAutoRecording(context);
        checkManifest(context);

        // A missing bar or controller means resume was never called for this activity; that is
        // logged and the rest of the teardown still runs.
        OverlayBarService bar = overlayBars.remove(context);
        context.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (bar == null) {
            Log.e("OverlayBarService", "Application logic error missing proper onResume callbacks for overlay SDK");
        } else {
            bar.onDestroy();
        }

        ChatInGameController controller = chatOverlays.remove(context);
        if (controller == null) {
            Log.e("OverlayBarService", "Application logic error missing proper onResume callbacks for chat SDK");
        } else {
            // The state is saved before destroy so the next resume can hand it to the new
            // controller.
            sChatOverlayState = controller.saveState();
            controller.destroy();
        }
    }

    public static void onGameActivityResume(Activity context) {
        initAutoRecording(context);
        checkManifest(context);

        // A leftover bar or controller means pause was skipped; it is torn down first so each
        // activity keeps at most one of each.
        OverlayBarService bar = overlayBars.remove(context);
        if (bar != null) {
            Log.e("OverlayBarService", "Application logic error missing proper onPause callbacks for overlay SDK");
            bar.onDestroy();
        }

        Context appContext = context.getApplicationContext();

        // The bar gets both the application context and the activity itself.
        bar = new OverlayBarService(appContext, context, false);
        overlayBars.put(context, bar);
        bar.initialize();

        // Reapplies the stored flag so the new bar shows or hides its recording controls to match.
        setRecordingControlsEnabled(context, recordingEnabled);

        ChatInGameController controller = chatOverlays.remove(context);
        if (controller != null) {
            Log.e("OverlayBarService", "Application logic error missing proper onPause callbacks for chat SDK");
            sChatOverlayState = controller.saveState();
            controller.destroy();
        }

        controller = new ChatInGameController(context, 2);
        chatOverlays.put(context, controller);

        // When AUTO_CARD is set and CardLib returns a pending user id, that id is treated as an
        // OmletId identity and its profile is shown through showProfile.
        if (Initializer.AUTO_CARD) {
            String cardUserId = CardLib.takePendingUserId(context);
            if (cardUserId != null) {
                RawIdentity id = RawIdentity.create(cardUserId, RawIdentity.IdentityType.OmletId);
                showProfile(context, id);
            }
        }

        // Precedence: a pending account message wins and unhides chat; otherwise hidden chat gets
        // the saved state through applyState and shown chat gets it through restoreState.
        if (pendingChatMessage != null) {
            sChatHidden = false;
            controller.openAccountScreen(pendingChatMessage);
            pendingChatMessage = null;
        } else if (sChatHidden) {
           controller.applyState(sChatOverlayState);
        } else {
            controller.restoreState(sChatOverlayState);
        }

        // The listener is attached only after the controller exists, so the first callback can
        // reach it.
        context.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);
    }

    public static void showProfile(final Context context, final RawIdentity identity) {
        initAutoRecording(context);
        checkManifest(context);

        // Longdan identities already carry the account and go straight to chat; other types are
        // resolved by a profile lookup inside apiManager.run, and every outcome is posted to the
        // main thread for the toast or chat update.
        if (identity.type == RawIdentity.IdentityType.Longdan) {
            dispatchChatMessage(identity.value);
            return;
        }
        final OmlibApiManager apiManager = OmlibApiManager.getInstance(context);
        apiManager.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                try {
                    final LongdanMessages.IdentityProfile profile = apiManager.getLdClient().Identity.lookupProfileForIdentity(identity);
                    OmlibUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A profile without an account counts as an unknown user.
                            if (profile != null && profile.account != null) {
                                dispatchChatMessage(profile.account);
                            } else {
                                Toast.makeText(context.getApplicationContext(), R.string.omp_no_such_user, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) { // the lookup throws NetworkException sneakily
                    OmlibUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context.getApplicationContext(), R.string.omp_check_network, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public static void launchGameContentActivity(Context context) {
        initAutoRecording(context);
        checkManifest(context);

        Intent intent = new Intent(context, OmplayActivity.class);
        // NEW_TASK lets this start from any Context, not only an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the account screen on every registered controller and unhides chat; with none
     * registered, as between pause and resume, the message waits in pendingChatMessage for the
     * next resume.
     */
    private static void dispatchChatMessage(String msg) {
        boolean dispatched = false;
        for (ChatInGameController controller : chatOverlays.values()) {
                sChatHidden = false;
                controller.openAccountScreen(msg);
                dispatched = true;
            }

        if (dispatched) {
            return;
        }

        OmletGameSDK.pendingChatMessage = msg;
    }

    public static void showMainChat(Context context) {
        initAutoRecording(context);
        checkManifest(context);

        sChatHidden = false;

        for (ChatInGameController controller : chatOverlays.values()) {
                // Passes null instead of the saved chat state.
                controller.restoreState(null);
            }
    }

    public static void setGameChatOverlayEnabled(Context context, boolean active) {
        initAutoRecording(context);
        checkManifest(context);

        // Enabling restores the saved state only on controllers not already in overlay; disabling
        // saves each controller's state and reapplies it with applyState, so with several
        // controllers the last one saved ends up in sChatOverlayState.
        if (active) {
            for (ChatInGameController controller : chatOverlays.values()) {
                if (!controller.isInOverlay()) {
                    controller.restoreState(sChatOverlayState);
                }
            }
            sChatHidden = false;
        } else {
            for (ChatInGameController controller : chatOverlays.values()) {
                sChatOverlayState = controller.saveState();
                controller.applyState(sChatOverlayState);
            }
            sChatHidden = true;
        }
    }

    public static Fragment createEmbeddedVideoViewFragment(Activity context) {
        initAutoRecording(context);
        checkManifest(context);

        // The fragment is created with no arguments.
        return new EmbeddedVideoViewFragment();
    }
}
