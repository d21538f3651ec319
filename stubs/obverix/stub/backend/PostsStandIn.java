// Stand-in for the message cluster's posts, walls and follow graph (not the real service).
package obverix.stub.backend;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import obverix.longdan.LDObjects.NotifyFollowerObj;
import obverix.longdan.LDObjects.NotifyPostLikeObj;
import obverix.longdan.LongdanMessages.AccountsFollowedRequest;
import obverix.longdan.LongdanMessages.AccountsFollowedResponse;
import obverix.longdan.LongdanMessages.AddViewRequest;
import obverix.longdan.LongdanMessages.AmIFollowingRequest;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.DeletePostRequest;
import obverix.longdan.LongdanMessages.FeedItem;
import obverix.longdan.LongdanMessages.FeedPage;
import obverix.longdan.LongdanMessages.FeedSection;
import obverix.longdan.LongdanMessages.FollowUserRequest;
import obverix.longdan.LongdanMessages.FollowedAccount;
import obverix.longdan.LongdanMessages.FollowerCountRequest;
import obverix.longdan.LongdanMessages.FollowersRequest;
import obverix.longdan.LongdanMessages.FollowersResponse;
import obverix.longdan.LongdanMessages.FollowingCountRequest;
import obverix.longdan.LongdanMessages.FollowingWallsRequest;
import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.GameWallRequest;
import obverix.longdan.LongdanMessages.GetPostRequest;
import obverix.longdan.LongdanMessages.GetPostResponse;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.LikePostRequest;
import obverix.longdan.LongdanMessages.PostScreenshotRequest;
import obverix.longdan.LongdanMessages.PostVideoRequest;
import obverix.longdan.LongdanMessages.PromotedText;
import obverix.longdan.LongdanMessages.ProductItem;
import obverix.longdan.LongdanMessages.SendResult;
import obverix.longdan.LongdanMessages.StandardPostTagsRequest;
import obverix.longdan.LongdanMessages.StandardPostTagsResponse;
import obverix.longdan.LongdanMessages.UpdatePostRequest;
import obverix.longdan.LongdanMessages.UploadCountRequest;
import obverix.longdan.LongdanMessages.UserRef;
import obverix.longdan.LongdanMessages.UserWallRequest;
import obverix.longdan.LongdanMessages.ValueResponse;
import obverix.longdan.LongdanMessages.VideoItem;
import obverix.longdan.LongdanMessages.WallPost;
import obverix.longdan.LongdanMessages.WallResponse;
import obverix.serialization.Json;

/**
 * Posts, walls and follows for the LongdanStandIn (own code, written from ClientGameUtils and the
 * post screens): video and screenshot posts with their game, tags, likes and views; the game,
 * user and following walls, newest first, paged by an offset cursor; follow graph with follower
 * and following lists and counts, a new follower or like told to the followed user or the post's
 * owner by a notify* message in their own control feed; owner-only edits and deletes; each new post gets a share link
 * https://share.example/photo|video/&lt;URL-safe Base64 of the post id JSON&gt;.
 */
class PostsStandIn {
    /** The longest video, in minutes, the stand-in tells the recorder it takes (its setting). */
    static final double MAX_VIDEO_MINUTES = 5;
    private final LongdanStandIn standIn;
    private final MessagingStandIn messaging;
    private final SecureRandom random = new SecureRandom();
    /** Posts by the string form of their id, oldest first. */
    private final Map<String, WallPost> posts = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    /** Follower account -> accounts followed, in follow order. */
    private final Map<String, Set<String>> following = new HashMap<>();

    PostsStandIn(LongdanStandIn standIn, MessagingStandIn messaging) {
        this.standIn = standIn;
        this.messaging = messaging;
        standIn.on(PostVideoRequest.class, this::postVideo);
        standIn.on(PostScreenshotRequest.class, this::postScreenshot);
        standIn.on(GameWallRequest.class, (s, r) -> wall(r.content, r.number,
                p -> game(p).equals(r.app) && (r.tag == null || hasTag(p, r.tag.tagValue))));
        standIn.on(UserWallRequest.class, (s, r) -> wall(r.content, r.number, p -> owner(p).equals(r.alias)));
        standIn.on(FollowingWallsRequest.class, this::followingWalls);
        standIn.on(GetPostRequest.class, (s, r) -> { GetPostResponse g = new GetPostResponse(); g.post = post(r.userRef); return g; });
        standIn.on(LikePostRequest.class, this::like);
        standIn.on(AddViewRequest.class, (s, r) -> { item(post(r.userRef)).views++; return null; });
        standIn.on(UpdatePostRequest.class, this::update);
        standIn.on(DeletePostRequest.class, this::delete);
        standIn.on(StandardPostTagsRequest.class, (s, r) -> standardTags());
        standIn.on(FollowUserRequest.class, this::follow);
        standIn.on(AmIFollowingRequest.class, (s, r) -> value(String.valueOf(followed(account(s)).contains(r.app))));
        standIn.on(UploadCountRequest.class, (s, r) -> value(count(p -> owner(p).equals(r.app))));
        standIn.on(FollowerCountRequest.class, (s, r) -> value(followers(r.app).size()));
        standIn.on(FollowingCountRequest.class, (s, r) -> value(followed(r.app).size()));
        standIn.on(FollowersRequest.class, (s, r) -> {
            FollowersResponse f = new FollowersResponse();
            f.accounts = page(new ArrayList<>(followers(r.app)), r.content, r.number == null ? 20 : r.number);
            f.continuationKey = next(r.content, f.accounts.size(), followers(r.app).size());
            return f;
        });
        standIn.on(AccountsFollowedRequest.class, (s, r) -> {
            AccountsFollowedResponse f = new AccountsFollowedResponse();
            f.accounts = page(new ArrayList<>(followed(r.app)), r.content, r.number == null ? 20 : r.number);
            f.continuationKey = next(r.content, f.accounts.size(), followed(r.app).size());
            return f;
        });
    }

