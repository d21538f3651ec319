/*
 * Builds a sticker message from store image info. The body gets the image id, the thumbnail size
 * and an optional name, and the thumbnail is attached as a PNG blob reference whose Base64 hash is
 * written under thumbnailHash.
 */
package obverix.omlib.sendable;

import android.content.Context;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientBlobUtils;

import org.json.JSONException;

public class StickerSendable extends JsonSendable {
    public static final String TYPE = "sticker";

    public StickerSendable(LongdanMessages.ImageInfo stickerItem, Context context) {
        super(ObjTypes.STICKER);
        try {
            body.put("uuid", stickerItem.imageId);
            body.put("thumbnailWidth", stickerItem.width);
            body.put("thumbnailHeight", stickerItem.height);
            // org.json put removes the key when the value is null, so a missing name leaves
            // no key.
            body.put("customName", stickerItem.name);
            // ClientBlobUtils derives the hash from the thumbnail URL, so the body entry and the
            // attachment's Hash name the same blob.
            byte[] thumbnailHash = ClientBlobUtils.hashFromLongdanUrl(stickerItem.thumbnailUrl);

            LDObjects.BlobReferenceObj ref = new LDObjects.BlobReferenceObj();
            ref.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
            ref.Source = stickerItem.thumbnailUrl;
            ref.MimeType = "image/png";
            ref.Hash = thumbnailHash;
            // addAttachment appends ref to the attachment list and writes its encoded hash into
            // the body, replacing any earlier value under this key.
            addAttachment("thumbnailHash", ref);

            byte[] originalHash = ClientBlobUtils.hashFromLongdanUrl(stickerItem.fullUrl);
            ref = new LDObjects.BlobReferenceObj();
            ref.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
            ref.Source = stickerItem.fullUrl;
            ref.MimeType = "image/png";
            ref.Hash = originalHash;
        } catch (JSONException e) {
            // JSON errors become IllegalArgumentException, as in the other sendables.
            throw new IllegalArgumentException(e);
        }
    }
}
