/*
 * Keeps the local account and identity tables in step with the server and forwards contact and
 * profile calls to it. Database methods take an OMSQLiteHelper and a PostCommit from an open
 * transaction and write OMAccount and OMIdentity rows. When a row is not up to date, they queue
 * one shared runnable to run after commit, which schedules the contact profile refresh job, and
 * the refreshScheduled flag keeps that runnable queued at most once until it has run. Network
 * methods send one request through the client's message client and rethrow LongdanException as
 * NetworkException. Profile picture and nickname changes go through the blob and durable job
 * queues.
 */
package obverix.omlib.client;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.AddContactRequest;
import obverix.longdan.LongdanMessages.AddContactWithPinRequest;
import obverix.longdan.LongdanMessages.FlagContactRequest;
import obverix.longdan.LongdanMessages.HashedProfileRequest;
import obverix.longdan.LongdanMessages.IdentityEntry;
import obverix.longdan.LongdanMessages.IdentityProfile;
import obverix.longdan.LongdanMessages.InvitationLinkRequest;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.LookupProfileRequest;
import obverix.longdan.LongdanMessages.LookupProfileResponse;
import obverix.longdan.LongdanMessages.ProfileDetails;
import obverix.longdan.LongdanMessages.RemoveContactRequest;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.jobs.ContactProfileRefreshJobHandler;
import obverix.omlib.jobs.SetUserProfileNameJobHandler;
import obverix.omlib.jobs.UploadUserProfilePictureJob;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.imaging.Logger;

/**
 * Identity management, profile information and contact details.
 */
public class ClientIdentityUtils {
    private final LongdanClient client;
    /**
     * True from the moment refreshRunnable is added to a PostCommit until it runs; while it is
     * true, further refresh requests add nothing.
     */
    private boolean refreshScheduled;
    /**
     * Runs after commit: schedules the refresh job through ContactProfileRefreshJobHandler, then
     * clears the flag so that a later change can queue it again.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            ContactProfileRefreshJobHandler.ensureJobScheduled(client);
            refreshScheduled = false;
        }
    };

    ClientIdentityUtils(LongdanClient client) {
        this.client = client;
    }

    /**
     * Makes sure that a profile refresh will be run.
     * Only one is queued.
     */
    public void ensureRefreshInTransaction(PostCommit postCommit) {
        if (!refreshScheduled) {
            postCommit.add(refreshRunnable);
            refreshScheduled = true;
        }
    }

    /**
     * Marks a stored account stale on the database thread and queues the refresh; an account with
     * no row is left alone and triggers nothing.
     */
    public void invalidateCachedProfile(final String account) {
        client.runOnDbThread(new DatabaseRunnable() {
            public void run(OMSQLiteHelper db, PostCommit postCommit) {
                OMAccount contact = db.getObjectByKey(OMAccount.class, account);
                if (contact == null) {
                    return;
                }
                contact.upToDate = false;
                db.updateObject(contact);
                ensureRefreshInTransaction(postCommit);
            }
        });
    }

    /**
     * Gets or creates the account row inside the caller's transaction. A new row counts as up to
     * date only when the account is not syncable, so new system and legacy rows queue no refresh.
     * The display value is overwritten only when a type other than NotSet is given; otherwise an
     * existing row keeps its value but is still written back.
     */
    public OMAccount ensureAccountInTransaction(String account, OMSQLiteHelper db, PostCommit postCommit, OmletModel.DisplayIdentityType display) {
        OMAccount contact = db.getObjectByKey(OMAccount.class, account);
        if (contact == null) {
            contact = new OMAccount();
            contact.account = account;
            contact.upToDate = !isSyncableAccount(contact.account);
            if (display != null && !OmletModel.DisplayIdentityType.NotSet.equals(display)) {
                contact.display = display.getVal();
            }
            db.insertObject(contact);
        } else {
            if (display != null && !OmletModel.DisplayIdentityType.NotSet.equals(display)) {
                contact.display = display.getVal();
            }
            db.updateObject(contact);
        }

        // Same queueing rule as ensureRefreshInTransaction, applied to both new and existing rows.
        if (!contact.upToDate && !refreshScheduled) {
            postCommit.add(refreshRunnable);
            refreshScheduled = true;
        }

        return contact;
    }

