/*
 * Process-wide cache of feed items keyed by the string form of their user ref. Every method locks
 * on the class, put replaces any entry with the same key, and bumpVersion only raises a counter.
 */
package obverix.asynctasks;

import java.util.HashMap;
import java.util.Map;

import obverix.longdan.LongdanMessages;

public class PostCache {

	private static Map<String, LongdanMessages.FeedItem> postCache = new HashMap<String, LongdanMessages.FeedItem>();
	private static int version = 0;

	public static synchronized Map<String, LongdanMessages.FeedItem> getCache() {
		return postCache;
	}

	public static synchronized void put(LongdanMessages.FeedItem post) {
		postCache.put(post.user.toString(), post);
	}

	public static synchronized LongdanMessages.FeedItem get(LongdanMessages.UserRef userRef) {
		return postCache.get(userRef.toString());
	}

	public static synchronized void bumpVersion() {
		version++;
	}
}
