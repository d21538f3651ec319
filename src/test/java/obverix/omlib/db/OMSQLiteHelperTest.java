/*
 * Tests the database helper on a fresh database for each test. It covers the schema it creates,
 * writing entities and finding and updating them by id, byte-array key and string key, reading a
 * view through a cursor reader, and the write-thread rule. Inserts fill in the entity's id and
 * modified timestamp on the passed object. Each test opens the singleton in setup. Teardown closes
 * it and nulls the static instance, so the next getInstance builds a new helper.
 */
package obverix.omlib.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.db.entity.OMSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMSQLiteHelperTest {
    OMSQLiteHelper helper;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        helper = OMSQLiteHelper.getInstance(context);
    }

    /** The helper is a process singleton; each test gets a fresh one on its own database. */
    @After
    public void close() throws Exception {
        helper.close();
        // Nulling the static instance after close stops the next test from getting the closed
        // helper.
        Field instance = OMSQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void createsTablesViewsAndSyncRow() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Set<String> names = new HashSet<String>();
        // Both tables and views are read, since the names checked below need not all be tables.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view')", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        for (String name : new String[] { "device", "accounts", "objects", "feedMembers",
                "identities", "settings", "stickers", "notifications", "sync", "feeds", "durableJob",
                "blobs", "blobSource", "messages", "objects_with_sender", "members", "chats" }) {
            assertTrue(name, names.contains(name));
        }
        // The sync table must start with exactly one row, whose feed_sync_time is -1.
        c = db.rawQuery("SELECT feed_sync_time FROM sync", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(-1, c.getLong(0));
        c.close();
    }

    @Test
    public void entityIsWrittenFoundByByteKeyAndUpdated() {
        // The key includes 0xFF, a byte that is negative in Java, so the lookup must still match
        // it byte for byte.
        byte[] hash = { 0x0A, (byte) 0xFF, 0x10 };
        OMIdentity identity = new OMIdentity();
        identity.identityHash = hash;
        identity.accountId = 7L;
        identity.type = "email";
        identity.value = "a@example.com";
        helper.insertObject(identity);
        assertTrue(identity.id > 0);
        assertNotNull(identity.modifiedTimestamp);

        // A clone is passed, so the lookup has to match the key by content rather than by the same
        // array.
        OMIdentity read = helper.getObjectByKey(OMIdentity.class, hash.clone());
        assertEquals(identity.id, read.id);
        assertArrayEquals(hash, read.identityHash);
        assertEquals(Long.valueOf(7), read.accountId);
        assertEquals("a@example.com", read.value);

        read.value = "b@example.com";
        helper.updateObject(read);
        assertEquals("b@example.com", helper.getObjectById(OMIdentity.class, identity.id).value);
        // The where clause uses the column accountid with a bound argument, and the update must
        // leave exactly one row for account 7.
        assertEquals(1, helper.getObjectsByQuery(OMIdentity.class, "accountid=?", new String[] { "7" }).size());
    }

    @Test
    public void settingIsFoundByQuotedStringKeyAndIntValueColumn() {
        OMSetting setting = new OMSetting();
        // The apostrophe checks that a string key is quoted correctly when it is stored and looked
        // up.
        setting.key = "it's";
        setting.integerValue = 42;
        helper.insertObject(setting);

        OMSetting read = helper.getObjectByKey(OMSetting.class, "it's");
        assertEquals(Integer.valueOf(42), read.integerValue);
        // The field integerValue is stored in a column named intValue, which is read here with raw
        // SQL.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT intValue FROM settings", null);
        c.moveToFirst();
        assertEquals(42, c.getInt(0));
        c.close();
    }

    @Test
    public void membersViewReadsAccountOfFeedMember() {
        OMAccount account = new OMAccount();
        account.account = "acct1";
        account.name = "Ann";
        account.owned = true;
        helper.insertObject(account);
        OMFeedMember member = new OMFeedMember();
        member.AccountFeed = new byte[] { 1, 2 };
        member.feedId = 3;
        member.accountId = account.id;
        member.lastRead = 99L;
        helper.insertObject(member);

        // The members view combines the member with its account: the name and owned come from the
        // account row and lastRead from the member row.
        Cursor c = helper.getReadableDatabase().query("members", null, "feedId=?",
                new String[] { "3" }, null, null, null);
        List<OMMemberOfFeed> members = helper.getCursorReader(OMMemberOfFeed.class, c).readAsList(c);
        assertEquals(1, members.size());
        assertEquals("Ann", members.get(0).name);
        assertEquals(account.id.longValue(), members.get(0).accountId);
        assertTrue(members.get(0).owned);
        assertEquals(99, members.get(0).lastRead);
    }

    @Test(expected = IllegalStateException.class)
    public void writeOffTheDatabaseThreadFails() {
        // With the required write thread set to a name the test thread does not carry, an insert
        // from the test thread must throw IllegalStateException.
        helper.setRequiredDbWriteThread("omlib-db");
        helper.insertObject(new OMSetting());
    }

    @Test
    public void rowIsFoundByItsNewKeyAfterTheKeyIsUpdated() {
        OMSetting setting = new OMSetting();
        setting.key = "old";
        setting.integerValue = 1;
        helper.insertObject(setting);

        setting.key = "new";
        // The update finds the row by id, so changing the key changes that row, and the lookup by
        // the new key returns the same id.
        helper.updateObject(setting);
        OMSetting read = helper.getObjectByKey(OMSetting.class, "new");
        assertNotNull(read);
        assertEquals(setting.id, read.id);
    }
}
