package obverix.omlib.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import obverix.omlib.service.LongdanClientHelper;

/**
 * Provides constants for use with content providers.
 */
public final class OmletModel {
    /** The content provider authority, dynamically based on the package name. */
    static String authority;

    /**
     * Columns shared by the tables below. SettingsColumns does not extend this interface.
     */
    public interface OMBaseColumns {
        /**
         * "_id" is the row id column name that Android cursor adapters expect.
         */
        public static final String ID = "_id";

        /** The universal timestamp that the message was last modified. */
        public static final String MODIFIED_TIMESTAMP = "modifiedTimestamp";

        public static final String SK_HASH = "skHash";


    }

    /**
     * @return The content provider authority, or null
     *     if Context is null.
     */
    public static final String getAuthority(Context context) {
        // A null context returns null and leaves the cache unset, so a later call with a real
        // context still fills it.
        if (context == null) {
            return null;
        }
        if (authority != null) {
            return authority;
        }
        // Computed once from the first non-null context, e.g. package "com.example.app" gives
        // "com.example.app.omlib.provider". Later calls return the cached value whatever context
        // they pass.
        authority = String.format("%s.omlib.provider", context.getPackageName());
        return authority;
    }

    static final Uri contentBaseUri(Context context) {
        return new Uri.Builder()
                .scheme("content")
                .authority(getAuthority(context))
                .build();
    }

    public static final class Objects {
        public static final String  TABLE   = "objects";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the objects table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        public interface ObjectColumns extends OMBaseColumns {
            public static final String FEED_ID    = "feedId";
            public static final String TYPE       = "type";
            public static final String NOUN       = "noun";
            public static final String SENDER_ID  = "SenderId";
            public static final String TIMESTAMP  = "timestamp";

            public static final String SERVER_TIMESTAMP = "serverTimestamp";
            public static final String SERVER_METADATA = "serverMetadata";
            public static final String ID_HASH    = "idHash";
            public static final String UNIVERSAL_ID = "universalId";
            public static final String SERVER_IDENTIFIER = "serverIdentifier";
            public static final String DELETED    = "deleted";
            public static final String TEXT       = "text";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String THUMBNAIL_WIDTH = "thumbnailWidth";
            public static final String THUMBNAIL_HEIGHT = "thumbnailHeight";
            public static final String FULLSIZE_HASH = "fullsizeHash";
            public static final String FULLSIZE_WIDTH = "fullsizeWidth";
            public static final String FULLSIZE_HEIGHT = "fullsizeHeight";
            public static final String FILE_HASH = "fileHash";
            public static final String LATITUDE   = "latitude";
            public static final String LONGITUDE  = "longitude";
            public static final String MIME_TYPE  = "mimeType";
            public static final String JSON       = "json";

            /** Arbitrary byte [] payload */
            public static final String PAYLOAD    = "payload";
            public static final String FILENAME   = "filename";
            public static final String DISPLAY_THUMBNAIL_HASH = "displayThumbnailHash";
            public static final String DISPLAY_TEXT = "displayText";
            /** The formatted caption to display (eg. "Read an article: {contents}"). */
            public static final String DISPLAY_CAPTION = "displayCaption";
            /** The formatted title to display (eg. {name}). */
            public static final String DISPLAY_TITLE = "displayTitle";
            public static final String WEB_CALLBACK = "webCallback";

            public static final String CALLBACK = "callback";

            /** The number of likes. */
            public static final String LIKE_COUNT = "likeCount";

            /** Names of users who liked this object, in a readable form. */
            public static final String ENCODED_LIKES = "encodedLikes";

            /** Number of likes which include all descendents. */
            public static final String AGGREGATE_LIKE_COUNT = "aggregateLikeCount";

            /** Names of users who liked this object, in a readable form, including
             * all descendent objects. */
            public static final String ENCODED_AGGREGATE_LIKES = "encodedAggregateLikes";
            /**
             * Eg, the number of messages in a conversation after this message.
             */
            public static final String COMMENT_COUNT = "commentCount";

            /**
             * The parent, or null if not in a thread.
             */
            public static final String PARENT_ID = "parentId";

            /**
             * The hash of a gif blob.
             */
            public static final String GIF_HASH = "gifHash";

            public static final String AUDIO_HASH = "audioHash";

            public static final String MESSAGE_STATUS = "messageStatus";

            public static final String MESSAGE_ID = "messageId";
            public static final String OUTGOING_MSG_ID = "outgoingId";

            /**
             * user created name when the object has a location associated with it
             */
            public static final String CUSTOM_NAME = "customName";

            /**
             * location information
             */
            public static final String PLACE_NAME = "placeName";
        }
    }

