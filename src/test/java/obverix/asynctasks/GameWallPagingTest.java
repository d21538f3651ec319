/*
 * Checks that GameWallFetcher, used without a signed-in account, returns the newest 20 posts
 * tagged with a game's package, then the rest through the continuation key, leaving out posts
 * tagged for other games.
 */
package obverix.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.PostVideoRequest;
import obverix.longdan.LongdanMessages.WallResponse;
import obverix.omlib.api.StandInApiTest;

/** The latest page's fetch (GameWallFetcher), signed out, lists a game's posts newest first and pages on. */
@RunWith(RobolectricTestRunner.class)
public class GameWallPagingTest extends StandInApiTest {
    /**
     * Builds a video post tagged as a GAME with the package as tag value; the blob link only
     * carries the title.
     */
    static PostVideoRequest video(String title, String pkg) {
        PostVideoRequest post = new PostVideoRequest();
        post.title = title;
        post.tag = new GameTag();
        post.tag.tagType = GameTag.TagKind.GAME;
        post.tag.tagValue = pkg;
        post.blobLink = "hosted://" + title;
        return post;
    }

    @Test
    public void latestWallListsTheGamesPostsAndPagesOn() throws Exception {
        Device bob = blocking(() -> new Device("bob"));
        // 22 posts for com.game plus one for another package give 20 on the first page and 2 on
        // the second, newest first, so the first page opens with clip 21 and the second ends with
        // clip 0.
        for (int i = 0; i < 22; i++) bob.call(video("clip " + i, "com.game"));
        bob.call(video("other game", "com.other"));

        WallResponse first = blocking(() -> new GameWallFetcher(null, app, null, "com.game", null).fetchWall());
        assertEquals(20, first.wall.posts.size());
        assertEquals("clip 21", first.wall.posts.get(0).videoPost.title);
        WallResponse second = blocking(() -> new GameWallFetcher(null, app, first.wall.continuationKey, "com.game", null).fetchWall());
        assertEquals(2, second.wall.posts.size());
        assertEquals("clip 0", second.wall.posts.get(1).videoPost.title);
        // A null continuation key marks the last page.
        assertNull(second.wall.continuationKey);
    }
}
