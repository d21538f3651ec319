/*
 * Tests OmlibContentProvider under Robolectric. Setup registers the provider under its authority
 * and gives the OMSQLiteHelper singleton a ContentNotificationProvider, so writes through the
 * helper notify content URIs. It also registers observers on the feeds and accounts URIs that
 * record each notified URI. Tests write rows through the helper, query through the resolver and
 * check the recorded URIs. tearDown closes the helper and clears its static instance.
 */
package obverix.omlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmlibContentProviderTest {
    Context context;
    ContentResolver resolver;
    OMSQLiteHelper helper;
    /**
     * Every notification delivered to either observer, in order; cleared mid-test so only later
     * writes are counted.
     */
    final List<Uri> changes = new ArrayList<Uri>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OmlibContentProvider.class, OmlibContentProvider.getAuthority(context));
        resolver = context.getContentResolver();
        helper = OMSQLiteHelper.getInstance(context);
        helper.setNotificationProvider(new OmlibContentProvider.ContentNotificationProvider(context));
        // notifyForDescendants is true, so a single feed's URI below the feeds URI also reaches
        // the observer.
        resolver.registerContentObserver(OmletModel.Feeds.getUri(context), true, observer());
        resolver.registerContentObserver(OmletModel.Accounts.getUri(context), true, observer());
    }

    ContentObserver observer() {
        // A null Handler makes the observer run onChange on the notifying thread without posting,
        // so changes can be checked right after a write.
        return new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        // The next test's getInstance then builds a new helper instead of returning this closed
        // one.
        helper.close();
        Field instance = OMSQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void feedUriAnswersThatFeedAndNotifiesOnChange() {
        // A second feed, so the per-feed query has a row it must leave out.
        OMFeed other = new OMFeed();
        other.identifier = "{\"k\":\"other\"}";
        helper.insertObject(other);
        OMFeed feed = new OMFeed();
        feed.identifier = "{\"k\":\"squad\"}";
        feed.name = "Squad";
        helper.insertObject(feed);
        Uri uri = OmletModel.Feeds.uriForFeed(context, feed.id);
        // insertObject fills in feed.id, and the notification names that feed's own URI.
        assertTrue(changes.contains(uri));

        Cursor c = resolver.query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Squad", helper.getCursorReader(OMFeed.class, c).readObject(c).name);
        c.close();

        changes.clear();
        feed.name = "Team";
        helper.updateObject(feed);
        // An update gives exactly one notification, for the feed's URI alone.
        assertEquals(1, changes.size());
        assertEquals(uri, changes.get(0));
    }

    @Test
    public void accountsUriListsAccountsAndNotifiesThatAccount() {
        OMAccount account = new OMAccount();
        account.account = "acct1";
        account.name = "Ann";
        helper.insertObject(account);
        assertTrue(changes.contains(OmletModel.Accounts.uriForAccount(context, account.id)));

        // The selection is applied to the account list URI, so only the one matching row comes
        // back.
        Cursor c = resolver.query(OmletModel.Accounts.getUri(context), null, "account=?",
                new String[] { "acct1" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Ann", helper.getCursorReader(OMAccount.class, c).readObject(c).name);
        c.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // A path the provider does not match makes query throw.
        resolver.query(Uri.parse("content://" + OmlibContentProvider.getAuthority(context) + "/nothing"),
                null, null, null, null);
    }

    @Test
    public void feedUriWithAnOrSelectionAnswersOnlyThatFeed() {
        OMFeed other = new OMFeed();
        other.identifier = "{\"k\":\"other\"}";
        other.name = "Other";
        helper.insertObject(other);
        OMFeed feed = new OMFeed();
        feed.identifier = "{\"k\":\"squad\"}";
        feed.name = "Squad";
        helper.insertObject(feed);

        // The OR selection alone would match both feeds; one row shows that the URI's id still
        // limits the result.
        Cursor c = resolver.query(OmletModel.Feeds.uriForFeed(context, feed.id), null, "name=? OR name=?",
                new String[] { "Other", "Squad" }, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
