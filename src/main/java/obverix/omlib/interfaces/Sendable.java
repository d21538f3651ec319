package obverix.omlib.interfaces;

import java.util.List;

import obverix.longdan.LDObjects;

/**
 * An object that can be sent to a feed: its type, id, body and the blobs it refers to.
 */
public interface Sendable {
    String getType();

    byte[] getId();

    byte[] getBody();

    List<LDObjects.BlobReferenceObj> getAttachments();
}
