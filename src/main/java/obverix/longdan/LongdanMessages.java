/*
 * Defines JSON message types as plain classes whose public fields are bound to short JSON member
 * names by @JsonField. They form a request tree and a response tree. A request is an RpcRequest
 * header (a long under "#", plus the "@", "*", "+" and "-" parts), which MsgRequestContainer or
 * IdpRequestContainer extends with letter keys. Each letter key holds one RequestContainer part,
 * and that part holds one concrete message under its own inner key. Responses nest the same way
 * through RpcResponse, MsgResponseContainer, IdpResponseContainer and the ResponseContainer parts.
 * BaseMessage is the only class with methods: toString renders through JsonSerializer.INSTANCE,
 * and equals and hashCode work on that text.
 */
package obverix.longdan;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.JsonSerializer;

/**
 * The outer class declares nothing but nested types, and every nested type is public and static,
 * so each is created as new LongdanMessages.X() with no outer instance. Java lets a nested type be
 * named before it is declared, which is why BaseMessage and the shared leaf types can sit near the
 * end while every type above extends or holds them.
 */
public final class LongdanMessages {

   /**
    * Wraps one ItemRef under "id". ObjectIdHolderA and ObjectIdHolderB add nothing, so all three
    * share one JSON shape and differ only in class. AppAndStickerInfo uses the B form under "ai"
    * and the A form under "si". GetItemInfoRequest has the same shape but is not part of this
    * family.
    */
   public static class ObjectIdHolder extends BaseMessage {
      @JsonField("id")
      public ItemRef itemId;
   }

   public static class ObjectIdHolderA extends ObjectIdHolder { }

   public static class ObjectIdHolderB extends ObjectIdHolder { }

   /**
    * FeedItem keeps a list of these under "c". The bytes are a byte[] field, so the way they
    * appear in the JSON text is whatever JsonSerializer does with arrays.
    */
   public static class ContentBlob extends BaseMessage {
      @JsonField("ct")
      public String contentType;
      @JsonField("c")
      public byte[] content;
   }

   /**
    * The "ai" and "si" key pair also appears in SummaryLists, SummaryPair and AppSettingsInfo,
    * each time with the app side under "ai". AppAndStickerPublishInfo breaks the pattern by using
    * "ii" for its second half.
    */
   public static class AppAndStickerInfo extends BaseMessage {
      @JsonField("ai")
      public ObjectIdHolderB appInfo;
      @JsonField("si")
      public ObjectIdHolderA stickerInfo;
   }

   /**
    * Both fields are primitives, so an unset price reads free=false and usd=0.0 together. That
    * looks like a zero price that is not free. To tell that no price was given, check whether the
    * holding PublishInfo.price is null.
    */
   public static class PriceInfo extends BaseMessage {
      @JsonField("f")
      public boolean free;
      @JsonField("usd")
      public double usd;
   }

   /**
    * Each of the four lists can be null as well as empty, so callers should check both before
    * iterating. ProductItem holds a list of these under "m".
    */
   public static class ReviewTags extends BaseMessage {
      @JsonField("r")
      public String reviewer;
      @JsonField("h")
      public List<String> hashtags;
      @JsonField("t")
      public List<String> tags;
      @JsonField("b")
      public List<String> bundles;
   }

   /**
    * This is the base of VideoItem, ImageItem and ProductItem. Its keys ("id", "ct", "t", "v",
    * "l", "c", "s", "g", "un", "up", "oi", "yl", "an", "ai", "lk") are inherited, so no subclass key may
    * repeat one of them. views, likes and createdTime are primitives and read 0 when never set.
    * score and youtubeLinked are boxed and stay null, so only those two can tell "not given" apart
    * from zero or false.
    */
   public static class FeedItem extends BaseMessage {
      /**
       * Despite the "id" key, this is a full UserRef object (alias "a", byte[] "id", type "t"),
       * not a scalar. SendResult, UserContent, DeletePostRequest, GetPostRequest and
       * AddViewRequest hold the same UserRef type under "id".
       */
      @JsonField("id")
      public UserRef user;
      @JsonField("ct")
      public long createdTime;
      @JsonField("t")
      public String title;
      @JsonField("v")
      public long views;
      @JsonField("l")
      public long likes;
      /**
       * Each ContentBlob pairs one content type with its bytes. The list may be null, empty or
       * hold several blobs, and nothing here limits its length.
       */
      @JsonField("c")
      public List<ContentBlob> media;
      @JsonField("s")
      public Double score;
      @JsonField("g")
      public List<GameTag> tagList;
      @JsonField("un")
      public String userName;
      @JsonField("up")
      public String profilePic;
      /**
       * The owner is a single IdentityProvider, a type and value pair, and is not checked against
       * user under "id".
       */
      @JsonField("oi")
      public IdentityProvider owner;
      @JsonField("yl")
      public Boolean youtubeLinked;
      @JsonField("an")
      public String app;
      /**
       * Here "ai" holds a plain String. AppAndStickerInfo and its siblings use the same key for an
       * object, so a key alone does not fix the JSON type; the declaring class does.
       */
      @JsonField("ai")
      public String brandId;
      /** Whether the asking account likes the item; null when the server did not say. */
      @JsonField("lk")
      public Boolean liked;

      /**
       * No FeedItem field stores one of these three values. An item's kind shows only through its
       * subclass or through the WallPost key that holds it. They are compile-time constants, so
       * code that uses them keeps the old text until it is rebuilt.
       */
      public static class ItemType {
         public static final String VIDEO = "Video";
         public static final String MESSAGE = "Message";
         public static final String SCREENSHOT = "ScreenShot";
      }
   }

   /**
    * Groups three app-and-sticker pairs: ids under "i", publish data under "s" and settings under
    * "u". StickerMessage and AppSummary extend this class without new keys, so an entry in either
    * summary list carries all three pairs.
    */
   public static class ItemSummary extends BaseMessage {
      @JsonField("i")
      public AppAndStickerInfo info;
      @JsonField("s")
      public AppAndStickerPublishInfo publish;
      @JsonField("u")
      public AppSettingsInfo settings;

      /**
       * Two String constants. ItemSummary has no field that holds one.
       */
      public static class SummaryType {
         public static final String APP = "App";
         public static final String STICKER_PACK = "StickerPack";
      }
   }

   /**
    * state is a plain String. Nothing here limits it to the PublishState values, so any text, null
    * included, is carried as it is. created and modified are boxed Longs, so each can be absent on
    * its own.
    */
   public static class PublishInfo extends BaseMessage {
      @JsonField("p")
      public String state;
      @JsonField("ep")
      public Boolean publishEnabled;
      /**
       * The price sits under "$", a key that is not a letter. PriceInfo's own fields are
       * primitives, so leaving this reference null is the only way to say that no price is given.
       */
      @JsonField("$")
      public PriceInfo price;
      @JsonField("c")
      public Long created;
      @JsonField("m")
      public Long modified;

      /**
       * Four String values for PublishInfo.state. Matching with String.equals is case-sensitive,
       * so "published" would not equal PUBLISHED.
       */
      public static class PublishState {
         public static final String NOT_PUBLISHED = "NotPublished";
         public static final String PUBLISHED = "Published";
         public static final String IN_REVIEW = "InReview";
         public static final String DELETED = "Deleted";
      }
   }

   /**
    * width and height are primitive ints and read 0 when unset, unlike the boxed sizes in
    * VideoItem and ProductItem. Each link has a byte[] hash beside it: "tb" with "tdh", and "fb"
    * with "fdh".
    */
   public static class ImageInfo extends BaseMessage {
      @JsonField("i")
      public String imageId;
      @JsonField("w")
      public int width;
      @JsonField("h")
      public int height;
      @JsonField("tb")
      public String thumbnailUrl;
      @JsonField("tdh")
      public byte[] thumbnailHash;
      @JsonField("fb")
      public String fullUrl;
      @JsonField("fdh")
      public byte[] fullHash;
      @JsonField("n")
      public String name;
      @JsonField("d")
      public String description;
      /**
       * tags is a Set, so a tag added twice in Java is kept once. Its iteration order depends on
       * the Set class in use.
       */
      @JsonField("t")
      public Set<String> tags;
   }

   /**
    * AccountSettings keeps a list of these under "asl". The email and domain are separate Strings,
    * and either one may be null.
    */
   public static class AddressEntry extends BaseMessage {
      @JsonField("e")
      public String email;
      @JsonField("d")
      public String domain;
   }

   /**
    * Reuses ImageInfo's "tb" and "fb" keys for the same two links, but without the hash fields.
    * AccountSettings keeps a list of these under "ssl", where SocialProfile keeps plain Strings
    * instead.
    */
   public static class ThumbnailPair extends BaseMessage {
      @JsonField("tb")
      public String thumbnailUrl;
      @JsonField("fb")
      public String fullUrl;
   }

   /**
    * Has no fields. ApplicationDetails and AccountSettings extend it, and both share the keys
    * "lc", "n", "nt", "d" and "dt". Their types are kept apart by the holder: AppSettingsInfo puts
    * AccountSettings under "ai" and ApplicationDetails under "si".
    */
   public static class ItemDetailsBase extends BaseMessage { }

   /**
    * MessageBody and MessageBodyB are the same field for field, with bytes under "j".
    * MessageWrapper and MessageWrapperB each pick one of them, and MessageContainer holds the two
    * wrappers under different keys.
    */
   public static class MessageBody extends BaseMessage {
      @JsonField("j")
      public byte[] data;
   }

   public static class MessageBodyB extends BaseMessage {
      @JsonField("j")
      public byte[] data;
   }

   /**
    * Adds "d", "b", "tn", "u", "H" and "W" on top of FeedItem's keys, and none of them collides
    * with an inherited key. Height and width are boxed, so a missing size stays null instead of
    * reading 0.
    */
   public static class VideoItem extends FeedItem {
      @JsonField("d")
      public String description;
      @JsonField("b")
      public String sourceUpload;
      @JsonField("tn")
      public String thumbnailUrl;
      @JsonField("u")
      public String shareLink;
      @JsonField("H")
      public Integer height;
      @JsonField("W")
      public Integer width;
   }

   /**
    * Adds only a description under "d". Everything else, the likes and views counters included,
    * comes from FeedItem.
    */
   public static class ImageItem extends FeedItem {
      @JsonField("d")
      public String description;
   }

   /**
    * Case matters in this key set: "b" and "B", "d" and "D", and "h" and "H" each name two
    * different members. A JSON producer that folds case would merge them.
    */
   public static class ProductItem extends FeedItem {
      @JsonField("d")
      public String description;
      @JsonField("b")
      public String bundle;
      /**
       * Under "r" the thumbnail comes as raw bytes, while "tn" carries a thumbnail link, so an
       * item may hold either one, both or neither.
       */
      @JsonField("r")
      public byte[] thumbnailData;
      @JsonField("B")
      public String badge;
      @JsonField("h")
      public String headline;
      @JsonField("u")
      public String shareLink;
      @JsonField("m")
      public List<ReviewTags> reviewTags;
      @JsonField("tn")
      public String thumbnailUrl;
      /**
       * duration and discountRate are boxed Doubles. PostVideoRequest sends duration as a
       * primitive double under the same "du" key, so a post built without one carries 0.0.
       */
      @JsonField("du")
      public Double duration;
      @JsonField("H")
      public Integer height;
      @JsonField("W")
      public Integer width;
      @JsonField("D")
      public Double discountRate;
   }

   /**
    * A page of StickerMessage items with a byte[] token under "nt". AppSummaries has the same
    * shape, and SummaryLists holds one of each, so the two lists carry separate tokens.
    */
   public static class StickerSummaries extends BaseMessage {
      @JsonField("i")
      public List<StickerMessage> items;
      @JsonField("nt")
      public byte[] nextToken;
   }

   /**
    * The same shape as StickerSummaries, with AppSummary elements. The wall and follower pages
    * keep their byte[] continuation under "c" instead of "nt".
    */
   public static class AppSummaries extends BaseMessage {
      @JsonField("i")
      public List<AppSummary> items;
      @JsonField("nt")
      public byte[] nextToken;
   }

   /**
    * StickerMessage and AppSummary add no keys of their own. They only fix the element class of
    * each summary list, so both carry the full ItemSummary shape.
    */
   public static class StickerMessage extends ItemSummary { }

   public static class AppSummary extends ItemSummary { }

