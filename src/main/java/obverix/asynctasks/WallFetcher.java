/*
 * Fetches one page of a user's wall in the background through the shared RpcFetchTask flow. When
 * flag is set, it also starts an upload-count request whose reply is published as progress. A null
 * userId or a LongdanException gives a null result.
 */
package obverix.asynctasks;

import android.content.Context;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.imaging.Logger;

public class WallFetcher extends RpcFetchTask<LongdanMessages.WallResponse> {
    public WallFetcher(FetchCallback<LongdanMessages.WallResponse> callback, String userId, Context context, boolean clean_tag, byte[] pageKey) {
        super(callback, userId, context, clean_tag, pageKey);
    }

    @SuppressWarnings("ConstantConditions")
    protected LongdanMessages.WallResponse fetchWall(Void... arg0) {
        // With a null userId nothing is requested and the result is null.
        if (userId != null) {
            if (flag) {
                // Asynchronous: the wall fetch below does not wait for this reply. Exceptions from
                // it are ignored.
                api.getLdClient().Games.getUploadCount(userId, new WsRpcConnection.OnRpcResponse() {
                    public void onUploadCount(LongdanMessages.ValueResponse ux) {
                        // The value is parsed as a float and truncated, so "12.7" is published as
                        // 12.
                        publishProgress((int) Float.parseFloat(ux.value.toString()));
                    }
                    @Override
                    public void onResponse(LongdanMessages.BaseMessage msg) {
                        onUploadCount((LongdanMessages.ValueResponse)msg);
                    }
                    @Override
                    public void onException(LongdanException exception) {}
                });
            }
            try {
                // Blocks for up to 20 posts starting at pageKey; a null key asks for the first
                // page.
                return api.getLdClient().Games.getUserWall(userId, pageKey, 20);
            } catch (LongdanException e) {
                Logger.debug("WallFetcher", "failed to fetch following for: " + userId, e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected LongdanMessages.WallResponse doInBackground(Void... arg0) {
        return fetchWall(arg0);
    }


}
