// Stand-in for the message cluster's blob uploads (not the real service).
package obverix.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.BlobUploadTicket;
import obverix.longdan.LongdanMessages.BlobUploadTicketRequest;
import obverix.longdan.LongdanMessages.BlobUploadTicketResponse;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VerifyBlobUploadRequest;

/**
 * Blob uploads for the LongdanStandIn (own code, written from ClientBlobUtils and
 * MediaUploadIntentService): BlobUploadTicketRequest hands out an upload URL on a loopback HTTP
 * server (or the link of a blob it already holds with that MD5), the PUT body is kept,
 * VerifyBlobUploadRequest checks its size and MD5 and answers the blob link.
 */
public class UploadStandIn {
    private final LongdanStandIn standIn;
    private HttpServer web;
    /** Blobs by link, and the link of each MD5 (hex). */
    final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String> linksByHash = new HashMap<>();
    /** Open upload tickets by token: the metadata asked for, and the body once it was sent. */
    private final Map<String, BlobUploadTicketRequest> tickets = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    UploadStandIn(LongdanStandIn standIn) {
        this.standIn = standIn;
        standIn.on(BlobUploadTicketRequest.class, this::ticket);
        standIn.on(VerifyBlobUploadRequest.class, this::verify);
    }

    private LongdanStandIn.Account account(RpcSocket.Session session) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        return account;
    }

    private synchronized String uploadBase() throws IOException {
        if (web == null) {
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            web.createContext("/blob/", this::upload);
            web.start();
        }
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/blob/";
    }

    private BaseMessage ticket(RpcSocket.Session session, BlobUploadTicketRequest request) throws LongdanStandIn.RpcError {
        account(session);
        if (request.metadata == null || request.metadata.hash == null) {
            throw new LongdanStandIn.RpcError("BadRequest", "Blob metadata missing");
        }
        BlobUploadTicketResponse response = new BlobUploadTicketResponse();
        response.ticket = new BlobUploadTicket();
        String link = linksByHash.get(LongdanStandIn.hex(request.metadata.hash));
        if (link != null) {
            response.ticket.alreadyUploaded = true;
            response.ticket.blobLinkString = link;
            return response;
        }
        String token = standIn.token();
        try {
            response.ticket.uploadUrl = uploadBase() + token;
        } catch (IOException e) {
            throw new LongdanStandIn.RpcError("ServerError", e.getMessage());
        }
        response.ticket.headers = new HashMap<>();
        synchronized (this) {
            tickets.put(token, request);
        }
        return response;
    }

    /** PUT /blob/&lt;token&gt;: keeps the body for the ticket. */
    private void upload(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring("/blob/".length());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
        }
        int status;
        synchronized (this) {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!tickets.containsKey(token)) {
                status = 404;
            } else {
                uploads.put(token, body.toByteArray());
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private BaseMessage verify(RpcSocket.Session session, VerifyBlobUploadRequest request) throws LongdanStandIn.RpcError {
        account(session);
        String url = request.ticket == null ? null : request.ticket.uploadUrl;
        String token = url == null ? null : url.substring(url.lastIndexOf('/') + 1);
        synchronized (this) {
            BlobUploadTicketRequest asked = tickets.get(token);
            byte[] body = uploads.get(token);
            if (asked == null || body == null) {
                throw new LongdanStandIn.RpcError("BlobNotUploaded", "Nothing was uploaded for this ticket");
            }
            if (body.length != asked.metadata.size || !Arrays.equals(md5(body), asked.metadata.hash)) {
                throw new LongdanStandIn.RpcError("BlobMismatch", "Uploaded blob does not match its metadata");
            }
            tickets.remove(token);
            uploads.remove(token);
            String link = "longdan://127.0.0.1/blob/" + Base64.getUrlEncoder().encodeToString(asked.metadata.hash);
            blobs.put(link, body);
            linksByHash.put(LongdanStandIn.hex(asked.metadata.hash), link);
            ValueResponse response = new ValueResponse();
            response.value = link;
            return response;
        }
    }

    void stop() {
        if (web != null) web.stop(0);
    }

    static byte[] md5(byte[] body) {
        try {
            return MessageDigest.getInstance("MD5").digest(body);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
