// Stand-in for the message cluster's feeds, messages and profiles (not the real service).
package obverix.stub.backend;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages.AcceptInvitationRequest;
import obverix.longdan.LongdanMessages.AcceptInvitationResponse;
import obverix.longdan.LongdanMessages.AddContactRequest;
import obverix.longdan.LongdanMessages.AddContactWithPinRequest;
import obverix.longdan.LongdanMessages.AddMemberRequest;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.ContactInfo;
import obverix.longdan.LongdanMessages.ControlMessage;
import obverix.longdan.LongdanMessages.CreateFeedRequest;
import obverix.longdan.LongdanMessages.DeleteMessageRequest;
import obverix.longdan.LongdanMessages.DeviceLogoutRequest;
import obverix.longdan.LongdanMessages.Envelope;
import obverix.longdan.LongdanMessages.GetContactProfileRequest;
import obverix.longdan.LongdanMessages.GetFeedLinkRequest;
import obverix.longdan.LongdanMessages.GetContactProfileResponse;
import obverix.longdan.LongdanMessages.GetProfileDetailsRequest;
import obverix.longdan.LongdanMessages.GetProfileDetailsResponse;
import obverix.longdan.LongdanMessages.IdentityEntry;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.InvitationLinkRequest;
import obverix.longdan.LongdanMessages.LDDirtyFeed;
import obverix.longdan.LongdanMessages.LDDirtyFeedsResponse;
import obverix.longdan.LongdanMessages.LDFeedStateResponse;
import obverix.longdan.LongdanMessages.LDGetDirtyFeedsRequest;
import obverix.longdan.LongdanMessages.LDGetFeedStateRequest;
import obverix.longdan.LongdanMessages.LDGetMessageRequest;
import obverix.longdan.LongdanMessages.LDGetMessageResponse;
import obverix.longdan.LongdanMessages.LDGetMessagesBeforeRequest;
import obverix.longdan.LongdanMessages.LDGetMessagesByTypeRequest;
import obverix.longdan.LongdanMessages.LDGetMessagesByTypeResponse;
import obverix.longdan.LongdanMessages.LDGetMessagesSinceRequest;
import obverix.longdan.LongdanMessages.LDMessageDeliveryPush;
import obverix.longdan.LongdanMessages.LDMessagesResponse;
import obverix.longdan.LongdanMessages.LDRealtimeMessageDeliveryPush;
import obverix.longdan.LongdanMessages.LDSubscribeRequest;
import obverix.longdan.LongdanMessages.HashedProfileRequest;
import obverix.longdan.LongdanMessages.IdentityProfile;
import obverix.longdan.LongdanMessages.LookupProfileRequest;
import obverix.longdan.LongdanMessages.LookupProfileResponse;
import obverix.longdan.LongdanMessages.OverwriteRequest;
import obverix.longdan.LongdanMessages.PostResponse;
import obverix.longdan.LongdanMessages.Profile;
import obverix.longdan.LongdanMessages.ProfileDetails;
import obverix.longdan.LongdanMessages.RealtimeEnvelope;
import obverix.longdan.LongdanMessages.RealtimeMessageRequest;
import obverix.longdan.LongdanMessages.RemoveMemberRequest;
import obverix.longdan.LongdanMessages.ReportEventsRequest;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.SetAcceptanceRequest;
import obverix.longdan.LongdanMessages.SetFeedNameRequest;
import obverix.longdan.LongdanMessages.SetFeedProfilePictureRequest;
import obverix.longdan.LongdanMessages.SetProfileNameRequest;
import obverix.longdan.LongdanMessages.SetProfilePictureRequest;
import obverix.longdan.LongdanMessages.StoryForUrlRequest;
import obverix.longdan.LongdanMessages.StoryForUrlResponse;
import obverix.longdan.LongdanMessages.SubscribeRealtimeRequest;
import obverix.longdan.LongdanMessages.TypedId;
import obverix.longdan.LongdanMessages.UnsubscribeRealtimeRequest;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VideoInfo;
import obverix.serialization.Json;

