/*
 * Every callback is keyed by the object's id; the attachment ones also carry the attachment's
 * index and the total count, and onAttachmentProgress adds total, completed, cache and stream byte
 * counts.
 */
package obverix.omlib.interfaces;

/**
 * Follows one object from scheduling, through its attachments' transfers, to delivery.
 */
public interface MessageDeliveryListener {
    void onObjectDeliveryScheduled(long objId, int attachments);

    void onObjectSent(long objId);

    void onAttachmentTransferBegin(long objId, int attachmentIndex, int attachmentCount);

    void onAttachmentTransferComplete(long objId, int attachmentIndex, int attachmentCount);

    void onAttachmentTransferFailed(long objId, int attachmentIndex, int attachmentCount);

    void onAttachmentProgress(long objId, int attachmentIndex, int attachmentCount,
                              long totalBytes, long completedBytes, long cacheBytes, long streamBytes);

    void onDeliveryComplete(long objId);
}
