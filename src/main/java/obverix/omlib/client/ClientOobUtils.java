/*
 * Sends out-of-band messages to other identities and works out whether such a send can go ahead.
 * send converts the identities, rebuilds JSON sendables, and then calls isMessagingAvailable under
 * the instance lock. It reads the feed that call left in resolvedFeed before it schedules a
 * durable overwrite job. isMessagingAvailable checks cancellation, the SMS opt-out setting and the
 * sender's owned account, then gathers recipient accounts from the local database. When the
 * network is allowed, it asks the server for status and records accounts and the feed on the
 * database thread; otherwise it falls back to a feed already stored locally.
 */
package obverix.omlib.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages.DirectOverwriteRequest;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.TypedId;
import obverix.longdan.LongdanMessages.MessagingStatusRequest;
import obverix.longdan.LongdanMessages.MessagingStatusResponse;
import obverix.longdan.LongdanMessages.IdentityProfile;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.SmsControlMessage;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi.FeedKind;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.DirectMessageOverwriteJobHandler;
import obverix.omlib.model.OmletModel.DisplayIdentityType;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.sendable.JsonSendable;
import obverix.util.cancel.BlobListener;

public class ClientOobUtils {
	public static final String SETTING_SMS_AVAILABLE = "sms_available";

	private final LongdanClient longdanClient;

	// Mutable. Updated by isMessagingAvailable
	private OMFeed resolvedFeed;

	ClientOobUtils(LongdanClient client) {
		longdanClient = client;
	}

	/**
	 * Returns true once the overwrite job has been queued, not when delivery happens. Returns
	 * false if rebuilding a JSON sendable fails or no feed resolves. Resolution here passes
	 * allowNetwork as false, so only a feed already in the local database lets the send proceed.
	 * The listener is handed to the job.
	 */
	public boolean send(Sendable sendable, RawIdentity fromIdentity, Collection<RawIdentity> toIdentities, FeedKind feedKind, MessageDeliveryListener deliveryListener) {
		IdentityProvider fromProvider = fromIdentity.asLdIdentity();
		List<IdentityProvider> toProviders = new ArrayList<IdentityProvider>(toIdentities.size());
		for (RawIdentity rawIdentity : toIdentities) {
			toProviders.add(rawIdentity.asLdIdentity());
		}

		try {
			// JSON sendables are rebuilt through the messaging API, so body, type, id and
			// attachments below come from its result. An IOException there aborts the send.
			if (sendable instanceof JsonSendable) {
				sendable = longdanClient.Messaging.buildSendable(sendable.getType(), ((JsonSendable)sendable).getBodyAsJson(), null);
			}
		} catch (IOException e) {
			Logger.error("Omlib-oob", "Error creating sendable object", e);
			return false;
		}

		OMFeed feed;
		// Holding the lock keeps another thread's isMessagingAvailable call from overwriting
		// resolvedFeed between the lookup and the read. The returned status is ignored; only the
		// feed matters.
		synchronized (this) {
			isMessagingAvailable(fromIdentity, toIdentities, feedKind, false, null);
			feed = resolvedFeed;
		}
		if (feed == null) {
			return false;
		}

		DirectOverwriteRequest dm = new DirectOverwriteRequest();
		dm.body = sendable.getBody();
		dm.messageId = new TypedId();
		dm.messageId.type = sendable.getType();
		dm.messageId.id = sendable.getId();
		dm.sender = fromProvider;
		dm.recipients = toProviders;
		dm.feedKind = feedKind.getValue();
		dm.feedKey = feed.getLdFeed();
		DirectMessageOverwriteJobHandler jobHandler = new DirectMessageOverwriteJobHandler(longdanClient, dm);
		jobHandler.attachments = sendable.getAttachments();
		jobHandler.deliveryListener = deliveryListener;

		longdanClient.getDurableJobProcessor().scheduleJob(jobHandler);
		return true;
	}

