/*
 * Drives the card library end to end under Robolectric against a CardService started with the
 * manifest's API key and secret. Each test signs a user in through CardLib's setters, walks the
 * intro, card, editor and share screens by clicking views and launching each started intent
 * itself, then checks what reached the service. Work that CardLib finishes on other threads or
 * posts to the main thread is awaited with waitFor, which keeps draining the main looper, so
 * assertions on the service run only after the sync or event has landed.
 */
package cards.user.cardlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cards.user.cardlib.ui.activity.EditUserCardActivity;
import cards.user.cardlib.ui.activity.IntroActivity;
import cards.user.cardlib.ui.activity.ShareUserCardActivity;
import cards.user.cardlib.ui.activity.ViewUserCardActivity;
import cardservice.CardService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import omlet.game.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardLibTest {
    private Application app;
    private CardService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The API key and secret come from the application's manifest meta-data, so the service is
        // started with exactly the credentials the manifest declares.
        Bundle keys = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        service = CardService.start(keys.getString("omlet.apikey"), keys.getString("omlet.secret"));
    }

    @Test
    public void showingTheCardOpensTheIntroFirstThenTheCard() throws Exception {
        signIn("alice", "Alice", "Hello from Alice");
        Activity game = Robolectric.setupActivity(Activity.class);
        // showUserCard must not open the card directly: the first activity it starts has to be the
        // intro.
        CardLib.showUserCard(game);
        Intent intro = shadowOf(game).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(app.getString(R.string.intro_title), ((TextView) introScreen.findViewById(R.id.intro_title)).getText().toString());
        // Clicking the get-card button both finishes the intro and starts the card screen; both
        // are checked, in that order, below.
        introScreen.findViewById(R.id.get_card_button).performClick();
        assertTrue(introScreen.isFinishing());

        Intent view = shadowOf(introScreen).getNextStartedActivity();
        assertEquals(ViewUserCardActivity.class.getName(), view.getComponent().getClassName());
        ViewUserCardActivity cardScreen = Robolectric.buildActivity(ViewUserCardActivity.class, view).setup().get();
        // texts walks the card view depth first, so the expected string is the name view and then
        // the message view, each ending in a newline.
        assertEquals("Alice\nHello from Alice\n", texts(cardScreen.findViewById(R.id.card)));
        // The CardShow event reaches the service asynchronously, hence the wait rather than a
        // direct check.
        waitFor(() -> service.events().contains("CardShow"));
    }

    @Test
    public void editingTheMessageSyncsItToTheService() throws Exception {
        signIn("bob", "Bob", "Old message");
        ViewUserCardActivity cardScreen = Robolectric.buildActivity(ViewUserCardActivity.class).setup().get();
        edit(cardScreen, "Old message", "New message");
        assertEquals("Bob\nNew message\n", texts(cardScreen.findViewById(R.id.card)));
        // The edited message is stored locally first; isSyncRequired turning false marks the
        // finished upload, after which the service's card holds the message under key s.
        waitFor(() -> !CardLib.isSyncRequired(app));
        assertEquals("New message", service.card("bob").getString("s"));
    }

    @Test
    public void anEmptyMessageWhereNoneWasSetIsNoChange() throws Exception {
        signIn("erin", "Erin", null);
        ViewUserCardActivity cardScreen = Robolectric.buildActivity(ViewUserCardActivity.class).setup().get();
        // Erin has no message, so the editor must be prefilled with an empty string, and
        // confirming an empty string must neither mark a sync nor create the s key.
        edit(cardScreen, "", "");
        assertFalse(CardLib.isSyncRequired(app));
        assertFalse(service.card("erin").has("s"));
    }

    @Test
    public void sharingSendsTheCardImage() throws Exception {
        signIn("carol", "Carol", "Share me");
        // A picture-sharing app on the device, the one ShareFragment offers the card image to.
        ResolveInfo pictureApp = new ResolveInfo();
        // Registered for ACTION_SEND with an image type and this package, so the package manager's
        // query from the share sheet resolves to this one activity.
        pictureApp.activityInfo = new ActivityInfo();
        pictureApp.activityInfo.packageName = "com.instagram.android";
        pictureApp.activityInfo.name = "Share";
        pictureApp.nonLocalizedLabel = "Pictures";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setPackage("com.instagram.android").setType("image/*"), pictureApp);

        ViewUserCardActivity cardScreen = Robolectric.buildActivity(ViewUserCardActivity.class).setup().get();
        cardScreen.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(cardScreen).getNextStartedActivity();
        ShareUserCardActivity sheet = Robolectric.buildActivity(ShareUserCardActivity.class, share).setup().get();
        GridView targets = sheet.findViewById(R.id.items_container);
        // The picture app, then this app's own chat (OmchatActivity takes shared text).
        waitFor(() -> targets.getAdapter().getCount() == 2);
        // Position 0 is the picture app, ahead of the chat entry.
        targets.performItemClick(null, 0, 0);
        // The sheet finishes only after it has started the send intent, so this wait gates reading
        // that intent.
        waitFor(sheet::isFinishing);

        Intent sent = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        // What the receiving app gets: a content URI it may read, with the card picture behind it.
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(image)) {
            // The bytes behind the URI must equal the picture the service holds for this user.
            assertArrayEquals(service.picture("carol"), in.readAllBytes());
        }
        // The share event name ends with the package of the chosen target.
        waitFor(() -> service.events().contains("CardShared_com.instagram.android"));
    }

    @Test
    public void aCardLinkStoresThePendingUserIdAndRelaunchesTheGame() throws Exception {
        ComponentName game = new ComponentName(app, "game.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The link handler relaunches the game through its launcher entry; registering this
        // activity with a MAIN/LAUNCHER filter gives it one to find.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/card/addme/dave"));
        // Only create is run: the handler does its work and finishes within onCreate.
        HandleUserCardActivity handler = Robolectric.buildActivity(HandleUserCardActivity.class, link).create().get();
        assertTrue(handler.isFinishing());
        assertEquals(game, shadowOf(handler).getNextStartedActivity().getComponent());
        assertEquals("dave", CardLib.takePendingUserId(app));
        // takePendingUserId consumes the stored id, so a second call returns null.
        assertNull(CardLib.takePendingUserId(app));
        // Following the link also records exactly one view of dave's card at the service.
        waitFor(() -> service.views("dave") == 1);
    }

    /** What the card-update job does for a signed-in user; waits until CardLib's sync reached the service. */
    private void signIn(String userId, String name, String message) throws Exception {
        CardLib.setUserId(app, userId);
        CardLib.setUserName(app, name);
        // A null message skips the setter entirely, leaving the card without a message, which the
        // empty-message test relies on.
        if (message != null) {
            CardLib.setUserMessage(app, message);
        }
        // Returns only once every setter's change has been uploaded, so each test starts from a
        // synced card.
        waitFor(() -> !CardLib.isSyncRequired(app));
    }

    /** Opens the editor from the card screen, types the message, confirms it and hands the result back. */
    private void edit(Activity cardScreen, String shown, String message) {
        cardScreen.findViewById(R.id.edit_button).performClick();
        // The editor is started for a result, and its request carries the current message in
        // extraEditText.
        Intent request = shadowOf(cardScreen).getNextStartedActivityForResult().intent;
        assertEquals(shown, request.getStringExtra("extraEditText"));
        EditUserCardActivity editor = Robolectric.buildActivity(EditUserCardActivity.class, request).setup().get();
        ((TextView) editor.findViewById(R.id.edit_text)).setText(message);
        editor.findViewById(R.id.okay_button).performClick();
        assertTrue(editor.isFinishing());
        // Robolectric does not route the editor's result back by itself; feeding it to the card
        // screen makes it apply the new message and start the sync.
        shadowOf(cardScreen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Polls for up to 30 s of wall time; each round idles the main looper so posted callbacks run,
     * then sleeps 100 ms so background threads can progress, and a timeout fails the test with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Concatenates the text of every TextView under the view, depth first, each followed by a
     * newline; views that are neither TextView nor ViewGroup add nothing, so a card with a name
     * and a message view yields "Bob\nNew message\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void aNameSetBeforeTheUserIdIsSyncedOnceTheIdComes() throws Exception {
        CardLib.setUserName(app, "Frank");
        // What the shared timer runs 10 s later, still without a user id.
        new CardLib.SyncTask(app, 10000).run();
        signIn("frank", "Frank", null);
        assertEquals("Frank", service.card("frank").getString("n"));
    }

    @Test
    public void theCardImageIsCachedAfterOneFailedDownload() throws Exception {
        byte[] image = {1, 2, 3};
        // Port 0 lets the system pick a free port on loopback, and the refresh URL below is built
        // from the port actually chosen.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread serve = new Thread(() -> {
                try {
                    // The first download finds the server busy; the retry gets the image.
                    try (Socket client = server.accept()) {
                        // One read of up to 4096 bytes is taken as the whole request before
                        // answering.
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    }
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nConnection: close\r\n\r\n".getBytes());
                        client.getOutputStream().write(image);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            serve.start();
            CardLib.refreshCardImageCacheAsync(app, "http://127.0.0.1:" + server.getLocalPort() + "/picture");
            // The latch is released when the refresh completes; true within 30 s means it finished
            // after its retry.
            assertTrue(CardLib.getRefreshCardImageLatch().await(30, TimeUnit.SECONDS));
            // The cached copy is written as my_card.png in the app's files directory and holds
            // exactly the bytes of the second response.
            assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "my_card.png").toPath()));
        }
    }
}
