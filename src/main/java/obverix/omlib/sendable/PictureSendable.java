/*
 * Builds a picture message whose JSON body stores the image URI under _imageUrl.
 */
package obverix.omlib.sendable;

import android.net.Uri;

import org.json.JSONException;

public class PictureSendable extends JsonSendable {
    /**
     * TYPE repeats the value of ObjTypes.PICTURE; the constructor passes the ObjTypes constant,
     * not this one.
     */
    public static final String TYPE = "picture";

    /**
     * Package-restricted.
     *
     * @param imageUri URI of the picture.
     */
    PictureSendable(Uri imageUri) {
        super(ObjTypes.PICTURE);
        try {
            body.putOpt("_imageUrl", imageUri.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
