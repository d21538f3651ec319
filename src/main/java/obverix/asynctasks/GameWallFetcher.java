/*
 * Fetches up to 20 entries of one game wall, optionally from a string cursor, and returns null on
 * LongdanException.
 */
package obverix.asynctasks;

import android.content.Context;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;

public class GameWallFetcher extends RpcFetchTask<LongdanMessages.WallResponse> {
    private String wallId;
    private String cursor;

    public GameWallFetcher(FetchCallback<LongdanMessages.WallResponse> callback, Context context, byte[] pageKey,
                        String wall, String cursor) {
        // No user id and no count request are passed; this task only reads the wall.
        super(callback, null, context, false, pageKey);
        this.wallId = wall;
        this.cursor = cursor;
    }

    protected LongdanMessages.WallResponse fetchWall(Void... params) {
        try {
            LongdanMessages.GameTag from=null;
            // A non-null cursor is sent as a GameTag of type "String"; otherwise from stays null.
            if (this.cursor!=null) {
                from=new LongdanMessages.GameTag();
                from.tagType="String";
                from.tagValue= cursor;
            }
            return api.getLdClient().Games.getGameWall(wallId,
                    from, pageKey, 20);
        } catch (LongdanException e) {
            Logger.debug("WallFetcher", "failed to fetch latest wall", e);
            return null;
        }
    }

    @Override
    protected LongdanMessages.WallResponse doInBackground(Void... params) {
        return fetchWall(params);
    }
}