   /**
    * Wraps one IdentityProvider under "i". ProfileDetails lists these, while Profile lists bare
    * IdentityProvider objects. The same identity therefore reads {"i":{"t":"email","p":"x"}} in
    * ProfileDetails but {"t":"email","p":"x"} in Profile.
    */
   public static class IdentityEntry extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
   }

   /**
    * latitude and longitude are primitive doubles. An absent position reads 0.0, 0.0, which is
    * also a valid coordinate, so these fields alone cannot show that no location was given.
    * pending reads false by default.
    */
   public static class GeoLocation extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("t")
      public String type;
      @JsonField("d")
      public byte[] data;
      @JsonField("p")
      public boolean pending;
      @JsonField("l")
      public double latitude;
      @JsonField("g")
      public double longitude;
      @JsonField("b")
      public String group;
   }

   /**
    * StickerPackPublishInfo and AppPublishInfo add no fields. They give the two halves of
    * AppAndStickerPublishInfo distinct classes over the same PublishInfo shape.
    */
   public static class StickerPackPublishInfo extends PublishInfo { }

   public static class AppPublishInfo extends PublishInfo { }

   public static class ApplicationDetails extends ItemDetailsBase {
      @JsonField("lc")
      public String locale;
      @JsonField("tg")
      public List<String> tags;
      @JsonField("n")
      public String name;
      /**
       * Under "nt" this is a map of Strings, while AccountSettings uses the same key for a single
       * nickname String. The same split holds for "dt": a map here and a plain String there.
       */
      @JsonField("nt")
      public Map<String, String> translatedNames;
      @JsonField("d")
      public String description;
      @JsonField("dt")
      public Map<String, String> translatedDescriptions;
      @JsonField("p")
      public String packageName;
      @JsonField("pl")
      public String platform;
      /**
       * The hashes are byte arrays kept beside their links: "pdh" and "pdhl" for the two promo
       * sizes, "ih" beside "il", and "bh" beside "bl". Nothing here checks that a hash belongs to
       * its link.
       */
      @JsonField("pdh")
      public byte[] promoHash;
      @JsonField("pdhl")
      public byte[] promoLargeHash;
      /**
       * Each image is a full ImageInfo, carrying its own sizes, links, hashes and tags.
       */
      @JsonField("s")
      public List<ImageInfo> images;
      @JsonField("op")
      public String orgPage;
      @JsonField("il")
      public String iconLink;
      @JsonField("ih")
      public byte[] iconHash;
      @JsonField("bl")
      public String bannerLink;
      @JsonField("bh")
      public byte[] bannerHash;
   }

   public static class AccountSettings extends ItemDetailsBase {
      /**
       * The keys form a grid. The first letter a, i or w picks a group, and the suffix e, dr, ed
       * or ga picks the item, giving ae, adr, aed and aga, then ie to iga and we to wga. All four
       * a-keys are Boolean. In the i and w groups, only the e key is Boolean and the other three
       * are Strings.
       */
      @JsonField("ae")
      public Boolean allowEmail;
      @JsonField("adr")
      public Boolean allowDirectRequest;
      @JsonField("aed")
      public Boolean allowEmailDigest;
      @JsonField("aga")
      public Boolean allowGameAlerts;
      @JsonField("ie")
      public Boolean inviteEnabled;
      @JsonField("idr")
      public String inviteDirectRequest;
      @JsonField("ied")
      public String inviteEmailDigest;
      @JsonField("iga")
      public String inviteGameAlerts;
      @JsonField("we")
      public Boolean webEnabled;
      @JsonField("wdr")
      public String webDirectRequest;
      @JsonField("wed")
      public String webEmailDigest;
      @JsonField("wga")
      public String webGameAlerts;
      /**
       * The "su" keys hold three separate Strings. SocialProfile reuses "sui" and "sua" with the
       * same String type.
       */
      @JsonField("sui")
      public String socialUserId;
      @JsonField("sua")
      public String socialUserAccount;
      @JsonField("suw")
      public String socialUserWebsite;
      @JsonField("icb")
      public String inviteCallback;
      @JsonField("apn")
      public String apnsToken;
      @JsonField("ibls")
      public String inviteBlocklist;
      /**
       * Under "ssl" this is a list of ThumbnailPair objects, but in SocialProfile the same key
       * holds a list of Strings. Copying one into the other needs a conversion.
       */
      @JsonField("ssl")
      public List<ThumbnailPair> socialSiteList;
      @JsonField("asl")
      public List<AddressEntry> allowedAddresses;
      @JsonField("lc")
      public String locale;
      @JsonField("n")
      public String name;
      @JsonField("nt")
      public String nickname;
      @JsonField("ru")
      public String redirectUrl;
      @JsonField("vpru")
      public String verifyPhoneRedirectUrl;
      @JsonField("vpd")
      public String verifyPhoneData;
      @JsonField("d")
      public String description;
      @JsonField("dt")
      public String dateTime;
      /**
       * Every key from "ucd" to "ucid" starts with "uc" and holds a String, apart from "apsks",
       * which sits among them. Each is an independent nullable value, and none is checked against
       * another.
       */
      @JsonField("ucd")
      public String ucDisplay;
      @JsonField("ucfiai")
      public String ucFirstInteraction;
      @JsonField("ucils")
      public String ucInlineStyle;
      @JsonField("uctpl")
      public String ucTemplate;
      @JsonField("ucwbg")
      public String ucWebBackground;
      @JsonField("ucacbg")
      public String ucAccentBackground;
      @JsonField("ucadp")
      public String ucAdaptive;
      @JsonField("ucapfg")
      public String ucAppForeground;
      @JsonField("ucdm")
      public String ucDarkMode;
      @JsonField("ucstt")
      public String ucStatusText;
      @JsonField("ucsdt")
      public String ucSubDetails;
      @JsonField("uciasi")
      public String ucIconSize;
      @JsonField("apsks")
      public String apsKeys;
      @JsonField("ucit")
      public String ucIntroText;
      @JsonField("ucid")
      public String ucIntroDescription;
      @JsonField("pbmd")
      public String publishBadgeMetadata;
   }

   /**
    * Holds a MessageBody under "m". MessageContainer keeps this wrapper under "bic".
    */
   public static class MessageWrapper extends BaseMessage {
      @JsonField("m")
      public MessageBody message;
   }

   /**
    * Holds a MessageBodyB under "m". MessageContainer keeps this wrapper under "rc".
    */
   public static class MessageWrapperB extends BaseMessage {
      @JsonField("m")
      public MessageBodyB message;
   }

   /**
    * timestamp is a primitive long and reads 0 when absent. website and reason are nullable
    * Strings.
    */
   public static class WebsiteEntry extends BaseMessage {
      @JsonField("w")
      public String website;
      @JsonField("r")
      public String reason;
      @JsonField("t")
      public long timestamp;
   }

   /**
    * Has no fields. EmptyMessageVariant and AlternateEmptyMessage extend it without adding any, so
    * every instance of the three has only its presence to tell.
    */
   public static class EmptyMessage extends BaseMessage { }

   /**
    * Pairs a GameTag under "pt" with a label under "l". StandardPostTagsResponse lists these, and
    * the post requests reuse "pt" for their own single GameTag.
    */
   public static class PromotedText extends BaseMessage {
      @JsonField("pt")
      public GameTag tag;
      @JsonField("l")
      public String label;
   }

   /**
    * FollowersResponse and AccountsFollowedResponse both list these objects, each with an account,
    * a name and a picture link.
    */
   public static class FollowedAccount extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String picture;
   }

   /**
    * Holds one post under one of three keys, each with its own FeedItem subclass: "v" a
    * ProductItem, "m" an ImageItem and "s" a VideoItem. Nothing forces exactly one of them to be
    * set, so a reader should test each for null and handle the cases where none or several are
    * set.
    */
   public static class WallPost extends BaseMessage {
      @JsonField("v")
      public ProductItem videoPost;
      @JsonField("m")
      public ImageItem messagePost;
      @JsonField("s")
      public VideoItem screenshotPost;
   }

   /**
    * A list of WallPost entries plus a byte[] continuation under "c". FeedPage lists several
    * sections, and WallResponse holds one.
    */
   public static class FeedSection extends BaseMessage {
      @JsonField("p")
      public List<WallPost> posts;
      @JsonField("c")
      public byte[] continuationKey;
   }

   /**
    * "s" is the source String and "S" is the size int. width, height and size are primitive ints
    * and read 0 when absent.
    */
   public static class ScreenshotEntry extends BaseMessage {
      @JsonField("t")
      public String name;
      @JsonField("w")
      public int width;
      @JsonField("h")
      public int height;
      @JsonField("s")
      public String source;
      @JsonField("f")
      public String format;
      @JsonField("S")
      public int size;
      @JsonField("c")
      public String caption;
   }

   /**
    * score and rank are boxed, so an entry can lack either one. RankingReport keeps lists of these
    * for each of its five groups.
    */
   public static class LeaderboardEntry extends BaseMessage {
      @JsonField("a")
      public String accountId;
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String picture;
      @JsonField("s")
      public Double score;
      @JsonField("r")
      public Long rank;
      @JsonField("d")
      public byte[] data;
   }

   /**
    * timestamp and deleted are primitives and read 0 and false when absent. SecretBundles lists
    * these under "ak", and SecretBundleHolder holds one under the same key.
    */
   public static class SecretBundle extends BaseMessage {
      @JsonField("k")
      public byte[] key;
      @JsonField("s")
      public byte[] salt;
      @JsonField("t")
      public long timestamp;
      @JsonField("d")
      public boolean deleted;
   }

   /**
    * The apps page sits under "ai" and the stickers page under "si". Each page has its own "nt"
    * token, so the two lists are paged separately.
    */
   public static class SummaryLists extends BaseMessage {
      @JsonField("ai")
      public AppSummaries apps;
      @JsonField("si")
      public StickerSummaries stickers;
   }

   /**
    * The same "ai" and "si" keys as SummaryLists, but each holds one summary instead of a page.
    * GetItemInfoResponse carries this under "ii".
    */
   public static class SummaryPair extends BaseMessage {
      @JsonField("ai")
      public AppSummary app;
      @JsonField("si")
      public StickerMessage content;
   }

   /**
    * kinds is a List, so order and duplicates are kept as given. timestamps maps a String to
    * SettingValue, a wrapper around one primitive long under "t". Nothing ties the map's keys to
    * the entries of kinds.
    */
   public static class ChallengeTypes extends BaseMessage {
      @JsonField("f")
      public List<String> kinds;
      @JsonField("p")
      public Map<String, SettingValue> timestamps;

      /**
       * Five String constants. kinds holds plain Strings, so values outside these five are not
       * rejected here.
       */
      public static class ChallengeKind {
         public static final String GAME_CHALLENGE = "GameChallenge";
         public static final String HUAWEI_THEME = "HuaweiTheme";
         public static final String SMS_REPLACEMENT = "SMSReplacement";
         public static final String ARCADE = "Arcade";
         public static final String OMLET_CHAT = "OmletChat";
      }
   }

   /**
    * version is a primitive long and reads 0 when absent, while hasAppTime is a boxed Long and
    * stays null. LookupProfileResponse, IdentityProfile and ChallengeEntry all hold a Profile.
    */
   public static class Profile extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String profilePictureLink;
      @JsonField("d")
      public byte[] profileDecryptedHash;
      @JsonField("v")
      public long version;
      @JsonField("i")
      public List<IdentityProvider> identities;
      @JsonField("t")
      public Long hasAppTime;
   }

   /**
    * Keys and field types match Profile except "i", which lists IdentityEntry wrappers.
    * GetProfileDetailsResponse carries this under "p".
    */
   public static class ProfileDetails extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String profilePictureLink;
      @JsonField("d")
      public byte[] profileDecryptedHash;
      @JsonField("v")
      public long version;
      @JsonField("i")
      public List<IdentityEntry> identities;
      @JsonField("t")
      public Long hasAppTime;
   }

   /**
    * The header map is copied from the JSON as String pairs. PostResponse carries this under "dt".
    */
   public static class VideoInfo extends BaseMessage {
      @JsonField("u")
      public String url;
      @JsonField("h")
      public Map<String, String> headers;
   }

   /** Body of a "-acceptance" message: the feed's new acceptance state. */
   public static class AcceptanceObj extends BaseMessage {
      @JsonField("a")
      public String acceptance;
   }

   /**
    * dirtyTime is a primitive long, while revision is a boxed Long that can stay null. The
    * acceptance String uses "a", as LDFeedStateResponse and AcceptanceObj do, but
    * SetAcceptanceRequest sends it under "s".
    */
   public static class LDDirtyFeed extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("a")
      public String acceptance;
      @JsonField("t")
      public long dirtyTime;
      @JsonField("r")
      public Long revision;
   }

   /**
    * gpsFixJson is a String, so any JSON inside it is not parsed into objects by these types and
    * travels as text.
    */
   public static class LocationStamp extends BaseMessage {
      @JsonField("t")
      public long timestamp;
      @JsonField("p")
      public String provider;
      @JsonField("l")
      public String gpsFixJson;
   }

   /**
    * alias, id bytes and type can each be null on their own. Two UserRefs compare equal only when
    * their serialized texts match, which includes the id bytes.
    */
   public static class UserRef extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("id")
      public byte[] id;
      @JsonField("t")
      public String type;
   }

   /**
    * tagType sits under "tt" and the value under "t". TagKind lists two kind names, but tagType is
    * a plain String and is not checked against them.
    */
   public static class GameTag extends BaseMessage {
      @JsonField("tt")
      public String tagType;
      @JsonField("t")
      public String tagValue;

      public static class TagKind {
         public static final String GAME = "Game";
         public static final String STRING = "String";
      }
   }

   /**
    * The base of PostScreenshotRequest, PostMessageRequest and PostVideoRequest. Its "ap" and "ab"
    * keys are inherited by all three, and none of them reuses either key.
    */
   public static class AppBase extends BaseMessage {
      @JsonField("ap")
      public String app;
      @JsonField("ab")
      public String appBrand;
   }

   /**
    * ReportEventsRequest and TimedKeysB both hold a list of these under "e", so their JSON is
    * identical.
    */
   public static class EventReport extends BaseMessage {
      @JsonField("k")
      public String name;
      @JsonField("t")
      public long time;
   }

   /**
    * expiry is a boxed Long here and stays null when not given. EventReport and EncryptedItem use a
    * primitive long, which reads 0 instead.
    */
   public static class ScopedItem extends BaseMessage {
      @JsonField("b")
      public Boolean payoutLock;
      @JsonField("e")
      public Long expiry;
      @JsonField("t")
      public String givePath;
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("fm")
      public GeoLocation location;
   }

   /**
    * Has the same shape as PointB. Both coordinates are primitive doubles, so a missing point
    * reads 0.0, 0.0. ItemLocation and ItemLocationB hold a Point under "l".
    */
   public static class Point extends BaseMessage {
      @JsonField("x")
      public double x;
      @JsonField("y")
      public double y;
   }

   /**
    * Has the same "a" and "i" layout as the alias and id of a TypedId-like pair, with a byte[] id.
    * ItemLocation and ItemLocationB carry it under "i".
    */
   public static class NamedBlob extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("i")
      public byte[] id;
   }

   /**
    * provider is a plain String, so values outside CloudProvider are carried unchecked. expiry is
    * a boxed Long and can stay null. CloudStorageHolder, CloudStorageUpdate and AccountDetails all
    * hold this type.
    */
   public static class CloudStorage extends BaseMessage {
      @JsonField("p")
      public String provider;
      @JsonField("c")
      public String category;
      @JsonField("ct")
      public String contentType;
      @JsonField("cs")
      public String contentSource;
      @JsonField("at")
      public String accountType;
      @JsonField("as")
      public String accountSource;
      @JsonField("rt")
      public String refreshToken;
      @JsonField("e")
      public Long expiry;
      @JsonField("f")
      public String file;

      /**
       * Seven provider name constants for CloudStorage.provider. Comparisons with String.equals
       * are exact and case-sensitive.
       */
      public static class CloudProvider {
         public static final String DROPBOX = "Dropbox";
         public static final String BOX = "Box";
         public static final String BAIDU_PCS = "BaiduPCS";
         public static final String ONE_DRIVE = "OneDrive";
         public static final String GOOGLE_DRIVE = "GoogleDrive";
         public static final String OM_STORE = "OmStore";
         public static final String DUMMY = "Dummy";
      }
   }

   /**
    * Keeps the app half under "ai" like its siblings, but puts the sticker half under "ii" rather
    * than "si".
    */
   public static class AppAndStickerPublishInfo extends BaseMessage {
      @JsonField("ai")
      public AppPublishInfo appPublish;
      @JsonField("ii")
      public StickerPackPublishInfo stickerPublish;
   }

   /**
    * Puts AccountSettings under "ai" and ApplicationDetails under "si". Both extend
    * ItemDetailsBase and share several inner keys, so the slot they sit in decides their type.
    */
   public static class AppSettingsInfo extends BaseMessage {
      @JsonField("ai")
      public AccountSettings settings;
      @JsonField("si")
      public ApplicationDetails details;
   }

   public static class EmptyMessageVariant extends EmptyMessage { }

   /**
    * "rc" holds the B wrapper and "bic" the plain one. Each wrapper holds its body under "m" and
    * the bytes under "j", so a body's full path is, for example, rc.m.j.
    */
   public static class MessageContainer extends BaseMessage {
      @JsonField("rc")
      public MessageWrapperB rawMessage;
      @JsonField("bic")
      public MessageWrapper bigMessage;
   }

   /**
    * Carries an item's type, category and alias. The holder's key varies: "id" in ObjectIdHolder,
    * "ii" in ItemIdHolderC, "i" in UnpublishItemRequest, "g" in PointItem and "a" in ItemRange.
    */
   public static class ItemRef extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("c")
      public String category;
      @JsonField("a")
      public String alias;
   }

   /**
    * free is a primitive boolean under "b" and version a primitive long, so both read false or 0
    * when absent. webChatEnabled and time are boxed and can stay null.
    */
   public static class ContactInfo extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String publisher;
      @JsonField("D")
      public byte[] icon;
      @JsonField("v")
      public long version;
      @JsonField("d")
      public String description;
      @JsonField("b")
      public boolean free;
      @JsonField("wc")
      public Boolean webChatEnabled;
      @JsonField("t")
      public Long time;
      @JsonField("h")
      public List<HashedIdentity> attachments;
      @JsonField("i")
      public List<IdentityProvider> identities;
   }

   /**
    * paused and active are primitive booleans that read false when never set. The "prt" key for
    * payload is also used by LinkPayload, MultipartBlobUploadTicketRequest and BlobUploadTicketRequest.
    */
   public static class BlobUploadTicket extends BaseMessage {
      /**
       * headers is a String map copied from the JSON. The upload link and the blob link are
       * separate Strings, and either may be null.
       */
      @JsonField("u")
      public String uploadUrl;
      @JsonField("h")
      public Map<String, String> headers;
      @JsonField("c")
      public String channel;
      @JsonField("p")
      public boolean paused;
      @JsonField("prt")
      public byte[] payload;
      @JsonField("a")
      public boolean alreadyUploaded;
      @JsonField("l")
      public String blobLinkString;
   }

   /**
    * size is a primitive long and reads 0 when absent. MultipartBlobUploadTicketRequest and
    * BlobUploadTicketRequest carry these.
    */
   public static class BlobMetadata extends BaseMessage {
      @JsonField("h")
      public byte[] hash;
      @JsonField("s")
      public long size;
      @JsonField("m")
      public String mimeType;
   }

   /**
    * type is a plain String and is not checked against PushProvider. ControlMessage carries this
    * under "p".
    */
   public static class PushService extends BaseMessage {
      @JsonField("t")
      public String type;
      @JsonField("k")
      public String key;

      /**
       * Five provider name constants for PushService.type. A stored value is only compared as
       * text.
       */
      public static class PushProvider {
         public static final String GCM = "GCM";
         public static final String APNS = "APNS";
         public static final String BAIDU = "Baidu";
         public static final String AMAZON = "Amazon";
         public static final String WPNS = "WPNS";
      }
   }

   /**
    * "T" is the topic and "t" the timestamp. The two keys differ only in case, so they must not be
    * merged.
    */
   public static class RealtimeEnvelope extends BaseMessage {
      @JsonField("T")
      public String topic;
      @JsonField("t")
      public long timestamp;
      @JsonField("s")
      public String sender;
      @JsonField("b")
      public byte[] body;
      @JsonField("f")
      public SecureBlob blob;
   }

   /**
    * timestamp is a primitive long, while version and deleted are boxed and can stay null. The
    * message key under "i" is a TypedId, and "di" holds a separate digest byte array.
    */
   public static class Envelope extends BaseMessage {
      @JsonField("i")
      public TypedId typedId;
      @JsonField("t")
      public long timestamp;
      @JsonField("s")
      public String account;
      @JsonField("b")
      public byte[] body;
      @JsonField("m")
      public byte[] meta;
      @JsonField("v")
      public Long version;
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("d")
      public Boolean deleted;
      @JsonField("di")
      public byte[] digest;
   }

   /**
    * A type String with a byte[] hash. ContactInfo lists these under "h", and BlobAttachment
    * carries one under "i".
    */
   public static class HashedIdentity extends BaseMessage {
      @JsonField("t")
      public String type;
      @JsonField("h")
      public byte[] hash;
   }

   /**
    * type is a plain String and is not checked against ScopeType. AddMemberRequest and
    * RemoveMemberRequest carry this under "A".
    */
   public static class ScopeInfo extends BaseMessage {
      @JsonField("t")
      public String type;
      @JsonField("a")
      public byte[] data;

      public static class ScopeType {
         public static final String OMLET_SCOPE = "OmletScope";
         public static final String APP = "App";
         public static final String SMS = "Sms";
         public static final String ARCADE = "Arcade";
      }
   }

   /**
    * Used as a message key in Envelope, DeleteMessageRequest, LDGetMessageRequest and
    * OverwriteRequest under "i", and in PublicOverwriteRequest under "tid".
    */
   public static class TypedId extends BaseMessage {
      @JsonField("t")
      public String type;
      @JsonField("i")
      public byte[] id;
   }

   /**
    * The alias sits under "a" and the entries under "l". WebsiteGroups lists these groups under
    * "d".
    */
   public static class WebsiteGroup extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("l")
      public List<WebsiteEntry> entries;
   }

   /**
    * size is a primitive long and reads 0 when absent. CloudStorage details sit under "m".
    */
   public static class AccountDetails extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("c")
      public String cluster;
      @JsonField("i")
      public List<IdentityProvider> identities;
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String path;
      @JsonField("m")
      public CloudStorage meta;
      @JsonField("s")
      public long size;
   }

   /**
    * type sits under "t" and value under "p". type is a plain String, so kinds outside
    * IdentityKind pass unchecked.
    */
   public static class IdentityProvider extends BaseMessage {
      @JsonField("t")
      public String type;
      @JsonField("p")
      public String value;

      /**
       * All ten constants are named in lower case and each one equals its own name. For example,
       * IdentityKind.email is the String "email", so a stored type can be compared directly with
       * these fields.
       */
      public static class IdentityKind {
         public static final String unknown = "unknown";
         public static final String email = "email";
         public static final String fb = "fb";
         public static final String phone = "phone";
         public static final String sub = "sub";
         public static final String omlet = "omlet";
         public static final String huawei = "huawei";
         public static final String htc = "htc";
         public static final String account = "account";
         public static final String baidu = "baidu";
      }
   }

   /**
    * AlternateEmptyMessage adds no fields to EmptyMessage, so its instances carry no data.
    */
   public static class AlternateEmptyMessage extends EmptyMessage { }

   public static class PlaceholderMessage extends BaseMessage { }

   /**
    * values is a long[] and seriesByName maps names to long[]. Arrays are mutable, so changing one
    * after toString changes later equality results too.
    */
   public static class TimeSeries extends BaseMessage {
      @JsonField("b")
      public long[] values;
      @JsonField("c")
      public Map<String, long[]> seriesByName;
   }

   /**
    * Values are boxed Integers. Unboxing a missing entry, for example int n = counts.get("x"),
    * throws NullPointerException when "x" is absent.
    */
   public static class CountsByName extends BaseMessage {
      @JsonField("c")
      public Map<String, Integer> counts;
   }

   /**
    * A list of Envelopes under "m". AnalyticsRecord carries this under "gr".
    */
   public static class GetPublicChatHistoryResponse extends BaseMessage {
      @JsonField("m")
      public List<Envelope> messages;
   }

   /**
    * accounts and names are two separate lists. Nothing in this type ties a name to the account at
    * the same index or makes the lengths equal.
    */
   public static class GetPublicChatMembersResponse extends BaseMessage {
      @JsonField("id")
      public List<String> accounts;
      @JsonField("dn")
      public List<String> names;
   }

   /**
    * AnalyticsRecord carries this under "g".
    */
   public static class GetPublicChatResponse extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   /**
    * TitleRecord carries this under "g".
    */
   public static class TitleOnly extends BaseMessage {
      @JsonField("t")
      public String title;
   }

   /**
    * A list of labels with a byte[] cursor under "c". MediaRecord carries this under "ges".
    */
   public static class LabelledContent extends BaseMessage {
      @JsonField("l")
      public List<String> labels;
      @JsonField("c")
      public byte[] cursor;
   }

   public static class FollowersResponse extends BaseMessage {
      @JsonField("f")
      public List<FollowedAccount> accounts;
      @JsonField("c")
      public byte[] continuationKey;
   }

   /**
    * The length limit is a boxed Double under "l", so it can stay null.
    */
   public static class StandardPostTagsResponse extends BaseMessage {
      @JsonField("p")
      public List<PromotedText> promoted;
      @JsonField("l")
      public Double maxVideoLengthMinutes;
   }

   public static class AccountsFollowedResponse extends BaseMessage {
      @JsonField("f")
      public List<FollowedAccount> accounts;
      @JsonField("c")
      public byte[] continuationKey;
   }

   /**
    * The UserRef sits under "id" and a link under "e". MediaRecord carries this under "ap".
    */
   public static class SendResult extends BaseMessage {
      @JsonField("id")
      public UserRef id;
      @JsonField("e")
      public String shareLink;
   }

   /**
    * GetPostResponse holds one WallPost, so the same null checks on "v", "m" and "s" apply.
    */
   public static class GetPostResponse extends BaseMessage {
      @JsonField("p")
      public WallPost post;
   }

   /**
    * Each section has its own "c" continuation, and the page has one more at the top level.
    */
   public static class FeedPage extends BaseMessage {
      @JsonField("w")
      public List<FeedSection> sections;
      @JsonField("c")
      public byte[] continuationKey;
   }

   /**
    * Holds a single FeedSection under "w", where FeedPage holds a list of sections under the same
    * key.
    */
   public static class WallResponse extends BaseMessage {
      @JsonField("w")
      public FeedSection wall;
   }

   /**
    * users sit under "u" and owners under "o", both as IdentityProvider lists. timestamp is a
    * primitive long and reads 0 when absent.
    */
   public static class DirectOverwriteResponse extends BaseMessage {
      @JsonField("f")
      public SecureBlob feedKey;
      @JsonField("t")
      public long timestamp;
      @JsonField("m")
      public byte[] serverMetadata;
      @JsonField("u")
      public List<IdentityProvider> users;
      @JsonField("o")
      public List<IdentityProvider> owners;
   }

   /**
    * optedOut sits under "u" and unavailable under "o". These use the same two keys that
    * DirectOverwriteResponse uses for users and owners, but with a different meaning.
    */
   public static class MessagingStatusResponse extends BaseMessage {
      @JsonField("u")
      public List<IdentityProvider> optedOut;
      @JsonField("o")
      public List<IdentityProvider> unavailable;
      @JsonField("a")
      public List<String> accountIds;
      @JsonField("f")
      public SecureBlob blob;
   }

   /**
    * Values are boxed Longs, so unboxing a missing key throws NullPointerException. HASH and BODY
    * are one-letter String constants.
    */
   public static class HeaderMap extends BaseMessage {
      @JsonField("h")
      public Map<String, Long> headers;

      public static class HeaderKey {
         public static final String HASH = "h";
         public static final String BODY = "b";
      }
   }

   /**
    * blob sits under "f", items under "ii" and message under "m". ScreenshotRecord carries this
    * under "p".
    */
   public static class ItemList extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("ii")
      public List<ItemRef> items;
      @JsonField("m")
      public String message;
   }

   /**
    * version is a primitive long and reads 0 when absent.
    */
   public static class ScreenshotSet extends BaseMessage {
      @JsonField("h")
      public List<ScreenshotEntry> screenshots;
      @JsonField("v")
      public long version;
   }

   /**
    * path sits under "t" and the body bytes under "d". ScreenshotRecord carries this under "wl".
    */
   public static class StoryForUrlResponse extends BaseMessage {
      @JsonField("t")
      public String path;
      @JsonField("d")
      public byte[] body;
   }

   /**
    * PackageRecord carries this under "f".
    */
   public static class ScopedItems extends BaseMessage {
      @JsonField("i")
      public List<ScopedItem> items;
   }

   public static class PackageName extends BaseMessage {
      @JsonField("p")
      public String packageName;
   }

   /**
    * "ln" is the name here. RankingReport uses "ln" for its last-group name.
    */
   public static class LeaderboardPage extends BaseMessage {
      @JsonField("lt")
      public String title;
      @JsonField("ln")
      public String name;
      @JsonField("s")
      public List<LeaderboardEntry> entries;
   }

   public static class RankingReport extends BaseMessage {
      @JsonField("c")
      public String currentLabel;
      /**
       * The groups follow one pattern: a prefix c, u, t, g or l, then s for score, r for rank, p
       * for percent and ss for entries. For example, "ts", "tr", "tp" and "tss" form the top
       * group. global has no label key, and last has "ll" and "ln" instead.
       */
      @JsonField("cs")
      public Double currentScore;
      @JsonField("cr")
      public Long currentRank;
      @JsonField("cp")
      public Double currentPercent;
      @JsonField("css")
      public List<LeaderboardEntry> currentEntries;
      @JsonField("u")
      public String user;
      @JsonField("us")
      public Double userScore;
      @JsonField("ur")
      public Long userRank;
      @JsonField("up")
      public Double userPercent;
      @JsonField("uss")
      public List<LeaderboardEntry> userEntries;
      @JsonField("t")
      public String top;
      @JsonField("ts")
      public Double topScore;
      @JsonField("tr")
      public Long topRank;
      @JsonField("tp")
      public Double topPercent;
      @JsonField("tss")
      public List<LeaderboardEntry> topEntries;
      @JsonField("gs")
      public Double globalScore;
      @JsonField("gr")
      public Long globalRank;
      @JsonField("gp")
      public Double globalPercent;
      @JsonField("gss")
      public List<LeaderboardEntry> globalEntries;
      @JsonField("ll")
      public String lastLabel;
      @JsonField("ln")
      public String lastName;
      @JsonField("ls")
      public Double lastScore;
      @JsonField("lr")
      public Long lastRank;
      @JsonField("lp")
      public Double lastPercent;
      @JsonField("lss")
      public List<LeaderboardEntry> lastEntries;
      /**
       * A boxed Integer, so it can stay null apart from the group values.
       */
      @JsonField("dbf")
      public Integer dbFlags;
   }

   /**
    * LoginRecord carries this under "u".
    */
   public static class LoginInfo extends BaseMessage {
      @JsonField("u")
      public String user;
      @JsonField("a")
      public String account;
      @JsonField("k")
      public byte[] key;
   }

   /**
    * Latitude and longitude are Strings here, unlike the doubles in GeoLocation and ScoreQuery, so
    * a caller must parse them.
    */
   public static class ChannelInfo extends BaseMessage {
      @JsonField("c")
      public List<String> channels;
      @JsonField("lt")
      public String latitude;
      @JsonField("ln")
      public String longitude;
   }

   /**
    * Holds one CloudStorage under "c", the same shape as CloudStorageUpdate.
    */
   public static class CloudStorageHolder extends BaseMessage {
      @JsonField("c")
      public CloudStorage storage;
   }

   /**
    * SecretBundles lists bundles under "ak", and SecretBundleHolder holds one under the same key.
    * SummaryRecord puts them under "lk" and "gk".
    */
   public static class SecretBundles extends BaseMessage {
      @JsonField("ak")
      public List<SecretBundle> bundles;
   }

   public static class SecretBundleHolder extends BaseMessage {
      @JsonField("ak")
      public SecretBundle bundle;
   }

   /**
    * text under "s" and raw bytes under "r" may each be set or null on their own.
    */
   public static class StringPayload extends BaseMessage {
      @JsonField("s")
      public String text;
      @JsonField("r")
      public byte[] raw;
   }

   public static class SummaryHolder extends BaseMessage {
      @JsonField("l")
      public SummaryLists summaries;
   }

   /**
    * The summary pair sits under "ii", while GetItemInfoRequest sends its ItemRef under "id".
    */
   public static class GetItemInfoResponse extends BaseMessage {
      @JsonField("ii")
      public SummaryPair itemInfo;
   }

   /**
    * The account sits under "a" and a Profile under "p".
    */
   public static class IdentityProfile extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("p")
      public Profile profile;
   }

   /**
    * A Profile under "c" and ChallengeTypes under "p". ChallengeHolder has only the "p" half.
    */
   public static class ChallengeEntry extends BaseMessage {
      @JsonField("c")
      public Profile record;
      @JsonField("p")
      public ChallengeTypes challenges;
   }

   public static class ChallengeHolder extends BaseMessage {
      @JsonField("p")
      public ChallengeTypes challenges;
   }

   public static class LookupProfileResponse extends BaseMessage {
      @JsonField("p")
      public Profile profile;
   }

   public static class GetProfileDetailsResponse extends BaseMessage {
      @JsonField("p")
      public ProfileDetails profileDetails;
   }

   public static class GetContactProfileResponse extends BaseMessage {
      @JsonField("c")
      public ContactInfo profile;
   }

   /**
    * The VideoInfo sits under "dt". UpdateRecord holds this response under "dt" as well.
    */
   public static class PostResponse extends BaseMessage {
      @JsonField("dt")
      public VideoInfo link;
   }

   /**
    * Returns a list of tickets under "ut", while BlobUploadTicketResponse holds a single ticket
    * under the same key.
    */
   public static class MultipartBlobUploadTicketResponse extends BaseMessage {
      @JsonField("ut")
      public List<BlobUploadTicket> tickets;
   }

   public static class BlobUploadTicketResponse extends BaseMessage {
      @JsonField("ut")
      public BlobUploadTicket ticket;
   }

   /**
    * time is a primitive long and reads 0 when absent.
    */
   public static class LDFeedStateResponse extends BaseMessage {
      @JsonField("t")
      public long time;
      @JsonField("a")
      public String acceptance;
   }

   /**
    * hasMore is a boxed Boolean here, unlike the primitive flag in LDMessagesResponse. timeOffset
    * is a primitive long and reads 0 when absent.
    */
   public static class LDDirtyFeedsResponse extends BaseMessage {
      @JsonField("d")
      public List<LDDirtyFeed> dirtyFeeds;
      @JsonField("p")
      public Boolean hasMore;
      @JsonField("w")
      public long timeOffset;
   }

   /**
    * Uses the same "n" and "td" keys as FeedAppDescriptor's name and display text.
    */
   public static class NameTag extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("td")
      public String displayTime;
   }

   public static class LocationHolder extends BaseMessage {
      @JsonField("l")
      public LocationStamp location;
   }

   /**
    * The continuation comes back under "c", while LDGetMessagesByTypeRequest sends its
    * continuation under "b".
    */
   public static class LDGetMessagesByTypeResponse extends BaseMessage {
      @JsonField("m")
      public List<Envelope> messages;
      @JsonField("c")
      public byte[] continuation;
   }

   /**
    * Unlike LDGetMessagesByTypeResponse, which carries a "c" cursor, this page carries a primitive partial
    * flag under "p". That flag reads false when never set.
    */
   public static class LDMessagesResponse extends BaseMessage {
      @JsonField("m")
      public List<Envelope> messages;
      @JsonField("p")
      public boolean hasMore;
   }

   public static class LDGetMessageResponse extends BaseMessage {
      @JsonField("m")
      public Envelope message;
   }

   /**
    * start and end are boxed and can be null, but group under "z" is a primitive int and reads 0
    * when unset.
    */
   public static class ItemRange extends BaseMessage {
      @JsonField("a")
      public ItemRef item;
      @JsonField("s")
      public Long start;
      @JsonField("e")
      public Long end;
      @JsonField("z")
      public int group;
   }

   /**
    * Identical in shape to TimedKeysB. SeriesGroup carries this under "r".
    */
   public static class ReportEventsRequest extends BaseMessage {
      @JsonField("e")
      public List<EventReport> events;
   }

   public static class LDPublicChatMessageTerminatedPush extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
   }

   public static class LDPublicChatMessageDeliveryPush extends BaseMessage {
      @JsonField("m")
      public Envelope message;
   }

   /**
    * enabled is a primitive boolean under "f" and reads false when absent. ProductRecord carries
    * this under "lc".
    */
   public static class PrivateEntry extends BaseMessage {
      @JsonField("a")
      public byte[] key;
      @JsonField("p")
      public String provider;
      @JsonField("f")
      public boolean enabled;
   }

   /**
    * timestamp is a boxed Long and can stay null, unlike the primitive long in
    * LDGetMessagesSinceRequest and LDGetMessagesBeforeRequest.
    */
   public static class GetPublicChatHistoryRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("t")
      public Long timestamp;
   }

   public static class GetPublicChatMembersRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   /**
    * The message key sits under "tid" here, where OverwriteRequest uses "i".
    */
   public static class PublicOverwriteRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("tid")
      public TypedId messageId;
      @JsonField("b")
      public byte[] body;
   }

   /**
    * The nonce is a byte array and is not checked against the feed.
    */
   public static class LeavePublicChatRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("n")
      public byte[] nonce;
   }

   public static class JoinPublicChatRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("n")
      public String displayName;
   }

   /**
    * capacity is a boxed Integer and can stay null. The id is a byte array, while packageId, name
    * and context are Strings.
    */
   public static class GetPublicChatRequest extends BaseMessage {
      @JsonField("id")
      public byte[] id;
      @JsonField("pid")
      public String packageId;
      @JsonField("n")
      public String name;
      @JsonField("c")
      public String context;
      @JsonField("s")
      public Integer capacity;
   }

   public static class SearchText extends BaseMessage {
      @JsonField("s")
      public String searchText;
   }

   /**
    * The UserRef sits under "i" here, not "id" as in GetPostRequest. tags under "st" is a GameTag
    * list.
    */
   public static class UpdatePostRequest extends BaseMessage {
      @JsonField("i")
      public UserRef userRef;
      @JsonField("t")
      public String title;
      @JsonField("d")
      public String description;
      @JsonField("m")
      public String mime;
      @JsonField("st")
      public List<GameTag> tags;
   }

   /**
    * The item sits under "i", the path under "p" and the content bytes under "c". WebRecord
    * carries this under "gpp".
    */
   public static class ItemPayload extends BaseMessage {
      @JsonField("i")
      public ItemRef item;
      @JsonField("p")
      public String path;
      @JsonField("c")
      public byte[] content;
   }

   /**
    * UploadCountRequest, FollowingCountRequest, FollowerCountRequest and AmIFollowingRequest are
    * identical, each with one app String under "a". WebRecord tells them apart only by the keys
    * "guwc", "gafc", "gfc" and "cf".
    */
   public static class UploadCountRequest extends BaseMessage {
      @JsonField("a")
      public String app;
   }

   public static class FollowingCountRequest extends BaseMessage {
      @JsonField("a")
      public String app;
   }

   public static class FollowerCountRequest extends BaseMessage {
      @JsonField("a")
      public String app;
   }

   public static class AmIFollowingRequest extends BaseMessage {
      @JsonField("a")
      public String app;
   }

   /**
    * The number is a boxed Integer and can stay null. WebRecord carries this under "ges".
    */
   public static class UserContent extends BaseMessage {
      @JsonField("id")
      public UserRef user;
      @JsonField("c")
      public byte[] content;
      @JsonField("n")
      public Integer number;
   }

   public static class DeletePostRequest extends BaseMessage {
      @JsonField("id")
      public UserRef user;
   }

   /**
    * AccountsFollowedRequest and FollowersRequest have the same keys and types: "a" app, "c" bytes
    * and "n" boxed Integer. Only the WebRecord key ("gaf" or "gf") separates them.
    */
   public static class AccountsFollowedRequest extends BaseMessage {
      @JsonField("a")
      public String app;
      @JsonField("c")
      public byte[] content;
      @JsonField("n")
      public Integer number;
   }

   public static class FollowersRequest extends BaseMessage {
      @JsonField("a")
      public String app;
      @JsonField("n")
      public Integer number;
      @JsonField("c")
      public byte[] content;
   }

   public static class StandardPostTagsRequest extends BaseMessage { }

   public static class GetPostRequest extends BaseMessage {
      @JsonField("id")
      public UserRef userRef;
   }

   /**
    * Has only a byte[] under "c", the same key the wall responses use for continuations.
    */
   public static class FollowingWallsRequest extends BaseMessage {
      @JsonField("c")
      public byte[] content;
   }

   /**
    * The app sits under "g" here rather than "a". number is a primitive int and reads 0 when
    * unset.
    */
   public static class GameWallRequest extends BaseMessage {
      @JsonField("g")
      public String app;
      @JsonField("t")
      public GameTag tag;
      @JsonField("c")
      public byte[] content;
      @JsonField("n")
      public int number;
   }

   /**
    * number is a primitive int and reads 0 when unset, unlike the boxed Integer in
    * FollowersRequest.
    */
   public static class UserWallRequest extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("c")
      public byte[] content;
      @JsonField("n")
      public int number;
   }

   /**
    * flag is a primitive boolean and reads false when unset.
    */
   public static class FollowUserRequest extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("f")
      public boolean flag;
   }

   /**
    * The UserRef sits under "id". LikePostRequest uses "ud" for the same type.
    */
   public static class AddViewRequest extends BaseMessage {
      @JsonField("id")
      public UserRef userRef;
   }

   /**
    * special is a primitive boolean and reads false when unset.
    */
   public static class LikePostRequest extends BaseMessage {
      @JsonField("ud")
      public UserRef userRef;
      @JsonField("l")
      public boolean special;
   }

   /**
    * Adds its keys above AppBase's "ap" and "ab". "W" and "H" are boxed Integers, and "rm" is a
    * String map.
    */
   public static class PostScreenshotRequest extends AppBase {
      @JsonField("t")
      public String title;
      @JsonField("d")
      public String description;
      @JsonField("b")
      public String brand;
      @JsonField("tn")
      public String thumbnailUrl;
      @JsonField("pt")
      public GameTag tag;
      @JsonField("st")
      public List<GameTag> tags;
      @JsonField("W")
      public Integer width;
      @JsonField("H")
      public Integer height;
      @JsonField("rm")
      public Map<String, String> related;
      @JsonField("l")
      public String link;
      @JsonField("bi")
      public String blobId;
      @JsonField("bl")
      public String blobLink;
      @JsonField("mt")
      public String mimeType;
   }

   /**
    * Has the fewest post-request keys: title, message, tag, tags and link.
    */
   public static class PostMessageRequest extends AppBase {
      @JsonField("t")
      public String title;
      @JsonField("m")
      public String message;
      @JsonField("pt")
      public GameTag tag;
      @JsonField("st")
      public List<GameTag> tags;
      @JsonField("l")
      public String link;
   }

   /**
    * "b" is brand and "B" is brand2, two keys that differ only in case. duration is a primitive
    * double and reads 0.0 when unset.
    */
   public static class PostVideoRequest extends AppBase {
      @JsonField("t")
      public String title;
      @JsonField("d")
      public String description;
      @JsonField("b")
      public String brand;
      @JsonField("r")
      public byte[] reference;
      @JsonField("dr")
      public Double discountRate;
      @JsonField("B")
      public String brand2;
      @JsonField("H")
      public Integer height;
      @JsonField("W")
      public Integer width;
      @JsonField("pt")
      public GameTag tag;
      @JsonField("st")
      public List<GameTag> tags;
      @JsonField("rm")
      public Map<String, String> related;
      @JsonField("l")
      public String link;
      @JsonField("bi")
      public String blobId;
      @JsonField("bl")
      public String blobLink;
      @JsonField("mt")
      public String mimeType;
      @JsonField("du")
      public double duration;
   }

   /**
    * optedOut is a primitive boolean and reads false when absent.
    */
   public static class SmsControlMessage extends BaseMessage {
      @JsonField("o")
      public boolean optedOut;
   }

   /**
    * The feed key and aliases sit under "_f" and "_a", not under the plain "f" that other feed
    * requests use. relatedId and writable are primitives and read 0 and false when unset.
    */
   public static class DirectOverwriteRequest extends BaseMessage {
      @JsonField("_f")
      public SecureBlob feedKey;
      @JsonField("_a")
      public List<String> aliases;
      @JsonField("s")
      public IdentityProvider sender;
      @JsonField("r")
      public List<IdentityProvider> recipients;
      @JsonField("k")
      public String feedKind;
      @JsonField("i")
      public TypedId messageId;
      @JsonField("b")
      public byte[] body;
      @JsonField("v")
      public long relatedId;
      @JsonField("w")
      public boolean writable;
      @JsonField("d")
      public String description;
   }

   /**
    * Uses the same "s", "r" and "k" keys as DirectOverwriteRequest, with the same types.
    */
   public static class MessagingStatusRequest extends BaseMessage {
      @JsonField("s")
      public IdentityProvider identity;
      @JsonField("r")
      public List<IdentityProvider> identities;
      @JsonField("k")
      public String feedKind;
   }

   /**
    * EmptyRecordC and EmptyRecordD carry no fields. ScreenshotRequest holds them under "e" and
    * "gf".
    */
   public static class EmptyRecordC extends BaseMessage { }

   public static class EmptyRecordD extends BaseMessage { }

   /**
    * Identical in shape to TypeHolder, with one String under "t".
    */
   public static class ItemTypeHolder extends BaseMessage {
      @JsonField("t")
      public String type;
   }

   /**
    * The alias sits under "a" and the ref under "r".
    */
   public static class AliasRef extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("r")
      public String ref;
   }

   /**
    * Identical in shape to ReportEventsRequest. ScreenshotRequest carries this under "R".
    */
   public static class TimedKeysB extends BaseMessage {
      @JsonField("e")
      public List<EventReport> keys;
   }

   public static class TextHolderB extends BaseMessage {
      @JsonField("t")
      public String text;
   }

   public static class TypeHolder extends BaseMessage {
      @JsonField("t")
      public String type;
   }

   public static class StoryForUrlRequest extends BaseMessage {
      @JsonField("l")
      public String url;
   }

   public static class StatusRequest extends BaseMessage { }

   /**
    * Identical in shape to ScopedItemHolder, with one ScopedItem under "i". ScopedItemRequests
    * carries it under "bp".
    */
   public static class ScopedItemHolderB extends BaseMessage {
      @JsonField("i")
      public ScopedItem item;
   }

   /**
    * ScoreFilter, ScoreRecordB, ScopedItemRecord and ScoreItem share the "a", "g" and "r" keys as
    * Double, Double and Long. ScoreRecordB adds "e" expiry to ScoreFilter's set.
    */
   public static class ScoreFilter extends BaseMessage {
      @JsonField("t")
      public String text;
      @JsonField("a")
      public Double amount;
      @JsonField("g")
      public Double goal;
      @JsonField("r")
      public Long rank;
   }

   public static class UnsubscribeRequest extends BaseMessage { }

   public static class ScoreRecordB extends BaseMessage {
      @JsonField("t")
      public String text;
      @JsonField("e")
      public Long expiry;
      @JsonField("a")
      public Double amount;
      @JsonField("g")
      public Double goal;
      @JsonField("r")
      public Long rank;
   }

   public static class ScopedItemHolder extends BaseMessage {
      @JsonField("i")
      public ScopedItem item;
   }

   public static class ScopedItemRecord extends BaseMessage {
      @JsonField("i")
      public ScopedItem item;
      @JsonField("p")
      public String path;
      @JsonField("e")
      public Long expiry;
      @JsonField("a")
      public Double amount;
      @JsonField("g")
      public Double goal;
      @JsonField("r")
      public Long rank;
      @JsonField("c")
      public String code;
   }

   /**
    * count is a boxed Integer, and latitude and longitude are boxed Doubles, so each can stay
    * null.
    */
   public static class TopScoresQuery extends BaseMessage {
      @JsonField("id")
      public ItemRef item;
      @JsonField("sb")
      public String scoreBoard;
      @JsonField("la")
      public Double latitude;
      @JsonField("lo")
      public Double longitude;
      @JsonField("n")
      public Integer count;
      @JsonField("l")
      public String locale;
   }

   /**
    * The five show flags use the same second letters c, u, t, g and l as RankingReport's groups.
    * All are primitive booleans and read false when unset.
    */
   public static class ScoreSubmission extends BaseMessage {
      @JsonField("id")
      public ItemRef item;
      @JsonField("sb")
      public String scoreBoard;
      @JsonField("s")
      public Double score;
      @JsonField("la")
      public Double latitude;
      @JsonField("lo")
      public Double longitude;
      @JsonField("sc")
      public boolean showCurrent;
      @JsonField("su")
      public boolean showUser;
      @JsonField("st")
      public boolean showTop;
      @JsonField("sg")
      public boolean showGlobal;
      @JsonField("sl")
      public boolean showLast;
      @JsonField("a")
      public String account;
   }

   /**
    * Has the same keys as ScoreSubmission except "s". account is declared earlier in the class,
    * but the JSON key "a" is the same.
    */
   public static class ScoreQuery extends BaseMessage {
      @JsonField("id")
      public ItemRef item;
      @JsonField("sb")
      public String scoreBoard;
      @JsonField("a")
      public String account;
      @JsonField("la")
      public Double latitude;
      @JsonField("lo")
      public Double longitude;
      @JsonField("sc")
      public boolean showCurrent;
      @JsonField("su")
      public boolean showUser;
      @JsonField("st")
      public boolean showTop;
      @JsonField("sg")
      public boolean showGlobal;
      @JsonField("sl")
      public boolean showLast;
   }

   /**
    * rsaCipher is a primitive boolean and reads false when unset. The blob sits under "f".
    */
   public static class SecureNamed extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("p")
      public String path;
      @JsonField("d")
      public byte[] data;
      @JsonField("t")
      public String text;
      @JsonField("r")
      public boolean rsaCipher;
      @JsonField("f")
      public SecureBlob blob;
   }

   /**
    * PointItem and ItemPoint share "g", "x" and "y". PointItem adds text under "t".
    */
   public static class PointItem extends BaseMessage {
      @JsonField("x")
      public double x;
      @JsonField("y")
      public double y;
      @JsonField("g")
      public ItemRef item;
      @JsonField("t")
      public String text;
   }

   /**
    * readOnly, noPersist and taggable are primitives and read false when unset. OptFlags has the
    * same "o", "k" and "a" keys without "g" and "l".
    */
   public static class ItemFlags extends BaseMessage {
      @JsonField("o")
      public boolean readOnly;
      @JsonField("k")
      public boolean noPersist;
      @JsonField("g")
      public ItemRef item;
      @JsonField("a")
      public String itemAlias;
      @JsonField("l")
      public boolean taggable;
   }

   public static class AliasItem extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("g")
      public ItemRef item;
   }

   /**
    * timestamp is a String under "t" here, not a long as elsewhere. size is a primitive long and
    * reads 0 when absent.
    */
   public static class ItemLocation extends BaseMessage {
      @JsonField("i")
      public NamedBlob blob;
      @JsonField("r")
      public String reason;
      @JsonField("g")
      public ItemRef item;
      @JsonField("s")
      public long size;
      @JsonField("t")
      public String timestamp;
      @JsonField("l")
      public Point location;
   }

   /**
    * removed under "x" is a primitive boolean and reads false when unset.
    */
   public static class ItemLocationB extends BaseMessage {
      @JsonField("i")
      public NamedBlob blob;
      @JsonField("s")
      public long size;
      @JsonField("x")
      public boolean removed;
      @JsonField("l")
      public Point location;
   }

   public static class PointB extends BaseMessage {
      @JsonField("x")
      public double x;
      @JsonField("y")
      public double y;
   }

   public static class ItemPoint extends BaseMessage {
      @JsonField("g")
      public ItemRef item;
      @JsonField("x")
      public double x;
      @JsonField("y")
      public double y;
   }

   public static class OptFlags extends BaseMessage {
      @JsonField("o")
      public boolean readOnly;
      @JsonField("k")
      public boolean noPersist;
      @JsonField("a")
      public String itemAlias;
   }

   public static class StorageResetRequest extends BaseMessage { }

   /**
    * trigger is a primitive boolean and reads false when unset.
    */
   public static class TriggerFlag extends BaseMessage {
      @JsonField("t")
      public boolean trigger;
   }

   public static class CloudStorageUpdate extends BaseMessage {
      @JsonField("c")
      public CloudStorage storage;
   }

   public static class StorageStatusRequest extends BaseMessage { }

   /**
    * time is a primitive long and reads 0 when absent.
    */
   public static class TimeHolder extends BaseMessage {
      @JsonField("t")
      public long time;
   }

   /**
    * The key is a byte array, while value and description are Strings.
    */
   public static class KeyValue extends BaseMessage {
      @JsonField("k")
      public byte[] key;
      @JsonField("v")
      public String value;
      @JsonField("d")
      public String description;
   }

   public static class DeviceLogoutRequest extends BaseMessage {
      @JsonField("k")
      public byte[] publicKey;
   }

   /**
    * ItemKeyHolder and ItemIdHolderB are identical, each with an ItemRef under "id".
    * ItemStoreRequest tells them apart by "lk" and "gk".
    */
   public static class ItemKeyHolder extends BaseMessage {
      @JsonField("id")
      public ItemRef item;
   }

   public static class IdHolder extends BaseMessage {
      @JsonField("id")
      public byte[] id;
   }

   public static class ItemIdHolderB extends BaseMessage {
      @JsonField("id")
      public ItemRef item;
   }

   /**
    * ItemIdHolderD and ItemIdHolderC are identical, each with an ItemRef under "ii".
    * ItemStoreRequest holds them under "dgfi" and "dihg".
    */
   public static class ItemIdHolderD extends BaseMessage {
      @JsonField("ii")
      public ItemRef item;
   }

   public static class ItemIdHolderC extends BaseMessage {
      @JsonField("ii")
      public ItemRef item;
   }

   public static class GroupName extends BaseMessage {
      @JsonField("g")
      public String name;
   }

   /**
    * end is a primitive long and reads 0 when absent.
    */
   public static class ItemTimed extends BaseMessage {
      @JsonField("ii")
      public ItemRef item;
      @JsonField("e")
      public long end;
   }

   /**
    * Adds a boxed lastModified Long under "lm" to ItemContentB's two keys.
    */
   public static class ItemContent extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("c")
      public byte[] content;
      @JsonField("lm")
      public Long lastModified;
   }

   public static class ItemContentB extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("c")
      public byte[] content;
   }

   public static class ItemAccount extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("ac")
      public String account;
   }

   /**
    * Adds an id String under "id" to ItemAccount's "it" and "ac".
    */
   public static class ItemAccountId extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("ac")
      public String account;
      @JsonField("id")
      public String id;
   }

   /**
    * UnpublishItemRequest, PublishItemRequest and ReviewItemRequest are identical, each with an
    * ItemRef under "i". ItemStoreRequest tells them apart by "un", "pu" and "re".
    */
   public static class UnpublishItemRequest extends BaseMessage {
      @JsonField("i")
      public ItemRef item;
   }

   public static class PublishItemRequest extends BaseMessage {
      @JsonField("i")
      public ItemRef item;
   }

   public static class ReviewItemRequest extends BaseMessage {
      @JsonField("i")
      public ItemRef item;
   }

   public static class GetItemInfoRequest extends BaseMessage {
      @JsonField("id")
      public ItemRef itemId;
   }

   public static class ItemAccountPublish extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("ac")
      public String account;
      @JsonField("id")
      public String id;
      @JsonField("u")
      public AppAndStickerPublishInfo publish;
   }

   /**
    * Differs from ItemAccountSettingsB only in the third key: "ai" here, "id" there. Both hold a
    * String.
    */
   public static class ItemAccountSettings extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("ac")
      public String account;
      @JsonField("ai")
      public String appId;
      @JsonField("u")
      public AppSettingsInfo settings;
   }

   public static class ItemAccountSettingsB extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("ac")
      public String account;
      @JsonField("id")
      public String id;
      @JsonField("u")
      public AppSettingsInfo settings;
   }

   /**
    * The alias sits under "a" and the type under "t".
    */
   public static class TypeAlias extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("t")
      public String type;
   }

   public static class EmptyRecordI extends BaseMessage { }

   /**
    * Holds one HashedIdentity under "i". AttachmentList holds a list of them under the same key.
    */
   public static class HashedProfileRequest extends BaseMessage {
      @JsonField("i")
      public HashedIdentity identity;
   }

   public static class AttachmentList extends BaseMessage {
      @JsonField("i")
      public List<HashedIdentity> items;
   }

   /**
    * CodeHolderC and CodeHolderB are identical, each with a code String under "c". ProfileRequest
    * tells them apart by "ppp" and "pps".
    */
   public static class CodeHolderC extends BaseMessage {
      @JsonField("c")
      public String code;
   }

   public static class CodeHolderB extends BaseMessage {
      @JsonField("c")
      public String code;
   }

   /**
    * ListHolderB and ListHolder are identical, each with a String list under "f". ProfileRequest
    * holds them under "rfp" and "afp".
    */
   public static class ListHolderB extends BaseMessage {
      @JsonField("f")
      public List<String> items;
   }

   public static class ListHolder extends BaseMessage {
      @JsonField("f")
      public List<String> items;
   }

   public static class ItemGroup extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("i")
      public List<ItemRef> items;
   }

   /**
    * Adds a MessageContainer under "pd" to ItemGroup's "it" and "i".
    */
   public static class ItemGroupB extends BaseMessage {
      @JsonField("it")
      public String itemType;
      @JsonField("i")
      public List<ItemRef> items;
      @JsonField("pd")
      public MessageContainer details;
   }

   /**
    * LookupProfileRequest, GetContactProfileRequest, AddContactRequest and RemoveContactRequest
    * all have one account String under "c".
    */
   public static class LookupProfileRequest extends BaseMessage {
      @JsonField("c")
      public String account;
   }

   /**
    * Has the same "p" and "d" keys as SetFeedProfilePictureRequest, but without the feed.
    */
   public static class SetProfilePictureRequest extends BaseMessage {
      @JsonField("p")
      public String blobLink;
      @JsonField("d")
      public byte[] data;
   }

   public static class SetProfileNameRequest extends BaseMessage {
      @JsonField("n")
      public String name;
   }

   public static class GetProfileDetailsRequest extends BaseMessage { }

   public static class GetContactProfileRequest extends BaseMessage {
      @JsonField("c")
      public String account;
   }

   /**
    * Holds a ContactInfo under "c", the same shape as GetContactProfileResponse.
    */
   public static class AppInfoHolderB extends BaseMessage {
      @JsonField("c")
      public ContactInfo info;
   }

   public static class RemoveContactRequest extends BaseMessage {
      @JsonField("c")
      public String account;
   }

   public static class AddContactRequest extends BaseMessage {
      @JsonField("c")
      public String account;
   }

   /**
    * paused is a primitive boolean and reads false when unset. The payload uses "prt", as the
    * upload tickets do.
    */
   public static class LinkPayload extends BaseMessage {
      @JsonField("l")
      public String link;
      @JsonField("p")
      public boolean paused;
      @JsonField("prt")
      public byte[] payload;
   }

   /**
    * flag under "e" is a primitive boolean and reads false when unset.
    */
   public static class PostRequest extends BaseMessage {
      @JsonField("l")
      public String blobLink;
      @JsonField("e")
      public boolean flag;
   }

   /**
    * Holds the same BlobUploadTicket type that BlobUploadTicketResponse carries, under the same
    * "ut" key.
    */
   public static class VerifyBlobUploadRequest extends BaseMessage {
      @JsonField("ut")
      public BlobUploadTicket ticket;
   }

   /**
    * wholeMedia ("wm") and the parts list ("pm") are separate BlobMetadata entries. BlobUploadTicketRequest
    * carries a single "m" entry plus a primitive locked flag instead. paused and enabled read
    * false when never set.
    */
   public static class MultipartBlobUploadTicketRequest extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("c")
      public String channel;
      @JsonField("wm")
      public BlobMetadata metadata;
      @JsonField("pm")
      public List<BlobMetadata> parts;
      @JsonField("p")
      public boolean paused;
      @JsonField("prt")
      public byte[] payload;
      @JsonField("e")
      public boolean enabled;
   }

   /**
    * Every boolean here is primitive, so paused, enabled and locked all read false when unset.
    */
   public static class BlobUploadTicketRequest extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("c")
      public String channel;
      @JsonField("m")
      public BlobMetadata metadata;
      @JsonField("p")
      public boolean paused;
      @JsonField("prt")
      public byte[] payload;
      @JsonField("e")
      public boolean enabled;
      @JsonField("l")
      public boolean locked;
   }

   /**
    * blocks is a primitive int and reads 0 when absent.
    */
   public static class BlockCount extends BaseMessage {
      @JsonField("b")
      public int blocks;
   }

   /**
    * Carries no fields, unlike LDMessageTerminatedPush, which carries a SecureBlob.
    */
   public static class LDInboxDeliveryTerminatedPush extends BaseMessage { }

   public static class LDInboxDeliveryMessagePush extends BaseMessage {
      @JsonField("m")
      public Envelope message;
   }

   /**
    * Holds one PushService under "p". BlobRecord carries this under "r".
    */
   public static class ControlMessage extends BaseMessage {
      @JsonField("p")
      public PushService pushService;
   }

   public static class EmptyRecordM extends BaseMessage { }

   public static class LDSubscribeRequest extends BaseMessage { }

   /**
    * since is a primitive long and reads 0 when unset.
    */
   public static class LDGetDirtyFeedsRequest extends BaseMessage {
      @JsonField("s")
      public long since;
   }

   /**
    * The acceptance String sits under "s" here, where the feed state types use "a".
    */
   public static class SetAcceptanceRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("s")
      public String acceptance;
   }

   public static class LDGetFeedStateRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   public static class LDMessageTerminatedPush extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
   }

   public static class LDRealtimeMessageDeliveryPush extends BaseMessage {
      @JsonField("m")
      public RealtimeEnvelope message;
   }

   public static class LDMessageDeliveryPush extends BaseMessage {
      @JsonField("m")
      public Envelope message;
   }

   /**
    * The blob sits under "f", a TypedId under "i", text under "j" and the path under "p".
    */
   public static class BlobTypedText extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("i")
      public TypedId data;
      @JsonField("j")
      public String text;
      @JsonField("p")
      public String path;
   }

   public static class BlobHolderH extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
   }

   /**
    * Every flag is a boxed Boolean, so each can be left null apart from the others. Only set flags
    * carry a value.
    */
   public static class BlobFlags extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("r")
      public Boolean allowRead;
      @JsonField("mr")
      public Boolean allowMediaRead;
      @JsonField("pw")
      public Boolean payoutLock;
      @JsonField("mw")
      public Boolean allowMediaWrite;
      @JsonField("mfs")
      public Boolean allowMediaThumbnails;
      @JsonField("mma")
      public Boolean allowMediaMax;
      @JsonField("mmr")
      public Boolean allowMediaMin;
   }

   public static class BlobPath extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("p")
      public String path;
   }

   /**
    * The shared secret is a String under "p". MessageGroup's "J" slot holds the matching
    * AcceptInvitationResponse type.
    */
   public static class AcceptInvitationRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("p")
      public String sharedSecret;
   }

   public static class BlobHolderG extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
   }

   public static class BlobAttachment extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("i")
      public HashedIdentity attachment;
   }

   /**
    * Adds an IdentityProvider under "I" to BlobAttachment's "f" and "i". The keys differ only in
    * case.
    */
   public static class BlobAttachmentIdentity extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("i")
      public HashedIdentity attachment;
      @JsonField("I")
      public IdentityProvider identity;
   }

   /**
    * The continuation is sent under "b" here, while the response returns it under "c".
    */
   public static class LDGetMessagesByTypeRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("t")
      public String type;
      @JsonField("b")
      public byte[] continuation;
   }

   /**
    * The blob link sits under "p" and the hash under "d".
    */
   public static class SetFeedProfilePictureRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("p")
      public String blobLink;
      @JsonField("d")
      public byte[] blobHash;
   }

   public static class SetFeedNameRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("n")
      public String name;
   }

   /**
    * RemoveMemberRequest and AddMemberRequest are identical in shape. MessagingRequest tells them
    * apart by "r" and "g".
    */
   public static class RemoveMemberRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("m")
      public String account;
      @JsonField("A")
      public ScopeInfo info;
   }

   public static class AddMemberRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("m")
      public String account;
      @JsonField("A")
      public ScopeInfo info;
   }

   public static class InvitationLinkRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
   }

   /** A feed whose members are fixed by its key: the owner and the members, of the given kind. */
   public static class CreateFixedMembershipFeedRequest extends BaseMessage {
      @JsonField("o")
      public IdentityProvider owner;
      @JsonField("m")
      public List<IdentityProvider> members;
      @JsonField("k")
      public String kind;
   }

   public static class GetFeedLinkRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   public static class UnsubscribeRealtimeRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   public static class SubscribeRealtimeRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   /**
    * Holds a feed under "f" and a TypedId under "i".
    */
   public static class DeleteMessageRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("i")
      public TypedId typedId;
   }

   /**
    * BlobMessage, BlobMessageB and OverwriteRequest share "f", "i", "b", "w" and "d". The B form
    * replaces "v" version and "m" meta with "o" offset and "n" count. dbFlags is boxed, so it can
    * stay null, whereas writable reads false when never set.
    */
   public static class BlobMessage extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("i")
      public TypedId typed;
      @JsonField("b")
      public byte[] data;
      @JsonField("v")
      public long version;
      @JsonField("w")
      public boolean writable;
      @JsonField("m")
      public byte[] meta;
      @JsonField("d")
      public Boolean dbFlags;
   }

   public static class BlobMessageB extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("i")
      public TypedId typed;
      @JsonField("b")
      public byte[] data;
      @JsonField("w")
      public boolean writable;
      @JsonField("o")
      public long offset;
      @JsonField("n")
      public long count;
      @JsonField("d")
      public Boolean dbFlags;
   }

   public static class OverwriteRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("i")
      public TypedId messageId;
      @JsonField("b")
      public byte[] body;
      @JsonField("v")
      public long version;
      @JsonField("w")
      public boolean writable;
      @JsonField("d")
      public Boolean dbFlags;
   }

   public static class LDGetMessageRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("i")
      public TypedId key;
   }

   /**
    * The body is sent under "n" here, not "b".
    */
   public static class RealtimeMessageRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("t")
      public String type;
      @JsonField("n")
      public byte[] body;
   }

   /**
    * LDGetMessagesSinceRequest and LDGetMessagesBeforeRequest are identical, each with a feed and
    * a primitive long timestamp. MessagingRequest tells them apart only by "b" and "s", and an
    * unset timestamp reads 0.
    */
   public static class LDGetMessagesSinceRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("t")
      public long timestamp;
   }

   public static class LDGetMessagesBeforeRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
      @JsonField("t")
      public long timestamp;
   }

   public static class CreateFeedRequest extends BaseMessage {
      @JsonField("f")
      public SecureBlob feed;
   }

   /**
    * ReasonList and ConnectIdentityResponse are identical, each with a String list under "r".
    * ResultRecord tells them apart by "d" and "I".
    */
   public static class ReasonList extends BaseMessage {
      @JsonField("r")
      public List<String> reasons;
   }

   /**
    * The groups sit under "d" and the key bytes under "k".
    */
   public static class WebsiteGroups extends BaseMessage {
      @JsonField("d")
      public List<WebsiteGroup> data;
      @JsonField("k")
      public byte[] key;
   }

   public static class ConnectIdentityResponse extends BaseMessage {
      @JsonField("r")
      public List<String> reasons;
   }

   public static class AuthPageResponse extends BaseMessage {
      @JsonField("l")
      public String url;
   }

   /**
    * Holds an AuthResponse under "a". An IdentityRecord can therefore carry one at its own "a" and
    * another at "s.a".
    */
   public static class LinkScopeState extends BaseMessage {
      @JsonField("l")
      public String url;
      @JsonField("s")
      public String status;
      @JsonField("r")
      public String code;
      @JsonField("a")
      public AuthResponse authDetails;

      /**
       * Three String constants. status is a plain String and is not checked against them.
       */
      public static class LinkEvent {
         public static final String CONFIRM_SCOPE_LINK = "CONFIRM_SCOPE_LINK";
         public static final String LINK = "LINK";
         public static final String SIGNED_IN = "SIGNED_IN";
      }
   }

   public static class IdentityList extends BaseMessage {
      @JsonField("I")
      public List<IdentityProvider> identities;
   }

   /**
    * linked is a boxed Boolean and can stay null.
    */
   public static class AuthResponse extends BaseMessage {
      @JsonField("a")
      public AccountDetails accountDetails;
      @JsonField("l")
      public Boolean linked;
      @JsonField("i")
      public byte[] appId;
      @JsonField("S")
      public List<String> scopes;
   }

   // Base of the parts carried by MsgResponseContainer and IdpResponseContainer.
   public static class ResponseContainer extends BaseMessage { }

   /**
    * serverTime is a primitive long and reads 0 when absent.
    */
   public static class KeepAliveResponse extends BaseMessage {
      @JsonField("i")
      public String id;
      @JsonField("t")
      public long serverTime;
   }

   /**
    * Declared as Object, so the static type gives no shape. Callers must test the runtime type
    * before casting.
    */
   public static class ValueResponse extends BaseMessage {
      @JsonField("v")
      public Object value;
   }

   public static class HelloResponse extends BaseMessage {
      @JsonField("l")
      public String closestCluster;
   }

   /**
    * Both the server nonce and the proof are byte arrays.
    */
   public static class ChallengeResponse extends BaseMessage {
      @JsonField("c")
      public byte[] serverNonce;
      @JsonField("r")
      public byte[] proof;
   }

   /**
    * PairA, PairB and PairC are identical, each with "a" and "A". PairD and PairE add keys to that
    * pair. AliasRecordA tells them apart by "bu", "l" and "g".
    */
   public static class PairA extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("A")
      public String accountName;
   }

   /**
    * digits is a boxed Integer and can stay null.
    */
   public static class AliasCode extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("c")
      public String code;
      @JsonField("d")
      public Integer digits;
   }

   public static class AliasContentId extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("c")
      public String category;
      @JsonField("id")
      public byte[] id;
      @JsonField("s")
      public String source;
   }

   public static class IdAlias extends BaseMessage {
      @JsonField("i")
      public String id;
      @JsonField("a")
      public String alias;
   }

   public static class PairB extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("A")
      public String accountName;
   }

   public static class PairC extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("A")
      public String accountName;
   }

   public static class PairD extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("A")
      public String accountName;
      @JsonField("p")
      public String provider;
      @JsonField("d")
      public byte[] data;
   }

   public static class PairE extends BaseMessage {
      @JsonField("a")
      public String alias;
      @JsonField("A")
      public String accountName;
      @JsonField("n")
      public String name;
   }

   /**
    * Every field here is set apart from expiry and size, which are primitive longs and read 0 when
    * absent.
    */
   public static class EncryptedItem extends BaseMessage {
      @JsonField("e")
      public long expiry;
      @JsonField("s")
      public long size;
      @JsonField("k")
      public byte[] key;
      @JsonField("a")
      public String alias;
   }

   public static class ConnectIdentityRequest extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String locale;
   }

   public static class IdentityAliasB extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String alias;
   }

   /**
    * The account sits under "a" and the account name under "A".
    */
   public static class AccountDetailsPush extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("A")
      public String accountName;
   }

   public static class IdentityAliasC extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String alias;
   }

   public static class IdentityAliasD extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String alias;
   }

   public static class GetAccountRequest extends BaseMessage { }

   /**
    * LegacyAuthCodeRequest and AuthCodeRequest are identical. AliasRecordB tells them apart by
    * "cc" and "C".
    */
   public static class LegacyAuthCodeRequest extends BaseMessage {
      @JsonField("a")
      public String locale;
      @JsonField("k")
      public String code;
      @JsonField("p")
      public String service;
   }

   /**
    * Shares "r", "S" and "p" with LegacyAuthPageRequest. LegacyAuthPageRequest adds four more
    * keys, and its "r" holds the redirect URI.
    */
   public static class AuthPageRequest extends BaseMessage {
      @JsonField("r")
      public String reference;
      @JsonField("S")
      public List<String> scopes;
      @JsonField("p")
      public String service;
      @JsonField("c")
      public String code;
   }

   public static class AuthCodeRequest extends BaseMessage {
      @JsonField("a")
      public String locale;
      @JsonField("k")
      public String code;
      @JsonField("p")
      public String service;
   }

   public static class LegacyAuthPageRequest extends BaseMessage {
      @JsonField("r")
      public String redirectUri;
      @JsonField("S")
      public List<String> scopes;
      @JsonField("s")
      public String locale;
      @JsonField("k")
      public String clientId;
      @JsonField("f")
      public String flow;
      @JsonField("p")
      public String service;
      @JsonField("P")
      public String publicKey;
   }

   /**
    * LinkOmletIdRequest and UnlinkIdentityRequest are identical. AliasRecordB tells them apart by
    * "O" and "u".
    */
   public static class LinkOmletIdRequest extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String account;
   }

   public static class UnlinkIdentityRequest extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String account;
   }

   public static class AuthenticationRequest extends BaseMessage {
      @JsonField("p")
      public String service;
      @JsonField("c")
      public String code;
   }

   public static class AccountConnectedPush extends BaseMessage {
      @JsonField("a")
      public String account;
   }

   /**
    * "s" and "S" are separate keys: scope is a String and strings is a list.
    */
   public static class SecretList extends BaseMessage {
      @JsonField("s")
      public String scope;
      @JsonField("k")
      public String key;
      @JsonField("a")
      public String alias;
      @JsonField("p")
      public String provider;
      @JsonField("c")
      public String code;
      @JsonField("S")
      public List<String> strings;
   }

   public static class PinConfirmRequest extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("t")
      public String pin;
   }

   /**
    * Adds label, provider and code keys to the "i" and "a" pair.
    */
   public static class IdentityAliasG extends BaseMessage {
      @JsonField("i")
      public IdentityProvider identity;
      @JsonField("a")
      public String alias;
      @JsonField("l")
      public String label;
      @JsonField("p")
      public String provider;
      @JsonField("c")
      public String code;
   }

   // Base of the parts carried by MsgRequestContainer and IdpRequestContainer.
   public static class RequestContainer extends BaseMessage { }

   // Base of RpcResponse, the response side of an RpcWrapper.
   public static class RpcResponseContainer extends BaseMessage { }

   /**
    * interval is a primitive long and reads 0 when unset. lastRoundTrip is boxed and can stay
    * null.
    */
   public static class KeepAliveRequest extends BaseMessage {
      @JsonField("n")
      public long interval;
      @JsonField("l")
      public Long lastRoundTrip;
   }

   /**
    * Only the boxed fields supported, omlibVersion and priority can stay null apart from the
    * Strings and byte arrays.
    */
   public static class HelloRequest extends BaseMessage {
      @JsonField("r")
      public byte[] challengeResponse;
      @JsonField("t")
      public String platform;
      @JsonField("m")
      public String manufacturer;
      @JsonField("d")
      public String model;
      @JsonField("o")
      public String osVersion;
      @JsonField("v")
      public String version;
      @JsonField("l")
      public String locale;
      @JsonField("c")
      public byte[] seedProof;
      @JsonField("s")
      public Boolean supported;
      @JsonField("p")
      public String packageId;
      @JsonField("y")
      public Integer omlibVersion;
      @JsonField("z")
      public String packageVersion;
      @JsonField("pr")
      public Integer priority;
   }

   /**
    * All four fields are byte arrays.
    */
   public static class ChallengeRequest extends BaseMessage {
      @JsonField("e")
      public byte[] encrypted;
      @JsonField("k")
      public byte[] keyHash;
      @JsonField("c")
      public byte[] nonce;
      @JsonField("a")
      public byte[] seed;
   }

   /**
    * flag is a primitive boolean and reads false when unset. signed is a boxed Boolean and can
    * stay null.
    */
   public static class SecureRecord extends BaseMessage {
      @JsonField("b")
      public byte[] bytes;
      @JsonField("r")
      public byte[] raw;
      @JsonField("i")
      public byte[] iv;
      @JsonField("a")
      public String alias;
      @JsonField("c")
      public String code;
      @JsonField("f")
      public boolean flag;
      @JsonField("s")
      public Boolean signed;
      @JsonField("l")
      public String label;
      @JsonField("A")
      public byte[] attachment;
      @JsonField("S")
      public List<String> strings;
      @JsonField("P")
      public String publicKey;
   }

   /**
    * Holds a SecureBlob under "f" in most feed requests.
    */
   public static class SecureBlob extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("t")
      public String kind;
      @JsonField("k")
      public byte[] id;
   }

   /**
    * Shares keys with AccountSettings, but "ssl" holds a plain String list here.
    */
   public static class SocialProfile extends BaseMessage {
      @JsonField("n")
      public String name;
      @JsonField("nt")
      public String nickname;
      @JsonField("d")
      public String description;
      @JsonField("dt")
      public String dateTime;
      @JsonField("sui")
      public String socialUserId;
      @JsonField("sua")
      public String socialUserAccount;
      @JsonField("apn")
      public String apnsToken;
      @JsonField("ibls")
      public String inviteBlocklist;
      @JsonField("ssl")
      public List<String> socialSiteList;
   }

   public static class BlankMessage extends BaseMessage { }

   /**
    * Holds a TimeSeries under "ga". SeriesGroup holds an ItemRange under the same key.
    */
   public static class SeriesRecord extends ResponseContainer {
      @JsonField("ga")
      public TimeSeries series;
   }

   public static class PlainRecord extends ResponseContainer { }

   /**
    * Has the same keys as ProductRecord: "g", "gm", "gr" and "lc".
    */
   public static class AnalyticsRecord extends ResponseContainer {
      @JsonField("g")
      public GetPublicChatResponse blob;
      @JsonField("gm")
      public GetPublicChatMembersResponse names;
      @JsonField("gr")
      public GetPublicChatHistoryResponse messages;
      @JsonField("lc")
      public CountsByName counts;
   }

   public static class TitleRecord extends ResponseContainer {
      @JsonField("g")
      public TitleOnly title;
   }

   /**
    * FollowersResponse under "gf" and AccountsFollowedResponse under "gaf" have identical fields and keys. Only
    * the key that holds each one separates them in the JSON.
    */
   public static class MediaRecord extends ResponseContainer {
      @JsonField("w")
      public WallResponse page;
      @JsonField("ws")
      public FeedPage pages;
      @JsonField("gp")
      public GetPostResponse itemHolder;
      @JsonField("ap")
      public SendResult user;
      @JsonField("gaf")
      public AccountsFollowedResponse followedB;
      @JsonField("gspt")
      public StandardPostTagsResponse promoted;
      @JsonField("gf")
      public FollowersResponse followed;
      @JsonField("ges")
      public LabelledContent labels;
   }

   /**
    * InviteRecord sits under "o" too, with "sf", "sm" and "sp" keys.
    */
   public static class RosterRecord extends ResponseContainer {
      @JsonField("gs")
      public MessagingStatusResponse group;
      @JsonField("sm")
      public DirectOverwriteResponse membership;
   }

   /**
    * Shares "wl", "is", "p" and "e" with ScreenshotRequest, with different types on each side.
    */
   public static class ScreenshotRecord extends ResponseContainer {
      @JsonField("wl")
      public StoryForUrlResponse tag;
      @JsonField("is")
      public ScreenshotSet screenshots;
      @JsonField("p")
      public ItemList items;
      @JsonField("e")
      public HeaderMap headers;
   }

   /**
    * ScopedItemRequests sits under "n" too, and shares "b" and "f".
    */
   public static class PackageRecord extends ResponseContainer {
      @JsonField("b")
      public PackageName packageName;
      @JsonField("f")
      public ScopedItems scoped;
   }

   /**
    * ScoreRequests sits under "h" too, but shares none of its keys with this class.
    */
   public static class RankingRecord extends ResponseContainer {
      @JsonField("s")
      public RankingReport ranking;
      @JsonField("ss")
      public LeaderboardPage leaderboard;
   }

   public static class LoginRecord extends ResponseContainer {
      @JsonField("u")
      public LoginInfo login;
   }

   public static class ChannelRecord extends ResponseContainer {
      @JsonField("f")
      public ChannelInfo channel;
   }

   public static class StorageRecord extends ResponseContainer {
      @JsonField("g")
      public CloudStorageHolder storage;
   }

   public static class PlainRecordB extends ResponseContainer { }

   /**
    * Shares "gg", "gk" and "lk" with ItemStoreRequest.
    */
   public static class SummaryRecord extends ResponseContainer {
      @JsonField("g")
      public GetItemInfoResponse pair;
      @JsonField("l")
      public SummaryHolder summary;
      @JsonField("gg")
      public StringPayload text;
      @JsonField("gk")
      public SecretBundleHolder bundle;
      @JsonField("lk")
      public SecretBundles bundles;
   }

   public static class AppEntryRecord extends ResponseContainer {
      @JsonField("c")
      public IdentityProfile appEntry;
   }

   public static class ChallengeRecord extends ResponseContainer {
      @JsonField("p")
      public GetProfileDetailsResponse holder;
      @JsonField("c")
      public LookupProfileResponse record;
      @JsonField("pps")
      public ChallengeHolder challenges;
      @JsonField("ppp")
      public ChallengeEntry challengeEntry;
   }

   public static class AppInfoRecord extends ResponseContainer {
      @JsonField("c")
      public GetContactProfileResponse appInfo;
   }

   public static class UpdateRecord extends ResponseContainer {
      @JsonField("ut")
      public BlobUploadTicketResponse update;
      @JsonField("mut")
      public MultipartBlobUploadTicketResponse updates;
      @JsonField("dt")
      public PostResponse urlHeaders;
   }

   /**
    * Has the same "d" and "s" keys as BlobRecord.
    */
   public static class BatchRecord extends ResponseContainer {
      @JsonField("d")
      public LDDirtyFeedsResponse batch;
      @JsonField("s")
      public LDFeedStateResponse timed;
   }

   /**
    * Of its six keys, only "l", "gf" and "J" also occur in MessagingRequest.
    */
   public static class MessageGroup extends ResponseContainer {
      @JsonField("m")
      public LDGetMessageResponse message;
      @JsonField("M")
      public LDMessagesResponse messagesPage;
      @JsonField("C")
      public LDGetMessagesByTypeResponse messagePage;
      @JsonField("l")
      public LocationHolder location;
      @JsonField("gf")
      public NameTag nameTag;
      @JsonField("J")
      public AcceptInvitationResponse acceptInvitation;
   }

   /** The reply to AcceptInvitationRequest: the caller is now a member of the feed. */
   public static class AcceptInvitationResponse extends BaseMessage { }

   public static class SeriesGroup extends RequestContainer {
      @JsonField("r")
      public ReportEventsRequest keys;
      @JsonField("ga")
      public ItemRange range;
   }

   public static class PlainRecordC extends RequestContainer { }

   /**
    * Push types are also carried in this request-side part, under "p" and "t".
    */
   public static class ProductRecord extends RequestContainer {
      @JsonField("g")
      public GetPublicChatRequest product;
      @JsonField("j")
      public JoinPublicChatRequest text;
      @JsonField("l")
      public LeavePublicChatRequest named;
      @JsonField("w")
      public PublicOverwriteRequest typedEntry;
      @JsonField("gm")
      public GetPublicChatMembersRequest blob;
      @JsonField("gr")
      public GetPublicChatHistoryRequest timed;
      @JsonField("lc")
      public PrivateEntry privateEntry;
      @JsonField("p")
      public LDPublicChatMessageDeliveryPush message;
      @JsonField("t")
      public LDPublicChatMessageTerminatedPush blobB;
   }

   public static class SearchRecord extends RequestContainer {
      @JsonField("g")
      public SearchText search;
   }

   /**
    * The inner keys "gp", "gaf", "gspt", "gf" and "ges" also appear in MediaRecord, with different
    * types. "gspt" holds the field-less StandardPostTagsRequest, so its content is the same for every
    * instance, and only whether it is null or set tells anything.
    */
   public static class WebRecord extends RequestContainer {
      @JsonField("pv")
      public PostVideoRequest web;
      @JsonField("pm")
      public PostMessageRequest mini;
      @JsonField("ps")
      public PostScreenshotRequest premiumProduct;
      @JsonField("l")
      public LikePostRequest details;
      @JsonField("v")
      public AddViewRequest holder;
      @JsonField("f")
      public FollowUserRequest namedFlag;
      @JsonField("guw")
      public UserWallRequest webNamedContent;
      @JsonField("ggw")
      public GameWallRequest gameContent;
      @JsonField("gfw")
      public FollowingWallsRequest content;
      @JsonField("gp")
      public GetPostRequest userHolder;
      @JsonField("gspt")
      public StandardPostTagsRequest typeEmptyB;
      @JsonField("gf")
      public FollowersRequest namedNumber;
      @JsonField("gaf")
      public AccountsFollowedRequest namedContent;
      @JsonField("dp")
      public DeletePostRequest user;
      @JsonField("ges")
      public UserContent userContent;
      @JsonField("cf")
      public AmIFollowingRequest appNameD;
      @JsonField("gfc")
      public FollowerCountRequest appNameC;
      @JsonField("gafc")
      public FollowingCountRequest appNameB;
      @JsonField("guwc")
      public UploadCountRequest appName;
      @JsonField("gpp")
      public ItemPayload item;
      @JsonField("upd")
      public UpdatePostRequest post;
   }

   /**
    * "sm" is also a key in RosterRecord, where it holds a DirectOverwriteResponse instead of a DirectOverwriteRequest.
    */
   public static class InviteRecord extends RequestContainer {
      @JsonField("sf")
      public MessagingStatusRequest invite;
      @JsonField("sm")
      public DirectOverwriteRequest clubInvite;
      @JsonField("sp")
      public SmsControlMessage optOut;
   }

   /**
    * Holds the two field-less records EmptyRecordC and EmptyRecordD under "e" and "gf".
    */
   public static class ScreenshotRequest extends RequestContainer {
      @JsonField("wl")
      public StoryForUrlRequest link;
      @JsonField("is")
      public TypeHolder imageType;
      @JsonField("f")
      public TextHolderB text;
      @JsonField("R")
      public TimedKeysB timedKeys;
      @JsonField("F")
      public AliasRef aliasRef;
      @JsonField("p")
      public ItemTypeHolder itemType;
      @JsonField("gf")
      public EmptyRecordD emptyRecordD;
      @JsonField("e")
      public EmptyRecordC emptyRecordC;
   }

   public static class ScopedItemRequests extends RequestContainer {
      @JsonField("b")
      public ScopedItemRecord record;
      @JsonField("ub")
      public ScopedItemHolder holder;
      @JsonField("s")
      public ScoreRecordB score;
      @JsonField("us")
      public UnsubscribeRequest unsubscribe;
      @JsonField("f")
      public ScoreFilter filter;
      @JsonField("bp")
      public ScopedItemHolderB holderB;
      @JsonField("st")
      public StatusRequest status;
   }

   public static class ScoreRequests extends RequestContainer {
      @JsonField("hs")
      public ScoreQuery query;
      @JsonField("rs")
      public ScoreSubmission submission;
      @JsonField("ts")
      public TopScoresQuery topScores;
   }

   public static class NamedRecord extends RequestContainer {
      @JsonField("u")
      public SecureNamed named;
   }

   /**
    * Shares "f" with ChannelRecord, which uses it for a ChannelInfo.
    */
   public static class ItemRecord extends RequestContainer {
      @JsonField("o")
      public OptFlags optFlags;
      @JsonField("f")
      public ItemPoint point;
      @JsonField("u")
      public PointB pointB;
      @JsonField("d")
      public ItemLocationB itemLocationB;
      @JsonField("c")
      public ItemLocation itemLocation;
      @JsonField("co")
      public AliasItem aliasItem;
      @JsonField("ogs")
      public ItemFlags itemFlags;
      @JsonField("fgs")
      public PointItem pointItem;
   }

   /**
    * StorageStatusRequest and StorageResetRequest have no fields.
    */
   public static class StorageRequest extends RequestContainer {
      @JsonField("g")
      public StorageStatusRequest status;
      @JsonField("s")
      public CloudStorageUpdate update;
      @JsonField("r")
      public TriggerFlag trigger;
      @JsonField("d")
      public StorageResetRequest reset;
   }

   public static class KeyRequest extends RequestContainer {
      @JsonField("d")
      public DeviceLogoutRequest keyHolder;
      @JsonField("c")
      public KeyValue keyValue;
      @JsonField("t")
      public TimeHolder time;
   }

   /**
    * Shares "gg", "gk" and "lk" with SummaryRecord. ItemAccountSettingsB sits under "cr" and
    * ItemAccountSettings under "uu".
    */
   public static class ItemStoreRequest extends RequestContainer {
      @JsonField("cr")
      public ItemAccountSettingsB createItem;
      @JsonField("uu")
      public ItemAccountSettings updateItem;
      @JsonField("su")
      public ItemAccountPublish submitItem;
      @JsonField("ga")
      public GetItemInfoRequest getItem;
      @JsonField("re")
      public ReviewItemRequest reviewItem;
      @JsonField("pu")
      public PublishItemRequest publishItem;
      @JsonField("un")
      public UnpublishItemRequest unpublishItem;
      @JsonField("de")
      public ItemAccountId deleteItem;
      @JsonField("lc")
      public ItemAccount itemAccount;
      @JsonField("la")
      public ItemContentB itemContentB;
      @JsonField("lp")
      public ItemContent itemContent;
      @JsonField("gg")
      public ItemTimed itemTimed;
      @JsonField("gig")
      public GroupName groupName;
      @JsonField("dihg")
      public ItemIdHolderC itemIdHolderC;
      @JsonField("dgfi")
      public ItemIdHolderD itemIdHolderD;
      @JsonField("gk")
      public ItemIdHolderB itemIdHolderB;
      @JsonField("dk")
      public IdHolder idHolder;
      @JsonField("lk")
      public ItemKeyHolder itemKeyHolder;
   }

   public static class AttachmentRecord extends RequestContainer {
      @JsonField("u")
      public AttachmentList attachments;
      @JsonField("c")
      public HashedProfileRequest holder;
      @JsonField("a")
      public EmptyRecordI empty;
      @JsonField("m")
      public TypeAlias typeAlias;
   }

   /**
    * Has the same "p", "c", "pps" and "ppp" keys as ChallengeRecord.
    */
   public static class ProfileRequest extends RequestContainer {
      @JsonField("p")
      public GetProfileDetailsRequest query;
      @JsonField("n")
      public SetProfileNameRequest name;
      @JsonField("sp")
      public SetProfilePictureRequest payload;
      @JsonField("c")
      public LookupProfileRequest code;
      @JsonField("aip")
      public ItemGroupB itemGroupB;
      @JsonField("rip")
      public ItemGroup itemGroup;
      @JsonField("afp")
      public ListHolder listHolder;
      @JsonField("rfp")
      public ListHolderB listHolderB;
      @JsonField("pps")
      public CodeHolderB codeHolderB;
      @JsonField("ppp")
      public CodeHolderC codeHolderC;
   }

   public static class AddContactWithPinRequest extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("p")
      public String pin;
   }

   public static class FlagContactRequest extends BaseMessage {
      @JsonField("a")
      public String account;
      @JsonField("r")
      public String reason;
   }

   /**
    * The six contact requests are told apart only by their keys.
    */
   public static class CodeRecord extends RequestContainer {
      @JsonField("o")
      public AddContactRequest holderF;
      @JsonField("r")
      public RemoveContactRequest holderE;
      @JsonField("b")
      public AppInfoHolderB holderB;
      @JsonField("u")
      public GetContactProfileRequest holderD;
      @JsonField("p")
      public AddContactWithPinRequest withPin;
      @JsonField("f")
      public FlagContactRequest flag;
   }

   /**
    * Shares "ut", "mut" and "dt" with UpdateRecord.
    */
   public static class ChunkRecord extends RequestContainer {
      @JsonField("ut")
      public BlobUploadTicketRequest relayId;
      @JsonField("mut")
      public MultipartBlobUploadTicketRequest upload;
      @JsonField("vc")
      public VerifyBlobUploadRequest updateHolder;
      @JsonField("dt")
      public PostRequest linkFlag;
      @JsonField("ve")
      public LinkPayload linkPayload;
   }

   /**
    * Has the same "d" and "s" keys as BatchRecord.
    */
   public static class BlobRecord extends RequestContainer {
      @JsonField("s")
      public LDGetFeedStateRequest blobHolder;
      @JsonField("a")
      public SetAcceptanceRequest blobSource;
      @JsonField("d")
      public LDGetDirtyFeedsRequest size;
      @JsonField("S")
      public LDSubscribeRequest emptyRecord;
      @JsonField("U")
      public EmptyRecordM emptyRecordB;
      @JsonField("r")
      public ControlMessage push;
      @JsonField("m")
      public LDInboxDeliveryMessagePush holderC;
      @JsonField("t")
      public LDInboxDeliveryTerminatedPush empty;
      @JsonField("b")
      public BlockCount blocks;
   }

   /**
    * Keys that differ only by case are separate members: "s"/"S", "t"/"T", "u"/"U", "l"/"L",
    * "j"/"J", "b"/"B", "d"/"D" and "p"/"P". Eight of these types carry nothing but a SecureBlob
    * under "f": CreateFeedRequest, GetFeedLinkRequest, InvitationLinkRequest, SubscribeRealtimeRequest,
    * UnsubscribeRealtimeRequest, BlobHolderG, BlobHolderH and LDMessageTerminatedPush. In the JSON they can
    * be told apart only by the key that holds them.
    */
   public static class MessagingRequest extends RequestContainer {
      /**
       * "s" holds the before request and "b" the since request, two types with the same shape.
       */
      @JsonField("c")
      public CreateFeedRequest create;
      @JsonField("s")
      public LDGetMessagesBeforeRequest blobTime;
      @JsonField("b")
      public LDGetMessagesSinceRequest timestampRequest;
      @JsonField("T")
      public RealtimeMessageRequest textData;
      @JsonField("i")
      public LDGetMessageRequest typedB;
      @JsonField("a")
      public OverwriteRequest messageC;
      @JsonField("u")
      public BlobMessageB messageB;
      @JsonField("o")
      public BlobMessage message;
      @JsonField("d")
      public DeleteMessageRequest typedC;
      @JsonField("S")
      public SubscribeRealtimeRequest subscribe;
      @JsonField("U")
      public UnsubscribeRealtimeRequest unsubscribe;
      @JsonField("l")
      public GetFeedLinkRequest holderE;
      @JsonField("q")
      public InvitationLinkRequest query;
      @JsonField("F")
      public CreateFixedMembershipFeedRequest fixedMembership;
      @JsonField("g")
      public AddMemberRequest messageInfo;
      @JsonField("r")
      public RemoveMemberRequest messageInfoB;
      @JsonField("n")
      public SetFeedNameRequest name;
      @JsonField("h")
      public SetFeedProfilePictureRequest pathData;
      @JsonField("L")
      public LDGetMessagesByTypeRequest typedBytes;
      @JsonField("f")
      public BlobAttachmentIdentity attachmentIdentity;
      @JsonField("e")
      public BlobAttachment attachment;
      @JsonField("j")
      public BlobHolderG holderG;
      @JsonField("J")
      public AcceptInvitationRequest pathRequest;
      @JsonField("B")
      public BlobPath path;
      @JsonField("x")
      public BlobFlags flags;
      @JsonField("gf")
      public BlobHolderH holderH;
      @JsonField("D")
      public BlobTypedText typedText;
      @JsonField("p")
      public LDMessageDeliveryPush messageRecord;
      @JsonField("P")
      public LDRealtimeMessageDeliveryPush realtime;
      @JsonField("t")
      public LDMessageTerminatedPush touch;
   }

   public static class ResultRecord extends ResponseContainer {
      @JsonField("a")
      public AuthResponse result;
      @JsonField("I")
      public ConnectIdentityResponse reasons;
      @JsonField("f")
      public WebsiteGroups groups;
      @JsonField("d")
      public ReasonList reasonList;
   }

   /**
    * "s" holds the LinkScopeState, and "S" holds a AuthPageResponse. These are distinct keys.
    */
   public static class IdentityRecord extends ResponseContainer {
      @JsonField("a")
      public AuthResponse result;
      @JsonField("i")
      public IdentityList identities;
      @JsonField("s")
      public LinkScopeState link;
      @JsonField("S")
      public AuthPageResponse label;
   }

   /**
    * The header fields sit under punctuation keys ("#", "!", "!!", "*", "+", "=", "-"). This keeps
    * them apart from the letter keys that MsgResponseContainer and IdpResponseContainer add. A key added to
    * a subclass must not reuse any of these. "!" and "!!" are separate names, because JSON
    * compares member names whole.
    */
   public static class RpcResponse extends RpcResponseContainer {
      /**
       * replyToId is a primitive long and reads 0 when absent.
       */
      @JsonField("#")
      public long replyToId;
      @JsonField("!")
      public String errorType;
      @JsonField("!!")
      public String errorMessage;
      @JsonField("*")
      public ChallengeResponse bytes;
      @JsonField("+")
      public HelloResponse labelHolder;
      @JsonField("=")
      public ValueResponse objectHolder;
      @JsonField("-")
      public KeepAliveResponse stamp;
   }

   /**
    * "i" holds IdentityAliasB, and "I" holds ConnectIdentityRequest. Both types carry the same "i" and "a"
    * fields.
    */
   public static class AliasRecordA extends RequestContainer {
      @JsonField("u")
      public IdentityAliasD identityD;
      @JsonField("e")
      public IdentityAliasC identityC;
      @JsonField("a")
      public AccountDetailsPush pairF;
      @JsonField("i")
      public IdentityAliasB identityB;
      @JsonField("I")
      public ConnectIdentityRequest identity;
      @JsonField("f")
      public EncryptedItem item;
      @JsonField("n")
      public PairE pairE;
      @JsonField("p")
      public PairD pairD;
      @JsonField("g")
      public PairC pairC;
      @JsonField("l")
      public PairB pairB;
      @JsonField("d")
      public IdAlias idAlias;
      @JsonField("ds")
      public AliasContentId contentId;
      @JsonField("cf")
      public AliasCode aliasCode;
      @JsonField("bu")
      public PairA pairA;
   }

   public static class AliasRecordB extends RequestContainer {
      @JsonField("r")
      public IdentityAliasG aliasG;
      @JsonField("c")
      public PinConfirmRequest identityText;
      @JsonField("o")
      public SecretList secretList;
      @JsonField("i")
      public AccountConnectedPush aliasHolder;
      @JsonField("l")
      public AuthenticationRequest providerCode;
      @JsonField("u")
      public UnlinkIdentityRequest aliasF;
      @JsonField("O")
      public LinkOmletIdRequest aliasE;
      @JsonField("s")
      public LegacyAuthPageRequest listB;
      @JsonField("C")
      public AuthCodeRequest aliasKeyB;
      @JsonField("S")
      public AuthPageRequest refList;
      @JsonField("cc")
      public LegacyAuthCodeRequest aliasKey;
      @JsonField("dp")
      public GetAccountRequest emptyK;
   }

   /**
    * This uses the same scheme as RpcResponse: "#", "@", "*", "+" and "-" hold the header, and
    * letter keys are left to MsgRequestContainer and IdpRequestContainer. "*" holds ChallengeRequest here but
    * ChallengeResponse in RpcResponse, and "+" holds HelloRequest here but HelloResponse there. The two
    * header families therefore do not read back as each other.
    */
   public static class RpcRequest extends RequestContainer {
      /**
       * requestId is a primitive long and reads 0 when unset.
       */
      @JsonField("#")
      public long requestId;
      /**
       * "@" holds a SecureRecord in the request header. RpcResponse has no "@" key.
       */
      @JsonField("@")
      public SecureRecord record;
      @JsonField("*")
      public ChallengeRequest keys;
      @JsonField("+")
      public HelloRequest device;
      @JsonField("-")
      public KeepAliveRequest count;
   }

   /**
    * Has one primitive long timestamp under "t", which reads 0 when absent.
    */
   public static class SettingValue extends BaseMessage {
      @JsonField("t")
      public long timestamp;
   }

   /**
    * Shares "aa", "an", "ap", "l", "p", "ad" and "mo" with AppDescriptor.
    */
   public static class FeedAppDescriptor extends BaseMessage {
      @JsonField("f")
      public SecureBlob blob;
      @JsonField("p")
      public String path;
      @JsonField("n")
      public String name;
      @JsonField("td")
      public String displayText;
      @JsonField("l")
      public String link;
      @JsonField("aa")
      public String appAddress;
      @JsonField("an")
      public String appName;
      @JsonField("ap")
      public String appPackage;
      @JsonField("ad")
      public SocialProfile profile;
      @JsonField("mo")
      public String mode;
   }

   public static class AppDescriptor extends BaseMessage {
      @JsonField("aa")
      public String appAddress;
      @JsonField("an")
      public String appName;
      @JsonField("ap")
      public String appPackage;
      @JsonField("l")
      public String link;
      @JsonField("p")
      public String path;
      @JsonField("U")
      public byte[] data;
      @JsonField("ad")
      public SocialProfile profile;
      @JsonField("mo")
      public String mode;
   }

   /**
    * Shares "p", "e", "a", "g", "r" and "c" with ScopedItemRecord, and adds a body under "b".
    */
   public static class ScoreItem extends BaseMessage {
      @JsonField("p")
      public String path;
      @JsonField("e")
      public Long expiry;
      @JsonField("a")
      public Double amount;
      @JsonField("g")
      public Double goal;
      @JsonField("r")
      public Long rank;
      @JsonField("c")
      public String code;
      @JsonField("b")
      public String body;
   }

   public static class AccountRef extends BaseMessage {
      @JsonField("a")
      public String account;
   }

   /**
    * Keys here are full words, not short letters. Nothing checks that defaultCluster names a key
    * of clusterEndpoints or clusterKeys, so a lookup with it may return null.
    */
   public static class ClusterConfig extends BaseMessage {
      @JsonField("ClusterEndpoints")
      public Map<String, List<URI>> clusterEndpoints;
      @JsonField("ClusterKeys")
      public Map<String, byte[]> clusterKeys;
      @JsonField("DefaultCluster")
      public String defaultCluster;
      @JsonField("IdpEndpoints")
      public List<URI> idpEndpoints;
      @JsonField("IdpKey")
      public byte[] idpKey;
      @JsonField("ReadOnlyEndpoints")
      public List<URI> readOnlyEndpoints;
      @JsonField("ReadOnlyKey")
      public byte[] readOnlyKey;
   }

   /**
    * Each key holds one ResponseContainer part. MsgRequestContainer uses exactly the same twenty keys ("m",
    * "i", "b", "c", "p", "a", "oas", "d", "cs", "g", "s", "h", "n", "M", "o", "w", "t", "pc",
    * "pcv", "es") for its RequestContainer parts. A key added on one side has no partner on the other
    * until it is added there as well.
    */
   public static class MsgResponseContainer extends RpcResponse {
      @JsonField("m")
      public MessageGroup group;
      @JsonField("i")
      public BatchRecord batch;
      @JsonField("b")
      public UpdateRecord update;
      @JsonField("c")
      public AppInfoRecord appInfo;
      @JsonField("p")
      public ChallengeRecord record;
      @JsonField("a")
      public AppEntryRecord appEntry;
      @JsonField("oas")
      public SummaryRecord summary;
      /**
       * PlainRecordB has no fields, so only its presence under "d" tells anything.
       */
      @JsonField("d")
      public PlainRecordB plainRecord;
      @JsonField("cs")
      public StorageRecord storage;
      @JsonField("g")
      public ChannelRecord channel;
      @JsonField("s")
      public LoginRecord login;
      @JsonField("h")
      public RankingRecord ranking;
      @JsonField("n")
      public PackageRecord packageRecord;
      @JsonField("M")
      public ScreenshotRecord screenshotRecord;
      @JsonField("o")
      public RosterRecord roster;
      @JsonField("w")
      public MediaRecord media;
      @JsonField("t")
      public TitleRecord title;
      @JsonField("pc")
      public AnalyticsRecord analytics;
      @JsonField("pcv")
      public PlainRecord plain;
      @JsonField("es")
      public SeriesRecord series;
   }

   /**
    * These keys match MsgResponseContainer one for one, and the nested parts often repeat each other's
    * inner keys. For example, UpdateRecord under "b" and ChunkRecord under "b" both use "ut",
    * "mut" and "dt". ChallengeRecord and ProfileRequest under "p" both use "p", "c", "pps" and
    * "ppp".
    */
   public static class MsgRequestContainer extends RpcRequest {
      @JsonField("m")
      public MessagingRequest messaging;
      @JsonField("i")
      public BlobRecord blobRecord;
      @JsonField("b")
      public ChunkRecord chunk;
      @JsonField("c")
      public CodeRecord code;
      @JsonField("p")
      public ProfileRequest profile;
      @JsonField("a")
      public AttachmentRecord attachments;
      @JsonField("oas")
      public ItemStoreRequest itemStore;
      @JsonField("d")
      public KeyRequest keyRequest;
      @JsonField("cs")
      public StorageRequest storage;
      @JsonField("g")
      public ItemRecord items;
      @JsonField("s")
      public NamedRecord named;
      @JsonField("h")
      public ScoreRequests scores;
      @JsonField("n")
      public ScopedItemRequests scopedItems;
      @JsonField("M")
      public ScreenshotRequest screenshots;
      @JsonField("o")
      public InviteRecord invite;
      @JsonField("w")
      public WebRecord web;
      @JsonField("t")
      public SearchRecord search;
      @JsonField("pc")
      public ProductRecord product;
      @JsonField("pcv")
      public PlainRecordC plain;
      @JsonField("es")
      public SeriesGroup series;
   }

   /**
    * Holds an IdentityRecord under "a" and a ResultRecord under "A".
    */
   public static class IdpResponseContainer extends RpcResponse {
      @JsonField("a")
      public IdentityRecord identity;
      @JsonField("A")
      public ResultRecord result;
   }

   /**
    * This uses the same two keys as IdpResponseContainer. Here "a" holds AliasRecordB and "A" holds
    * AliasRecordA.
    */
   public static class IdpRequestContainer extends RpcRequest {
      @JsonField("a")
      public AliasRecordB aliasRecordB;
      @JsonField("A")
      public AliasRecordA aliasRecordA;
   }

   /**
    * The base type of every message. All three of its methods go through toString.
    */
   public static class BaseMessage {
      @Override
      public String toString() {
         // Serializes this object with JsonSerializer.INSTANCE. The text it produces decides
         // equality.
         return JsonSerializer.INSTANCE.toJson(this);
      }

      @Override
      public int hashCode() {
         // Hashes the serialized text, so messages that serialize alike hash alike. Changing a
         // field after putting a message in a HashMap or HashSet changes its hash, and the entry
         // can no longer be found.
         return toString().hashCode();
      }

      // Messages are compared by their serialized form.
      @Override
      public boolean equals(Object other) {
         // Compares this message's JSON with the other object's toString. Equality therefore
         // depends on text only, not class, and null gives false before any serializing.
         return other != null && toString().equals(other.toString());
      }
   }
}
