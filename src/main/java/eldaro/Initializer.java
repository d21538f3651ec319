/*
 * Sets up game recording and gamer-card support when the app's content provider is created, and
 * exposes static switches that other code calls to control native GL recording. onCreate reads
 * config flags, loads the glshim library and records which recording modes work. It may also hook
 * the activity lifecycle so that resumed and paused activities are reported to OmletGameSDK. With
 * the auto-card flag on, it registers a durable job type and keeps a content observer on the
 * signed-in account's row, so an account connection or a profile edit schedules a job that copies
 * the Omlet id, name and picture into CardLib. The static context and flags are shared by all
 * these pieces and are set by onCreate before the helpers or jobs rely on them.
 */
package eldaro;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import cards.user.cardlib.CardLib;

import java.io.File;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.LongdanMessages;
import obverix.omlet.OmletGameSDK;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.LongdanDurableJobProcessor;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.service.util.ConfigHelper;

public class Initializer extends ContentProvider {
	/**
	 * Set in onCreate and read by the static job handler and the inner classes, which have no
	 * context of their own; it is null until the provider is created.
	 */
	public static Context mContext = null;
    /**
     * Set from isDeviceSupported after glshim loads, or by setRecordingAvailable; each static
     * recording wrapper below checks it first and does nothing, or returns false, while it is
     * false.
     */
    public static boolean GL_VIDEO_RECORDING_AVAILABLE = false;
    /**
     * Set right after glshim loads and before the context goes to native code, so it stays true
     * even if a later step throws.
     */
    public static boolean GL_SCREENSHOT_RECORDING_AVAILABLE = false;
    public static EncoderTap ENCODER_TAP = null;
    /**
     * Set only by enableAutoCard, when the "glreclib.automatic.card" config flag is on.
     */
    public static boolean AUTO_CARD = false;

    /**
     * Created in enableAutoCard and used by the inner listener, runnable and observer, so it stays
     * null while auto-card is off.
     */
    private OmlibApiManager omlibApiManager;
    /**
     * The single observer on the current account's row; it is unregistered before being replaced
     * or cleared, so at most one is registered at a time.
     */
    private ContentObserver profileObserver;