    /**
     * A list of feeds
     */
    public static final class Feeds {
        public static final String TABLE = "feeds";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the feeds table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * @param context used to get the authority for the content provider
         * @param feedId the feed's row id
         * @return the content Uri of a single feed
         */
        public static final Uri uriForFeed(Context context, long feedId) {
            // The id is added as the last path segment, e.g. feedId 7 gives ".../feeds/7".
            return  ContentUris.withAppendedId(getUri(context), feedId);
        }
        public interface FeedColumns extends OMBaseColumns {
            /** A feed identifier. */
            public static final String IDENTIFIER = "identifier";
            public static final String NAME = "name";
            public static final String SPECIFIED_NAME = "specifiedName";

            public static final String KIND = "kind";
            public static final String SPECIFIED_THUMBNAIL_HASH = "specifiedThumbnailHash";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String FAVORITE = "favorite";
            public static final String RENDERABLE_TIME = "renderableTime";
            public static final String EXPIRED = "expired";
            public static final String NUM_UNREAD = "numUnread";
            public static final String LAST_READ_TIME = "lastReadTime";

            public static final String MEMBERSHIP_TIME = "membershipTime";
            public static final String MEMBER_COUNT = "memberCount";
            public static final String RENDERABLE_OBJ_ID = "renderableId";
            public static final String ACCEPTANCE = "acceptance";
        }
    }
    public static final class FeedsForAccount{
        public FeedsForAccount(){}
        public static final String TABLE = "feeds_for_account";
        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the feeds_for_account table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

    }
    public static final class FeedMembers{
        public static final String TABLE = "feedMembers";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the feedMembers table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * @param context used to get the authority for the content provider
         * @param feedId the feed's row id
         * @return the content Uri of the members of a feed
         */
        public static final Uri uriForFeed(Context context, long feedId) {
            // This delegates to MembersOfFeed, so the Uri uses the "members" path rather than this
            // class's "feedMembers" table, e.g. ".../members/7".
            return  MembersOfFeed.uriForFeed(context, feedId);
        }

        /**
         * Interface fields are implicitly public static final, so these constants are public even
         * without the modifier.
         */
        public interface FeedMemberColumns extends OMBaseColumns {
            static final String TABLE = "FeedMembers";
            /** A feed identifier. */
            static final String FEED_ID = "feedId";
            static final String ACCOUNT_ID = "accountId";
            static final String LAST_READ = "lastRead";
            static final String LAST_ACK = "lastAck";
        }
    }
    public static final class Chats {
        public Chats() {
        }

