// Stand-in for the message cluster's public game chats and sticker-pack store (not the real service).
package obverix.stub.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.Envelope;
import obverix.longdan.LongdanMessages.GetPublicChatHistoryRequest;
import obverix.longdan.LongdanMessages.GetPublicChatHistoryResponse;
import obverix.longdan.LongdanMessages.GetPublicChatMembersRequest;
import obverix.longdan.LongdanMessages.GetPublicChatMembersResponse;
import obverix.longdan.LongdanMessages.GetPublicChatRequest;
import obverix.longdan.LongdanMessages.GetPublicChatResponse;
import obverix.longdan.LongdanMessages.JoinPublicChatRequest;
import obverix.longdan.LongdanMessages.LDPublicChatMessageDeliveryPush;
import obverix.longdan.LongdanMessages.LeavePublicChatRequest;
import obverix.longdan.LongdanMessages.PublicOverwriteRequest;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.TypedId;
import obverix.longdan.LongdanMessages.ValueResponse;

/**
 * Public chats for the LongdanStandIn (own code, written from the client's feed and job code): a
 * chat per (context, channel number) of GetPublicChatRequest with key kind "p"; the sockets that
 * joined it with their display names are its members; PublicOverwriteRequest stores a message with
 * a server timestamp and pushes it as LDPublicChatMessageDeliveryPush to the other joined sockets;
 * the history is the stored messages, newest last.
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

    private static ValueResponse value(Object v) {
        ValueResponse response = new ValueResponse();
        response.value = v;
        return response;
    }
}
