/*
 * Creates and migrates the SQLite schema for a local store of devices, accounts, feeds, objects,
 * feed members, blobs, messages, stickers, notifications and settings. onCreate builds the tables,
 * then three read-only join views, then one seed row in sync, and finally every index by calling
 * createVersionedIndexes with -1. onUpgrade either drops and rebuilds through onCreate or runs
 * migration steps, each guarded by "oldVersion < N" and placed in rising order, then ends with the
 * same index helper. The view SQL builders serve both creation and upgrade, so a changed view
 * definition reaches both paths.
 */
package obverix.omlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obverix.omlib.client.ClientFeedUtils;
import obverix.imaging.Logger;

/**
 * All members are static and no state is kept between calls; each method works only on the
 * database passed in, and the caller picks which of onCreate or onUpgrade to run.
 */
class OMSQLiteModelBuilder {
    /**
     * Expects a database without these tables or views: every CREATE TABLE and CREATE VIEW here
     * lacks IF NOT EXISTS, so any existing name makes execSQL throw. Tables come first because the
     * views and indexes created at the end read from them.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device( _id integer primary key autoincrement not null, " +
                "deviceKey blob not null, " +
                "initialInstallTime integer, " +
                "feedSyncStart integer, " +
                "feedSyncSplit integer, " +
                "feedSyncEnd integer, " +
                "appId blob, " +
                "account varchar(100), " +
                "cluster varchar(100), "+
                "closestCluster varchar(100), "+
                "scopes varchar(32)" +
                ", ModifiedTimestamp integer)");
        db.execSQL("CREATE TABLE accounts (_id integer primary key autoincrement not null, " +
                "Account varchar(140), " +
                "skHash integer, " +
                "Name varchar(140) collate NOCASE, " +
                "ThumbnailHash blob, " +
                "ProfileVersion integer, " +
                "Blocked integer, " +
                "Favorite integer, " +
                "HasAppDate integer, " +
                "MessageCount integer, " +
                "Owned integer, " +
                "DateAdded integer, " +
                "Display integer, " +
                "ModifiedTimestamp integer, " +
                "UpToDate integer" +
                ")");
        // The widest table, with columns grouped by object kind as the inline comments mark.
        // AggregateLikeCount and EncodedAggregateLikes already exist here; onUpgrade adds them
        // only for older databases.
        db.execSQL("CREATE TABLE objects( _id integer primary key autoincrement not null, " +
                "FeedId integer, " +
                "SenderId integer, " +
                "Timestamp integer, " +
                "ServerTimestamp integer, " +
                "serverMetadata blob, " +
                "messageId integer, " +
                "Type varchar(140), " +
                "UniversalId blob, " + /*standard identification*/
                "IdHash integer, " +
                "MessageStatus integer, " +

                "OutgoingId integer, " +
                "ParentId integer, " +
                "EncodedLikes blob, " +
                "LikeCount integer, " +
                "EncodedAggregateLikes blob, " +
                "AggregateLikeCount integer, " +
                "CommentCount integer, " +
                "Renderable integer, " +

                "RequiredBlobHash blob, " +
                "RequiredBlobShortHash integer, " +
                "Deleted integer, " +

                "Callback varchar(140), " +
                "Payload blob, " +
                "Hidden integer, " +
                "Silent integer, " +
                "Ack integer, " +
                "AllowsCopy integer, " +

                "Emote integer, " +
                "Height integer, " +
                "Width integer, " +
                "GifHash blob, " +
                "ThumbnailHeight integer, " +
                "ThumbnailWidth integer, " +
                "AppName varchar(140), " +
                "AppIdentifier varchar(140), " +
                "DisplayCaption varchar(140), " +
                "DisplayText varchar(140), " +
                "DisplayThumbnailHash blob, " +
                "DisplayTitle varchar(140), " +
                "DisplayHtmlSmall varchar(140), " +
                "IosBundleID varchar(140), " +
                "Json varchar(140), " +
                "Noun varchar(140), " +
                "LocalizedNoun varchar(140), " +
                "Platform varchar(140), " +
                "WebCallback varchar(140), " +

