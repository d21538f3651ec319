package obverix.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.WallResponse;
import obverix.omlib.api.StandInApiTest;
import obverix.omlib.client.LongdanClient;

/** The latest page's fetch (WallFetcher2) lists a game's posts newest first and pages on. */
@RunWith(RobolectricTestRunner.class)
public class GameWallPagingTest extends StandInApiTest {
    static GameTag game(String pkg) {
        GameTag tag = new GameTag();
        tag.tagType = GameTag.TagKind.GAME;
        tag.tagValue = pkg;
        return tag;
    }

    @Test
    public void latestWallListsTheGamesPostsAndPagesOn() throws Exception {
        signIn("alice");
        LongdanClient client = api().getLdClient();
        blocking(() -> {
            for (int i = 0; i < 22; i++) {
                client.Games.postVideo("clip " + i, "", "hosted://clip" + i, null, game("com.game"), null, 480, 720, 3.0,
                        new HashMap<>(), null, null);
            }
            client.Games.postVideo("other game", "", "hosted://other", null, game("com.other"), null, 480, 720, 3.0,
                    new HashMap<>(), null, null);
            return null;
        });

        WallResponse first = blocking(() -> new WallFetcher2(null, app, null, "com.game", null).fetchWall());
        assertEquals(20, first.wall.posts.size());
        assertEquals("clip 21", first.wall.posts.get(0).videoPost.title);
        WallResponse second = blocking(() -> new WallFetcher2(null, app, first.wall.continuationKey, "com.game", null).fetchWall());
        assertEquals(2, second.wall.posts.size());
        assertEquals("clip 0", second.wall.posts.get(1).videoPost.title);
        assertNull(second.wall.continuationKey);
    }
}
