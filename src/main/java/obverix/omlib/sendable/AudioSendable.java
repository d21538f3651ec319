/*
 * Builds an audio message whose JSON body holds the media URI as fileUrl along with the given MIME
 * type. Any failure while filling the body is rethrown as an IllegalArgumentException.
 */
package obverix.omlib.sendable;

import android.net.Uri;

public class AudioSendable extends JsonSendable {
    public AudioSendable(Uri mediaUri, String mimeType) {
        super(ObjTypes.AUDIO);
        try {
            body.putOpt("fileUrl", mediaUri.toString());
            body.putOpt("mimeType", mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
