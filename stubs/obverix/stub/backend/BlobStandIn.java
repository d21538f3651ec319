// Stand-in for the message cluster's blob store, sticker store, out-of-band sends and push (not the real service).
package obverix.stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import obverix.longdan.LongdanMessages.AppSettingsInfo;
import obverix.longdan.LongdanMessages.ApplicationDetails;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.BlobMetadata;
import obverix.longdan.LongdanMessages.BlobUploadTicket;
import obverix.longdan.LongdanMessages.BlobUploadTicketRequest;
import obverix.longdan.LongdanMessages.BlobUploadTicketResponse;
import obverix.longdan.LongdanMessages.ControlMessage;
import obverix.longdan.LongdanMessages.CreateFixedMembershipFeedRequest;
import obverix.longdan.LongdanMessages.DeviceLogoutRequest;
import obverix.longdan.LongdanMessages.DirectOverwriteRequest;
import obverix.longdan.LongdanMessages.DirectOverwriteResponse;
import obverix.longdan.LongdanMessages.Envelope;
import obverix.longdan.LongdanMessages.GetItemInfoRequest;
import obverix.longdan.LongdanMessages.GetItemInfoResponse;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.ImageInfo;
import obverix.longdan.LongdanMessages.ItemRef;
import obverix.longdan.LongdanMessages.MessagingStatusRequest;
import obverix.longdan.LongdanMessages.MessagingStatusResponse;
import obverix.longdan.LongdanMessages.MultipartBlobUploadTicketRequest;
import obverix.longdan.LongdanMessages.MultipartBlobUploadTicketResponse;
import obverix.longdan.LongdanMessages.PostRequest;
import obverix.longdan.LongdanMessages.PostResponse;
import obverix.longdan.LongdanMessages.PushService;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.SmsControlMessage;
import obverix.longdan.LongdanMessages.StickerMessage;
import obverix.longdan.LongdanMessages.SummaryPair;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VerifyBlobUploadRequest;
import obverix.longdan.LongdanMessages.VideoInfo;
import obverix.serialization.Json;

/**
 * Blobs, sticker packs, out-of-band sends and push for the LongdanStandIn (own code, written from
 * ClientBlobUtils, LongdanBlobUpload/DownloadProcessor, StoreItemRefreshJobHandler,
 * ClientOobUtils and the push jobs and services).
 * <ul>
 * <li>Blobs are kept by the MD5 of their bytes; their link is longdan://CLUSTER/&lt;URL-safe
 * Base64 of that MD5&gt;. A ticket request for a blob already held answers alreadyUploaded with its
 * link; otherwise it hands out a PUT URL on a loopback HTTP server. A single upload must match the
 * declared size and MD5. Multipart: each part must match its declared SHA-256 and is answered with
 * its MD5 as a quoted ETag; VerifyBlobUploadRequest joins the parts in the order of the ETags in
 * the ticket's part1..N headers and checks the whole hash (MD5 over the part MD5s).</li>
 * <li>PostRequest maps a longdan:// or hosted:// link to a GET URL on the same server.</li>
 * <li>Sticker packs are published into the store with {@link #publishStickerPack}; their images
 * are kept encrypted as the client expects (AES-CBC, key and IV the image's MD5), and
 * GetItemInfoRequest answers a pack from that state.</li>
 * <li>MessagingStatusRequest and DirectOverwriteRequest resolve identities to accounts and the
 * direct feed of the sender and the recipients by the client's canonical key rule.</li>
 * <li>ControlMessage push keys are kept per device; a message written to a feed whose member has
 * no connected session and push acceptance is sent to the member's devices through the GCM or
 * Baidu push stand-in (GCM: a wake-up without payload; Baidu: the envelope JSON).</li>
 * </ul>
 */
public class BlobStandIn {
    static final long PART = 5 * 1024 * 1024;

    static class Ticket {
        String id;
        BlobMetadata metadata;
        List<BlobMetadata> parts;
        /** Received bytes: index 0 for a single upload, 1..N for parts. */
        final Map<Integer, byte[]> received = new HashMap<>();
    }

