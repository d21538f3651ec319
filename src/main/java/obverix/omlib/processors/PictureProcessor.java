/*
 * Accepts every incoming picture object and, when a picture is still recent by server time, starts
 * a fetch of its thumbnail blob. The shared listener field only logs the outcome of each fetch,
 * and accepting the object does not depend on the download.
 */
package obverix.omlib.processors;

import java.io.File;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.imaging.Logger;

public class PictureProcessor extends ChatObjectProcessor {

    /**
     * Three days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000. The first factor is a
     * long, so the whole product is computed as a long.
     */
    final long thumbnailMaxAgeMillis = 1000l * 60 * 60 * 24 * 3;
    final LongdanBlobDownloadListener thumbnailListener = new LongdanBlobDownloadListener() {
        @Override
        public void onBlobDownloaded(byte[] hash,
                                     File blob) {
            Logger.verbose("Omlib-processor", "Downloaded thumbnail to " + blob);
        }

        @Override
        public void onBlobFailed(byte[] hash,
                                 LongdanException e) {
            // The failure is logged only when Logger.level is 3 or lower.
            if (Logger.level <= 3) {
                Logger.debug("Omlib-processor", "Blob download failed: " + hash);
            }
        }
    };

    @Override
    protected boolean isObjectAccepted(LongdanClient client,
                                       OMSQLiteHelper helper,
                                       OMObject obj,
                                       OMFeed f,
                                       OMAccount account,
                                       LongdanMessages.Envelope msg) {
        // Example: an object stamped two days ago is younger than the limit, so its thumbnail is
        // requested; one stamped four days ago is not. Either way the method returns true.
        if (System.currentTimeMillis() - obj.serverTimestamp < thumbnailMaxAgeMillis) {
            Logger.verbose("Omlib-processor", "Downloading thumbnail...");
            // The outcome is reported through thumbnailListener, not through a return value.
            client.Blob.getBlobForHash(obj.thumbnailHash, false, thumbnailListener, null);
        }
        return true;
    }
}
