package obverix.omlib.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obverix.longdan.LongdanMessages.AccountsFollowedRequest;
import obverix.longdan.LongdanMessages.AccountsFollowedResponse;
import obverix.longdan.LongdanMessages.AddViewRequest;
import obverix.longdan.LongdanMessages.AmIFollowingRequest;
import obverix.longdan.LongdanMessages.DeletePostRequest;
import obverix.longdan.LongdanMessages.EventReport;
import obverix.longdan.LongdanMessages.FollowUserRequest;
import obverix.longdan.LongdanMessages.FollowerCountRequest;
import obverix.longdan.LongdanMessages.FollowersRequest;
import obverix.longdan.LongdanMessages.FollowersResponse;
import obverix.longdan.LongdanMessages.FollowingCountRequest;
import obverix.longdan.LongdanMessages.FollowingWallsRequest;
import obverix.longdan.LongdanMessages.FeedPage;
import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.GameWallRequest;
import obverix.longdan.LongdanMessages.GetPostRequest;
import obverix.longdan.LongdanMessages.GetPostResponse;
import obverix.longdan.LongdanMessages.LikePostRequest;
import obverix.longdan.LongdanMessages.PostMessageRequest;
import obverix.longdan.LongdanMessages.PostRequest;
import obverix.longdan.LongdanMessages.PostResponse;
import obverix.longdan.LongdanMessages.PostScreenshotRequest;
import obverix.longdan.LongdanMessages.PostVideoRequest;
import obverix.longdan.LongdanMessages.ReportEventsRequest;
import obverix.longdan.LongdanMessages.SecureBlob;
import obverix.longdan.LongdanMessages.SendResult;
import obverix.longdan.LongdanMessages.StandardPostTagsRequest;
import obverix.longdan.LongdanMessages.StandardPostTagsResponse;
import obverix.longdan.LongdanMessages.UpdatePostRequest;
import obverix.longdan.LongdanMessages.UploadCountRequest;
import obverix.longdan.LongdanMessages.UserRef;
import obverix.longdan.LongdanMessages.UserWallRequest;
import obverix.longdan.LongdanMessages.WallResponse;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.net.WsRpcConnection;
import obverix.omlib.jobs.ControlMessageJobHandler;

/**
 * Thin wrappers over the message client. Methods returning a response call synchronously and block
 * the caller until it arrives, while the callback overloads return at once. The *AsJob methods
 * hand the request to the durable job processor and report no result to the caller.
 */
public class ClientGameUtils {
    private final LongdanClient client;

    public ClientGameUtils(LongdanClient client) {
        this.client = client;
    }