    @Override
	public boolean onCreate() {
		mContext = getContext();
		// getBoolean returns a Boolean that may be null, and null counts as off; auto-card setup
		// runs before the library load, so it happens even where glshim is unavailable.
		Boolean enabledCard = ConfigHelper.getProvider(mContext).getBoolean("glreclib.automatic.card");
		if (enabledCard != null && enabledCard) {
			enableAutoCard();
		}
        try {
            // Recording needs API 14 or higher; on older devices both flags stay false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The library must load before nSetContext or any other native method is called,
                // or those calls throw UnsatisfiedLinkError.
                System.loadLibrary("glshim");
                GL_SCREENSHOT_RECORDING_AVAILABLE = true;
                nSetContext(mContext);
                GL_VIDEO_RECORDING_AVAILABLE = isDeviceSupported();
                // The screenshot flag was set just above, so this test passes whenever it is
                // reached, and registration then depends only on the "glreclib.automatic" flag.
                if(GL_VIDEO_RECORDING_AVAILABLE || GL_SCREENSHOT_RECORDING_AVAILABLE) {
                	Boolean automatic = ConfigHelper.getProvider(mContext).getBoolean("glreclib.automatic");
                	if (automatic != null && automatic) {
                		registerLifecycleCallbacks();
                	}
                }
            }
        }
        catch (Throwable t) {
        	// Any Throwable, such as a failed library load, is swallowed so the provider still
        	// reports success; flags keep whatever values were set before the failure.
        	return true;
        }
        return true;
    }
	
	/**
	 * Example: a Samsung model containing "n7100" on API 18 is supported only when the fingerprint
	 * is present and lacks "EMI6"; the model "ALE-L02", in any letter case, is unsupported; every
	 * other device is supported.
	 */
	private boolean isDeviceSupported() {
		if (Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.MODEL.toLowerCase().contains("n7100") &&  Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (Build.FINGERPRINT == null)
				return false;
			if (Build.FINGERPRINT.contains("EMI6"))
				return false;
	        return true;
		}
		if (Build.MODEL.equalsIgnoreCase("ALE-L02"))
			return false;
		return true;
	}

	/**
	 * The provider serves no data: query, getType and insert return null, and delete and update
	 * return zero; its work happens in onCreate.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Hands the context to native code; onCreate calls it once, after glshim loads.
	 */
	private static native void nSetContext(Context ctx);
	
	/**
	 * Returns false without calling native code while the video flag is false.
	 */
	public static boolean isRecording() {
		if(GL_VIDEO_RECORDING_AVAILABLE) {
			return nIsRecording();
		}
		return false;
	}
	
	/**
	 * Like the bitrate and audio wrappers below, this does nothing while the video flag is false.
	 */
	public static void pauseRecording() {
		if(GL_VIDEO_RECORDING_AVAILABLE) {
			nPauseRecording();
		}
	}
	
	public static void resumeRecording() {
		if(GL_VIDEO_RECORDING_AVAILABLE) {
			nResumeRecording();
		}
	}
	
	public static native boolean nIsRecording();
	
	public static native void nPauseRecording();
	
	public static native void nResumeRecording();

    public static void setBitrateLimit(int bitrate) {
        if (GL_VIDEO_RECORDING_AVAILABLE) {
            nSetBitrateLimit(bitrate);
        }
    }

    private static native void nSetBitrateLimit(int bitrate);
	
	public static void setAudioEnabled(boolean enabled) {
		if(GL_VIDEO_RECORDING_AVAILABLE) {
			nSetAudioEnabled(enabled);
		}
	}
	
	public static native void nSetAudioEnabled(boolean enabled);

    /**
     * The notice is posted to the main looper only when video becomes unavailable, and runs after
     * this method returns.
     */
    public static void setRecordingAvailable(boolean recordable) {
        // Setting the flag true only re-enables the wrappers; it neither loads the library nor
        // reruns the device check.
        GL_VIDEO_RECORDING_AVAILABLE = recordable;
        if (!recordable) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OmletGameSDK.videoNoLongerRecordable();
            }
        });
    }

    /**
     * Registered on the Application, so lifecycle events from each of the app's activities reach
     * Callbacks.
     */
    private void registerLifecycleCallbacks() {
        ((Application) mContext.getApplicationContext())
        .registerActivityLifecycleCallbacks(new Callbacks());
    }

    /**
     * The job type is registered first, so jobs of that type scheduled later have a handler. The
     * initial runnable covers an account already signed in, and the listener covers later
     * sign-ins.
     */
    private void enableAutoCard() {
        AUTO_CARD = true;
        LongdanDurableJobProcessor.DurableJobHandlers.register(UpdateGamerCardJobHandler.TYPE, new UpdateGamerCardJobHandler());
        omlibApiManager = OmlibApiManager.getInstance(mContext);
        omlibApiManager.auth().addOnAccountConnectedListener(new UpdateGamerCardListener());
        omlibApiManager.run(new RegisterProfileListenerRunnable());
    }

    /**
     * Only resume and pause are acted on; the other lifecycle events are ignored.
     */
    static class Callbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Activities whose class name starts with obverix.omlet, cards.user.cardlib or
            // obverix.omlib, such as obverix.omlib.Foo, get recording controls and chat overlay
            // turned off; any other activity gets both turned on; the resume notice is sent in
            // both cases.
            if (activity.getClass().getName().startsWith("obverix.omlet") || activity.getClass().getName().startsWith("cards.user.cardlib") || activity.getClass().getName().startsWith("obverix.omlib")) {
                OmletGameSDK.setRecordingControlsEnabled(activity, false);
                OmletGameSDK.setGameChatOverlayEnabled(activity, false);
            } else {
                OmletGameSDK.setRecordingControlsEnabled(activity, true);
                OmletGameSDK.setGameChatOverlayEnabled(activity, true);
            }
            OmletGameSDK.onGameActivityResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            OmletGameSDK.onGameActivityPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * On each account connection, points the profile observer at the new account and schedules one
     * card update right away.
     */
    private class UpdateGamerCardListener implements OnAccountConnectedListener {

        @Override
        public void onAccountConnected(String account) {
            omlibApiManager.run(new RegisterProfileListenerRunnable());
            omlibApiManager.getLdClient().getDurableJobProcessor().scheduleJob(new UpdateGamerCardJobHandler());
        }
    }

    /**
     * Keeps profileObserver pointed at the current account's row in the Accounts table.
     */
    private class RegisterProfileListenerRunnable implements OmlibApiManager.ApiRunnable {
        @Override
        public void run(OmletApi api) {
            ContentResolver contentResolver = mContext.getContentResolver();
            String account = api.auth().getAccount();
            // With no signed-in account, any existing observer is dropped.
            if (account == null) {
                if (profileObserver != null) {
                    contentResolver.unregisterContentObserver(profileObserver);
                }
                profileObserver = null;
                return;
            }
            // Looks up the local row id for the account, because that id is needed to build the
            // row's observer URI.
            Cursor cursor = contentResolver.query(OmletModel.Accounts.getUri(mContext), new String[]{BaseColumns._ID}, "account=?", new String[]{account}, null);
            try {
                if (cursor.moveToFirst()) {
                    long accountId = cursor.getLong(0);
                    // The old observer is unregistered first; otherwise it would keep firing for a
                    // row that is no longer tracked.
                    if (profileObserver != null) {
                        contentResolver.unregisterContentObserver(profileObserver);
                    }

                    profileObserver = new ProfileChangeObserver(accountId);
                    // With notifyForDescendants false, only changes to this exact URI trigger the
                    // observer.
                    contentResolver.registerContentObserver(OmletModel.Accounts.uriForAccount(mContext, accountId), false, profileObserver);
                } else {
                    if (profileObserver != null) {
                        contentResolver.unregisterContentObserver(profileObserver);
                    }
                    profileObserver = null;
                }
            } finally {
                // Closes the cursor on both branches.
                cursor.close();
            }
        }
    }

    /**
     * Watches one account row, and each change schedules a gamer-card update job.
     */
    private class ProfileChangeObserver extends ContentObserver {
        private final long accountId;

        public ProfileChangeObserver(long accountId) {
            // The main-looper handler makes onChange run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.accountId = accountId;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * The platform calls the two-argument overload from API 16; this one serves earlier
         * levels.
         */
        @Override
        public void onChange(boolean selfChange) {
            omlibApiManager.getLdClient().getDurableJobProcessor().scheduleJob(new UpdateGamerCardJobHandler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            omlibApiManager.getLdClient().getDurableJobProcessor().scheduleJob(new UpdateGamerCardJobHandler());
        }
    }

    /**
     * Durable job that copies the signed-in user's profile into CardLib.
     */
    public static class UpdateGamerCardJobHandler implements DurableJobHandler<Object> {
        public final static String TYPE = "GAMER_CARD_UPDATE";

        @Override
        public long getSlice() {
            return 47896037011562531L;
        }

        @Override
        public String getJobType() {
            return TYPE;
        }

        @Override
        public boolean onReconstitutedRequest() {
            return false;
        }

        @Override
        public void requestAboutToBeScheduled(LongdanClient ldClient, OMSQLiteHelper db, PostCommit postCommit) {

        }

        @Override
        public Object perform(final LongdanClient ldClient) throws LongdanException {
            String account = ldClient.Auth.getAccount();
            final LongdanMessages.Profile profile = ldClient.Identity.lookupProfileForAccount(account);
            String myOmletId = ldClient.Identity.getMyOmletId();
            // Nothing changes until both a profile and an Omlet id are known; after that, the name
            // and the picture are each copied only when present.
            if (profile == null || myOmletId == null) {
                return null;
            }

            CardLib.setUserId(mContext, myOmletId);
            if (profile.name != null) {
                CardLib.setUserName(mContext, profile.name);
            }

            if (profile.profilePictureLink != null) {
                // Registering the picture link as a blob source runs on the database thread and
                // blocks until done, so it completes before the blob is requested by hash below.
                ldClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper db, PostCommit postCommit) {
                        ldClient.Blob.ensurePermanentBlobSource(db, postCommit, profile.profilePictureLink, profile.profileDecryptedHash, "image/jpeg", null);
                    }
                });
                // Waits for the file behind the link's hash, then passes its file URI to CardLib
                // as the picture.
                File file = ldClient.Blob.getBlobForHashAndWait(ClientBlobUtils.hashFromLongdanUrl(profile.profilePictureLink), true, 30, null);
                CardLib.setUserPicture(mContext, Uri.parse(file.toURI().toString()));
            }

            return null;
        }

        @Override
        public void requestComplete(LongdanClient ldClient, Object result, OMSQLiteHelper db, PostCommit postCommit) {

        }
    }
}
