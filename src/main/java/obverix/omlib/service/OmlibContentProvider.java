/*
 * Exposes the Omlib SQLite tables read-only to content consumers, serves blob files by hash, and
 * supplies the NotificationProvider the client uses to report data changes. query maps a matched
 * URI to the table named by its first path segment and adds an id filter for per-item paths. It
 * also tags the cursor with the request URI so change notifications reach it.
 * ContentNotificationProvider collects changed feed, member and account ids and pushed objects,
 * then fires notifyChange for the matching model URIs and sends package-scoped broadcasts.
 * openFile returns a blob from local storage or waits for a download.
 */
package obverix.omlib.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import obverix.util.cancel.BlobListener;

public class OmlibContentProvider extends ContentProvider {
    /**
     * Filled in onCreate; codes 4, 6 and 9 are the ones query turns into extra selection clauses.
     */
    final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private OMSQLiteHelper dbHelper;
    /**
     * Default wait for a blob download in openFile when the URI gives no timeout parameter.
     */
    public static final int TIMEOUT_SECONDS = 40;
    /**
     * Set in onCreate from the host package name; see getAuthority.
     */
    String authority;
	
    public static class Intents {
        public static final String ACTION_OBJECT_PUSHED = "obverix.omlib.action.OBJECT_PUSHED";
        public static final String ACTION_OBJECT_RECEIVED = "obverix.omlib.action.OBJECT_RECEIVED";

        public static final String EXTRA_OBJECT_ID = "obverix.omlib.extra.OBJECT_ID";
        public static final String EXTRA_OBJECT_TYPE = "obverix.omlib.extra.OBJECT_TYPE";
        public static final String EXTRA_OBJECT_ID_ARRAY = "obverix.omlib.extra.OBJECT_ID_ARRAY";
        public static final String EXTRA_OBJECT_TYPE_ARRAY = "obverix.omlib.extra.OBJECT_TYPE_ARRAY";
        public static final String EXTRA_RESULTS = "obverix.omlib.extra.RESULTS";
    }
    
    public static class MimeTypes {
        public static final String FEED = "vnd.android.cursor.item/vnd.obverix.omlib.feed";
		public static final String ACCOUNT = "vnd.android.cursor.item/vnd.obverix.omlib.account";
    }

    /**
     * Batches change events and turns them into content notifications and broadcasts. Ids are kept
     * in sets, so repeated events for the same feed, member feed or account within one batch
     * produce a single notification.
     */
    public static class ContentNotificationProvider implements NotificationProvider {
        final Context context;
        Set<Long> feedIds;
        Set<Long> feedMemberFeedIds;
        Set<Long> accountIds;
        Set<OMObject> pushedObjects;
        boolean objectChanged = false;
        /**
         * True from beginNotificationBatch until the next releaseNotifications; while it is set,
         * the queue methods only record events.
         */
        boolean batchInProgress;

        public ContentNotificationProvider(Context c) {
            this.context = c;
            feedIds = new HashSet<Long>();
            feedMemberFeedIds = new HashSet<Long>();
            accountIds = new HashSet<Long>();
            pushedObjects = new HashSet<OMObject>();
        }

        @Override
        public void beginNotificationBatch() {
            batchInProgress = true;
        }

