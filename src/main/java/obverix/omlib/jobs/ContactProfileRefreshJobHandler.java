/*
 * Refreshes cached account profiles from the server in batches, chaining one job after another
 * until no stale accounts remain. perform takes up to 20 accounts flagged not up to date, newest
 * modified first, and fetches the contact profile for others' accounts or the profile details for
 * owned ones. requestComplete writes the results, adds newly seen identities, regenerates feed
 * names for touched accounts and decides whether to schedule the next link. Static fields under
 * the class lock let ensureJobScheduled start at most one chain at a time and note requests that
 * arrive while one runs.
 */
package obverix.omlib.jobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.model.RawIdentity;

public class ContactProfileRefreshJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "CONTACT_PROFILE";

    /**
     * True from the moment ensureJobScheduled starts a chain until requestComplete ends it, paired
     * with the client that owns the chain.
     */
    private static boolean scheduled = false;
    private static LongdanClient scheduledClient;
    /**
     * Set when a refresh is asked for while a chain runs: an account made stale meanwhile may be
     * missing from its batch. Under the class lock.
     */
    private static boolean askedDuringChain;

    /**
     * Set by perform when any fetch failed transiently; each link is a new instance, so it only
     * affects the current link.
     */
    private transient boolean retryNeeded;

    @Override
    public long getSlice() {
        // All refresh jobs share one slice.
        return TYPE.hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commit) {

    }

    @Override
    public boolean onReconstitutedRequest() {
        // Declines reconstitution, unlike the other handlers here; the chain state lives only in
        // the static fields.
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        List<OMAccount> uncachedAccounts = client.getDbHelper().getObjectsByQuery(OMAccount.class, "upToDate=0 ORDER BY modifiedTimestamp DESC LIMIT 20");
        LongdanException ldError = null;
        List<BatchEntry> result = new ArrayList<>(uncachedAccounts.size());
        for (OMAccount a : uncachedAccounts) {
            if (!a.owned) {
                LongdanMessages.GetContactProfileRequest request = new LongdanMessages.GetContactProfileRequest();
                request.account = a.account;
                try {
                    LongdanMessages.GetContactProfileResponse cpr = client.msgClient().callSynchronous(request, LongdanMessages.GetContactProfileResponse.class);
                    result.add(new BatchEntry(a.id, cpr));
                } catch (LongdanException e) {
                    // A permanent error still yields an entry with no response, so the account is
                    // marked up to date and not fetched again; a transient one leaves it stale for
                    // the next link.
                    if (e.isPermanentError()) {
                        result.add(new BatchEntry(a.id));
                    } else {
                        retryNeeded = true;
                        ldError = e;
                    }
                }
            } else {
                // Owned accounts use the profile-details request, which names no account.
                LongdanMessages.GetProfileDetailsRequest request = new LongdanMessages.GetProfileDetailsRequest();
                try {
                    LongdanMessages.GetProfileDetailsResponse pr = client.msgClient().callSynchronous(request, LongdanMessages.GetProfileDetailsResponse.class);
                    result.add(new BatchEntry(a.id, pr));
                } catch (LongdanException e) {
                    if (e.isPermanentError()) {
                        result.add(new BatchEntry(a.id));
                    } else {
                        retryNeeded = true;
                        ldError = e;
                    }
                }
            }
        }
        // With partial success the failed accounts stay stale and retryNeeded reschedules them; an
        // empty account list returns an empty batch.
        if (ldError != null && result.isEmpty()) {
            //If nothing succeeded, throw the error.
            throw ldError;
        }
        return result;
    }

    @Override
    public void requestComplete(LongdanClient client, Object resultObj, OMSQLiteHelper dbHelper, PostCommit commit) {
        if (resultObj == null) {
            return;
        }
        List<BatchEntry> batch = (List<BatchEntry>)resultObj;
        Set<Long> needsIndex = new HashSet<>();
        for (BatchEntry result : batch) {
            OMAccount oma = dbHelper.getObjectById(OMAccount.class, result.account);
            // An owned account's details are applied through Identity and the rest of the loop is
            // skipped for it.
            if (oma.owned && result.personalProfile != null) {
                client.Identity.applyProfileDetails(dbHelper, commit, result.personalProfile.profileDetails);
                continue;
            }
            if (result.contactProfile != null && result.contactProfile.profile != null && result.contactProfile.profile.identities != null) {
                for (LongdanMessages.IdentityProvider ident : result.contactProfile.profile.identities) {
                    RawIdentity rawIdentity = RawIdentity.create(ident);
                    byte[] identHash = rawIdentity.asKey();
                    // Identities are keyed by their raw hash; one already stored is left as is,
                    // whichever account it names.
                    if (dbHelper.getObjectByKey(OMIdentity.class, identHash) == null) {
                        OMIdentity identity = new OMIdentity();
                        identity.identityHash = identHash;
                        identity.type = rawIdentity.type.toString();
                        identity.value = rawIdentity.value;
                        identity.accountId = oma.id;
                        dbHelper.insertObject(identity);
                    }
                }
            }
            needsIndex.add(oma.id);

            oma.upToDate = true;
            if (result.contactProfile != null && result.contactProfile.profile != null) {
                LongdanMessages.ContactInfo ca = result.contactProfile.profile;
                oma.name = ca.name;
                // The thumbnail hash comes from the publisher URL; when one is found, its blob
                // source is recorded as permanent and a fetch is started.
                oma.thumbnailHash = ClientBlobUtils.hashFromLongdanUrl(ca.publisher);
                oma.profileVersion = ca.version;
                oma.hasAppDate = ca.time;

                if (oma.thumbnailHash != null) {
                    client.Blob.ensurePermanentBlobSource(dbHelper, commit, ca.publisher, ca.icon, "image/jpeg", null);
                    client.Blob.getBlobForHash(oma.thumbnailHash, false, null, null);
                }
            }
            dbHelper.updateObject(oma);
        }
        if (!needsIndex.isEmpty()) {
            client.Feed.generateFeedNamesWithMembers(dbHelper, commit, needsIndex);
        }
        // A full batch of 20 may mean more remain, so the job reschedules. For example, 7 entries
        // with no transient error end the chain and clear the guard, unless a refresh was asked for
        // meanwhile.
        boolean chainEnds;
        synchronized (ContactProfileRefreshJobHandler.class) {
            // askedDuringChain is cleared on every link, so one request adds at most one extra
            // link: if ensureJobScheduled fires during a chain, a later 7-entry batch still
            // reschedules once, and the next link ends the chain if nothing else is asked.
            chainEnds = batch.size() != 20 && !retryNeeded && !askedDuringChain;
            askedDuringChain = false;
            if (chainEnds) {
                scheduled = false;
                scheduledClient = null;
            }
        }
        if (!chainEnds) {
            // Rescheduled through the database helper and commit passed in, rather than through
            // scheduleJob.
            client.getDurableJobProcessor().scheduleFromDbThread(new ContactProfileRefreshJobHandler(), false, dbHelper, commit);
        }
    }

    public static void ensureJobScheduled(LongdanClient client) {
        boolean ensureScheduled = false;
        synchronized (ContactProfileRefreshJobHandler.class) {
            // A chain tied to a missing or disposed client is treated as over, so a new client can
            // start its own.
            if (scheduledClient == null || scheduledClient.isDisposed()) {
                scheduled = false;
            }
            if (!scheduled) {
                scheduledClient = client;
                scheduled = ensureScheduled = true;
            } else {
                askedDuringChain = true;
            }
        }
        if (ensureScheduled) {
            // Scheduled outside the lock; the flags are already set, so a concurrent caller only
            // sets askedDuringChain.
            client.getDurableJobProcessor().scheduleJob(new ContactProfileRefreshJobHandler());
        }
    }

    /**
     * Holds one account's outcome: a contact profile, a profile-details response, or neither after
     * a permanent error.
     */
    class BatchEntry {
        public long account;
        public LongdanMessages.GetContactProfileResponse contactProfile;
        public LongdanMessages.GetProfileDetailsResponse personalProfile;

        public BatchEntry(long account) {
            this.account = account;
        }

        public BatchEntry(long account, LongdanMessages.GetContactProfileResponse contactProfileResult) {
            this.account = account;
            contactProfile = contactProfileResult;
        }

        public BatchEntry(long account, LongdanMessages.GetProfileDetailsResponse personalProfileResult) {
            this.account = account;
            personalProfile = personalProfileResult;
        }
    }
}