	/**
	 * Checks run in this order and the first that applies is returned: cancelled, SMS opted out
	 * locally, sender not owned, then the server outcome or the local feed. resolvedFeed is
	 * cleared first and set only on the Available paths, so callers must read it while still
	 * holding the lock. A null blobListener is replaced with a fresh one.
	 */
	public synchronized MessagingStatus isMessagingAvailable(
			RawIdentity fromIdentity,
			Collection<RawIdentity> toIdentities,
			FeedKind feedKind,
			boolean allowNetwork,
			BlobListener blobListener) {
		resolvedFeed = null;

		if (blobListener == null) {
			blobListener = new BlobListener();
		}

		if (blobListener.isCancelled()) {
			return MessagingStatus.LookupCancelled;
		}

		if (blobListener.isCancelled()) {
			return MessagingStatus.LookupCancelled;
		}

		// See if we're opted out.
		if (feedKind == FeedKind.SMS && !getSmsAvailability()) {
			return MessagingStatus.LocalUserOptedOut;
		}

		// The sender must map to a stored identity whose account is marked owned.
		if (!isIdentityAvailableForSending(fromIdentity)) {
			return MessagingStatus.LocalUserNotAuthenticated;
		}

		if (blobListener.isCancelled()) {
			return MessagingStatus.LookupCancelled;
		}

		// See if we have a feed in the database.
		IdentityProvider fromProvider = fromIdentity.asLdIdentity();
		List<IdentityProvider> toProviders = new ArrayList<IdentityProvider>(toIdentities.size());
		// Starts with the local account and gains one entry per recipient resolved locally or by
		// profile lookup. Its size later decides whether the local feed can be keyed.
		List<String> accountIds = new ArrayList<String>(toIdentities.size() + 1);
		List<RawIdentity> missingIdentities = new ArrayList<RawIdentity>(toIdentities.size());

		accountIds.add(longdanClient.Auth.getAccount());
		OMSQLiteHelper dbHelper = longdanClient.getDbHelper();
		for (RawIdentity rawIdentity : toIdentities) {
			toProviders.add(rawIdentity.asLdIdentity());
			// Recipients with no stored identity, or whose account row is missing, are kept for
			// the network profile lookup.
			OMIdentity toId = dbHelper.getObjectByKey(OMIdentity.class, rawIdentity.asKey());
			if (toId == null) {
				missingIdentities.add(rawIdentity);
				continue;
			}
			OMAccount toAccount = dbHelper.getObjectById(OMAccount.class, toId.accountId);
			if (toAccount == null) {
				missingIdentities.add(rawIdentity);
				continue;
			}
			accountIds.add(toAccount.account);
		}
		if (blobListener.isCancelled()) {
			return MessagingStatus.LookupCancelled;
		}

		// Do a network lookup.
		if (allowNetwork) {
			try {
				// The accounts found here feed only the local fallback below, which is reached if
				// a later server call throws.
				for (RawIdentity rawIdentity : missingIdentities) {
					IdentityProfile result = longdanClient.Identity.lookupProfileForIdentity(rawIdentity);
					if (result != null && result.account != null) {
						accountIds.add(result.account);
					}
				}

				MessagingStatusRequest msReq = new MessagingStatusRequest();
				msReq.feedKind = feedKind.getValue();
				msReq.identity = fromProvider;
				msReq.identities = toProviders;

				final MessagingStatusResponse msResp = longdanClient.msgClient().callSynchronous(msReq, MessagingStatusResponse.class);
				// Any non-null optedOut list ends the check, even an empty one. If the sender's
				// string form appears in the list, the local user is reported; otherwise a remote
				// user is. For example, a list holding only a recipient gives RemoteUserOptedOut.
				if (msResp.optedOut != null) {
					String fromIdString = fromProvider.toString();
					for (IdentityProvider identityProvider : msResp.optedOut) {
						if (fromIdString.equals(identityProvider.toString())) {
							return MessagingStatus.LocalUserOptedOut;
						}
					}

					return MessagingStatus.RemoteUserOptedOut;
				}
				if (msResp.unavailable != null) {
					return MessagingStatus.RemoteUserNotAvailable;
				}

				// Commit account information from the message agent and resolve the feed.
				longdanClient.runOnDbThreadAndWait(new DatabaseRunnable() {
					
					@Override
					public void run(OMSQLiteHelper helper, PostCommit commit) {
						int numIdentities = msResp.accountIds.size();
						// Index 0 of msResp.accountIds is skipped, so entry i+1 is paired with the
						// i-th recipient. With two recipients, entries 1 and 2 go to them. The
						// full list, first entry included, builds the feed key below.
						int i = 1;
						for (IdentityProvider identity : toProviders) {
							String accountId = msResp.accountIds.get(i++);
							
							RawIdentity rawIdentity = RawIdentity.create(identity);
							OMAccount omAccount = longdanClient.Identity.ensureAccountInTransaction(accountId, helper, commit, DisplayIdentityType.ExplicitShow);
							longdanClient.Identity.ensureIdentity(helper, commit, rawIdentity, omAccount);
						}
						// The key comes from the server's account list and the feed kind. The feed
						// is fetched or created in the same transaction as the accounts.
						SecureBlob feedKey = longdanClient.Feed.makeCanonicalFeedKey(msResp.accountIds, feedKind.getValue());
						resolvedFeed = longdanClient.Feed.getOrCreateFeed(helper, commit, feedKey);
					}
				});

				return MessagingStatus.Available;
			} catch (LongdanException e) {
				// Fall back to the local database.
			}
		}
		if (blobListener.isCancelled()) {
			return MessagingStatus.LookupCancelled;
		}

		// Now we just hope that we already have that feed in the local database.
		if (accountIds.size() == toIdentities.size() + 1) {
			// Reached only when accountIds holds one entry per recipient plus the local account;
			// with three recipients it must hold four. The feed is only looked up here, never
			// created.
			SecureBlob feedKey = longdanClient.Feed.makeCanonicalFeedKey(accountIds, feedKind.getValue());
			OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, feedKey.toString());
			if (feed != null) {
				resolvedFeed = feed;
				return MessagingStatus.Available;
			}
		}

