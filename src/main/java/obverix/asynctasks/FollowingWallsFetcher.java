/*
 * Fetches the feed page of followed walls selected by the inherited pageKey, and returns null when
 * the API throws LongdanException.
 */
package obverix.asynctasks;

import android.content.Context;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;

public class FollowingWallsFetcher extends RpcFetchTask<LongdanMessages.FeedPage> {
    public FollowingWallsFetcher(FetchCallback<LongdanMessages.FeedPage> callback, Context context, byte[] pageKey) {
        // No user id or count flag is passed; the request below uses only the page key.
        super(callback, context, pageKey);
    }

    protected LongdanMessages.FeedPage fetchFollowingWalls(Void... params) {
        try {
            return api.getLdClient().Games.getFollowingWalls(pageKey);
        } catch (LongdanException e) {
            Logger.debug("FollowingWallsFetcher", "failed to fetch following walls", e);
            return null;
        }
    }

    @Override
    protected LongdanMessages.FeedPage doInBackground(Void... params) {
        return fetchFollowingWalls(params);
    }


}
