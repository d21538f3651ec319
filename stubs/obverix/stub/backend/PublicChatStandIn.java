// Stand-in for the message cluster's public game chats and sticker-pack store (not the real service).
package obverix.stub.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import obverix.longdan.LongdanMessages.AppAndStickerInfo;
import obverix.longdan.LongdanMessages.AppSettingsInfo;
import obverix.longdan.LongdanMessages.ApplicationDetails;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.Envelope;
import obverix.longdan.LongdanMessages.GetItemInfoRequest;
import obverix.longdan.LongdanMessages.GetItemInfoResponse;
import obverix.longdan.LongdanMessages.GetPublicChatHistoryRequest;
import obverix.longdan.LongdanMessages.GetPublicChatHistoryResponse;
import obverix.longdan.LongdanMessages.GetPublicChatMembersRequest;
import obverix.longdan.LongdanMessages.GetPublicChatMembersResponse;
import obverix.longdan.LongdanMessages.GetPublicChatRequest;
import obverix.longdan.LongdanMessages.GetPublicChatResponse;
import obverix.longdan.LongdanMessages.ImageInfo;
import obverix.longdan.LongdanMessages.ItemRef;
import obverix.longdan.LongdanMessages.JoinPublicChatRequest;
import obverix.longdan.LongdanMessages.LDPublicChatMessageDeliveryPush;
import obverix.longdan.LongdanMessages.LeavePublicChatRequest;
import obverix.longdan.LongdanMessages.ObjectIdHolderA;
import obverix.longdan.LongdanMessages.PublicOverwriteRequest;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.StickerMessage;
import obverix.longdan.LongdanMessages.SummaryPair;
import obverix.longdan.LongdanMessages.TypedId;
import obverix.longdan.LongdanMessages.ValueResponse;

/**
 * Public chats for the LongdanStandIn (own code, written from the client's feed and job code): a
 * chat per (context, channel number) of GetPublicChatRequest with key kind "p"; the sockets that
 * joined it with their display names are its members; PublicOverwriteRequest stores a message with
 * a server timestamp and pushes it as LDPublicChatMessageDeliveryPush to the other joined sockets;
 * the history is the stored messages, newest last. GetItemInfoRequest answers a sticker pack made
 * for the item reference: four solid-colour PNG stickers held as blobs of the UploadStandIn.
 */
class PublicChatStandIn {
    static final int HISTORY = 100;

    static class Chat {
        SecureBlob key;
        final Map<RpcSocket.Session, String> joined = new LinkedHashMap<>();
        final List<Envelope> messages = new ArrayList<>();
    }

    private final LongdanStandIn standIn;
    private final Map<String, Chat> chats = new HashMap<>();
    private long lastTime;

    PublicChatStandIn(LongdanStandIn standIn) {
        this.standIn = standIn;
        standIn.on(GetPublicChatRequest.class, this::getPublicChat);
        standIn.on(JoinPublicChatRequest.class, this::join);
        standIn.on(LeavePublicChatRequest.class, (s, r) -> { chat(r.feed).joined.remove(s); return value(null); });
        standIn.on(GetPublicChatHistoryRequest.class, this::history);
        standIn.on(GetPublicChatMembersRequest.class, this::members);
        standIn.on(PublicOverwriteRequest.class, this::overwrite);
        standIn.on(GetItemInfoRequest.class, this::itemInfo);
    }

    private BaseMessage getPublicChat(RpcSocket.Session session, GetPublicChatRequest request) {
        String name = request.context + "/" + request.capacity;
        Chat chat = chats.get(name);
        if (chat == null) {
            chat = new Chat();
            chat.key = new SecureBlob();
            chat.key.kind = "p";
            chat.key.id = name.getBytes(StandardCharsets.UTF_8);
            chats.put(name, chat);
        }
        GetPublicChatResponse response = new GetPublicChatResponse();
        response.feed = chat.key;
        return response;
    }

    private Chat chat(SecureBlob key) throws LongdanStandIn.RpcError {
        Chat chat = key == null || key.id == null ? null : chats.get(new String(key.id, StandardCharsets.UTF_8));
        if (chat == null) throw new LongdanStandIn.RpcError("NoSuchFeed", String.valueOf(key));
        return chat;
    }

    private BaseMessage join(RpcSocket.Session session, JoinPublicChatRequest request) throws LongdanStandIn.RpcError {
        chat(request.feed).joined.put(session, request.displayName);
        return value(null);
    }

