/*
 * Fetches one store item's info from the server and, for sticker packs only, mirrors it into the
 * local OMSticker table. perform sends a GetItemInfoRequest for the item. requestComplete makes
 * permanent blob sources for the pack's main thumbnail, icon, banner and every sticker image, then
 * inserts a new OMSticker or updates the existing one if its thumbnail hash or JSON changed.
 * applyStickerFields sets the stored JSON and the chattable and placeable flags. Items of any
 * other type are fetched, but nothing is stored.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import java.util.Arrays;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMSticker;
import obverix.serialization.Json;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.imaging.Logger;

public class StoreItemRefreshJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE    = "STORE_ITEM";

    /**
     * Set by the one-argument constructor. getSlice, perform and requestComplete all dereference
     * it, so it must be non-null before they run.
     */
    @JsonField(name = "item")
    private LongdanMessages.ItemRef item;

    public StoreItemRefreshJobHandler() {}

    public StoreItemRefreshJobHandler(LongdanMessages.ItemRef item) {
        this.item = item;
    }

    @Override
    public long getSlice() {
        // Jobs for items of the same itemType share one slice value, taken from the type string's
        // hash.
        return item.itemType.hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper helper, PostCommit commit) {

    }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        LongdanMessages.GetItemInfoRequest req = new LongdanMessages.GetItemInfoRequest();
        req.itemId = item;
        return client.msgClient().callSynchronous(req, LongdanMessages.GetItemInfoResponse.class);
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper helper, PostCommit commit) {
        LongdanMessages.GetItemInfoResponse storeResponse = (LongdanMessages.GetItemInfoResponse) result;

        // only sticker packs are refreshed
        if ("StickerPack".equals(item.itemType)) {
            // The row key is the ItemRef's JSON bytes, so equal serialized ItemRefs map to the
            // same sticker row.
            byte[] packId = Json.toBytes(item);
            OMSticker existingPack = helper.getObjectByKey(OMSticker.class, packId);
            LongdanMessages.StickerMessage stickerMessage = storeResponse.itemInfo.content;
            // This serialized form is stored as the row's json and compared below to detect
            // changes.
            String stickerJson = Json.toJson(stickerMessage);


            byte[] imageBlobHash;

            try {
                LongdanMessages.ApplicationDetails appDetails = stickerMessage.settings.details;
                // The first image's thumbnail becomes the pack thumbnail. An empty images list, or
                // a missing settings or details object, throws here and is caught below.
                LongdanMessages.ImageInfo mainImage = appDetails.images.get(0);
                // The hash returned here is the one later stored as the row's thumbnailHash.
                imageBlobHash = client.Blob.ensurePermanentBlobSource(
                        helper,
                        commit,
                        mainImage.thumbnailUrl,
                        mainImage.thumbnailHash,
                        "image/png",
                        null);

                if (appDetails.iconLink != null) {
                    client.Blob.ensurePermanentBlobSource(
                            helper,
                            commit,
                            appDetails.iconLink,
                            appDetails.iconHash,
                            "image/png",
                            null);
                }

                if (appDetails.bannerLink != null) {
                    client.Blob.ensurePermanentBlobSource(
                            helper,
                            commit,
                            appDetails.bannerLink,
                            appDetails.bannerHash,
                            "image/png",
                            null);
                }

                // stickers
                for (LongdanMessages.ImageInfo image : appDetails.images) {
                    // Each sticker's thumbnail and full image are made permanent only when its URL
                    // is present. The first image's thumbnail is passed a second time on this
                    // path.
                    if (image.thumbnailUrl != null) {
                        client.Blob.ensurePermanentBlobSource(
                                helper,
                                commit,
                                image.thumbnailUrl,
                                image.thumbnailHash,
                                "image/png",
                                null);
                    }

                    if (image.fullUrl != null) {
                        client.Blob.ensurePermanentBlobSource(
                                helper,
                                commit,
                                image.fullUrl,
                                image.fullHash,
                                "image/png",
                                null);
                    }
                }


            } catch (Exception e) {
                // a broken sticker pack is logged and skipped
                Logger.warn("Omlib-job", "Failed to get sticker in pack", e);
                // Any failure returns before the sticker row is inserted or updated, so a failing
                // pack keeps its previous row or stays absent.
                return;
            }

            // A new row gets its key and thumbnail before the shared fields are applied, and only
            // then is it inserted.
            if (existingPack == null) {
                // new
                existingPack = new OMSticker();
                existingPack.itemId = packId;
                existingPack.thumbnailHash = imageBlobHash;
                applyStickerFields(stickerMessage, existingPack, stickerJson);
                helper.insertObject(existingPack);
            } else {
                // An existing row is rewritten only when its thumbnail hash bytes or its JSON
                // differ. Arrays.equals compares the hashes by content, not by reference.
                if (!Arrays.equals(imageBlobHash, existingPack.thumbnailHash) || !existingPack.json.equals(stickerJson)) {
                    // update
                    existingPack.thumbnailHash = imageBlobHash;
                    applyStickerFields(stickerMessage, existingPack, stickerJson);
                    helper.updateObject(existingPack);
                }
            }
        }
    }

    /**
     * Only sets fields on the given row. The caller decides whether to insert or update it.
     */
    private void applyStickerFields(LongdanMessages.StickerMessage stickerMessage, OMSticker existingPack, String stickerJson) {
        existingPack.json = stickerJson;
        List<String> flags = stickerMessage.settings.details.tags;
        // Only the two known tags set flags, and other tags are ignored. When a tag list is given,
        // both flags start false, so an empty tag list leaves neither set.
        if (flags != null) {
            existingPack.chattable = false;
            existingPack.placeable = false;
            for (String flag : flags) {
                if ("chattable".equals(flag)) {
                    existingPack.chattable = true;
                } else if ("placeable".equals(flag)) {
                    existingPack.placeable = true;
                }
            }
        } else {
            // no flags given: both are allowed
            existingPack.chattable = true;
            // A pack with no tag list is treated as both chattable and placeable.
            existingPack.placeable = true;
        }
    }
}
