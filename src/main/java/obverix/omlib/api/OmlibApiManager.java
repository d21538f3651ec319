/*
 * Keeps one shared manager per process and routes the public auth, identity, feed, messaging,
 * out-of-band and blob APIs to the shared LongdanClient. The constructor starts a dedicated looper
 * thread. Its first handled initialization message adds the account-connected and closest-cluster
 * listeners, starts data sync and releases a latch. getLdClient blocks on that latch for every
 * thread except the looper thread, so no sub-API touches the client before setup. Push
 * registration is requested when an account connects, forced again when the closest cluster moves
 * to or from "THREE", and re-armed by logout. Connectivity broadcasts are forwarded to the client
 * as connected or disconnected.
 */
package obverix.omlib.api;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.interfaces.RealtimeFeedEventListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.jobs.GcmRegistrationJobHandler;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.service.LongdanClientHelper;
import obverix.omlib.service.baidu.OmlibBaiduPushReceiver;
import obverix.omlib.service.gcm.OmlibGcmListenerService;
import obverix.omlib.service.util.ConfigHelper;
import obverix.util.cancel.BlobListener;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.serialization.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class OmlibApiManager implements OmletApi {
	private static final String LOG_TAG = "Omlib";

	private static OmlibApiManager instance;
	/**
	 * Creates the instance lazily under the class lock, with a second null check inside the lock
	 * so racing callers build only one. The instance keeps the application context rather than the
	 * context passed in.
	 */
	public static OmlibApiManager getInstance(Context c) {
		if(instance == null) {
		    synchronized (OmlibApiManager.class) {
                if(instance == null) {
                    instance = new OmlibApiManager(c.getApplicationContext());
                }
            }
		}
		return instance;
	}

	private final Context context;
	/**
	 * Created together with the manager but only started by initialize(). Its handler stays null
	 * until run() on that thread builds it.
	 */
	final LooperThread looperThread = new LooperThread();
	/**
	 * Starts at one and is counted down once, after MSG_INITIALIZE has wired listeners and started
	 * sync. awaitInitialized blocks on it.
	 */
	private final CountDownLatch initLatch = new CountDownLatch(1);
	/**
	 * Keeps updatePushRegistration from registering again unless forced. Logout clears it so the
	 * next account connection registers anew.
	 */
	private boolean pushRegistered;
	/**
	 * Last cluster id reported by the message client; it stays null until the first report.
	 */
	private String clusterId;

	/**
	 * Added to the client during initialization and again to the new client after logout. Each
	 * connection asks for a non-forced registration, which does nothing once pushRegistered is
	 * set.
	 */
	private final OnAccountConnectedListener accountConnectedListener = new OnAccountConnectedListener() {
		@Override
		public void onAccountConnected(String user) {
			updatePushRegistration(false);
		}
	};

	private final WsRpcConnection.OnClosestClusterListener closestClusterListener = new WsRpcConnection.OnClosestClusterListener() {
        @Override
        public void onClosestCluster(String clusterId) {
            boolean clusterChanged;
            synchronized (OmlibApiManager.this) {
                // Only a non-null id that differs from the stored one counts as a change. For
                // example, stored null and reported "A" gives true. A null report is stored but
                // never triggers anything.
                clusterChanged = clusterId != null && !clusterId.equals(OmlibApiManager.this.clusterId);
                OmlibApiManager.this.clusterId = clusterId;
                // Re-registration is forced only when the new cluster and the client's own cluster
                // disagree about being "THREE", because that is what picks Baidu over GCM in
                // updatePushRegistration. For example, if the client is on "A" and the closest
                // cluster is now "THREE", is3 is true and regIs3 is false, so registration is
                // forced. The nested call re-enters the same monitor.
                boolean is3 = "THREE".equals(clusterId);
                boolean regIs3 = "THREE".equals(getLdClient().getClusterId());
                if (clusterChanged && pushRegistered && is3 != regIs3) {
                    updatePushRegistration(true);
                }
            }
        }
    };

	/**
	 * Registered for CONNECTIVITY_ACTION in initialize(). A missing active network is reported as
	 * disconnected.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getLdClient may block here until initialization ends. Any exception is logged rather
			// than thrown out of onReceive.
			try {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				boolean connected = info != null && info.isConnected();
				getLdClient().postNetworkConnectivityChange(connected);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, "Error responding to network connectivity chnage", e);
			}
		}
	};

    /**
     * Unit of work queued by run(); it receives this manager as the OmletApi.
     */
    public interface ApiRunnable {
        public void run(OmletApi api);
    }

	/**
     * A thread running the looper on which api calls are handled.
     */
    class LooperThread extends Thread {
        /**
         * Written on the looper thread while holding this thread's monitor, and read by run()
         * callers. It is set back to null once the loop exits.
         */
        public ApiHandler handler;

        public LooperThread() {
            super("OmlibApi");
        }

        @Override
        public void run() {
            // Must come before the Handler is built, since a Handler made without a looper binds
            // to the current thread's looper.
            Looper.prepare();

            // Publishing the handler under the monitor and calling notifyAll wakes any run()
            // callers waiting for it.
            synchronized (this) {
                handler = new ApiHandler(OmlibApiManager.this);
                this.notifyAll();
            }

            // Initialization runs as a message on this looper, so it executes on the api thread,
            // where awaitInitialized does not wait.
            Message msg = handler.obtainMessage(ApiHandler.MSG_INITIALIZE);
            handler.sendMessage(msg);
            // Blocks here handling messages until the looper quits.
            Looper.loop();
            handler = null;
        }
    }

    /** Handles initialization and queued api calls on the looper thread */
    static class ApiHandler extends Handler {
        final static int MSG_INITIALIZE = 1;
        final static int MSG_API = 2;
        final OmlibApiManager manager;

        public ApiHandler(OmlibApiManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            LongdanClient ldClient;
            switch (msg.what) {
                case MSG_INITIALIZE:
                    // Does not block, because awaitInitialized returns at once on the looper
                    // thread.
                    ldClient = manager.getLdClient();
                    ldClient.Auth.addAccountConnectedListener(manager.accountConnectedListener);
                    ldClient.msgClient().addClosestClusterListener(manager.closestClusterListener);
                    ldClient.startDataSync();
                    // Released only after listeners are added and sync has started, which frees
                    // every thread waiting in awaitInitialized.
                    manager.initLatch.countDown();
                    break;
                // obj is the ApiRunnable given to run(). Any other what value is ignored.
                case MSG_API:
                    ((ApiRunnable)msg.obj).run(manager);
                    break;
            }
        }
    }

    /** Schedule api execution on the handler thread **/
    public void run(ApiRunnable runnable) {
        // If the looper thread has not yet built its handler, waits on the thread's monitor. The
        // loop re-checks after each wakeup. An interrupt surfaces as a RuntimeException.
        if (looperThread.handler == null) {
            synchronized (looperThread) {
                while(looperThread.handler == null) {
                    try {
                        looperThread.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Returns without waiting. The runnable runs later on the api thread, in the order
        // messages were queued.
        Message msg = looperThread.handler.obtainMessage(ApiHandler.MSG_API, runnable);
        looperThread.handler.sendMessage(msg);
    }

    @Override
    public void connect() {
        // Raises the message client's interest from the api thread. disconnect() queues the
        // matching decrement.
        run(new ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                getLdClient().msgClient().incrementInterest();
            }
        });
    }
    @Override
    public void disconnect() {
        run(new ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                getLdClient().msgClient().decrementInterest();
            }
        });
    }

    /**
     * Synchronized on the manager, the same monitor the cluster listener holds. A "omlet.nopush"
     * value of true stops it. A null value counts as push allowed.
     */
    private synchronized void updatePushRegistration(boolean force) {
		Boolean noPush = ConfigHelper.getProvider(context).getBoolean("omlet.nopush");
		if (noPush != null && noPush) {
			return;
		}
		Context c = context.getApplicationContext();
		if (pushRegistered && !force) return;

		// Takes the Baidu path when either the client's cluster or the latest closest cluster is
		// "THREE", or when GCM is unavailable. For example, client cluster null and closest
		// "THREE" gives gcm3 true, so Baidu is tried.
		boolean gcm3 = "THREE".equals(getLdClient().getClusterId()) || "THREE".equals(clusterId);
		if (gcm3 || !isGcmAvailable(c)) {
			if (isBaiduPushAvailable(c)) {
				OmlibBaiduPushReceiver.startBaiduPush(c);
			} else {
				Logger.warn(LOG_TAG, "No push service available");
			}
		} else {
			scheduleGcmRegistration();
		}
		// Set even when no push service was found, so later non-forced calls do not try again.
		pushRegistered = true;
	}

	/**
	 * NoClassDefFoundError is caught so that GCM classes missing at runtime read as unavailable
	 * rather than ending the caller.
	 */
	boolean isGcmAvailable(Context c) {
		try {
			return OmlibGcmListenerService.isGcmAvailable(c);
		} catch (NoClassDefFoundError e) {
			return false;
		}
	}

	/**
	 * Same pattern as isGcmAvailable: missing Baidu classes read as unavailable.
	 */
	boolean isBaiduPushAvailable(Context c) {
		try {
			return OmlibBaiduPushReceiver.isBaiduPushAvailable(c);
		} catch (NoClassDefFoundError e) {
			return false;
		}
	}

	/**
	 * Hands registration to the client's durable job processor instead of doing it on the calling
	 * thread.
	 */
	void scheduleGcmRegistration() {
		GcmRegistrationJobHandler job = new GcmRegistrationJobHandler();
		getLdClient().getDurableJobProcessor().scheduleJob(job);
	}

	/**
	 * Starts the api thread, then registers the connectivity receiver on the stored context.
	 */
	protected void initialize() {
		looperThread.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
	}

    private OmlibApiManager(Context context) {
		this.context = context;

		initialize();
	}

	/**
	 * Fast path once the latch is released. On the looper thread it returns immediately, because
	 * initialization itself runs there and waiting would never end. If interrupted, it logs and
	 * returns, so the caller goes on without further waiting.
	 */
	private void awaitInitialized() {
	    if (initLatch.getCount() == 0 || Thread.currentThread() == looperThread) {
	        return;
        }
        try {
            initLatch.await();
        } catch (InterruptedException e) {
            Logger.error(LOG_TAG, "Interruped while initializing api", e);
        }
    }

    /**
	 * Waits for the api thread to finish initializing, then returns the shared client.
	 */
	public LongdanClient getLdClient() {
	    // After logout, LongdanClientHelper may return the client that resetInstance put in place.
	    awaitInitialized();
        return LongdanClientHelper.getInstance(context);
	}

	public enum Error {
		ACCESS_CODE_INVALID,
		UNKNOWN,
		NETWORK,
	}


	/**
	 * These calls run on the caller's thread through getLdClient rather than being queued with
	 * run().
	 */
	final OmletAuthApi auth = new OmletAuthApi() {
		@Override
		public void authenticateWithServiceToken(final String serviceType, final String serviceToken, OnAuthenticationCompleteListener listener) {
			getLdClient().Auth.confirmAuthentication(serviceType, serviceToken, listener);
		}

		@Override
		public String getAccount() {
			return getLdClient().Auth.getAccount();
		}

		@Override
		public boolean isAuthenticated() {
			// True exactly when the client reports a non-null account.
			return null != getAccount();
		}

		@Override
		public synchronized void addOnAccountConnectedListener(OnAccountConnectedListener listener) {
			getLdClient().Auth.addAccountConnectedListener(listener);
		}

		@Override
		public void removeOnAccountConnectedListener(OnAccountConnectedListener listener) {
			getLdClient().Auth.removeAccountConnectedListener(listener);
		}

		// Clears pushRegistered first so the listener added to the new client registers push again
		// on the next connection. A failed server-side device logout is only logged, and the local
		// reset still runs.
		@Override
		public void logout() throws AuthenticationException {
			Logger.warn(LOG_TAG, "Logging out..");
            pushRegistered = false;
			LongdanClient client = getLdClient();
            // Read before sync is stopped, so the new client resumes sync only if the old one was
            // running.
            boolean wasSyncing = client.isDataSyncRunning();
			try {
				LongdanMessages.DeviceLogoutRequest request = new LongdanMessages.DeviceLogoutRequest();
				request.publicKey = client.getDevicePublicKey();
				client.msgClient().callSynchronous(request);
			} catch (LongdanException e) {
				Logger.warn(LOG_TAG, "Logout failed to clear device on server", e);
			}


			try {
				// Stops sync, clears user data and swaps in a new client under
				// LongdanClient.sharedLock. The account listener is added to the new client
				// because the old one's listeners stay with it.
				synchronized (LongdanClient.sharedLock) {
                    Logger.debug(LOG_TAG, "Stopping data sync...");
                    client.stopDataSync();

                    Logger.debug(LOG_TAG, "Clearing user data...");
					client.clearUserData();

                    Logger.debug(LOG_TAG, "Resetting network client.");
					LongdanClient newClient = LongdanClientHelper.resetInstance(context.getApplicationContext(), client);
					newClient.Auth.addAccountConnectedListener(accountConnectedListener);
                    if (wasSyncing) {
                        newClient.startDataSync();
                    }
				}
			} catch (Exception e) {
				// Any failure during the local reset reaches the caller as an
				// AuthenticationException.
				Logger.warn(LOG_TAG, "Failed to reset local user", e);
				throw new AuthenticationException(e);
			}
			Logger.debug(LOG_TAG, "Finished logging out.");
		}

		@Override
		public List<RawIdentity> getLinkedIdentities() {
			return getLdClient().Auth.getLinkedIdentities();
		}

		@Override
		public void unlinkIdentity(RawIdentity identity) throws AuthenticationException, NetworkException {
			// A LongdanException becomes a NetworkException when isNetworkError() says so, and an
			// AuthenticationException otherwise.
			try {
				getLdClient().Auth.unlinkIdentity(identity);
			} catch (LongdanException e) {
				if (e.isNetworkError()) {
					throw new NetworkException(e);
				} else {
					throw new AuthenticationException(e);
				}
			}
		}
	};

	@Override
	public OmletAuthApi auth() {
		return auth;
	}

	final OmletIdentityApi identity = new OmletIdentityApi() {
        @Override
        public void setUserProfileImage(InputStream stream) {
            getLdClient().Identity.setUserProfileImage(stream);
        }

        @Override
        public void setUserNickname(String nickname) {
            getLdClient().Identity.setUserNickname(nickname);
        }

        @Override
        public void uploadAddressBook(BlobListener listener) {
            OmlibUtils.importContacts(context, getLdClient(), listener);
        }

        @Override
        public Uri getInvitationLink() {
            // Converts the client's link to an Android Uri through its string form.
            return Uri.parse(getLdClient().Identity.getInvitationLink().toString());
        }

        @Override
        public AccountProfile lookupProfile(String account) throws NetworkException {
            // A null profile gives null. Otherwise only the name and picture link are copied into
            // the returned AccountProfile.
            LongdanMessages.Profile result = getLdClient().Identity.lookupProfileForAccount(account);
            if (result == null) {
                return null;
            }
            AccountProfile profile = new AccountProfile();
            profile.name = result.name;
            profile.profilePictureLink = result.profilePictureLink;
            return profile;
        }

        @Override
        public AccountProfile lookupProfile(RawIdentity identity) {
            LongdanMessages.IdentityProfile result = getLdClient().Identity.lookupProfileForIdentity(identity);
            // Returns null when either the identity result or its nested profile is missing.
            if (result == null || result.profile == null) {
                return null;
            }
            AccountProfile profile = new AccountProfile();
            profile.name = result.profile.name;
            profile.profilePictureLink = result.profile.profilePictureLink;
            return profile;
        }

        @Override
        public void addContactWithPin(String accountUrl, String pinCode) throws NetworkException {
            getLdClient().Identity.addContactWithPin(accountUrl, pinCode);
        }
    };

	@Override
	public OmletIdentityApi identity() {
        return identity;
    }

	final OmletFeedApi feeds = new OmletFeedApi() {

		@Override
		public Uri createFeed(final FeedKind kind) {
			// Only Chat and Control kinds are accepted. The feed is created on the database
			// thread, and the caller blocks until its content Uri comes back.
			if (kind != FeedKind.Chat && kind != FeedKind.Control) {
				throw new UnsupportedOperationException("Can only create chats and control feeds");
			}
			return getLdClient().callOnDbThreadAndWait(new DatabaseCallable<Uri>() {
				@Override
				public Uri call(OMSQLiteHelper helper) {
					OMFeed feed = getLdClient().Feed.createFeed(kind, helper);
					return OmletModel.Feeds.uriForFeed(context, feed.id);
				}
			});
		}

		@Override
		public void addAccountsToFeed(final Uri feed, final String... accounts) {
			getLdClient().runOnDbThread(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper helper, PostCommit dbTx) {
					// The feed id comes from the Uri's last path segment. A missing row makes the
					// call a silent no-op.
					OMFeed f = helper.getObjectById(OMFeed.class, Long.parseLong(feed.getLastPathSegment()));
					if (f == null) return;

					// Direct and SMS feeds refuse membership changes, and nothing is added to
					// them.
					if (FeedKind.Direct.equals(f.kind) || FeedKind.SMS.equals(f.kind)) {
						throw new UnsupportedOperationException("Cannot change membership of this feed");
					}
					for (String a : accounts) {
						getLdClient().Feed.addAccountToFeed(a, f);
					}
				}
			});
		}

		@Override
		public Uri getOrCreateFeedWithAccounts(List<String> accounts) {
			// A null or empty list is rejected before the client is asked for a Chat feed with
			// exactly these accounts.
			if (accounts == null || accounts.isEmpty()) {
				throw new IllegalArgumentException("Can't provide no accounts to this method");
			}
            OMFeed f = getLdClient().Feed.getOrCreateFeedWithAccounts(FeedKind.Chat, accounts);
            return OmletModel.Feeds.uriForFeed(context, f.id);
        }

        @Override
        public Uri getFixedMembershipFeed(List<String> accounts) {
            // Same check as above, but asks for a Direct feed with fixed membership.
            if (accounts == null || accounts.isEmpty()) {
                throw new IllegalArgumentException("Can't provide no accounts to this method");
            }
            OMFeed f = getLdClient().Feed.getFixedMembershipFeed(FeedKind.Direct, accounts);
            return OmletModel.Feeds.uriForFeed(context, f.id);
        }

        @Override
		public Uri getFeedInvitationLink(Uri feedUri) {
			// parseId reads the trailing numeric segment. Null is returned when no feed row has
			// that id.
			long feedId = ContentUris.parseId(feedUri);
			OMFeed feed = getLdClient().getDbHelper().getObjectById(OMFeed.class, feedId);
			if (feed == null) return null;
			return Uri.parse(getLdClient().Feed.getFeedSharingLink(feed).toString());
		}

		@Override
		public Uri acceptInvitationForFeed(String identifier, String sharedSecret) throws NetworkException {
			try {
                // A transient OMFeed holding only the identifier is used to build the wire-format
                // feed for the request.
                final OMFeed sharedFeed = new OMFeed();
                sharedFeed.identifier = identifier;
				final LongdanMessages.AcceptInvitationRequest request = new LongdanMessages.AcceptInvitationRequest();
				request.sharedSecret = sharedSecret;
				request.feed = sharedFeed.getLdFeed();
				// The server must accept the invitation before the local feed row is looked up or
				// created.
				getLdClient().msgClient().callSynchronous(request, LongdanMessages.AcceptInvitationResponse.class);

				// A one-element array carries the feed out of the anonymous runnable. The caller
				// waits on the database thread for it.
				final OMFeed[] fs = new OMFeed[1];
				getLdClient().runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper helper, PostCommit dbTx) {
                        fs[0] = getLdClient().Feed.getOrCreateFeed(helper, dbTx, request.feed);
                    }
                });
				if (fs[0] == null) {
					return null;
				}
                return OmletModel.Feeds.uriForFeed(context, fs[0].id);
			} catch (LongdanException ex) {
				throw new NetworkException(ex);
			}
		}

		@Override
		public void sendActiveStatusIndicator(Uri feed, StatusIndicator indicator) {
			getLdClient().Feed.sendActiveStatusIndicator(ContentUris.parseId(feed), indicator);
		}

		@Override
		public void markFeedRead(Uri feed) {
			getLdClient().Feed.markFeedRead(ContentUris.parseId(feed));
		}

		@Override
		public void markFeedActive(final Uri feed, final RealtimeFeedEventListener listener) {
			long feedId = ContentUris.parseId(feed);
			// Adapts client callbacks to the caller's listener. The numeric feedId they carry is
			// dropped and the original Uri is passed on instead.
			getLdClient().Feed.markFeedActive(feedId,
					new obverix.omlib.client.interfaces.RealtimeFeedEventListener() {
				@Override
				public void onRealtimeMessage(long feedId, List<RealtimePushObject> messages) {
					listener.onRealtimeMessage(feed, messages);
				}

				@Override
				public void onJoin(long feedId) {
					listener.onJoin(feed);
				}

				@Override
				public void onLeave(long feedId) {
					listener.onLeave(feed);
				}
			});
		}

		@Override
		public void removeMemberFromFeed(Uri feed, String memberAccount) {
			getLdClient().Feed.removeMemberFromFeed(ContentUris.parseId(feed), memberAccount);
		}

		@Override
		public void markFeedInactive(Uri feed) {
			getLdClient().Feed.markFeedInactive(ContentUris.parseId(feed));
		}

		@Override
		public Uri setFeedImage(Uri feed, InputStream str) {
			// The client returns the stored image's hash, which is turned into a blob content Uri.
			byte[] blobHash = getLdClient().Feed.setFeedImage(ContentUris.parseId(feed), str);
			return OmletModel.Blobs.uriForBlob(context, blobHash);
		}

		@Override
		public void setFeedName(Uri feed, String name) {
			getLdClient().Feed.setFeedName(ContentUris.parseId(feed), name);
		}

        @Override
        public Uri getPublicChat(String identifier, Integer joinExpiration) throws NetworkException {
            try {
                // A LongdanException from the lookup is rethrown as a NetworkException.
                OMFeed feed = getLdClient().Feed.getPublicChat(identifier, joinExpiration);
                return OmletModel.Feeds.uriForFeed(context, feed.id);
            } catch (LongdanException ex) {
                throw new NetworkException(ex);
            }
        }

        @Override
        public void enablePushNotifications(Uri feed, boolean enabled) {
            getLdClient().Feed.enablePushNotifications(ContentUris.parseId(feed), enabled);
        }
    };

	@Override
	public OmletFeedApi feeds() {
		return feeds;
	}


	final OmletMessagingApi messaging = new OmletMessagingApi() {
		@Override
		public void send(Uri feed, Sendable body) {
			// Sends with no delivery callback.
			send(feed, body, null);
		}

		@Override
		public void send(Uri feedUri, Sendable body, MessageDeliveryListener callback) {
			long feedId = ContentUris.parseId(feedUri);
			OMFeed feed = getLdClient().getDbHelper().getObjectById(OMFeed.class, feedId);
			// An unknown feed id is logged and the message dropped. The callback is not called
			// here.
			if (feed == null) {
				Logger.error(LOG_TAG, "Couldn't send message, feed not found: " + feedUri);
				return;
			}
			// The feed's identifier string is parsed as JSON into the SecureBlob that addresses
			// the send.
			LongdanMessages.SecureBlob blob = Json.fromJson(feed.identifier, LongdanMessages.SecureBlob.class);
			getLdClient().Messaging.send(blob, body, callback);
		}

		@Override
		public void registerSyncStateListener(SyncStateListener l) {
			getLdClient().addSyncListener(l);
		}

		@Override
		public void unregisterSyncStateListener(SyncStateListener l) {
			getLdClient().removeSyncListener(l);
		}

		@Override
		public SyncStateListener.SyncState getCurrentSyncState() {
			return getLdClient().getCurrentSyncState();
		}

		@Override
		public boolean delete(long objId, boolean allDevices) {
			return getLdClient().Messaging.delete(objId, allDevices);
		}

		@Override
		public void like(long objId) {
			getLdClient().Messaging.like(objId);
		}

		@Override
		public void resetLikes(long objId) {
			getLdClient().Messaging.resetLikes(objId);
		}

		@Override
		public Sendable storyForUrl(Uri fileId) throws IOException {
			return getLdClient().Messaging.fetchStoryForUrl(URI.create(fileId.toString()));
		}

		@Override
		public synchronized void onMessagingActivityResumed() {
			// Raises interest on the Msg connection; onMessagingActivityPaused lowers it. Both are
			// synchronized on the messaging object.
			getLdClient().incrementInterestForConnection(LongdanClient.ConnectionType.Msg);
		}

		@Override
		public synchronized void onMessagingActivityPaused() {
			getLdClient().decrementInterestForConnection(LongdanClient.ConnectionType.Msg);
		}

		@Override
		public void registerDeliveryListener(MessageDeliveryListener listener) {
			// Registration and removal pass the same 0L second argument.
			getLdClient().Messaging.notification.registerForDeliveryNotifications(listener, 0L);
		}

		@Override
		public void unregisterDeliveryListener(MessageDeliveryListener listener) {
			getLdClient().Messaging.notification.unregisterForDeliveryNotifications(listener, 0L);
		}
    };

    @Override
    public OmletMessagingApi messaging() {
        return messaging;
    }


	final OmletOobApi oob = new OmletOobApi() {
        @Override
        public boolean send(String fromIdentifier, String[] toIdentifiers, JsonSendable json, String smsText, JSONObject smsMetadata) {
            RawIdentity ident;
            List<RawIdentity> smsRecips;
            // If any identifier fails to parse, or toIdentifiers is null, false is returned before
            // anything is modified or sent.
            try {
                ident = RawIdentity.create(fromIdentifier);
                smsRecips = new ArrayList<>(toIdentifiers.length);
                for (String id : toIdentifiers) {
                    smsRecips.add(RawIdentity.create(id));
                }
            } catch (Exception ex) {
                return false;
            }
            // SMS info is attached to the object before it is sent as an SMS feed kind.
            attachSmsInfo(json, smsText, smsMetadata);
            return getLdClient().Oob.send(json, ident, smsRecips, OmletFeedApi.FeedKind.SMS, null);
        }

        // Builds metadata of the form {"smsInfo":{"m":metadata,"i":text}}, leaving out a null
        // metadata object and null or empty text, and sets ackRequested on the body. A
        // JSONException is only logged, so the send goes ahead.
        void attachSmsInfo(JsonSendable json, String smsText, JSONObject smsMetadata) {
            try {
                JSONObject meta = new JSONObject();
                JSONObject smsInfo = new JSONObject();
                if (smsMetadata != null) {
                    smsInfo.put("m", smsMetadata);
                }
                if (smsText != null && smsText.length() != 0) {
                    smsInfo.put("i", smsText);
                }
                meta.put("smsInfo", smsInfo);
                json.getBodyAsJson().put("ackRequested", true);
                json.setJsonMetadata(meta);
            } catch (JSONException ex) {
                Logger.error(LOG_TAG, "Error updating sms object", ex);
            }
        }

        @Override
        public MessagingStatus isMessagingAvailable(String identifier, String[] identifiers, boolean interim, BlobListener output) {
            RawIdentity local;
            // A local identifier that fails to parse is reported as LocalUserNotAuthenticated.
            try {
                local = RawIdentity.create(identifier);
            } catch (Exception ex) {
                return MessagingStatus.LocalUserNotAuthenticated;
            }
            List<RawIdentity> toIdentifiers;
            // Any remote identifier that fails to parse, or a null array, is reported as
            // RemoteUserNotAvailable.
            try {
                toIdentifiers = new ArrayList<>(identifiers.length);
                for (String id : identifiers) {
                    toIdentifiers.add(RawIdentity.create(id));
                }
            } catch (Exception ex) {
                return MessagingStatus.RemoteUserNotAvailable;
            }
            return getLdClient().Oob.isMessagingAvailable(local, toIdentifiers, OmletFeedApi.FeedKind.SMS, interim, output);
        }

        @Override
        public boolean isIdentityAvailableForSending(String identifier) {
            // Null or unparseable identifiers are reported as unavailable without asking the
            // client.
            if (identifier == null) {
                return false;
            }
            RawIdentity id;
            try {
                id = RawIdentity.create(identifier);
            } catch (Exception ex) {
                return false;
            }
            return getLdClient().Oob.isIdentityAvailableForSending(id);
        }

        @Override
        public void setSmsParticipation(boolean participate) {
            getLdClient().Oob.setSmsAvailability(participate);
        }

        @Override
        public boolean getSmsParticipation() {
            return getLdClient().Oob.getSmsAvailability();
        }
    };

	public OmletOobApi oob() {
		return oob;
	}


	final OmletBlobApi blobs = new OmletBlobApi() {
        @Override
        public BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(File f,
                                                       BlobUploadListener listener,
                                                       String callerId,
                                                       BlobListener output) throws IOException {
            // Any failure from the client, checked or not, reaches the caller wrapped in an
            // IOException.
            try {
                return getLdClient().Blob.uploadBlobWithProgress(f, null, listener, callerId, output);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void getBlobForHash(byte[] hash, boolean deseal, BlobDownloadListener listener, BlobListener output) {
            // Takes the client straight from LongdanClientHelper, so this overload does not wait
            // for initialization.
            LongdanClientHelper.getInstance(context).Blob.getBlobForHash(hash, deseal, listener, output);
        }

        @Override
        public File getBlobForHash(byte[] hash, boolean deseal, BlobListener output)
                throws IOException, NetworkException {
            try {
                LongdanClient client = getLdClient();
                // A blob already stored locally is returned without any network work.
                File f = client.Blob.getStoragePathForBlobWithHash(hash);
                if (f.isFile()) {
                    return f;
                }
                Uri blob = OmletModel.Blobs.uriForBlob(context, hash);
                // The query parameters of the blob's content Uri control fetching: localOnly=true
                // fails fast when the file is absent.
                if ("true".equalsIgnoreCase(blob.getQueryParameter("localOnly"))) {
                    throw new FileNotFoundException("Blob not available locally and localOnly requested.");
                }
                String suppliedTimeout = blob.getQueryParameter("timeout");
                int timeoutSecs;
                // Uses 40 seconds when no timeout parameter is present. For example, "timeout=10"
                // waits 10 seconds, and a non-numeric value throws NumberFormatException.
                if (suppliedTimeout == null || suppliedTimeout.isEmpty()) {
                    timeoutSecs = 40;
                } else {
                    timeoutSecs = Integer.parseInt(suppliedTimeout);
                }
                return client.Blob.getBlobForHashAndWait(hash, deseal, timeoutSecs, output);
            } catch (FileNotFoundException ex) {
                throw ex;
            } catch (LongdanException ex) {
                Logger.warn(LOG_TAG, "Failed to fetch blob", ex);
                throw new NetworkException(ex);
            }
        }
    };

	@Override
	public OmletBlobApi blobs() {
		return blobs;
	}
}