    /**
     * Looks up the identity by the key from asKey. A missing identity is inserted under the given
     * account, and one recorded under another account id is moved to this one with a warning.
     */
    public OMIdentity ensureIdentity(OMSQLiteHelper db, PostCommit postCommit, RawIdentity rawIdentity, OMAccount contact) {
        byte[] identityHash = rawIdentity.asKey();
        OMIdentity identity = db.getObjectByKey(OMIdentity.class, identityHash);
        if (identity == null) {
            identity = new OMIdentity();
            identity.accountId = contact.id;
            identity.identityHash = identityHash;
            identity.type = rawIdentity.getWireType();
            identity.value = rawIdentity.value;
            db.insertObject(identity);
        } else if (identity.accountId != contact.id) {
            Logger.warn("Omlib", "Moving ownership of identity " + rawIdentity.toString());
            identity.accountId = contact.id;
            db.updateObject(identity);
        }
        return identity;
    }

    /**
     * Only the exact name system and the name legacy in any letter case are excluded: LEGACY gives
     * false, while System gives true.
     */
    boolean isSyncableAccount(String account) {
        if ("system".equals(account) || "legacy".equalsIgnoreCase(account)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the local tables directly rather than through runOnDbThread; returns null when the
     * identity or its account row is unknown.
     */
    public String accountForLdIdentity(IdentityProvider ldIdentity) {
        OMSQLiteHelper db = client.getDbHelper();
        RawIdentity identity = RawIdentity.create(ldIdentity);
        OMIdentity oi = db.getObjectByKey(OMIdentity.class, identity.asKey());
        String accountName = null;
        if (oi != null) {
            OMAccount account = db.getObjectById(OMAccount.class, oi.accountId);
            if (account != null) {
                accountName = account.account;
            }
        }
        return accountName;
    }

    /**
     * Wraps the account as a Longdan identity and returns only the profile part, or null when
     * nothing was found.
     */
    public LongdanMessages.Profile lookupProfileForAccount(
            final String account) {
        RawIdentity identity = RawIdentity.create(account, RawIdentity.IdentityType.Longdan);
        IdentityProfile identityProfile = lookupProfileForIdentity(identity);
        return identityProfile == null ? null : identityProfile.profile;
    }

    /**
     * This and the three contact calls below block, use no reply body, and wrap any
     * LongdanException in NetworkException.
     */
    public void addContactWithPin(final String identity, final String pin) throws NetworkException {
        try {
            AddContactWithPinRequest r = new AddContactWithPinRequest();
            r.account = identity;
            r.pin = pin;
            client.msgClient().callSynchronous(r);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    public void addContact(final String identity)
            throws NetworkException {
        try {
            AddContactRequest req = new AddContactRequest();
            req.account = identity;
            client.msgClient().callSynchronous(req);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    public void removeContact(final String identity)
            throws NetworkException {
        try {
            RemoveContactRequest req = new RemoveContactRequest();
            req.account = identity;
            client.msgClient().callSynchronous(req);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    public void flagContact(final String identity, final String reason)
            throws NetworkException {
        try {
            FlagContactRequest req = new FlagContactRequest();
            req.account = identity;
            req.reason = reason;
            client.msgClient().callSynchronous(req);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * SneakyThrows lets a checked exception such as the wrapped NetworkException leave without a
     * throws clause.
     */
    @SneakyThrows
    public IdentityProfile lookupProfileForIdentity(final RawIdentity rawIdentity) {
        try {
            // Longdan identities are looked up by plain account name, and the result is rebuilt
            // into an IdentityProfile carrying the requested account. Any other type is sent in
            // hashed form, and the server's IdentityProfile is returned as is.
            if (rawIdentity.type == RawIdentity.IdentityType.Longdan) {
                LookupProfileRequest req = new LookupProfileRequest();
                req.account = rawIdentity.value;
                LookupProfileResponse res = client.msgClient().callSynchronous(req, LookupProfileResponse.class);
                // A missing response and a response without a profile both mean no profile,
                // reported as null.
                if (res == null || res.profile == null) {
                    return null;
                }
                IdentityProfile ip = new IdentityProfile();
                ip.account = req.account;
                ip.profile = res.profile;
                return ip;
            } else {
                HashedProfileRequest req = new HashedProfileRequest();
                req.identity = rawIdentity.toHashedIdentity();
                return client.msgClient().callSynchronous(req, IdentityProfile.class);
            }
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * Asks the server for the link text and parses it as a URI; a failed call and unparsable text
     * both come out as NetworkException.
     */
    @SneakyThrows
    public URI getInvitationLink() {
        try {
            InvitationLinkRequest req = new InvitationLinkRequest();
            ValueResponse vr = client.msgClient().callSynchronous(req, ValueResponse.class);
            return new URI(vr.value.toString());
        } catch (LongdanException e) {
            throw new NetworkException(e);
        } catch (URISyntaxException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * The JPEG is stored and hashed locally first, and its MIME type is set on the returned
     * reference before ensureBlobSentToFeed attaches the upload job.
     */
    public void setUserProfileImage(InputStream jpeg) {
        // save the blob
        LDObjects.BlobReferenceObj blob = client.Blob.saveAndHashBlob(jpeg);
        blob.MimeType = "image/jpeg";

        // schedule the upload job
        client.Blob.ensureBlobSentToFeed(blob, null, new UploadUserProfilePictureJob(), null);
    }

    /**
     * Queues the rename as a durable job and returns without waiting for the server.
     */
    public void setUserNickname(String nickname) {
        SetUserProfileNameJobHandler job = new SetUserProfileNameJobHandler(nickname);
        client.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Applies the server's view of the signed-in user's own profile within the caller's
     * transaction, and ignores null details. The picture's blob source is registered before the
     * version check, so it is registered even when the stored row is newer.
     */
    public void applyProfileDetails(OMSQLiteHelper db, PostCommit postCommit, ProfileDetails p) {
        if (p == null) {
            return;
        }
        if (p.profilePictureLink != null) {
            client.Blob.ensurePermanentBlobSource(db, postCommit, p.profilePictureLink, p.profileDecryptedHash, "image/jpeg", null);
        }

        OMAccount contact = db.getObjectByKey(OMAccount.class, client.Auth.getAccount());
        boolean insert = true;
        if (contact != null) {
            insert = false;
        } else {
            contact = new OMAccount();
        }
        // Stored data wins only when its version is strictly greater: stored 5 against incoming 4
        // returns here, while 5 against 5 rewrites the row.
        if (contact.profileVersion > p.version) {
            return;
        }
        contact.account = client.Auth.getAccount();
        // The own row is marked up to date, explicitly shown and owned, so this write queues no
        // refresh.
        contact.upToDate = true;
        contact.display = OmletModel.DisplayIdentityType.ExplicitShow.getVal();
        contact.thumbnailHash = client.Blob.hashFromLongdanUrl(p.profilePictureLink);
        contact.name = p.name;
        contact.hasAppDate = p.hasAppTime;
        contact.profileVersion = p.version;
        contact.owned = true;
        if (insert) {
            db.insertObject(contact);
        } else {
            db.updateObject(contact);
        }

        // autoadd identities
        List<RawIdentity> oldLinkedIdentities = client.Auth.getLinkedIdentities();
        // Rows for the identities linked before this call are deleted first; then every identity
        // listed in the details is recreated or reassigned to this account through ensureIdentity.
        for (RawIdentity g : oldLinkedIdentities) {
            OMIdentity identity = db.getObjectByKey(OMIdentity.class, g.asKey());
            db.deleteObject(identity);
        }

        for (IdentityEntry i : p.identities) {
            RawIdentity rawIdentity = RawIdentity.create(i.identity);
            client.Identity.ensureIdentity(db, postCommit, rawIdentity, contact);
        }
    }

    /**
     * Builds RawIdentity values from the identity rows whose accountid equals the account's row
     * id; an unknown account gives an empty list.
     */
    public List<RawIdentity> getIdentitiesForAccount(String accountName) {
        OMAccount account = client.getDbHelper().getObjectByKey(OMAccount.class, accountName);
        if (account == null) {
            return Collections.<RawIdentity>emptyList();
        }

        List<OMIdentity> identities = client.getDbHelper().getObjectsByQuery(OMIdentity.class,
                "accountid=" + account.id);
        List<RawIdentity> gids = new ArrayList<RawIdentity>(identities.size());
        for (OMIdentity i : identities) {
            gids.add(RawIdentity.create(i.value, i.type));
        }
        return gids;
    }

    /**
     * Returns the value of the first identity row of type OmletId for this account, or null when
     * the account or such an identity is missing.
     */
    public String getOmletIdForAccount(String accountName) {
        OMAccount account = client.getDbHelper().getObjectByKey(OMAccount.class, accountName);
        if (account == null) {
            return null;
        }

        List<OMIdentity> identities = client.getDbHelper().getObjectsByQuery(OMIdentity.class,
                "accountid=? AND type=?",
                new String[] { Long.toString(account.id), RawIdentity.IdentityType.OmletId.toString() } );
        return identities.isEmpty() ? null : identities.get(0).value;
    }

    /**
     * Same lookup for the signed-in account name taken from Auth.
     */
    public String getMyOmletId() {
        return getOmletIdForAccount(getMyAccount());
    }

    public String getMyAccount() {
        return client.Auth.getAccount();
    }
}