        public static final String TABLE = "chats";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the chats table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * Chat rows carry every feed column plus the last renderable and last sender summary
         * columns.
         */
        public interface ChatsColumns extends Feeds.FeedColumns {
            public static final String LAST_RENDERABLE_TYPE = "lastRenderableType";
            public static final String LAST_RENDERABLE_TEXT = "lastRenderableText";
            public static final String LAST_SENDER_ID = "lastSenderId";
            public static final String LAST_SENDER_OWNED = "lastSenderOwned";
            public static final String LAST_SENDER_NAME = "lastSenderName";
            public static final String LAST_SENDER_THUMBNAIL_HASH = "lastSenderThumbnailHash";
        }
    }
    public static final class Accounts{
        public static final String TABLE = "accounts";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the accounts table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * @param context used to get the authority for the content provider
         * @param accountId the account's row id
         * @return the content Uri of a single account
         */
        public static final Uri uriForAccount(Context context, long accountId) {
            return  ContentUris.withAppendedId(getUri(context), accountId);
        }
        /**
         * These fields are public despite having no modifier, as all interface fields are.
         */
        public interface AccountColumns extends OMBaseColumns {
            static final String ACCOUNT = "account";
            static final String NAME = "name";
            static final String THUMBNAIL_HASH = "thumbnailHash";
            static final String PROFILE_VERSION = "profileVersion";
            static final String DISPLAY = "Display";
            static final String OWNED = "owned";
            static final String HAS_APP_DATE = "hasAppDate";
            static final String MESSAGE_COUNT = "messageCount";
            static final String FAVORITE = "favorite";
        }
    }
    public static final class MembersOfFeed {
        public MembersOfFeed() {

        }

        public static final String TABLE = "members";

        /**
         * Only reached through uriForFeed, so every members Uri built here ends in a feed id.
         */
        private static final Uri membersBaseUri(Context context){return Uri.withAppendedPath(contentBaseUri(context), TABLE);
    }

        /**
         * @param context used to get the authority for the content provider
         * @param feedId the feed's row id
         * @return the content Uri of the members of a feed
         */
        public static final Uri uriForFeed(Context context, long feedId) {
            return ContentUris.withAppendedId(membersBaseUri(context), feedId);
        }

        /**
         * A member row has all account columns plus the feed link and the read and ack columns.
         */
        public interface MembersOfFeedColumns extends Accounts.AccountColumns {
            static final String ACCOUNT_ID = "accountId";
            static final String FEED_ID = "feedId";
            static final String LAST_READ = "lastRead";
            static final String LAST_ACK = "lastAck";
        }
    }

    public static final class Identities {
        public Identities() {

        }

        public static final String TABLE = "identities";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the identities table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * @param context used to get the authority for the content provider
         * @param identityId the identity's row id
         * @return the content Uri of a single identity
         */
        public static final Uri uriForIdentity(Context context, long identityId) {
            return ContentUris.withAppendedId(getUri(context), identityId);
        }

        public interface IdentityColumns extends OMBaseColumns {
            String ACCOUNT_ID = "accountid";
            String IDENTITY_HASH = "identityHash";
            String RAW_CONTACT_ID = "rawContactID";
            String TYPE = "type";
            String VALUE = "value";
        }
    }
    public static final class Stickers{
        public static final String TABLE = "stickers";

        /**
         * @param context used to get the authority for the content provider
         * @return the content Uri of the stickers table
         */
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        public interface StickerColumns extends OMBaseColumns {
            String ITEM_ID = "itemId";
            String CHATTABLE = "chattable";
            String PLACEABLE = "placeable";
            String THUMBNAIL_HASH = "thumbnailHash";
            String JSON = "json";
        }
    }
    public static class Blobs {
        /**
         * Returns the local blob Uri for a given hash.
         * @param context context to generate a content provider
         * @param hash of the blob to request
         * @return the uri, including the blob hash
         */
        public static Uri uriForBlob(Context context, byte [] hash) {
            // path() replaces the whole path, giving ".../blobs/<HEX>", e.g. hash {0x0A, 0xFF}
            // gives ".../blobs/0AFF". The overloads below use appendPath, which gives the same
            // path because hex digits need no encoding.
            return contentBaseUri(context).buildUpon().path("/blobs/" + bytesToHex(hash)).build();
        }

        public static Uri uriForBlobLink(Context context, String link) {
            // The hash is derived from the link itself, and the link is kept as the "blobLink"
            // query parameter, encoded by the builder.
            byte[] blobHash = LongdanClientHelper.getInstance(context).Blob.hashFromLongdanUrl(link);
            return uriForBlob(context, blobHash).buildUpon().appendQueryParameter("blobLink", link).build();
        }