		// No feed was found. NetworkException means the server was tried and threw;
		// RequiresNetworkTest means the network was not allowed.
		return allowNetwork ? MessagingStatus.NetworkException : MessagingStatus.RequiresNetworkTest;
	}

	public boolean isIdentityAvailableForSending(RawIdentity fromIdentity) {
		if (fromIdentity == null) {
			return false;
		}
		OMIdentity fromId = longdanClient.getDbHelper().getObjectByKey(
				OMIdentity.class, fromIdentity.asKey());
		if (fromId == null) return false;

		OMAccount fromAccount = longdanClient.getDbHelper().getObjectById(OMAccount.class, fromId.accountId);
		return fromAccount != null && fromAccount.owned;
	}

	public void setSmsAvailability(final boolean enabled) {
		// The setting write and the control-message job are scheduled in the same database
		// transaction. The message's optedOut is the inverse of enabled.
		longdanClient.runOnDbThreadAndWait(new DatabaseRunnable() {
			@Override
			public void run(OMSQLiteHelper helper, PostCommit commit) {
				longdanClient.Util.setSettingOnDbThread(helper, commit, SETTING_SMS_AVAILABLE, enabled);
				SmsControlMessage optMessage = new SmsControlMessage();
				optMessage.optedOut = !enabled;
				ControlMessageJobHandler optJob = new ControlMessageJobHandler(optMessage);
				longdanClient.getDurableJobProcessor().scheduleFromDbThread(optJob, helper, commit);
			}
		});
	}

	public boolean getSmsAvailability() {
		// Defaults to false, so SMS checks report LocalUserOptedOut until setSmsAvailability(true)
		// has run.
		return longdanClient.Util.getBooleanSetting(SETTING_SMS_AVAILABLE, false);
	}
}
