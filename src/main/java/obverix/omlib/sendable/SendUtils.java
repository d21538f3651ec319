package obverix.omlib.sendable;

import android.net.Uri;
import android.util.Patterns;

import java.io.IOException;

import obverix.omlib.api.OmletApi;
import obverix.omlib.interfaces.Sendable;

public final class SendUtils {

    public static TextSendable createText(String text) {
        return new TextSendable(text);
    }

    public static Sendable createTextOrStory(OmletApi api, String text) {
        // matches() needs the whole text to be a URL, so text with a link among other words stays
        // plain text.
        if (Patterns.WEB_URL.matcher(text).matches()) {
            try {
                // Only IOException falls back to text. Other exceptions reach the caller.
                return api.messaging().storyForUrl(Uri.parse(text));
            } catch (IOException e) {
                // fall back to plain text
            }
        }
        return createText(text);
    }

    public static CustomSendable createCustom(String type) {
        return new CustomSendable(type);
    }

    /**
     * Create a new picture attachment for sending.
     *
     * @param imageUri Picture to be shared.
     * @return A subclass of {@link Sendable}
     */
    public static PictureSendable createPicture(Uri imageUri) {
        // This is the public way to build one from outside the package, since the constructor is
        // package-private.
        return new PictureSendable(imageUri);
    }


    /**
     * Create a new RDL "link".
     *
     * @return A subclass of {@link Sendable}
     */
    public static RdlSendable createRdl() {
        return new RdlSendable();
    }


    /**
     * @param data Uri of the file
     * @param mime MIME type of the file
     * @return A subclass of {@link Sendable}
     */
    public static FileSendable createFile(Uri data, String mime) {
        return new FileSendable(data, mime);
    }
}
