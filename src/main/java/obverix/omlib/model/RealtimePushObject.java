/*
 * Value object for a realtime push, holding an action, a sender name, an expiration and a feed id.
 * Its equals and hashCode both cover all four fields, so instances can serve as hash keys.
 */
package obverix.omlib.model;

public class RealtimePushObject {
    public String action;
    public String senderName;
    public long expiration;
    public long feedId;

    public boolean equals(Object obj){
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof RealtimePushObject)) {
            return false;
        }
        RealtimePushObject that = (RealtimePushObject) obj;

        return  that.expiration == expiration &&
                that.feedId == feedId &&
                (that.action == null ? action == null : that.action.equals(action)) &&
                (that.senderName == null ? senderName == null : that.senderName.equals(senderName));
    }

    public int hashCode() {
        int result = 0;
        // Each long is folded to an int by XORing its high and low 32 bits, and the fields are
        // combined in the same order that equals compares them.
        result = 31 * result + (int) (expiration ^ (expiration >>> 32));
        result = 31 * result + (int) (feedId ^ (feedId >>> 32));
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (senderName != null ? senderName.hashCode() : 0);
        return result;
    }
}
