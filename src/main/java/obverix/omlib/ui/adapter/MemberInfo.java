/*
 * Plain holder pairing a feed member with its active flag, thumbnail and color.
 */
package obverix.omlib.ui.adapter;

import android.net.Uri;

import obverix.omlib.db.entity.OMMemberOfFeed;

public class MemberInfo {
    public OMMemberOfFeed member;
    public boolean active;
    public Uri thumbnailUri;
    public int color;
}