                "FullSizeWidth integer, " + /* shared video and photo */
                "FullSizeHeight integer, " +
                "Caption varchar(140), " +
                "FullSizeHash blob, " +
                "ThumbnailHash blob, " +
                "HdHash blob, " +
                "EditorAppName varchar(140), " +
                "EditorFormatHash blob, " +
                "ParentObjId blob, " +

                "ReferenceId blob, " + /* raw blobs */
                "FileHash blob, " +
                "Filename varchar(140), " +
                "MimeType varchar(140), " +

                "Duration float, " + /* video and audio */
                "AudioHash blob, " +

                "Latitude float, " + /* place and iplocation */
                "Longitude float, " +
                "CustomName varchar(140), " +
                "PlaceName varchar(140), " +
                "Expiration integer, " +

                "Pin varchar(140), " +
                "Uuid varchar(140), " +
                "Text varchar(140), "+
                "EncodedGameId blob, "+
                "Score integer" +
                ", ModifiedTimestamp integer" +
                ")");
        // Links feeds to accounts through FeedId and AccountId; the members view joins on
        // AccountId and an index covers (feedId, accountId).
        db.execSQL("CREATE TABLE feedMembers( _id integer primary key autoincrement not null, " +
                "FeedId integer, " +
                "accountFeedKey blob, " +
                "skHash integer, " +
                "AccountId integer, " +
                "LastRead integer, " +
                "LastAck integer, " +
                "ModifiedTimestamp integer" +
                ")");
        db.execSQL("CREATE TABLE identities( _id integer primary key autoincrement not null, " +
                "identityHash blob, " +
                "skHash integer, " +
                "accountid integer, " +
                "type text, " +
                "value text, " +
                "rawContactID integer, " +
                "modifiedTimestamp integer" +
                ")");
        // Key-value store with one typed column per kind of value, so a reader must know which
        // column a given key uses.
        db.execSQL("CREATE TABLE settings( _id integer primary key autoincrement not null, " +
                "key varchar(32), " +
                "skHash integer, " +
                "intValue integer, " +
                "longValue integer, " +
                "stringValue text, " +
                "byteArrayValue blob, " +
                "booleanValue integer" +
                ")");
        db.execSQL("CREATE TABLE stickers( _id integer primary key autoincrement not null, " +
                "skHash integer, " +
                "modifiedTimestamp integer, " +
                "thumbnailHash blob, " +
                "itemId blob, " +
                "json text, " +
                "placeable integer, " +
                "chattable integer" +
                ")"
                );

        // Must match the notifications table that onUpgrade creates for versions below 23,
        // including postThumbnail, which version 23 databases gain through ALTER TABLE instead.
        db.execSQL("CREATE TABLE notifications(" +
                "_id integer primary key autoincrement not null, "  +
                "poster text, "  +
                "aggregate integer, "  +
                "postType text, "  +
                "postId blob, "  +
                "objType text, "  +
                "accountList blob, "  +
                "message_id integer, " +
                "serverTimestamp integer, " +
                "postThumbnail text)");

        /* device sync state */
        db.execSQL("CREATE TABLE sync (object_sync_time integer, feed_sync_time integer, feed_members_sync_time integer, account_sync_time integer)");
        // RenderableId refers to objects._id; the chats view joins on it and lists only feeds
        // whose Kind is NULL or 'd'.
        db.execSQL("CREATE TABLE feeds( _id integer primary key autoincrement not null, " +
                "Kind varchar(140), " +
                "Identifier varchar(140), " +
                "skHash integer, " +

                "FullHistorySynced integer, " + /* sync status */
                "HasWriteAccess integer, " + /* posting privileges */
                "SpecifiedName varchar(140), " + /* explicit naming */
                "SpecifiedThumbnailHash blob, " +
                "Favorite integer, " + /* user preferences */
                "Expired integer, " +

                "LastReadTime integer, " + /* unreads */
                "MembershipTime integer, " +

                "Name varchar(140) collate NOCASE, " + /* display data */
                "ThumbnailHash blob, " +
                "NumUnread integer, " +
                "MemberCount integer, " +

                "RenderableTime integer, " + /* newest object: time and id */
                "RenderableId integer, " +

                "ModifiedTimestamp integer, " +
                "Acceptance integer, " +
                "SyncMask integer, "+
                "ApproximateDirtyTime integer, "+
                "NewestFromService integer, " +
                "OldestFromService integer" +
                ")");
        // Has no skHash column, so createVersionedIndexes gives it no skHash index.
        db.execSQL("CREATE TABLE durableJob (_id integer primary key autoincrement not null, type varchar(30), request text)");
        db.execSQL("CREATE TABLE blobs (_id integer PRIMARY KEY AUTOINCREMENT, " +
                "blobHash blob, " +
                "skHash integer, " +
                "size integer"
                + ")");
        db.execSQL("CREATE TABLE blobSource (_id integer PRIMARY KEY AUTOINCREMENT, " +
                "blobId text, " +
                "source text, " +
                "skHash integer, " +
                "failures integer, " +
                "firstFail integer, " +
                "lastFail integer, " +
                "timestamp integer, " +
                "mimeType varchar(40), "+
                "category varchar(40), "+
                "feedId integer, "+
                "encrypted integer"
                + ")");
        // feedId is part of the fresh schema; databases below version 15 get it through ALTER
        // TABLE and a backfill in onUpgrade.
        db.execSQL("CREATE TABLE messages (_id integer PRIMARY KEY AUTOINCREMENT, " +
                "skHash integer, " +
                "feedIdTypedId blob, " +
                "timestamp integer, " +
                "feedId integer, " +
                "lastHashForSend integer" +
                ")");

        // Views come after the tables they select from, so each column they name already exists.
        db.execSQL(getObjectsWithSenderViewSql());
        db.execSQL(getMembersViewSql());
        db.execSQL(getChatsViewSql());

        // The sync table has no key and gets exactly one row here, with all four columns set to
        // -1; onUpgrade writes to it again only through the rebuild path.
        ContentValues cv = new ContentValues();
        cv.put("feed_sync_time", -1L);
        cv.put("object_sync_time", -1L);
        cv.put("feed_members_sync_time", -1L);
        cv.put("account_sync_time", -1L);
        db.insert("sync", null, cv);

        // -1 is below every threshold the helper checks (15, 17 and 18), so a new database
        // receives every index.
        createVersionedIndexes(db, -1);
    }

    /**
     * Steps add up: for oldVersion 14, the blocks for 15, 16, 18, 20, 21, 22 and 23 run, then
     * indexes for thresholds 15, 17 and 18. A step that throws ends the upgrade at that point.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below version 9 are not migrated. The listed tables and views are dropped,
        // so their rows are lost, and everything is rebuilt by onCreate.
        boolean rebuild = oldVersion < 9;
        // This path returns before the index step at the end, since onCreate already calls
        // createVersionedIndexes with -1.
        if (rebuild) {
            db.execSQL("DROP TABLE IF EXISTS feeds");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("DROP TABLE IF EXISTS feedMembers");
            db.execSQL("DROP TABLE IF EXISTS accounts");
            db.execSQL("DROP TABLE IF EXISTS identities");
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS sync");
            db.execSQL("DROP TABLE IF EXISTS device");
            db.execSQL("DROP TABLE IF EXISTS durableJob");
            db.execSQL("DROP TABLE IF EXISTS blobs");
            db.execSQL("DROP TABLE IF EXISTS blobSource");
            db.execSQL("DROP TABLE IF EXISTS messages");
            // The views are dropped as well because onCreate recreates them with plain CREATE
            // VIEW, which fails on an existing name.
            db.execSQL("DROP  VIEW IF EXISTS objects_with_sender");
            db.execSQL("DROP  VIEW IF EXISTS members");
            db.execSQL("DROP  VIEW IF EXISTS chats");

            onCreate(db);
            return;
        }

        // A view keeps the definition it was created with, so picking up the current
        // getChatsViewSql means dropping and recreating it. Databases below 13 repeat this in the
        // step for 21, which is harmless since each step drops first.
        if (oldVersion < 13) {
            db.execSQL("DROP  VIEW IF EXISTS chats");
            db.execSQL(getChatsViewSql());
        }

        if (oldVersion < 15) {
            // SQLite raises an error when the column already exists; catching it lets the backfill
            // below still run.
            try {
                db.execSQL("ALTER TABLE messages ADD COLUMN feedId INTEGER");
            } catch (Exception e) {
                // Ignore.
            }
            // A single ContentValues is reused; each update overwrites its only key, feedId,
            // before it is written.
            ContentValues cv = new ContentValues();

            String[] feedTable = new String[] {
                "_id"
            };

            // Reads every message's id and encoded key; each row below is mapped to a feed row id.
            Cursor c = db.query("messages",
                    new String[] { "_id", "feedIdTypedId" },
                    null, null, null, null, null);
            // All updates share one transaction. If decoding or a query throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back every backfilled row,
            // and the exception leaves onUpgrade.
            db.beginTransaction();
            try {
                while (c.moveToNext()) {
                    // Decodes the stored key with ClientFeedUtils.decodeMessageKey and takes the
                    // string form of its feed, which is matched against feeds.Identifier; SQLite
                    // column names ignore case, so "identifier" matches.
                    String feedIdentifier = ClientFeedUtils
                            .decodeMessageKey(c.getBlob(c.getColumnIndex("feedIdTypedId")))
                            .feed.toString();
                    Cursor feed = db.query("feeds", feedTable, "identifier=?",
                            new String[] { feedIdentifier }, null, null, null);
                    try {
                        // Only the first matching feed is used. A message with no match keeps
                        // feedId NULL from the newly added column and is only logged.
                        if (feed.moveToFirst()) {
                            cv.put("feedId", feed.getLong(0));
                            db.update("messages", cv, "_id=?",
                                    new String[] { Integer.toString(
                                            c.getInt(c.getColumnIndex("_id"))) });
                        } else {
                            Logger.warn("SqlModelBuilder", "Couldn't find feed matching for messageid: " +
                                    c.getInt(c.getColumnIndex("_id")));
                        }
                    } finally {
                        if (feed != null) {
                            feed.close();
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // The message cursor is closed before endTransaction, whether the loop finished or
                // threw.
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
            }
        }

        // Both ALTERs share one try, so if the first throws, for example because the column
        // exists, the second is skipped and only a warning is logged.
        if (oldVersion < 16) {
            try {
                db.execSQL("ALTER TABLE objects ADD COLUMN aggregateLikeCount INTEGER");
                db.execSQL("ALTER TABLE objects ADD COLUMN encodedAggregateLikes BLOB");
            } catch (Exception e) {
                Logger.warn("SqlModelBuilder", "Failed to add column", e);
            }
        }

        // Same definition as in onCreate; its skHash index comes from the threshold-18 step in
        // createVersionedIndexes.
        if (oldVersion < 18) {
            db.execSQL("CREATE TABLE stickers( _id integer primary key autoincrement not null, " +
                    "skHash integer, " +
                    "modifiedTimestamp integer, " +
                    "thumbnailHash blob, " +
                    "itemId blob, " +
                    "json text, " +
                    "placeable integer, " +
                    "chattable integer" +
                    ")"
            );
        }
        // These ALTERs have no try, so any error here ends the upgrade with an exception.
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE device ADD COLUMN appId BLOB");
            db.execSQL("ALTER TABLE device ADD COLUMN scopes varchar(32)");
        }

        if (oldVersion < 21) {
            db.execSQL("DROP VIEW IF EXISTS chats");
            db.execSQL(getChatsViewSql());
        }

        if (oldVersion < 22) {
            db.execSQL("DROP VIEW IF EXISTS members");
            db.execSQL(getMembersViewSql());
        }
        // The else-if keeps the two paths apart: a version 20 database gets the full table,
        // postThumbnail included, and skips the ALTER; only a version 23 database runs the ALTER,
        // since its table exists without that column.
        if (oldVersion < 23) {
            db.execSQL("CREATE TABLE notifications(" +
                    "_id integer primary key autoincrement not null, "  +
                    "poster text, "  +
                    "aggregate integer, "  +
                    "postType text, "  +
                    "postId blob, "  +
                    "objType text, "  +
                    "accountList blob, "+
                    "message_id integer, "+
                    "serverTimestamp integer, " +
                    "postThumbnail text)");
        }
        else if (oldVersion < 24) {
            db.execSQL("ALTER TABLE notifications ADD COLUMN postThumbnail TEXT");
        }

        // Passing the real oldVersion creates only indexes introduced after it; IF NOT EXISTS
        // keeps a repeated index harmless.
        createVersionedIndexes(db, oldVersion);
    }

    /**
     * Thresholds follow the schema versions that introduced each index. Example: oldVersion 16
     * skips the skHash group, then creates the two composite indexes and the stickers index;
     * oldVersion 18 or higher creates nothing.
     */
    static void createVersionedIndexes(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 15) {
            createSkHashIndex(db, "messages");
            createSkHashIndex(db, "blobs");
            createSkHashIndex(db, "blobSource");
            createSkHashIndex(db, "settings");
            createSkHashIndex(db, "accounts");
            createSkHashIndex(db, "feeds");
            createSkHashIndex(db, "identities");
            createSkHashIndex(db, "feedMembers");
        }
        if (oldVersion < 17) {
            // Column names are written in lower case here; SQLite matches them to FeedId,
            // ServerTimestamp and AccountId because identifiers ignore case.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_objects_feed_data ON objects(feedId,serverTimestamp)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_feedMembers ON feedMembers(feedId,accountId)");
        }
        if (oldVersion < 18) {
            createSkHashIndex(db, "stickers");
        }
    }

    /**
     * The table name goes into the SQL text unquoted, and every call shown passes a fixed literal.
     * Example: "feeds" gives "CREATE INDEX IF NOT EXISTS idx_feeds_sk ON feeds(skHash)".
     */
    static void createSkHashIndex(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS idx_%s_sk ON %s(skHash)",
                table, table));
    }

    /**
     * This view should probably never be used for updates (it isn't updatable,
     * anyway) and all results of queries using it should be considered read-only.
     */
    static String getObjectsWithSenderViewSql() {
        // The comma join with the WHERE clause is an inner join, so an object whose senderId
        // matches no account row does not appear in the view.
        String name = "objects_with_sender";
        String fields = "o.*, a.name as senderName" +
                ", a.thumbnailHash as senderThumbnailHash" +
                ", a.Account as senderAccount" +
                ", a.Owned as senderOwned";
        String tables = "accounts a, objects o";
        String where = "o.senderId = a._id";
        return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
                name, fields, tables, where);
    }

    /**
     * This view should probably never be used for updates (it isn't updatable,
     * anyway) and all results of queries using it should be considered read-only.
     */
    static String getMembersViewSql() {
        // Also an inner join: a member whose accountId has no account row is left out. skHash and
        // modifiedTimestamp come from the account, not from the feedMembers row.
        String name = "members";
        String fields = "fm._id as _id" +
                ", fm.feedId as feedId" +
                ", fm.accountId as accountId" +
                ",fm.lastRead as lastRead" +
                ", fm.lastAck as lastAck" +
                ", a.account as account" +
                ",a.skHash as skHash" +
                ", a.name as name" +
                ",a.thumbnailHash as thumbnailHash" +
                ", a.profileVersion as profileVersion" +
                ",a.blocked as blocked" +
                ", a.favorite as favorite" +
                ", a.hasAppDate as hasAppDate" +
                ",a.messageCount as messageCount" +
                ", a.owned as owned" +
                ", a.dateAdded as dateAdded" +
                ",a.display as display" +
                ", a.modifiedTimestamp as modifiedTimestamp" +
                ",a.upToDate as upToDate";

        String tables = "accounts a, feedMembers fm";
        String where = "fm.accountId = a._id";

        return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
                name, fields, tables, where);
    }
    /**
     * This view is read-only and modifications should be made
     * directly on the feed table.
     */
    static String getChatsViewSql() {
        // Three inner joins plus filters: a feed appears only if its RenderableId names an
        // existing object, that object's sender exists, kind is NULL or 'd', renderableTime is
        // above 0 and name is not NULL. Example: a feed with renderableTime 0 is missing from
        // chats.
        String name = "chats";
        String fields = "o.text as lastRenderableText" +
                ", o.type as lastRenderableType" +
                ", a._id as lastSenderId" +
                ", a.Owned as lastSenderOwned" +
                ", a.name as lastSenderName" +
                ", a.thumbnailHash as lastSenderThumbnailHash" +
                ", f.*";
        String tables = "feeds f, objects o, " +
                "accounts a";
        String where = "f.RenderableId = o._id AND o." +
                "senderId = a._id AND (f.kind" +
                " IS NULL OR f.kind = 'd')" +
                " AND f.renderableTime > 0" +
                " AND f.name IS NOT NULL";

        return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
                name, fields, tables, where);
    }
}