        /**
         * Returns a blob Uri for a given hash carrying a timeout for retrieving the blob.
         * @param context context to generate a content provider
         * @param logoHash hash of the blob to request
         * @param timeout the timeout passed as a query parameter
         */
        public static Uri uriForBlob(Context context, byte[] logoHash, int timeout) {
            // For example, timeout 5000 gives ".../blobs/<HEX>?timeout=5000".
            return contentBaseUri(context).buildUpon().appendPath("blobs").appendPath(
                    bytesToHex(logoHash)).appendQueryParameter("timeout", Integer.toString(timeout)).build();
        }

        /**
         * Returns a blob Uri for a given hash that will only retrieve the blob locally.
         * @param context context to generate a content provider
         * @param logoHash hash of the blob
         */
        public static Uri uriForBlobLocal(Context context, byte [] logoHash) {
            // Adds "localOnly=true" to the same hash path that uriForBlob builds.
            return contentBaseUri(context).buildUpon().appendPath("blobs").appendPath(
                    bytesToHex(logoHash)).appendQueryParameter("localOnly", "true").build();
        }

        protected static final char [] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        public static String bytesToHex(byte [] bytes) {
            // There are two uppercase hex characters per byte. An empty array gives "", and a null
            // array throws NullPointerException.
            char [] hex = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Masking undoes sign extension. Byte 0xAB is -85 in Java, and without the mask b
                // >>> 4 would index far past the 16-entry table. With the mask, 171 maps to 'A'
                // and 'B'.
                int b = bytes[i] & 0xFF;
                hex[i * 2] = HEX_DIGITS[b >>> 4];
                hex[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
            }
            return new String(hex);
        }
    }

    public static final class Notifications {
        public static final String TABLE    = "notifications";
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        public interface NotificationColumns extends OMBaseColumns {
            public static final String ACCOUNT = "account";
            public static final String ACCOUNT_LIST = "accountList";
            public static final String PROFILE_PIC_LINK = "profileLink";
            public static final String DISPLAY_NAME = "displayName";
            public static final String POSTER = "poster";
            public static final String POST_ID = "postId";
            public static final String POST_TYPE = "postType";
            public static final String AGGREGATE = "aggregate";
            public static final String MESSAGE_ID = "message_id";
            public static final String SERVER_TIMESTAMP = "serverTimestamp";
            public static final String OBJ_TYPE = "objType";
            public static final String POST_THUMBNAIL = "postThumbnail";
        }
    }

    public static final class ObjectsWithSender{
        public static final String TABLE = "objects_with_sender";
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        /**
         * Object columns plus the sending account's fields.
         */
        public interface ObjectWithSenderColumns extends Objects.ObjectColumns {
            public static final String SENDER_ACCOUNT = "senderAccount";
            public static final String SENDER_NAME = "senderName";
            public static final String SENDER_THUMBNAIL_HASH = "senderThumbnailHash";
            public static final String SENDER_OWNED = "senderOwned";
        }
    }

    public static final class Settings {
        public static final String TABLE = "settings";
        public static final Uri getUri(Context context) {
            return Uri.withAppendedPath(contentBaseUri(context), TABLE);
        }

        public interface SettingsColumns {
            /**
             * This interface does not extend OMBaseColumns, so it declares its own "_id" and has
             * no modifiedTimestamp or skHash constant.
             */
            public static final String _ID = "_id";

            public static final String KEY = "key";
            public static final String INT_VALUE = "intValue";
            public static final String LONG_VALUE = "longValue";
            public static final String STRING_VALUE = "stringValue";
            public static final String BYTE_ARRAY_VALUE = "byteArrayValue";
            public static final String BOOLEAN_VALUE = "booleanValue";
        }
    }

    /**
     * Each constant carries an explicit value, so getVal stays 0 to 4 as listed even if the
     * constants are reordered. It is not the ordinal.
     */
    public enum DisplayIdentityType{
        NotSet(0),
        ImplicitHide(1),
        ExplicitHide(2),
        ImplicitShow(3),
        ExplicitShow(4);

        int value;
        DisplayIdentityType(int val){
            value = val;
        }
        public int getVal(){
            return value;
        }
    }
}
