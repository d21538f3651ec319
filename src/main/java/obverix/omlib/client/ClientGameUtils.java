/*
 * Wraps game-sharing, wall, follow and event-report operations of a LongdanClient as single
 * message calls. Each method fills one request object from its arguments and then either sends it
 * through the client's message client or schedules it on the client's durable job processor
 * through a ControlMessageJobHandler. Sent requests either block in callSynchronous or hand the
 * reply to an OnRpcResponse callback. The job variants return at once without a result, and the
 * blocking variants throw LongdanException on failure. No state is kept beyond the client
 * reference, so the methods can be called in any order.
 */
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
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.omlib.jobs.ControlMessageJobHandler;

public class ClientGameUtils {
    /**
     * Every method reaches the server only through this client, via msgClient() for direct calls
     * or getDurableJobProcessor() for queued jobs.
     */
    private final LongdanClient client;

    public ClientGameUtils(LongdanClient client) {
        this.client = client;
    }

    /**
     * Blocks until the server answers. The thumbnail goes into the request's link field, the icon
     * link into appBrand and the metadata map into related, and a duration is set alongside the
     * fields the screenshot variant also fills.
     */
    public SendResult postVideo(final String title,
                                final String description,
                                final String blobLink,
                                final String thumbnailLink,
                                final GameTag mainGame,
                                final List<GameTag> tagGameTags,
                                final int width,
                                final int height,
                                final double duration,
                                final HashMap<String, String> metadata,
                                final String appName,
                                final String appIconLink) throws LongdanException {
        final PostVideoRequest r = new PostVideoRequest();

        r.description = description;
        r.title = title;
        // The thumbnail link is stored in link here, whereas postScreenshot puts it in
        // thumbnailUrl.
        r.link = thumbnailLink;
        r.tag = mainGame;
        r.tags = tagGameTags;
        r.height = height;
        r.width = width;
        r.duration = duration;
        r.related = metadata;
        r.app = appName;
        r.appBrand = appIconLink;
        r.blobLink = blobLink;
        // callSynchronous waits for the reply and returns it typed as SendResult; a failed call
        // surfaces as LongdanException.
        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    /**
     * Text-only post: the text travels in the message field and the link is sent as given, with
     * the same main and extra game tags as the media posts.
     */
    public SendResult postMessage(final String text, final String link,
                                  final GameTag mainGame,
                                  final List<GameTag> tagGameTags) throws LongdanException {
        final PostMessageRequest r = new PostMessageRequest();

        r.message = text;
        r.link = link;
        r.tag = mainGame;
        r.tags = tagGameTags;

        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    /**
     * Same field mapping as postVideo except that the thumbnail goes into thumbnailUrl and no
     * duration is sent.
     */
    public SendResult postScreenshot(final String title,
                                     final String description,
                                     final String blobLink,
                                     final String thumbnailLink,
                                     final GameTag mainGame,
                                     final List<GameTag> tagGameTags,
                                     final int width,
                                     final int height,
                                     final HashMap<String, String> metadata,
                                     final String appName,
                                     final String appIconLink) throws LongdanException {
        final PostScreenshotRequest r = new PostScreenshotRequest();

        r.title = title;
        r.description = description;
        r.thumbnailUrl = thumbnailLink;
        r.tag = mainGame;
        r.tags = tagGameTags;
        r.height = height;
        r.width = width;
        r.related = metadata;
        r.app = appName;
        r.appBrand = appIconLink;
        r.blobLink = blobLink;
        return client.msgClient().callSynchronous(r, SendResult.class);
    }

    /**
     * Queues a title change instead of sending it, so the method returns at once and hands no
     * result or error back to the caller. post must not be null, because its text form becomes the
     * job id.
     */
    public void updatePostTitleAsJob(final UserRef post, final String title) {
        final UpdatePostRequest r = new UpdatePostRequest();

        r.userRef = post;
        r.title = title;

        // The SecureBlob labels the job with kind post_update plus the bytes of the post
        // reference's toString in the platform default charset. The title, description, like and
        // view methods all build the same kind and id for a given post.
        final SecureBlob b = new SecureBlob();
        b.kind = "post_update";
        b.id = r.userRef.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * Like updatePostTitleAsJob, but only the description is set, so the request carries no title.
     */
    public void updatePostDescriptionAsJob(final UserRef post, final String description) {
        final UpdatePostRequest r = new UpdatePostRequest();

        r.userRef = post;
        r.description = description;

        final SecureBlob b = new SecureBlob();
        b.kind = "post_update";
        b.id = r.userRef.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * The flag is sent as given in the request's special field, for true and false alike, and the
     * job is labelled like the other post jobs.
     */
    public void likePostAsJob(final UserRef post, final boolean liked) {
        final LikePostRequest r = new LikePostRequest();

        r.special = liked;
        r.userRef = post;

        final SecureBlob b = new SecureBlob();
        b.kind = "post_update";
        b.id = r.userRef.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * Queues an AddViewRequest carrying only the post reference, labelled like the other post
     * jobs.
     */
    public void addViewAsJob(final UserRef post) {
        final AddViewRequest r = new AddViewRequest();

        r.userRef = post;

        final SecureBlob b = new SecureBlob();
        b.kind = "post_update";
        b.id = r.userRef.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * The target id is sent as alias and follow as flag. The job label uses kind follow_user with
     * the id's bytes, so targetUserId must not be null.
     */
    public void followUserAsJob(final String targetUserId, final boolean follow) {
        final FollowUserRequest r = new FollowUserRequest();

        r.alias = targetUserId;
        r.flag = follow;

        final SecureBlob b = new SecureBlob();
        b.kind = "follow_user";
        b.id = r.alias.toString().getBytes();
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(r, b));
    }

    /**
     * Blocking page fetch: after is the cursor sent in content, and limit goes in number.
     */
    public WallResponse getUserWall(final String userId,
                                        final byte[] after,
                                        final int limit) throws LongdanException {
        final UserWallRequest r = new UserWallRequest();
        r.alias = userId;
        r.content = after;
        r.number = limit;
        return    client.msgClient().callSynchronous(r, WallResponse.class);
    }

    /**
     * Blocking check whose answer comes back as a ValueResponse. The value's text is parsed with
     * Boolean.parseBoolean, so only text equal to true, ignoring case, yields true; for example,
     * Boolean.TRUE gives true, and a value printing as 1 gives false.
     */
    public boolean amIFollowing(final String targetUserId) throws LongdanException {
            final AmIFollowingRequest r = new AmIFollowingRequest();
            // The target account travels in the request's app field.
            r.app = targetUserId;
            final ValueResponse v = client.msgClient().callSynchronous(r, ValueResponse.class);
            return Boolean.parseBoolean(v.value.toString());
    }

    /**
     * Non-blocking form of the check; the callback receives the raw ValueResponse, not a parsed
     * boolean.
     */
    public void amIFollowing(final String targetUserId, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final AmIFollowingRequest r = new AmIFollowingRequest();
        r.app = targetUserId;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    /**
     * Callback form of getUserWall with the same field mapping; the method returns before the
     * reply arrives.
     */
    public void getUserWall(final String userId,
                            final byte[] after,
                            final int limit,
                            final WsRpcConnection.OnRpcResponse<WallResponse> callback) {
        final UserWallRequest r = new UserWallRequest();
        r.alias = userId;
        r.content = after;
        r.number = limit;
        client.msgClient().call(r, WallResponse.class, callback);
    }

    /**
     * The userId argument is sent in the app field alongside the game tag, with after and limit as
     * the paging cursor and page size.
     */
    public WallResponse getGameWall(final String userId,
                                        final GameTag game,
                                        final byte[] after,
                                        final int limit) throws LongdanException {
        final GameWallRequest r = new GameWallRequest();
        r.app = userId;
        r.tag = game;
        r.content = after;
        r.number = limit;
        return client.msgClient().callSynchronous(r, WallResponse.class);
    }

    /**
     * Only a cursor is sent; no page size is set on this request.
     */
    public FeedPage getFollowingWalls(final byte[] after) throws LongdanException {
        final FollowingWallsRequest r = new FollowingWallsRequest();
        r.content = after;
        return client.msgClient().callSynchronous(r, FeedPage.class);
    }

    /**
     * Blocking fetch of one post by its reference.
     */
    public GetPostResponse getPost(final UserRef post) throws LongdanException {
        final GetPostRequest r = new GetPostRequest();
        r.userRef = post;
        return client.msgClient().callSynchronous(r, GetPostResponse.class);
    }


    /**
     * Blocking page of followers; the cursor goes in content and limit in number.
     */
    public FollowersResponse getFollowersForAccount(final String account, final byte[] cursor, final int limit) throws LongdanException {
        final FollowersRequest r = new FollowersRequest();
        r.app = account;
        r.content = cursor;
        r.number = limit;
        return client.msgClient().callSynchronous(r, FollowersResponse.class);
    }

    /**
     * Callback form with the same mapping as the blocking variant.
     */
    public void getFollowersForAccount(final String account, final byte[] cursor, final int limit, final WsRpcConnection.OnRpcResponse<FollowersResponse> callback) {
        final FollowersRequest r = new FollowersRequest();
        r.app = account;
        r.content = cursor;
        r.number = limit;
        client.msgClient().call(r, FollowersResponse.class, callback);
    }

    /**
     * Blocking page request with the account in app, after as cursor and limit as page size.
     */
    public AccountsFollowedResponse getAccountsFollowed(final String account, final byte[] after, final int limit) throws LongdanException {
        final AccountsFollowedRequest r = new AccountsFollowedRequest();
        r.app = account;
        r.content = after;
        r.number = limit;
        return client.msgClient().callSynchronous(r, AccountsFollowedResponse.class);
    }

    public void getAccountsFollowed(final String account, final byte[] after, final int limit, final WsRpcConnection.OnRpcResponse<AccountsFollowedResponse> callback) {
        final AccountsFollowedRequest r = new AccountsFollowedRequest();
        r.app = account;
        r.content = after;
        r.number = limit;
        client.msgClient().call(r, AccountsFollowedResponse.class, callback);
    }

    /**
     * The three count methods are callback-only; each sends the account in app and delivers the
     * answer inside a ValueResponse.
     */
    public void getUploadCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final UploadCountRequest r = new UploadCountRequest();
        r.app = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    public void getFollowerCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final FollowerCountRequest r = new FollowerCountRequest();
        r.app = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }

    public void getFollowingCount(final String account, final WsRpcConnection.OnRpcResponse<ValueResponse> callback) {
        final FollowingCountRequest r = new FollowingCountRequest();
        r.app = account;
        client.msgClient().call(r, ValueResponse.class, callback);
    }


    /**
     * Sends a PostRequest whose blobLink is the base64 blob id and returns the blocking reply; no
     * other request field is set.
     */
    public PostResponse getDownloadTicket(final boolean async, final String b64BlobId) throws LongdanException {

            final PostRequest v = new PostRequest();
            v.blobLink = b64BlobId;
            final PostResponse r = client.msgClient().callSynchronous(v, PostResponse.class);
            return r;

    }

    /**
     * Blocking fetch of the standard post tags; the request carries no fields.
     */
    public StandardPostTagsResponse getStandardPostTags() throws LongdanException {
            StandardPostTagsRequest request = new StandardPostTagsRequest();
            return client.msgClient().callSynchronous(request, StandardPostTagsResponse.class);
    }

    /**
     * Reports one event stamped with the current wall-clock time in milliseconds. It is queued,
     * not sent, so this method returns at once.
     */
    public void singleEventReportRequest(final String eventName) {
        List<EventReport> events = new ArrayList<EventReport>();
        EventReport e = new EventReport();
        e.name = eventName;
        e.time = System.currentTimeMillis();
        events.add(e);

        scheduleEventReports(events);
    }

    /**
     * Unlike the post and follow jobs, this handler is built without a SecureBlob label.
     */
    private void scheduleEventReports(List<EventReport> reports) {
        ReportEventsRequest request = new ReportEventsRequest();
        request.events = reports;
        ControlMessageJobHandler handler = new ControlMessageJobHandler(request);
        client.getDurableJobProcessor().scheduleJob(handler);
    }

    /**
     * Blocking delete: the post reference travels in the request's user field, and the server's
     * ValueResponse is returned unchanged.
     */
    public ValueResponse deletePost(final UserRef post) throws LongdanException {
        DeletePostRequest req = new DeletePostRequest();
        req.user = post;
        return client.msgClient().callSynchronous(req, ValueResponse.class);
    }

}