/**
 * The message cluster's state for the LongdanStandIn (own code, written from the client's sync
 * and job code): feeds with their members and acceptance, the messages of each feed keyed by
 * (type, id) with server timestamps in microseconds, the per-feed dirty time the catch-up reads,
 * invitation secrets and personal invitation PINs, realtime subscriptions and profiles; a URL's
 * story is made from the page title it reads. Writes are pushed as
 * LDMessageDeliveryPush to the subscribed sockets of the feed's members; the server writes the
 * "!member" and "!feed_details" messages itself when control requests change a feed.
 */
class MessagingStandIn {
    static final int PAGE = 100;

    static class Feed {
        SecureBlob key;
        /** Member account -> acceptance ("Push" unless the member set another). */
        final Map<String, String> members = new LinkedHashMap<>();
        /** Accounts removed from the feed: they still see it once, as Removed. */
        final Set<String> removed = new HashSet<>();
        /** Messages by type and id. */
        final Map<String, Envelope> messages = new LinkedHashMap<>();
        final Set<RpcSocket.Session> realtime = new HashSet<>();
        long dirtyTime;
        String secret;
    }

    private final LongdanStandIn standIn;
    private final Map<String, Feed> feeds = new HashMap<>();
    /** Sockets that sent LDSubscribeRequest, by account. */
    private final Map<String, Set<RpcSocket.Session>> subscribers = new HashMap<>();
    /** The PIN of each account's personal invitation link, made on first use. */
    private final Map<String, String> invitePins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastTime;
    /** Hands a message on to a member with no connected session (push). */
    BiConsumer<String, Envelope> offline = (account, message) -> { };

    MessagingStandIn(LongdanStandIn standIn) {
        this.standIn = standIn;
        standIn.on(DeviceLogoutRequest.class, (s, r) -> { standIn.unbind(s.deviceKey()); return null; });
        standIn.on(ControlMessage.class, (s, r) -> { account(s); return null; });
        standIn.on(ReportEventsRequest.class, (s, r) -> { account(s); return null; });
        standIn.on(LDSubscribeRequest.class, this::subscribe);
        standIn.on(LDGetDirtyFeedsRequest.class, this::dirtyFeeds);
        standIn.on(LDGetFeedStateRequest.class, this::feedState);
        standIn.on(LDGetMessageRequest.class, this::getMessage);
        standIn.on(LDGetMessagesByTypeRequest.class, this::messagesByType);
        standIn.on(LDGetMessagesSinceRequest.class, this::messagesSince);
        standIn.on(LDGetMessagesBeforeRequest.class, this::messagesBefore);
        standIn.on(OverwriteRequest.class, this::overwrite);
        standIn.on(DeleteMessageRequest.class, this::delete);
        standIn.on(CreateFeedRequest.class, this::createFeed);
        standIn.on(AddMemberRequest.class, (s, r) -> { addMember(s, r.feed, r.account, false); return null; });
        standIn.on(RemoveMemberRequest.class, this::removeMember);
        standIn.on(SetFeedNameRequest.class, this::setFeedName);
        standIn.on(SetFeedProfilePictureRequest.class, this::setFeedPicture);
        standIn.on(SetAcceptanceRequest.class, this::setAcceptance);
        standIn.on(GetFeedLinkRequest.class, this::feedLink);
        standIn.on(AcceptInvitationRequest.class, this::acceptInvitation);
        standIn.on(StoryForUrlRequest.class, this::storyForUrl);
        standIn.on(RealtimeMessageRequest.class, this::realtime);
        standIn.on(SubscribeRealtimeRequest.class, (s, r) -> { member(s, r.feed).realtime.add(s); return value(null); });
        standIn.on(UnsubscribeRealtimeRequest.class, (s, r) -> { member(s, r.feed).realtime.remove(s); return value(null); });
        standIn.on(LookupProfileRequest.class, this::lookupProfile);
        standIn.on(HashedProfileRequest.class, this::hashedProfile);
        standIn.on(GetContactProfileRequest.class, this::contactProfile);
        standIn.on(GetProfileDetailsRequest.class, this::profileDetails);
        standIn.on(SetProfileNameRequest.class, this::setProfileName);
        standIn.on(SetProfilePictureRequest.class, this::setProfilePicture);
        standIn.on(AddContactRequest.class, this::addContact);
        standIn.on(InvitationLinkRequest.class, this::invitationLink);
        standIn.on(AddContactWithPinRequest.class, this::addContactWithPin);
    }