        @Override
        public synchronized void queueFeedChangedEvent(OMFeed feed) {
            feedIds.add(feed.id);
            if (!batchInProgress) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueObjectPushedEvent(OMObject object) {
            // Deduplication of pushed objects depends on OMObject's equals and hashCode.
            pushedObjects.add(object);
            if (!batchInProgress) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueObjectChangedEvent() {
            objectChanged = true;
            if (!batchInProgress) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueFeedMemberChangedEvent(OMFeedMember member) {
            feedMemberFeedIds.add(member.feedId);
            if (!batchInProgress) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueAccountChangedEvent(OMAccount account) {
        	accountIds.add(account.id);
        	if (!batchInProgress) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void releaseNotifications() {
            ContentResolver resolver = context.getContentResolver();
            for (Long feedId : feedIds) {
                resolver.notifyChange(OmletModel.Feeds.uriForFeed(context, feedId), null);
            }
            // The chats list is notified once per release whenever at least one feed changed.
            if (!feedIds.isEmpty()) {
                resolver.notifyChange(OmletModel.Chats.getUri(context), null);
            }
            for (Long feedId : feedMemberFeedIds) {
                resolver.notifyChange(OmletModel.FeedMembers.uriForFeed(context, feedId), null);
            }
            for (Long aid : accountIds) {
            	resolver.notifyChange(OmletModel.Accounts.uriForAccount(context, aid), null);
            }
            if (!pushedObjects.isEmpty()) {
                // ids and types are parallel arrays filled in the set's iteration order, so index
                // i of both describes the same object.
                long[] ids = new long[pushedObjects.size()];
                String[] types = new String[pushedObjects.size()];
                int i = 0;
                for (OMObject o : pushedObjects) {
                    ids[i] = o.id;
                    types[i] = o.type;
                    i++;
                }
                Intent intent = new Intent(Intents.ACTION_OBJECT_PUSHED);
                intent.putExtra(Intents.EXTRA_OBJECT_ID_ARRAY, ids);
                intent.putExtra(Intents.EXTRA_OBJECT_TYPE_ARRAY, types);
                // Restricting the broadcast to the app's own package keeps it from reaching other
                // apps.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            // A single flag, not per-object data: any number of object changes in a batch produce
            // one notification on each objects URI and one ACTION_OBJECT_RECEIVED broadcast with
            // no extras.
            if (objectChanged) {
                context.getContentResolver().notifyChange(OmletModel.Objects.getUri(context), null);
                context.getContentResolver().notifyChange(OmletModel.ObjectsWithSender.getUri(context), null);
                Intent intent = new Intent(Intents.ACTION_OBJECT_RECEIVED);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            feedIds.clear();
            feedMemberFeedIds.clear();
            accountIds.clear();
            pushedObjects.clear();
            objectChanged = false;
            // Ending the batch here means a later event is released immediately unless
            // beginNotificationBatch is called again.
            batchInProgress = false;
        }
    }

    @Override
    public boolean onCreate() {
        // The authority is derived from the package name, giving "<package>.omlib.provider", so
        // each host app gets its own provider.
        authority = getAuthority(getContext());
        dbHelper = OMSQLiteHelper.getInstance(getContext());
        
        uriMatcher.addURI(authority, "feeds", 3);
        uriMatcher.addURI(authority, "identities", 8);
        uriMatcher.addURI(authority, "feeds/#", 4);
        uriMatcher.addURI(authority, "objects", 2);
        uriMatcher.addURI(authority, "accounts", 1);
        uriMatcher.addURI(authority, "feedMembers", 5);
        uriMatcher.addURI(authority, "feedMembers/#", 6);
        uriMatcher.addURI(authority, "objects_with_sender", 7);
        uriMatcher.addURI(authority, "members/#", 9);
        uriMatcher.addURI(authority, "stickers", 11);
        uriMatcher.addURI(authority, "chats", 10);
        uriMatcher.addURI(authority, "notifications", 12);
        return true;
    }

    public static String getAuthority(Context context) {
    	return String.format("%s.omlib.provider", context.getPackageName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int type = uriMatcher.match(uri);
        if (type == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The table is the first path segment, so "feeds/12" queries the feeds table and
        // "members/5" the members table; the match code only decides the extra filter.
        String table = uri.getPathSegments().get(0);
        if (type == 4) { //feed with id
            // The trailing segment matched "#", so only digits reach the SQL text here.
            selection = appendSelection(selection, "_id=" + uri.getLastPathSegment());
        } else if (type == 6) { //feed members with feed id
            selection = appendSelection(selection, "feedId=" + uri.getLastPathSegment());
        } else if (type == 9) { //members/
            selection = appendSelection(selection, "feedId=" + uri.getLastPathSegment());
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(table, projection,
                selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a notifyChange on a matching URI, such as those
        // sent by ContentNotificationProvider, lets observers re-query.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    
    /**
     * Combines clauses with AND and parenthesizes the caller's part so its own OR terms stay
     * grouped: "a=1 OR b=2" plus "_id=5" gives "(a=1 OR b=2) AND _id=5". The capacity adds 7 for
     * "(" and ") AND ".
     */
    private String appendSelection(String selection, String with) {
    	if (selection == null || selection.isEmpty()) {
    		return with;
    	}
    	final int len = selection.length() + with.length() + 7;
    	StringBuilder sb = new StringBuilder(len);
    	sb.append("(").append(selection).append(") AND ").append(with);
    	return sb.toString();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update each throw, so the provider only reads.
        throw new UnsupportedOperationException("Insert not allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not allowed");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Delegates with no progress listener.
        return openFile(uri, mode, (BlobListener) null);
    }
    
    /**
     * Resolves a blob named by the hex hash in the last path segment. Query parameters: blobLink
     * registers a download source first, localOnly=true fails instead of downloading, and timeout
     * overrides the 40-second wait.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode, BlobListener listener)
            throws FileNotFoundException {
        try {
            LongdanClient client = LongdanClientHelper.getInstance(getContext());
            final byte[] hash = decodeHashFromUri(uri);
            if (uri.getQueryParameter("blobLink") != null) {
	            // Runs on the client's database thread and blocks until done, so the source is
	            // recorded before the storage check and download below.
	            client.runOnDbThreadAndWait(new DatabaseRunnable() {
					@Override
					public void run(OMSQLiteHelper helper, PostCommit postCommit) {
						client.Blob.ensureBlobSource(helper, postCommit, hash,  
								uri.getQueryParameter("blobLink"), 
								0L, null, null, null, null, null);
					}
	            });
            }

            File storagePath = client.Blob.getStoragePathForBlobWithHash(hash);
            // A blob already on disk is returned at once, without consulting localOnly or timeout.
            if (storagePath.isFile()) {
                return ParcelFileDescriptor.open(storagePath, ParcelFileDescriptor.MODE_READ_ONLY);
            }

            if ("true".equalsIgnoreCase(uri.getQueryParameter("localOnly"))) {
            	throw new FileNotFoundException("Blob not available locally and localOnly requested.");
            }

            String timeoutStr = uri.getQueryParameter("timeout");
            Integer timeoutSeconds = TIMEOUT_SECONDS;
            if (timeoutStr != null && !timeoutStr.isEmpty()) {
            	// A non-numeric timeout throws NumberFormatException, which the generic catch
            	// turns into FileNotFoundException.
            	timeoutSeconds = Integer.parseInt(timeoutStr);
            }

            return ParcelFileDescriptor.open(
                    client.Blob.getBlobForHashAndWait(hash, true, timeoutSeconds, listener), 
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            // FileNotFoundException passes through unchanged; every other failure is logged and
            // rewrapped, so callers only see the exception openFile declares.
            throw e;
        } catch (Exception e) {
            Log.w("Omlib-CP", "Failed to fetch blob", e);
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high nibble first: "0aff" gives {0x0a, (byte)
     * 0xff}.
     */
    static byte[] decodeHashFromUri(Uri uri) {
        String hexValue = uri.getLastPathSegment();
        int len = hexValue.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexValue.charAt(i), 16) << 4)
                                 + Character.digit(hexValue.charAt(i+1), 16));
        }
        return data;
    }
}
