/*
 * Starts the example game under Robolectric with native graphics once a server answers on local
 * port 3881, creates the SDK's content providers the way process start would, opens GameActivity
 * and captures the screen twice: with recording controls enabled (bar) and after opening the main
 * chat (chat). Each capture idles the main looper, draws every visible window in window-type order
 * into one bitmap, prints each window's texts and writes a PNG under target/example.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import eldaro.Initializer;
import obverix.omlet.OmletGameSDK;
import obverix.omlib.service.OmlibContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the example game under Robolectric against the backend stand-in that the README's start
 * command starts first: the game screen opens with the overlay bar, then the chat overlay; each
 * is printed and saved as target/example/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        // Blocks until port 3881 accepts a connection, so the steps below find the server running.
        waitForStandIn();
        // What Android does at the process start: the manifest's providers are created.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Initializer.class, app.getPackageName() + ".eldaro.initializer");
        Robolectric.setupContentProvider(OmlibContentProvider.class, OmlibContentProvider.getAuthority(app));
        // setup runs create, start and resume, so onResume has already handed the activity to the
        // SDK.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        OmletGameSDK.setRecordingControlsEnabled(game, true);
        show(game, "bar");
        OmletGameSDK.showMainChat(game);
        show(game, "chat");
    }

    private static void waitForStandIn() throws Exception {
        // Tries to connect every 500 ms; after 121 failed attempts, about a minute, the last
        // connection error is rethrown. The socket is closed at once, since only reachability
        // matters.
        for (int i = 0; ; i++) {
            try (Socket cluster = new Socket("127.0.0.1", 3881)) {
                return;
            } catch (Exception e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Draws every window on the screen, bottom to top, into target/example/name.png and prints its texts. */
    private static void show(GameActivity game, String name) throws Exception {
        // Thirty rounds advance the main looper by 100 ms each, 3 s in all, and sleep 100 ms of
        // real time so replies from other threads can be posted before drawing.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = game.getWindow().getDecorView();
        // The bitmap takes the size of the game's decor view, so every window is drawn onto a
        // canvas the size of the game screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== " + name);
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews());
        // The game's own window lies under the windows its token adds (overlay bar, chat overlay).
        windows.sort(Comparator.comparingInt(w -> ((WindowManager.LayoutParams) w.getLayoutParams()).type));
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE) continue;
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            // Each window draws at its own origin; translating by its on-screen position places
            // it, and restore undoes the shift for the next window.
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
            System.out.println(window.getClass().getSimpleName() + " at " + at[0] + "," + at[1] + texts(window));
        }
        new File("target/example").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/example/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static String texts(View view) {
        // Hidden views and everything under them are left out; each visible TextView's text
        // appears in brackets, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