    private String account(RpcSocket.Session session) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        return account.id;
    }

    private synchronized BaseMessage postVideo(RpcSocket.Session session, PostVideoRequest r) throws LongdanStandIn.RpcError {
        ProductItem item = new ProductItem();
        item.description = r.description;
        item.bundle = r.blobLink;
        item.height = r.height;
        item.width = r.width;
        WallPost post = new WallPost();
        post.videoPost = item;
        return add(session, post, item, r.title, r.tag, r.tags);
    }

    private synchronized BaseMessage postScreenshot(RpcSocket.Session session, PostScreenshotRequest r) throws LongdanStandIn.RpcError {
        VideoItem item = new VideoItem();
        item.description = r.description;
        item.sourceUpload = r.blobLink;
        item.thumbnailUrl = r.thumbnailUrl;
        item.height = r.height;
        item.width = r.width;
        WallPost post = new WallPost();
        post.screenshotPost = item;
        return add(session, post, item, r.title, r.tag, r.tags);
    }

    private BaseMessage add(RpcSocket.Session session, WallPost post, FeedItem item, String title, GameTag game, List<GameTag> tags)
            throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) throw new LongdanStandIn.RpcError("NotAuthorized", "No account on this device");
        byte[] id = new byte[16];
        random.nextBytes(id);
        item.user = new UserRef();
        item.user.alias = account.id;
        item.user.id = id;
        item.user.type = post.videoPost != null ? "v" : "s";
        item.title = title;
        item.createdTime = standIn.clock.getAsLong();
        item.userName = account.name;
        item.owner = new IdentityProvider();
        item.owner.type = "omlet";
        item.owner.value = account.id;
        item.tagList = new ArrayList<>();
        if (game != null) item.tagList.add(game);
        if (tags != null) item.tagList.addAll(tags);
        posts.put(item.user.toString(), post);
        SendResult result = new SendResult();
        result.id = item.user;
        result.shareLink = "https://share.example/" + (post.videoPost != null ? "video/" : "photo/")
                + Base64.getUrlEncoder().encodeToString(Json.toBytes(item.user));
        if (post.videoPost != null) post.videoPost.shareLink = result.shareLink; else post.screenshotPost.shareLink = result.shareLink;
        return result;
    }

    /** The posts' own (string) tags, newest first, as promoted texts, and the longest video taken. */
    private StandardPostTagsResponse standardTags() {
        StandardPostTagsResponse response = new StandardPostTagsResponse();
        response.maxVideoLengthMinutes = MAX_VIDEO_MINUTES;
        response.promoted = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (WallPost post : newestFirst(p -> true)) {
            for (GameTag tag : item(post).tagList) {
                if (GameTag.TagKind.STRING.equals(tag.tagType) && seen.add(tag.tagValue)) {
                    PromotedText text = new PromotedText();
                    text.tag = tag;
                    text.label = tag.tagValue;
                    response.promoted.add(text);
                }
            }
        }
        return response;
    }

    private static FeedItem item(WallPost post) {
        return post.videoPost != null ? post.videoPost : post.screenshotPost != null ? post.screenshotPost : post.messagePost;
    }

    private static String owner(WallPost post) {
        return item(post).owner.value;
    }

    /** The post's game: the value of its "Game" tag. */
    private static String game(WallPost post) {
        for (GameTag tag : item(post).tagList) {
            if (GameTag.TagKind.GAME.equals(tag.tagType)) return tag.tagValue;
        }
        return "";
    }

    private static boolean hasTag(WallPost post, String value) {
        for (GameTag tag : item(post).tagList) {
            if (value != null && value.equals(tag.tagValue)) return true;
        }
        return false;
    }

    private synchronized WallPost post(UserRef ref) throws LongdanStandIn.RpcError {
        WallPost post = ref == null ? null : posts.get(ref.toString());
        if (post == null) throw new LongdanStandIn.RpcError("NotFound", "No such post");
        return post;
    }

    private synchronized List<WallPost> newestFirst(Predicate<WallPost> filter) {
        List<WallPost> list = new ArrayList<>();
        for (WallPost post : posts.values()) if (filter.test(post)) list.add(0, post);
        return list;
    }

    private int count(Predicate<WallPost> filter) {
        return newestFirst(filter).size();
    }

    private WallResponse wall(byte[] cursor, int limit, Predicate<WallPost> filter) {
        List<WallPost> all = newestFirst(filter);
        WallResponse response = new WallResponse();
        response.wall = new FeedSection();
        response.wall.posts = page(all, cursor, limit);
        response.wall.continuationKey = next(cursor, response.wall.posts.size(), all.size());
        return response;
    }

    private BaseMessage followingWalls(RpcSocket.Session session, FollowingWallsRequest r) throws LongdanStandIn.RpcError {
        Set<String> followed = followed(account(session));
        List<WallPost> all = newestFirst(p -> followed.contains(owner(p)));
        FeedPage page = new FeedPage();
        FeedSection section = new FeedSection();
        section.posts = page(all, r.content, 20);
        page.sections = new ArrayList<>();
        page.sections.add(section);
        page.continuationKey = next(r.content, section.posts.size(), all.size());
        return page;
    }

    private synchronized BaseMessage like(RpcSocket.Session session, LikePostRequest r) throws LongdanStandIn.RpcError {
        String me = account(session);
        WallPost post = post(r.userRef);
        Set<String> likers = likes.computeIfAbsent(r.userRef.toString(), k -> new LinkedHashSet<>());
        if (r.special && likers.add(me) && !owner(post).equals(me)) {
            NotifyPostLikeObj like = new NotifyPostLikeObj();
            like.User = profile(me);
            like.PostId = item(post).user;
            messaging.notification(session, owner(post), "notifyPostLike", (me + r.userRef).getBytes(StandardCharsets.UTF_8), Json.toBytes(like));
        } else if (!r.special) likers.remove(me);
        item(post).likes = likers.size();
        return null;
    }

    private synchronized BaseMessage update(RpcSocket.Session session, UpdatePostRequest r) throws LongdanStandIn.RpcError {
        WallPost post = post(r.userRef);
        if (!owner(post).equals(account(session))) throw new LongdanStandIn.RpcError("PermissionDenied", "Not the owner");
        if (r.title != null) item(post).title = r.title;
        if (r.description != null) {
            if (post.videoPost != null) post.videoPost.description = r.description;
            if (post.screenshotPost != null) post.screenshotPost.description = r.description;
        }
        return null;
    }

    private synchronized BaseMessage delete(RpcSocket.Session session, DeletePostRequest r) throws LongdanStandIn.RpcError {
        WallPost post = post(r.user);
        if (!owner(post).equals(account(session))) throw new LongdanStandIn.RpcError("PermissionDenied", "Not the owner");
        posts.remove(r.user.toString());
        likes.remove(r.user.toString());
        return value(true);
    }

    private synchronized BaseMessage follow(RpcSocket.Session session, FollowUserRequest r) throws LongdanStandIn.RpcError {
        if (standIn.accountById(r.alias) == null) throw new LongdanStandIn.RpcError("NotFound", "No such account");
        Set<String> mine = following.computeIfAbsent(account(session), k -> new LinkedHashSet<>());
        if (r.flag && mine.add(r.alias)) {
            NotifyFollowerObj follower = new NotifyFollowerObj();
            follower.User = profile(account(session));
            messaging.notification(session, r.alias, "notifyPostFollower", account(session).getBytes(StandardCharsets.UTF_8), Json.toBytes(follower));
        } else if (!r.flag) mine.remove(r.alias);
        return null;
    }

    private synchronized Set<String> followed(String account) {
        return new LinkedHashSet<>(following.getOrDefault(account, new LinkedHashSet<>()));
    }

    private synchronized Set<String> followers(String account) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : following.entrySet()) if (e.getValue().contains(account)) result.add(e.getKey());
        return result;
    }

    private FollowedAccount profile(String id) {
        FollowedAccount account = new FollowedAccount();
        account.account = id;
        LongdanStandIn.Account known = standIn.accountById(id);
        account.name = known != null ? known.name : null;
        return account;
    }

    /** One page from the offset in the cursor (none: the start). */
    @SuppressWarnings("unchecked")
    private <T> List<T> page(List<?> all, byte[] cursor, int limit) {
        int from = cursor == null ? 0 : ByteBuffer.wrap(cursor).getInt();
        List<T> page = new ArrayList<>();
        for (int i = from; i < all.size() && page.size() < limit; i++) {
            Object o = all.get(i);
            page.add((T) (o instanceof String ? profile((String) o) : o));
        }
        return page;
    }

    /** The cursor after a page, or null when nothing is left. */
    private static byte[] next(byte[] cursor, int taken, int total) {
        int end = (cursor == null ? 0 : ByteBuffer.wrap(cursor).getInt()) + taken;
        return end < total ? ByteBuffer.allocate(4).putInt(end).array() : null;
    }

    private static ValueResponse value(Object v) {
        ValueResponse response = new ValueResponse();
        response.value = v;
        return response;
    }
}
