/*
 * Holds the string tags that identify kinds of message object, plus three one-character prefixes
 * that mark categories of tag. The class only holds constants, and its private constructor
 * prevents instances. CustomSendable rejects any type that does not start with the same "+"
 * string, which it keeps in its own PREFIX constant.
 */
package obverix.omlib.sendable;

/**
 * Object type constants.
 */
public class ObjTypes {

    /**
     * None of the tags in this first block starts with the user, system or persistent prefix
     * defined below.
     */
    public static final String DELETED = "deleted";
    public static final String TEXT = "text";
    public static final String PICTURE = "picture";
    public static final String ILBC = "ilbc";
    public static final String LOCATION = "location";
    public static final String LIKE = "like";
    public static final String CANVAS = "canvas";
    public static final String STICKER = "sticker";
    public static final String FILE = "file";
    public static final String APP = "app";
    public static final String RDL = "rdl";
    public static final String NOTIFY_POST_LIKED = "notifyPostLike";
    public static final String NOTIFY_POST_LIKE_SUMMARY = "notifyPostLikeSummary";
    public static final String NOTIFY_POST_FOLLOWER = "notifyPostFollower";
    public static final String NOTIFY_POST_FOLLOW_SUMMARY = "notifyPostFollowerSummary";
    public static final String ANIMATED_GIF = "animated_gif";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String COMMENT = "comment";
    public static final String WEB_APP_NOTIFICATON = "web_app_notification";

    /**
     * The two favorite tags start with PREFIX_PERSISTENT, "!", while REQUEST_DELETE has no prefix.
     */
    public static final String FAVORITE_PERSON = "!fperson";
    public static final String FAVORITE_FEED = "!ffeed";
    public static final String REQUEST_DELETE = "delete";

    public static final String LAST_READ = "lastRead";

    public static final String ACK = "ack";
    public static final String NOTIFICATION_READ = "notificationRead";
    public static final String FEED_DETAILS = "!feed_details";

    /**
     * FEED_REMOVAL and DOCUMENT_UPDATED begin with PREFIX_SYSTEM, ":". Twelve of the nineteen tags
     * in this block begin with PREFIX_PERSISTENT, "!", and five, such as HIGH_SCORE and DOCUMENT,
     * have no prefix.
     */
    public static final String FEED_REMOVAL = ":removal";
    public static final String FEED_MEMBERSHIP = "!member";
    public static final String FEED_INVITATION = "!invitation";
    public static final String NEARBY_FEED_SHARING = "!broadcastsettings";
    public static final String CONTACT = "!contact";
    public static final String PROFILE = "!profile";
    public static final String JOIN_FEED_LINK = "!joinLink";
    public static final String GAME_SCORE = "!gameScore";
    public static final String HIGH_SCORE = "highScore";
    public static final String GAME_CHALLENGE_STATS = "!vsStats";
    public static final String STORE_ITEM_ID = "!itemId";
    public static final String CHALLENGE = "challenge";
    public static final String CLOUD_CONFIG = "!cloud";
    public static final String HISTORY_SLICE = "history";
    public static final String SMS_PARTICIPATION = "!oobsms";
    public static final String FEED_ACTIVITY = "feedActivity";
    public static final String DOCUMENT_UPDATED = ":docUpdated";
    public static final String DOCUMENT = "jdoc";
    public static final String PROFILE_PUBLIC_STATE = "!profilePublicState";
    /**
     * Used to identify a custom (user-defined) object type.
     */
    public static final String PREFIX_USER = "+";

    /**
     * Used to identify special system message types.
     */
    public static final String PREFIX_SYSTEM = ":";
    /**
     * Used to identify persistent messages.
     */
    public static final String PREFIX_PERSISTENT = "!";
    /**
     * The constructor is private so that the class serves only as a namespace for its constants.
     */
    private ObjTypes() {
    }
}
