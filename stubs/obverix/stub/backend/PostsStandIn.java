// Stand-in for the message cluster's blob uploads and game posts (not the real service).
package obverix.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import obverix.longdan.LongdanMessages.FeedItem;
import obverix.longdan.LongdanMessages.GetPostRequest;
import obverix.longdan.LongdanMessages.GetPostResponse;
import obverix.longdan.LongdanMessages.PostScreenshotRequest;
import obverix.longdan.LongdanMessages.PostVideoRequest;
import obverix.longdan.LongdanMessages.ProductItem;
import obverix.longdan.LongdanMessages.SendResult;
import obverix.longdan.LongdanMessages.UserRef;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VerifyBlobUploadRequest;
import obverix.longdan.LongdanMessages.VideoItem;
import obverix.longdan.LongdanMessages.WallPost;
import obverix.serialization.Json;

/**
 * Blob uploads and posts for the LongdanStandIn (own code, written from ClientBlobUtils,
 * ClientGameUtils and MediaUploadIntentService): BlobUploadTicketRequest hands out an upload URL
 * on a loopback HTTP server (or the link of a blob it already holds with that MD5), the PUT body is
 * kept, VerifyBlobUploadRequest checks its size and MD5 and answers the blob link; PostScreenshot
 * and PostVideo requests store a post of the signed-in account with a share link
 * (https://share.example/photo|video/&lt;URL-safe Base64 of the post id JSON&gt;), GetPostRequest
 * returns it.
 */
public class PostsStandIn {
    private final LongdanStandIn standIn;
    private HttpServer web;
    /** Blobs by link, and the link of each MD5 (hex). */
    final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String> linksByHash = new HashMap<>();
    /** Open upload tickets by token: the metadata asked for, and the body once it was sent. */
    private final Map<String, BlobUploadTicketRequest> tickets = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Posts by the JSON of their id. */
    final Map<String, WallPost> posts = new HashMap<>();

    PostsStandIn(LongdanStandIn standIn) {
        this.standIn = standIn;
        standIn.on(BlobUploadTicketRequest.class, this::ticket);
        standIn.on(VerifyBlobUploadRequest.class, this::verify);
        standIn.on(PostScreenshotRequest.class, this::postScreenshot);
        standIn.on(PostVideoRequest.class, this::postVideo);
        standIn.on(GetPostRequest.class, this::getPost);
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

    private void requireBlob(String link) throws LongdanStandIn.RpcError {
        if (link == null || !blobs.containsKey(link)) {
            throw new LongdanStandIn.RpcError("BlobNotFound", "Unknown blob " + link);
        }
    }

    /** Fills the fields both post kinds share and stores the post under a new id. */
    private SendResult store(RpcSocket.Session session, FeedItem item, WallPost post, String type, String path)
            throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = account(session);
        item.user = new UserRef();
        item.user.alias = account.id;
        item.user.type = type;
        item.user.id = new byte[16];
        standIn.random.nextBytes(item.user.id);
        item.userName = account.name;
        item.createdTime = standIn.clock.getAsLong();
        SendResult result = new SendResult();
        result.id = item.user;
        result.shareLink = "https://share.example/" + path + "/"
                + Base64.getUrlEncoder().encodeToString(Json.toBytes(item.user));
        synchronized (this) {
            posts.put(Json.toJson(item.user), post);
        }
        return result;
    }

    private BaseMessage postScreenshot(RpcSocket.Session session, PostScreenshotRequest request) throws LongdanStandIn.RpcError {
        requireBlob(request.blobLink);
        VideoItem item = new VideoItem();
        item.title = request.title;
        item.description = request.description;
        item.sourceUpload = request.blobLink;
        item.thumbnailUrl = request.thumbnailUrl;
        item.tagList = request.tags;
        item.app = request.app;
        item.brandId = request.appBrand;
        item.width = request.width;
        item.height = request.height;
        WallPost post = new WallPost();
        post.screenshotPost = item;
        SendResult result = store(session, item, post, FeedItem.ItemType.SCREENSHOT, "photo");
        item.shareLink = result.shareLink;
        return result;
    }

    private BaseMessage postVideo(RpcSocket.Session session, PostVideoRequest request) throws LongdanStandIn.RpcError {
        requireBlob(request.blobLink);
        ProductItem item = new ProductItem();
        item.title = request.title;
        item.description = request.description;
        item.bundle = request.blobLink;
        item.tagList = request.tags;
        item.app = request.app;
        item.brandId = request.appBrand;
        item.width = request.width;
        item.height = request.height;
        WallPost post = new WallPost();
        post.videoPost = item;
        SendResult result = store(session, item, post, FeedItem.ItemType.VIDEO, "video");
        item.shareLink = result.shareLink;
        return result;
    }

    private BaseMessage getPost(RpcSocket.Session session, GetPostRequest request) throws LongdanStandIn.RpcError {
        WallPost post;
        synchronized (this) {
            post = request.userRef == null ? null : posts.get(Json.toJson(request.userRef));
        }
        if (post == null) throw new LongdanStandIn.RpcError("PostNotFound", "No such post");
        GetPostResponse response = new GetPostResponse();
        response.post = post;
        return response;
    }

    /** The stored post with this id, or null. */
    public synchronized WallPost post(UserRef id) {
        return posts.get(Json.toJson(id));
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