    /**
     * Blocks the calling thread until the server answers, so it should not run where blocking is
     * not allowed.
     */
    public SendResult postVideo(final String text,
                                final String title,
                                final String link,
                                final String blobId,
                                final GameTag mainGame,
                                final List<GameTag> tagGameTags,
                                final int height,
                                final int width,
                                final double duration,
                                final HashMap<String, String> metadata,
                                final String blobLink,
                                final String mimeType) {
        // Each request type has its own field letters. The assignments here do not carry over to
        // postScreenshot or postMessage.
        final PostVideoRequest r = new PostVideoRequest();

        r.c = text;
        r.d = title;
        r.e = link;
        r.h = blobId;
        r.k = mainGame;
        r.l = tagGameTags;
        r.j = height;
        r.i = width;
        r.g = duration;
        r.m = metadata;
        r.b = mimeType;
        r.a = blobLink;
        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    public SendResult postMessage(final String text, final String link,
                                  final GameTag mainGame,
                                  final List<GameTag> tagGameTags) {
        final PostMessageRequest r = new PostMessageRequest();

        r.c = text;
        r.d = link;
        r.e = mainGame;
        r.f = tagGameTags;

        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    public SendResult postScreenshot(final String title,
                                     final String blobId,
                                     final String text,
                                     final String link,
                                     final GameTag mainGame,
                                     final List<GameTag> tagGameTags,
                                     final int height,
                                     final int width,
                                     final HashMap<String, String> metadata,
                                     final String blobLink,
                                     final String mimeType) {
        final PostScreenshotRequest r = new PostScreenshotRequest();

        r.c = title;
        r.f = link;
        r.e = text;
        r.d = blobId;
        r.g = mainGame;
        r.h = tagGameTags;
        r.i = height;
        r.j = width;
        r.k = metadata;
        r.b = mimeType;
        r.a = blobLink;
        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    /**
     * Returns as soon as the job is scheduled, so a failure to update is not reported here. The
     * post must be non-null, because its string form is taken before scheduling.
     */
    public void updatePostTitleAsJob(final UserRef post, final String title) {
        final UpdatePostRequest r = new UpdatePostRequest();

        r.a = post;
        r.b = title;

        // The blob carries the "post_update" label and the post's string form as bytes, encoded
        // with the platform default charset. All four post-mutating jobs build it the same way, so
        // only the request differs between them.
        final SecureBlob b = new SecureBlob();
        b.a = "post_update";
        b.c = r.a.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * Same job shape as updatePostTitleAsJob. Only the description is set on the request.
     */
    public void updatePostDescriptionAsJob(final UserRef post, final String description) {
        final UpdatePostRequest r = new UpdatePostRequest();

        r.a = post;
        r.c = description;

        final SecureBlob b = new SecureBlob();
        b.a = "post_update";
        b.c = r.a.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * The post must be non-null for the same reason as in updatePostTitleAsJob. The same call
     * serves to like or unlike, depending on the flag.
     */
    public void likePostAsJob(final UserRef post, final boolean liked) {
        final LikePostRequest r = new LikePostRequest();

        r.b = liked;
        r.a = post;

        final SecureBlob b = new SecureBlob();
        b.a = "post_update";
        b.c = r.a.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    public void addViewAsJob(final UserRef post) {
        final AddViewRequest r = new AddViewRequest();

        r.a = post;

        final SecureBlob b = new SecureBlob();
        b.a = "post_update";
        b.c = r.a.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * A null targetUserId throws on toString before any job is scheduled. The blob uses the
     * "follow_user" label rather than "post_update".
     */
    public void followUserAsJob(final String targetUserId, final boolean follow) {
        final FollowUserRequest r = new FollowUserRequest();

        r.a = targetUserId;
        r.b = follow;

        final SecureBlob b = new SecureBlob();
        b.a = "follow_user";
        b.c = r.a.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * after is passed through unchanged as an opaque paging cursor, together with the page size in
     * limit.
     */
    public WallResponse getUserWall(final String userId,
                                        final byte[] after,
                                        final int limit) {
        final UserWallRequest r = new UserWallRequest();
        r.a = userId;
        r.b = after;
        r.c = limit;
        return    client.msgClient().callSynchronous(r, WallResponse.class);
    }

    /**
     * Blocks until the reply arrives. Returns true only if the reply's text is "true", ignoring
     * case; any other value gives false. A null response or null value throws.
     */
    public boolean amIFollowing(final String targetUserId) {
            final AmIFollowingRequest r = new AmIFollowingRequest();
            r.a = targetUserId;
            final ValueResponse v = client.msgClient().callSynchronous(r, ValueResponse.class);
            return Boolean.parseBoolean(v.a.toString());
    }

    /**
     * Non-blocking variant; the raw ValueResponse goes to the callback without the boolean
     * parsing.
     */
    public void amIFollowing(final String targetUserId, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final AmIFollowingRequest r = new AmIFollowingRequest();
        r.a = targetUserId;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    public void getUserWall(final String userId,
                            final byte[] after,
                            final int limit,
                            final WsRpcConnection.OnRpcResponse<WallResponse> callback) {
        final UserWallRequest r = new UserWallRequest();
        r.a = userId;
        r.b = after;
        r.c = limit;
        client.msgClient().call(r, WallResponse.class, callback);
    }

    public WallResponse getGameWall(final String userId,
                                        final GameTag game,
                                        final byte[] after,
                                        final int limit) {
        final GameWallRequest r = new GameWallRequest();
        r.a = userId;
        r.b = game;
        r.c = after;
        r.d = limit;
        return client.msgClient().callSynchronous(r, WallResponse.class);
    }

    /**
     * after is an opaque cursor and is sent unchanged.
     */
    public FeedPage getFollowingWalls(final byte[] after) {
        final FollowingWallsRequest r = new FollowingWallsRequest();
        r.a = after;
        return client.msgClient().callSynchronous(r, FeedPage.class);
    }

    public GetPostResponse getPost(final UserRef post) {
        final GetPostRequest r = new GetPostRequest();
        r.a = post;
        return client.msgClient().callSynchronous(r, GetPostResponse.class);
    }


    /**
     * Blocking variant. Callers that must not block use the callback overload below with the same
     * arguments.
     */
    public FollowersResponse getFollowersForAccount(final String account, final byte[] cursor, final int limit) {
        final FollowersRequest r = new FollowersRequest();
        r.a = account;
        r.c = cursor;
        r.b = limit;
        return client.msgClient().callSynchronous(r, FollowersResponse.class);
    }

    public void getFollowersForAccount(final String account, final byte[] cursor, final int limit, final WsRpcConnection.OnRpcResponse<FollowersResponse> callback) {
        final FollowersRequest r = new FollowersRequest();
        r.a = account;
        r.c = cursor;
        r.b = limit;
        client.msgClient().call(r, FollowersResponse.class, callback);
    }

    public AccountsFollowedResponse getAccountsFollowed(final String account, final byte[] after, final int limit) {
        final AccountsFollowedRequest r = new AccountsFollowedRequest();
        r.a = account;
        r.b = after;
        r.c = limit;
        return client.msgClient().callSynchronous(r, AccountsFollowedResponse.class);
    }

    public void getAccountsFollowed(final String account, final byte[] after, final int limit, final WsRpcConnection.OnRpcResponse<AccountsFollowedResponse> callback) {
        final AccountsFollowedRequest r = new AccountsFollowedRequest();
        r.a = account;
        r.b = after;
        r.c = limit;
        client.msgClient().call(r, AccountsFollowedResponse.class, callback);
    }

    public void getUploadCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final UploadCountRequest r = new UploadCountRequest();
        r.a = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    public void getFollowerCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final FollowerCountRequest r = new FollowerCountRequest();
        r.a = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    public void getFollowingCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final FollowingCountRequest r = new FollowingCountRequest();
        r.a = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }


    /**
     * The request is sent with a blocking call.
     */
    public PostResponse getDownloadTicket(final boolean async, final String b64BlobId) {

            final PostRequest v = new PostRequest();
            v.a = b64BlobId;
            final PostResponse r = client.msgClient().callSynchronous(v, PostResponse.class);
            return r;

    }

    public StandardPostTagsResponse getStandardPostTags() {
            StandardPostTagsRequest request = new StandardPostTagsRequest();
            return client.msgClient().callSynchronous(request, StandardPostTagsResponse.class);
    }

    /**
     * The timestamp is wall-clock milliseconds taken at call time, not when the queued job is
     * actually sent.
     */
    public void singleEventReportRequest(final String eventName) {
        List<EventReport> events = new ArrayList<EventReport>();
        EventReport e = new EventReport();
        e.a = eventName;
        e.b = System.currentTimeMillis();
        events.add(e);

        scheduleEventReports(events);
    }

    /**
     * Unlike the *AsJob methods, this handler is built without a SecureBlob.
     */
    private void scheduleEventReports(List<EventReport> reports) {
        ReportEventsRequest request = new ReportEventsRequest();
        request.a = reports;
        ControlMessageJobHandler handler = new ControlMessageJobHandler(request);
        client.getDurableJobProcessor().scheduleJob(handler);
    }

    /**
     * Blocks until the server replies and returns its ValueResponse as is.
     */
    public ValueResponse deletePost(final UserRef post) {
        DeletePostRequest req = new DeletePostRequest();
        req.a = post;
        return client.msgClient().callSynchronous(req, ValueResponse.class);
    }

}
