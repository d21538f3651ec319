/*
 * Builds a file message whose JSON body holds the media URI as fileUrl along with the given MIME
 * type. Any failure while filling the body is rethrown as an IllegalArgumentException.
 */
package obverix.omlib.sendable;

import android.net.Uri;

public class FileSendable extends JsonSendable {
    public FileSendable(Uri mediaUri, String mimeType) {
        super(ObjTypes.FILE);
        try {
            body.putOpt("fileUrl", mediaUri.toString());
            body.putOpt("mimeType", mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