    private final LongdanStandIn standIn;
    private final MessagingStandIn messaging;
    private final HttpServer web;
    /** Blob bytes by the hex MD5 of the bytes; a test may alter them to stand for a broken copy. */
    public final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    /** While above zero, each blob GET counts it down and is answered 503 without a body, as by a busy server. */
    public volatile int busy;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, StickerMessage> items = new HashMap<>();
    /** Push service of each device key. */
    private final Map<String, PushService> pushKeys = new HashMap<>();
    private final Set<String> smsOptedOut = new HashSet<>();

    BlobStandIn(LongdanStandIn standIn, MessagingStandIn messaging) {
        this.standIn = standIn;
        this.messaging = messaging;
        try {
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        web.createContext("/upload/", this::upload);
        web.createContext("/blob/", this::download);
        web.start();
        standIn.on(BlobUploadTicketRequest.class, this::ticket);
        standIn.on(MultipartBlobUploadTicketRequest.class, this::multipartTicket);
        standIn.on(VerifyBlobUploadRequest.class, this::verify);
        standIn.on(PostRequest.class, this::downloadLink);
        standIn.on(GetItemInfoRequest.class, this::itemInfo);
        standIn.on(MessagingStatusRequest.class, this::messagingStatus);
        standIn.on(DirectOverwriteRequest.class, this::directOverwrite);
        standIn.on(CreateFixedMembershipFeedRequest.class, this::createDirect);
        standIn.on(SmsControlMessage.class, this::smsControl);
        // These two replace MessagingStandIn's: a push key is kept, a logout drops it.
        standIn.on(ControlMessage.class, this::control);
        standIn.on(DeviceLogoutRequest.class, (s, r) -> { pushKeys.remove(s.deviceKey()); standIn.unbind(s.deviceKey()); return null; });
        messaging.offline = this::push;
    }

    void stop() {
        web.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    // ---- blobs ----

    private LongdanStandIn.Account account(RpcSocket.Session session) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        return account;
    }

    private BaseMessage ticket(RpcSocket.Session session, BlobUploadTicketRequest request) throws LongdanStandIn.RpcError {
        account(session);
        if (request.metadata == null || request.metadata.hash == null) throw new LongdanStandIn.RpcError("BadRequest", "No blob hash");
        BlobUploadTicketResponse response = new BlobUploadTicketResponse();
        String hex = LongdanStandIn.hex(request.metadata.hash);
        if (stored.containsKey(hex)) {
            response.ticket = new BlobUploadTicket();
            response.ticket.alreadyUploaded = true;
            response.ticket.blobLinkString = link(session, request.metadata.hash);
        } else {
            response.ticket = newTicket(request.metadata, null).get(0);
        }
        return response;
    }

    private BaseMessage multipartTicket(RpcSocket.Session session, MultipartBlobUploadTicketRequest request) throws LongdanStandIn.RpcError {
        account(session);
        if (request.metadata == null || request.parts == null || request.parts.isEmpty()) throw new LongdanStandIn.RpcError("BadRequest", "No parts");
        MultipartBlobUploadTicketResponse response = new MultipartBlobUploadTicketResponse();
        response.tickets = newTicket(request.metadata, request.parts);
        return response;
    }

    /** The whole-blob ticket first, then one per part. */
    private List<BlobUploadTicket> newTicket(BlobMetadata metadata, List<BlobMetadata> parts) {
        Ticket ticket = new Ticket();
        ticket.id = standIn.token();
        ticket.metadata = metadata;
        ticket.parts = parts;
        tickets.put(ticket.id, ticket);
        List<BlobUploadTicket> result = new ArrayList<>();
        for (int i = 0; i <= (parts == null ? 0 : parts.size()); i++) {
            BlobUploadTicket t = new BlobUploadTicket();
            t.uploadUrl = base() + "/upload/" + ticket.id + (i == 0 ? "" : "/" + i);
            t.headers = new HashMap<>();
            result.add(t);
        }
        return result;
    }

    /** PUT /upload/TICKET (a whole blob) or /upload/TICKET/N (part N). */
    private void upload(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/upload/".length()).split("/");
        byte[] body = read(exchange.getRequestBody());
        String etag = null;
        synchronized (standIn) {
            Ticket ticket = tickets.get(path[0]);
            int index = path.length > 1 ? Integer.parseInt(path[1]) : 0;
            if (ticket == null || !"PUT".equals(exchange.getRequestMethod()) || (index == 0) != (ticket.parts == null)
                    || index > (ticket.parts == null ? 0 : ticket.parts.size())) {
                respond(exchange, 404, new byte[0], null);
                return;
            }
            BlobMetadata expected = index == 0 ? ticket.metadata : ticket.parts.get(index - 1);
            byte[] hash = index == 0 ? digest("MD5", body) : digest("SHA-256", body);
            if (body.length != expected.size || !Arrays.equals(hash, expected.hash)) {
                respond(exchange, 400, "Size or hash mismatch".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            ticket.received.put(index, body);
            if (index > 0) etag = "\"" + LongdanStandIn.hex(digest("MD5", body)) + "\"";
        }
        respond(exchange, 200, new byte[0], etag);
    }

    private BaseMessage verify(RpcSocket.Session session, VerifyBlobUploadRequest request) throws LongdanStandIn.RpcError {
        account(session);
        String url = request.ticket == null ? null : request.ticket.uploadUrl;
        Ticket ticket = url == null || !url.startsWith(base() + "/upload/") ? null : tickets.get(url.substring((base() + "/upload/").length()));
        if (ticket == null) throw new LongdanStandIn.RpcError("InvalidTicket", "Unknown upload ticket");
        byte[] blob;
        if (ticket.parts == null) {
            blob = ticket.received.get(0);
            if (blob == null) throw new LongdanStandIn.RpcError("UploadIncomplete", "Nothing uploaded");
        } else {
            // The parts in the order of their ETags; their MD5s, joined, must give the whole hash.
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            ByteArrayOutputStream partHashes = new ByteArrayOutputStream();
            for (int i = 1; i <= ticket.parts.size(); i++) {
                byte[] part = ticket.received.get(i);
                String etag = request.ticket.headers == null ? null : request.ticket.headers.get("part" + i);
                if (part == null || !LongdanStandIn.hex(digest("MD5", part)).equals(etag)) {
                    throw new LongdanStandIn.RpcError("UploadIncomplete", "Part " + i + " missing or out of order");
                }
                joined.write(part, 0, part.length);
                partHashes.write(digest("MD5", part), 0, 16);
            }
            blob = joined.toByteArray();
            if (blob.length != ticket.metadata.size || !Arrays.equals(digest("MD5", partHashes.toByteArray()), ticket.metadata.hash)) {
                throw new LongdanStandIn.RpcError("HashMismatch", "Parts do not make the declared blob");
            }
        }
        tickets.remove(ticket.id);
        byte[] hash = digest("MD5", blob);
        stored.put(LongdanStandIn.hex(hash), blob);
        ValueResponse response = new ValueResponse();
        response.value = link(session, hash);
        return response;
    }

    private static String link(RpcSocket.Session session, byte[] hash) {
        return "longdan://" + session.route.cluster + "/" + Base64.getEncoder().encodeToString(hash)
                .replace('+', '-').replace('/', '_').replace('=', '.');
    }

    /** The MD5 a longdan:// or hosted:// link names, read as the client reads it. */
    private static byte[] hashOfLink(String link) {
        String b64;
        if (link == null) return null;
        if (link.startsWith("hosted://")) b64 = link.substring(link.lastIndexOf('#') + 1);
        else if (link.startsWith("longdan://")) b64 = link.substring(link.lastIndexOf('/') + 1).replace("%3D", "=");
        else return null;
        try {
            return Base64.getDecoder().decode(b64.replace('_', '/').replace('-', '+').replace('.', '='));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private BaseMessage downloadLink(RpcSocket.Session session, PostRequest request) throws LongdanStandIn.RpcError {
        byte[] hash = hashOfLink(request.blobLink);
        if (hash == null || !stored.containsKey(LongdanStandIn.hex(hash))) throw new LongdanStandIn.RpcError("NoSuchBlob", String.valueOf(request.blobLink));
        PostResponse response = new PostResponse();
        response.link = new VideoInfo();
        response.link.url = base() + "/blob/" + LongdanStandIn.hex(hash);
        response.link.headers = new HashMap<>();
        return response;
    }

    /** GET /blob/HEX: the stored bytes. */
    private void download(HttpExchange exchange) throws IOException {
        byte[] blob = stored.get(exchange.getRequestURI().getPath().substring("/blob/".length()));
        if (blob == null || !"GET".equals(exchange.getRequestMethod())) respond(exchange, 404, new byte[0], null);
        else if (busy > 0) { busy--; respond(exchange, 503, new byte[0], null); }
        else respond(exchange, 200, blob, null);
    }

    // ---- sticker store ----

    /**
     * Publishes a sticker pack of the creator under the pack id (ItemRef alias and category):
     * each image is stored encrypted with its own MD5 as key and IV. Returns the pack's reference.
     */
    public synchronized ItemRef publishStickerPack(String creator, String packId, String name, List<byte[]> images) {
        ApplicationDetails details = new ApplicationDetails();
        details.name = name;
        details.tags = Collections.singletonList("chattable");
        details.images = new ArrayList<>();
        for (byte[] image : images) {
            byte[] hash = digest("MD5", image);
            byte[] sealed;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(hash));
                sealed = cipher.doFinal(image);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            byte[] sealedHash = digest("MD5", sealed);
            stored.put(LongdanStandIn.hex(sealedHash), sealed);
            String link = "longdan://ONE/" + Base64.getEncoder().encodeToString(sealedHash).replace('+', '-').replace('/', '_').replace('=', '.');
            ImageInfo info = new ImageInfo();
            info.imageId = LongdanStandIn.hex(hash);
            info.fullUrl = link;
            info.fullHash = hash;
            info.thumbnailUrl = link;
            info.thumbnailHash = hash;
            details.images.add(info);
        }
        StickerMessage pack = new StickerMessage();
        pack.settings = new AppSettingsInfo();
        pack.settings.details = details;
        ItemRef ref = new ItemRef();
        ref.itemType = "StickerPack";
        ref.alias = creator;
        ref.category = packId;
        // The summary names its own item, as the sticker pickers read it.
        pack.info = new obverix.longdan.LongdanMessages.AppAndStickerInfo();
        pack.info.stickerInfo = new obverix.longdan.LongdanMessages.ObjectIdHolderA();
        pack.info.stickerInfo.itemId = ref;
        items.put(Json.toJson(ref), pack);
        return ref;
    }

    private BaseMessage itemInfo(RpcSocket.Session session, GetItemInfoRequest request) throws LongdanStandIn.RpcError {
        StickerMessage pack = request.itemId == null ? null : items.get(Json.toJson(request.itemId));
        if (pack == null) throw new LongdanStandIn.RpcError("NoSuchItem", String.valueOf(request.itemId));
        GetItemInfoResponse response = new GetItemInfoResponse();
        response.itemInfo = new SummaryPair();
        response.itemInfo.content = pack;
        return response;
    }

    // ---- out-of-band ----

    private LongdanStandIn.Account accountOf(IdentityProvider identity) {
        if (identity == null) return null;
        if ("account".equals(identity.type)) return standIn.accountById(identity.value);
        return "omlet".equals(identity.type) ? standIn.accountByName(identity.value) : null;
    }

    /**
     * Per recipient: unknown identities are unavailable, and on SMS feeds accounts that opted out
     * are listed (the sender too). accountIds is the caller, then each recipient.
     */
    private BaseMessage messagingStatus(RpcSocket.Session session, MessagingStatusRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account caller = account(session);
        MessagingStatusResponse response = new MessagingStatusResponse();
        boolean sms = "s".equals(request.feedKind);
        if (sms && smsOptedOut.contains(caller.id)) response.optedOut = new ArrayList<>(Collections.singletonList(request.identity));
        List<String> accounts = new ArrayList<>(Collections.singletonList(caller.id));
        for (IdentityProvider identity : request.identities == null ? Collections.<IdentityProvider>emptyList() : request.identities) {
            LongdanStandIn.Account account = accountOf(identity);
            if (account == null) {
                if (response.unavailable == null) response.unavailable = new ArrayList<>();
                response.unavailable.add(identity);
            } else {
                if (sms && smsOptedOut.contains(account.id)) {
                    if (response.optedOut == null) response.optedOut = new ArrayList<>();
                    response.optedOut.add(identity);
                }
                accounts.add(account.id);
            }
        }
        response.accountIds = accounts;
        response.blob = directFeedKey(session, caller, new ArrayList<>(accounts), request.feedKind);
        return response;
    }

    /** The client's canonical direct-feed key: MD5 over a scope and the sorted member accounts. */
    private static SecureBlob directFeedKey(RpcSocket.Session session, LongdanStandIn.Account caller, List<String> members, String kind) {
        Collections.sort(members);
        MessageDigest md = md("MD5");
        if ("s".equals(kind)) md.update("sms".getBytes(StandardCharsets.UTF_8));
        else if ((caller.scopes == null || !caller.scopes.contains("OmletChat")) && session.appId != null) md.update(session.appId);
        for (String member : members) md.update(member.getBytes(StandardCharsets.UTF_8));
        SecureBlob key = new SecureBlob();
        key.account = members.get(0);
        key.id = md.digest();
        key.kind = kind;
        return key;
    }

    /** Makes the direct feed of the caller and the listed members under the client's canonical key. */
    private BaseMessage createDirect(RpcSocket.Session session, CreateFixedMembershipFeedRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account caller = account(session);
        Set<String> members = new LinkedHashSet<>(Collections.singletonList(caller.id));
        for (IdentityProvider identity : request.members) {
            LongdanStandIn.Account account = accountOf(identity);
            if (account == null) throw new LongdanStandIn.RpcError("IdentityNotAvailable", String.valueOf(identity));
            members.add(account.id);
        }
        messaging.direct(directFeedKey(session, caller, new ArrayList<>(members), request.kind), members);
        return null;
    }

    private BaseMessage directOverwrite(RpcSocket.Session session, DirectOverwriteRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account caller = account(session);
        if (request.messageId == null || request.messageId.type == null) throw new LongdanStandIn.RpcError("BadRequest", "No message id");
        Set<String> members = new LinkedHashSet<>(Collections.singletonList(caller.id));
        for (IdentityProvider identity : request.recipients == null ? Collections.<IdentityProvider>emptyList() : request.recipients) {
            LongdanStandIn.Account account = accountOf(identity);
            if (account == null) throw new LongdanStandIn.RpcError("IdentityNotAvailable", String.valueOf(identity));
            if ("s".equals(request.feedKind) && smsOptedOut.contains(account.id)) throw new LongdanStandIn.RpcError("OptedOut", String.valueOf(identity));
            members.add(account.id);
        }
        SecureBlob key = directFeedKey(session, caller, new ArrayList<>(members), request.feedKind);
        Envelope message = messaging.writeDirect(session, key, members, request.messageId, request.body);
        DirectOverwriteResponse response = new DirectOverwriteResponse();
        response.feedKey = key;
        response.timestamp = message.timestamp;
        response.users = request.recipients;
        return response;
    }

    private BaseMessage smsControl(RpcSocket.Session session, SmsControlMessage request) throws LongdanStandIn.RpcError {
        String account = account(session).id;
        if (request.optedOut) smsOptedOut.add(account);
        else smsOptedOut.remove(account);
        return null;
    }

    // ---- push ----

    private BaseMessage control(RpcSocket.Session session, ControlMessage request) throws LongdanStandIn.RpcError {
        account(session);
        if (request.pushService != null && request.pushService.key != null) pushKeys.put(session.deviceKey(), request.pushService);
        return null;
    }

    /** Sends the message to each device of the account that registered a push key. */
    private void push(String account, Envelope message) {
        for (Map.Entry<String, PushService> device : pushKeys.entrySet()) {
            LongdanStandIn.Account bound = standIn.accountOf(device.getKey());
            if (bound == null || !bound.id.equals(account)) continue;
            try {
                if ("GCM".equals(device.getValue().type)) {
                    com.google.android.gms.iid.InstanceID.deliver(device.getValue().key, Collections.<String, String>emptyMap());
                } else if ("Baidu".equals(device.getValue().type)) {
                    com.baidu.android.pushservice.PushManager.deliver(device.getValue().key, Json.toJson(message));
                }
            } catch (LinkageError e) {
                // run outside Android (the stand-in's main): no device push service in this JVM
            }
        }
    }

    // ---- helpers ----

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body, String etag) throws IOException {
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static MessageDigest md(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] digest(String algorithm, byte[] data) {
        return md(algorithm).digest(data);
    }
}