    // ---- accounts ----

    private LongdanStandIn.Account account(RpcSocket.Session session) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        return account;
    }

    private BaseMessage subscribe(RpcSocket.Session session, LDSubscribeRequest request) throws LongdanStandIn.RpcError {
        subscribers.computeIfAbsent(account(session).id, a -> new HashSet<>()).add(session);
        return null;
    }

    private BaseMessage lookupProfile(RpcSocket.Session session, LookupProfileRequest request) {
        LookupProfileResponse response = new LookupProfileResponse();
        LongdanStandIn.Account account = standIn.accountById(request.account);
        if (account != null) {
            Profile profile = new Profile();
            profile.name = account.name;
            profile.profilePictureLink = account.picture;
            profile.version = account.version;
            profile.identities = identities(account);
            response.profile = profile;
        }
        return response;
    }

    /** The account holding an identity of that type whose value has that MD5 (as RawIdentity hashes it); none gives no account. */
    private BaseMessage hashedProfile(RpcSocket.Session session, HashedProfileRequest request) {
        IdentityProfile found = new IdentityProfile();
        for (LongdanStandIn.Account account : standIn.accounts()) {
            for (IdentityProvider identity : identities(account)) {
                if (identity.type.equals(request.identity.type) && Arrays.equals(request.identity.hash, md5(identity.value))) {
                    LookupProfileRequest lookup = new LookupProfileRequest();
                    lookup.account = found.account = account.id;
                    found.profile = ((LookupProfileResponse) lookupProfile(session, lookup)).profile;
                }
            }
        }
        return found;
    }

    private static byte[] md5(String value) {
        try {
            return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private BaseMessage contactProfile(RpcSocket.Session session, GetContactProfileRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountById(request.account);
        if (account == null) throw new LongdanStandIn.RpcError("NoSuchAccount", request.account);
        ContactInfo info = new ContactInfo();
        info.account = account.id;
        info.name = account.name;
        info.publisher = account.picture;
        info.version = account.version;
        info.identities = identities(account);
        GetContactProfileResponse response = new GetContactProfileResponse();
        response.profile = info;
        return response;
    }

    private BaseMessage profileDetails(RpcSocket.Session session, GetProfileDetailsRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = account(session);
        ProfileDetails details = new ProfileDetails();
        details.name = account.name;
        details.profilePictureLink = account.picture;
        details.version = account.version;
        details.identities = new ArrayList<>();
        for (IdentityProvider identity : identities(account)) {
            IdentityEntry entry = new IdentityEntry();
            entry.identity = identity;
            details.identities.add(entry);
        }
        GetProfileDetailsResponse response = new GetProfileDetailsResponse();
        response.profileDetails = details;
        return response;
    }

    private BaseMessage setProfileName(RpcSocket.Session session, SetProfileNameRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = account(session);
        account.name = request.name;
        account.version++;
        return value(account.version);
    }

    private BaseMessage setProfilePicture(RpcSocket.Session session, SetProfilePictureRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = account(session);
        account.picture = request.blobLink;
        account.version++;
        return value(account.version);
    }

    /** The contact goes into the caller's own "contacts" feed as a "!contact" message, where sync reads it. */
    private BaseMessage addContact(RpcSocket.Session session, AddContactRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account caller = account(session);
        LongdanStandIn.Account contact = standIn.accountById(request.account);
        if (contact == null) throw new LongdanStandIn.RpcError("NoSuchAccount", request.account);
        SecureBlob key = new SecureBlob();
        key.account = caller.id;
        key.kind = "c";
        key.id = "contacts".getBytes(StandardCharsets.UTF_8);
        Feed feed = feeds.computeIfAbsent(key.toString(), k -> new Feed());
        feed.key = key;
        feed.members.put(caller.id, "Yes");
        LDObjects.ContactObj body = new LDObjects.ContactObj();
        body.Details = new ContactInfo();
        body.Details.account = contact.id;
        body.Details.name = contact.name;
        write(session, feed, "!contact", contact.id.getBytes(StandardCharsets.UTF_8), Json.toBytes(body), false);
        return null;
    }

    /** The caller's personal invitation link: the add path with the account and its PIN, which AcceptInvitationActivity opens. */
    private BaseMessage invitationLink(RpcSocket.Session session, InvitationLinkRequest request) throws LongdanStandIn.RpcError {
        String caller = account(session).id;
        String pin = invitePins.computeIfAbsent(caller, a -> String.format("%04d", random.nextInt(10000)));
        return value("https://omlet.game.sdk/add?a=" + caller + "&p=" + pin);
    }

    /** With the PIN of the account's invitation link, adds it as AddContactRequest does. */
    private BaseMessage addContactWithPin(RpcSocket.Session session, AddContactWithPinRequest request) throws LongdanStandIn.RpcError {
        if (request.pin == null || !request.pin.equals(invitePins.get(request.account))) throw new LongdanStandIn.RpcError("InvalidPin", "Wrong PIN");
        AddContactRequest add = new AddContactRequest();
        add.account = request.account;
        return addContact(session, add);
    }

    /** The account's Omlet ID, if it has one, and its linked identities. */
    static List<IdentityProvider> identities(LongdanStandIn.Account account) {
        List<IdentityProvider> identities = new ArrayList<>(account.linked);
        if (account.omletId == null) return identities;
        IdentityProvider identity = new IdentityProvider();
        identity.type = "omlet";
        identity.value = account.omletId;
        identities.add(0, identity);
        return identities;
    }

    // ---- feeds ----

    private Feed feed(SecureBlob key) throws LongdanStandIn.RpcError {
        Feed feed = key == null ? null : feeds.get(key.toString());
        if (feed == null) throw new LongdanStandIn.RpcError("NoSuchFeed", String.valueOf(key));
        return feed;
    }

    /** The feed, if the caller is a member of it. */
    private Feed member(RpcSocket.Session session, SecureBlob key) throws LongdanStandIn.RpcError {
        Feed feed = feed(key);
        if (!feed.members.containsKey(account(session).id)) throw new LongdanStandIn.RpcError("NotAMember", String.valueOf(key));
        return feed;
    }

    /**
     * Creates the feed the caller owns (its key names the caller), with the caller as its first
     * member. A feed that already exists is left as it is.
     */
    private BaseMessage createFeed(RpcSocket.Session session, CreateFeedRequest request) throws LongdanStandIn.RpcError {
        ensureOwnFeed(session, request.feed);
        return null;
    }

    private Feed ensureOwnFeed(RpcSocket.Session session, SecureBlob key) throws LongdanStandIn.RpcError {
        String caller = account(session).id;
        Feed feed = key == null ? null : feeds.get(key.toString());
        if (feed != null) return feed;
        if (key == null || key.id == null || !caller.equals(key.account)) {
            throw new LongdanStandIn.RpcError("NoSuchFeed", String.valueOf(key));
        }
        feed = new Feed();
        feed.key = key;
        feeds.put(key.toString(), feed);
        addMember(session, key, caller, true);
        return feed;
    }

    private void addMember(RpcSocket.Session session, SecureBlob key, String account, boolean self) throws LongdanStandIn.RpcError {
        Feed feed = self ? feed(key) : member(session, key);
        if (standIn.accountById(account) == null) throw new LongdanStandIn.RpcError("NoSuchAccount", account);
        if (feed.members.containsKey(account)) return;
        feed.members.put(account, "Push");
        feed.removed.remove(account);
        write(session, feed, "!member", account.getBytes(StandardCharsets.UTF_8),
                ("{\"adderAccount\":\"" + account(session).id + "\"}").getBytes(StandardCharsets.UTF_8), false);
    }

    /** Removes a member (or the caller itself, which is leaving); its "!member" message is deleted. */
    private BaseMessage removeMember(RpcSocket.Session session, RemoveMemberRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        if (feed.members.remove(request.account) == null) return null;
        feed.removed.add(request.account);
        write(session, feed, "!member", request.account.getBytes(StandardCharsets.UTF_8), null, true);
        return null;
    }

    private BaseMessage setFeedName(RpcSocket.Session session, SetFeedNameRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        LDObjects.FeedDetailsObj details = details(feed);
        details.Name = request.name;
        write(session, feed, "!feed_details", new byte[0], Json.toBytes(details), false);
        return null;
    }

    private BaseMessage setFeedPicture(RpcSocket.Session session, SetFeedProfilePictureRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        LDObjects.FeedDetailsObj details = details(feed);
        details.ThumbnailLink = request.blobLink;
        details.DeHash = request.blobHash;
        write(session, feed, "!feed_details", new byte[0], Json.toBytes(details), false);
        return null;
    }

    private static LDObjects.FeedDetailsObj details(Feed feed) {
        Envelope old = feed.messages.get(key("!feed_details", new byte[0]));
        return old != null && old.body != null ? Json.fromBytes(old.body, LDObjects.FeedDetailsObj.class) : new LDObjects.FeedDetailsObj();
    }

    private BaseMessage setAcceptance(RpcSocket.Session session, SetAcceptanceRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        feed.members.put(account(session).id, request.acceptance);
        feed.dirtyTime = now();
        return null;
    }

    /** A shared secret handed out for the feed joins the caller to it. */
    private BaseMessage acceptInvitation(RpcSocket.Session session, AcceptInvitationRequest request) throws LongdanStandIn.RpcError {
        Feed feed = feed(request.feed);
        if (feed.secret == null || !feed.secret.equals(request.sharedSecret)) {
            throw new LongdanStandIn.RpcError("InvalidInvitation", "Wrong or expired invitation");
        }
        addMember(session, request.feed, account(session).id, true);
        return new AcceptInvitationResponse();
    }

    /**
     * The feed's invitation link: the join path with the feed key (base64 of its JSON) and the
     * shared secret, made on first use.
     */
    private BaseMessage feedLink(RpcSocket.Session session, GetFeedLinkRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        if (feed.secret == null) feed.secret = LongdanStandIn.hex(randomBytes(16));
        VideoInfo link = new VideoInfo();
        // The app's own link host (its package name), which AcceptInvitationActivity opens.
        link.url = "https://omlet.game.sdk/join?f=" + java.net.URLEncoder.encode(Base64.getEncoder()
                .encodeToString(feed.key.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + "&p=" + feed.secret;
        PostResponse response = new PostResponse();
        response.link = link;
        return response;
    }

    // ---- sync ----

    private BaseMessage dirtyFeeds(RpcSocket.Session session, LDGetDirtyFeedsRequest request) throws LongdanStandIn.RpcError {
        String caller = account(session).id;
        List<Feed> dirty = new ArrayList<>();
        for (Feed feed : feeds.values()) {
            if ((feed.members.containsKey(caller) || feed.removed.contains(caller)) && feed.dirtyTime > request.since) dirty.add(feed);
        }
        dirty.sort(Comparator.comparingLong(f -> f.dirtyTime));
        LDDirtyFeedsResponse response = new LDDirtyFeedsResponse();
        response.dirtyFeeds = new ArrayList<>();
        for (Feed feed : dirty.subList(0, Math.min(PAGE, dirty.size()))) {
            LDDirtyFeed entry = new LDDirtyFeed();
            entry.feed = feed.key;
            entry.dirtyTime = feed.dirtyTime;
            entry.acceptance = feed.members.containsKey(caller) ? feed.members.get(caller) : "Removed";
            response.dirtyFeeds.add(entry);
        }
        response.hasMore = dirty.size() > PAGE;
        return response;
    }

    private BaseMessage feedState(RpcSocket.Session session, LDGetFeedStateRequest request) throws LongdanStandIn.RpcError {
        Feed feed = feed(request.feed);
        String caller = account(session).id;
        LDFeedStateResponse response = new LDFeedStateResponse();
        response.acceptance = feed.members.containsKey(caller) ? feed.members.get(caller) : "Removed";
        response.time = feed.dirtyTime;
        return response;
    }

    private BaseMessage getMessage(RpcSocket.Session session, LDGetMessageRequest request) throws LongdanStandIn.RpcError {
        LDGetMessageResponse response = new LDGetMessageResponse();
        response.message = member(session, request.feed).messages.get(key(request.key.type, request.key.id));
        return response;
    }

    private BaseMessage messagesByType(RpcSocket.Session session, LDGetMessagesByTypeRequest request) throws LongdanStandIn.RpcError {
        LDGetMessagesByTypeResponse response = new LDGetMessagesByTypeResponse();
        response.messages = new ArrayList<>();
        for (Envelope message : member(session, request.feed).messages.values()) {
            if (message.typedId.type.equals(request.type) && !Boolean.TRUE.equals(message.deleted)) response.messages.add(message);
        }
        return response;
    }

    /** Messages strictly newer than the timestamp, oldest first. */
    private BaseMessage messagesSince(RpcSocket.Session session, LDGetMessagesSinceRequest request) throws LongdanStandIn.RpcError {
        List<Envelope> found = new ArrayList<>();
        for (Envelope message : member(session, request.feed).messages.values()) {
            if (message.timestamp > request.timestamp) found.add(message);
        }
        found.sort(Comparator.comparingLong(m -> m.timestamp));
        return page(found);
    }

    /** Messages strictly older than the timestamp, newest first. */
    private BaseMessage messagesBefore(RpcSocket.Session session, LDGetMessagesBeforeRequest request) throws LongdanStandIn.RpcError {
        List<Envelope> found = new ArrayList<>();
        for (Envelope message : member(session, request.feed).messages.values()) {
            if (message.timestamp < request.timestamp) found.add(message);
        }
        found.sort(Comparator.comparingLong((Envelope m) -> m.timestamp).reversed());
        return page(found);
    }

    private static LDMessagesResponse page(List<Envelope> found) {
        LDMessagesResponse response = new LDMessagesResponse();
        response.messages = new ArrayList<>(found.subList(0, Math.min(PAGE, found.size())));
        response.hasMore = found.size() > PAGE;
        return response;
    }

    // ---- messages ----

    /**
     * Stores the message under (type, id) with a new server timestamp and returns that timestamp.
     * The owner's first write to a feed that is not created yet creates it.
     */
    private BaseMessage overwrite(RpcSocket.Session session, OverwriteRequest request) throws LongdanStandIn.RpcError {
        ensureOwnFeedIfCaller(session, request.feed);
        Feed feed = member(session, request.feed);
        if (request.messageId == null || request.messageId.type == null) throw new LongdanStandIn.RpcError("BadRequest", "No message id");
        Envelope message = write(session, feed, request.messageId.type, request.messageId.id, request.body, false);
        return value((double) message.timestamp);
    }

    private void ensureOwnFeedIfCaller(RpcSocket.Session session, SecureBlob key) throws LongdanStandIn.RpcError {
        if (key != null && account(session).id.equals(key.account)) ensureOwnFeed(session, key);
    }

    private BaseMessage delete(RpcSocket.Session session, DeleteMessageRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        Envelope old = feed.messages.get(key(request.typedId.type, request.typedId.id));
        if (old == null) throw new LongdanStandIn.RpcError("NoSuchMessage", request.typedId.type);
        if (!old.account.equals(account(session).id)) throw new LongdanStandIn.RpcError("NotAllowed", "Not the sender");
        write(session, feed, request.typedId.type, request.typedId.id, null, true);
        return null;
    }

    private Envelope write(RpcSocket.Session session, Feed feed, String type, byte[] id, byte[] body, boolean deleted) throws LongdanStandIn.RpcError {
        String key = key(type, id);
        Envelope old = feed.messages.get(key);
        Envelope message = new Envelope();
        TypedId typedId = new TypedId();
        typedId.type = type;
        typedId.id = id;
        message.typedId = typedId;
        message.feed = feed.key;
        message.account = account(session).id;
        message.body = body;
        message.timestamp = now();
        message.version = old == null || old.version == null ? 0L : old.version + 1;
        if (deleted) message.deleted = true;
        feed.messages.remove(key);
        feed.messages.put(key, message);
        feed.dirtyTime = message.timestamp;
        LDMessageDeliveryPush push = new LDMessageDeliveryPush();
        push.message = message;
        for (String member : feed.members.keySet()) {
            boolean online = false;
            for (RpcSocket.Session other : subscribers.getOrDefault(member, Collections.emptySet())) {
                online |= other.connection.isOpen();
                // The server's own "!" messages go to the caller's device too: it holds no copy.
                if ((other != session || type.startsWith("!")) && other.connection.isOpen()) other.push(push);
            }
            if (!online && feed.members.get(member).endsWith("Push")) offline.accept(member, message);
        }
        return message;
    }

    /** Writes to the direct feed of the members, made with them on first use. */
    Envelope writeDirect(RpcSocket.Session session, SecureBlob key, Collection<String> members, TypedId id, byte[] body) throws LongdanStandIn.RpcError {
        Feed feed = direct(key, members);
        if (!feed.members.containsKey(account(session).id)) throw new LongdanStandIn.RpcError("NotAMember", String.valueOf(key));
        return write(session, feed, id.type, id.id, body, false);
    }

    /** The direct feed of the members, made with them on first use. */
    Feed direct(SecureBlob key, Collection<String> members) {
        Feed feed = feeds.get(key.toString());
        if (feed == null) {
            feed = new Feed();
            feed.key = key;
            feeds.put(key.toString(), feed);
        }
        for (String member : members) feed.members.putIfAbsent(member, "Push");
        return feed;
    }

    /** Writes a notification (a notify* message) from the caller into the account's own control feed. */
    Envelope notification(RpcSocket.Session session, String account, String type, byte[] id, byte[] body) throws LongdanStandIn.RpcError {
        SecureBlob key = new SecureBlob();
        key.account = account;
        key.kind = "c";
        key.id = new byte[0];
        Feed feed = feeds.computeIfAbsent(key.toString(), k -> new Feed());
        feed.key = key;
        feed.members.put(account, "Push");
        return write(session, feed, type, id, body, false);
    }

    /** A link story ("rdl") for the URL, titled by the page's title if the stand-in can read one, else by the URL. */
    private BaseMessage storyForUrl(RpcSocket.Session session, StoryForUrlRequest request) throws LongdanStandIn.RpcError {
        account(session);
        String title = request.url;
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(request.url).openConnection();
            page.setConnectTimeout(3000);
            page.setReadTimeout(3000);
            try (InputStream in = page.getInputStream()) {
                Matcher m = Pattern.compile("<title>([^<]+)</title>", Pattern.CASE_INSENSITIVE).matcher(new String(in.readNBytes(65536), StandardCharsets.UTF_8));
                if (m.find()) title = m.group(1).trim();
            }
        } catch (Exception e) {
            // Not readable: the URL stands for its title.
        }
        Map<String, String> body = new LinkedHashMap<>();
        body.put("displayTitle", title);
        body.put("webCallback", request.url);
        StoryForUrlResponse response = new StoryForUrlResponse();
        response.path = "obj/rdl";
        response.body = Json.toBytes(body);
        return response;
    }

    /** Fans the message out to the feed's realtime subscribers; nothing is stored. */
    private BaseMessage realtime(RpcSocket.Session session, RealtimeMessageRequest request) throws LongdanStandIn.RpcError {
        Feed feed = member(session, request.feed);
        RealtimeEnvelope envelope = new RealtimeEnvelope();
        envelope.topic = request.type;
        envelope.sender = account(session).id;
        envelope.body = request.body;
        envelope.blob = feed.key;
        envelope.timestamp = now();
        LDRealtimeMessageDeliveryPush push = new LDRealtimeMessageDeliveryPush();
        push.message = envelope;
        for (RpcSocket.Session other : feed.realtime) {
            if (other != session && other.connection.isOpen()) other.push(push);
        }
        return value(null);
    }

    private static String key(String type, byte[] id) {
        return type + ":" + (id == null ? "" : Arrays.toString(id));
    }

    /** Server time in microseconds, strictly increasing. */
    private long now() {
        lastTime = Math.max(lastTime + 1, standIn.clock.getAsLong() * 1000);
        return lastTime;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static ValueResponse value(Object v) {
        ValueResponse response = new ValueResponse();
        response.value = v;
        return response;
    }
}