    /** Messages older than the request's timestamp (all when it has none), newest last. */
    private BaseMessage history(RpcSocket.Session session, GetPublicChatHistoryRequest request) throws LongdanStandIn.RpcError {
        List<Envelope> found = new ArrayList<>();
        for (Envelope message : chat(request.feed).messages) {
            if (request.timestamp == null || message.timestamp < request.timestamp) found.add(message);
        }
        GetPublicChatHistoryResponse response = new GetPublicChatHistoryResponse();
        response.messages = new ArrayList<>(found.subList(Math.max(0, found.size() - HISTORY), found.size()));
        return response;
    }

    private BaseMessage members(RpcSocket.Session session, GetPublicChatMembersRequest request) throws LongdanStandIn.RpcError {
        GetPublicChatMembersResponse response = new GetPublicChatMembersResponse();
        response.accounts = new ArrayList<>();
        response.names = new ArrayList<>();
        for (Map.Entry<RpcSocket.Session, String> member : chat(request.feed).joined.entrySet()) {
            LongdanStandIn.Account account = standIn.accountOf(member.getKey().deviceKey());
            response.accounts.add(account == null ? null : account.id);
            response.names.add(member.getValue());
        }
        return response;
    }

    private BaseMessage overwrite(RpcSocket.Session session, PublicOverwriteRequest request) throws LongdanStandIn.RpcError {
        Chat chat = chat(request.feed);
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        if (!chat.joined.containsKey(session)) throw new LongdanStandIn.RpcError("NotAMember", "Join the chat first");
        if (request.messageId == null || request.messageId.type == null) throw new LongdanStandIn.RpcError("BadRequest", "No message id");
        Envelope message = new Envelope();
        TypedId typedId = new TypedId();
        typedId.type = request.messageId.type;
        typedId.id = request.messageId.id;
        message.typedId = typedId;
        message.feed = chat.key;
        message.account = account.id;
        message.body = request.body;
        lastTime = Math.max(lastTime + 1, standIn.clock.getAsLong() * 1000);
        message.timestamp = lastTime;
        message.version = 0L;
        chat.messages.add(message);
        LDPublicChatMessageDeliveryPush push = new LDPublicChatMessageDeliveryPush();
        push.message = message;
        for (RpcSocket.Session other : chat.joined.keySet()) {
            if (other != session && other.connection.isOpen()) other.push(push);
        }
        return value((double) message.timestamp);
    }

    /** A pack of four stickers for the reference; the same reference always gives the same pack. */
    private BaseMessage itemInfo(RpcSocket.Session session, GetItemInfoRequest request) throws LongdanStandIn.RpcError {
        ItemRef ref = request.itemId;
        if (ref == null || !"StickerPack".equals(ref.itemType)) throw new LongdanStandIn.RpcError("NoSuchItem", String.valueOf(ref));
        ApplicationDetails details = new ApplicationDetails();
        details.name = ref.category;
        details.images = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ImageInfo image = new ImageInfo();
            image.imageId = ref.category + "-" + i;
            image.width = image.height = 32;
            image.thumbnailUrl = image.fullUrl = blob(solidPng(new Color((ref.category + i).hashCode() & 0xffffff)));
            image.thumbnailHash = image.fullHash = UploadStandIn.md5(standIn.uploads.blobs.get(image.thumbnailUrl));
            details.images.add(image);
        }
        StickerMessage pack = new StickerMessage();
        pack.info = new AppAndStickerInfo();
        pack.info.stickerInfo = new ObjectIdHolderA();
        pack.info.stickerInfo.itemId = ref;
        pack.settings = new AppSettingsInfo();
        pack.settings.details = details;
        GetItemInfoResponse response = new GetItemInfoResponse();
        response.itemInfo = new SummaryPair();
        response.itemInfo.content = pack;
        return response;
    }

    /** Stores the bytes with the UploadStandIn's blobs under their longdan:// link. */
    private String blob(byte[] body) {
        String link = "longdan://127.0.0.1/blob/" + Base64.getUrlEncoder().encodeToString(UploadStandIn.md5(body));
        synchronized (standIn.uploads) {
            standIn.uploads.blobs.put(link, body);
        }
        return link;
    }

    private static byte[] solidPng(Color color) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static ValueResponse value(Object v) {
        ValueResponse response = new ValueResponse();
        response.value = v;
        return response;
    }
}
