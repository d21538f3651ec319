/*
 * Loads one page of up to 20 accounts that userId follows, with the inherited pageKey choosing the
 * page. If flag is set, a following-count request goes out first, and its reply is published as
 * progress whenever it arrives. Returns null for a null userId or when the page request throws
 * LongdanException.
 */
package obverix.asynctasks;

import android.content.Context;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;

public class FollowingFetcher extends RpcFetchTask<LongdanMessages.AccountsFollowedResponse> {
    public FollowingFetcher(FetchCallback<LongdanMessages.AccountsFollowedResponse> callback, String userId, Context context, boolean getFollowCount, byte[] pageKey) {
        super(callback, userId, context, getFollowCount, pageKey);
    }

    protected LongdanMessages.AccountsFollowedResponse fetchFollowing(Void... params) {
        if (userId != null) {
            if (flag) {
                WsRpcConnection.OnRpcResponse onRpcResponse = new WsRpcConnection.OnRpcResponse() {
                    @Override
                    public void onResponse(LongdanMessages.BaseMessage resp) {
                        onCountResponse((LongdanMessages.ValueResponse) resp);
                    }

                    @Override
                    public void onException(LongdanException e) {

                    }

                    public void onCountResponse(LongdanMessages.ValueResponse followCount) {
                        // Truncating after float parsing turns a reply such as "3.0" into 3.
                        int count = (int) Float.parseFloat(followCount.value.toString());
                        publishProgress(count);
                    }
                };
                // The count is not awaited, and an exception reply is dropped without publishing
                // anything.
                api.getLdClient().Games.getFollowingCount(userId, onRpcResponse);
            }
            try {
                return api.getLdClient().Games.getAccountsFollowed(userId, pageKey, 20);
            } catch (LongdanException e) {
                Logger.debug("FollowingFetcher", "failed to fetch following for: " + userId, e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected LongdanMessages.AccountsFollowedResponse doInBackground(Void... params) {
        return fetchFollowing(params);
    }
}
