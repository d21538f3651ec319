/*
 * Queues refresh jobs for a fixed set of three sticker packs. loadDefaultStickers builds item
 * references that share the StickerPack type and one creator alias and differ only in category. It
 * then hands each reference to its own StoreItemRefreshJobHandler on the durable job processor.
 */
package obverix.omlib.client;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlib.jobs.StoreItemRefreshJobHandler;

public class ClientStoreItemUtils {
	
	public static final String STICKER_HONEY_EGG_ID = "70a0a354ced6d098b50e326f";
	public static final String STICKER_Disper_EGG_ID = "9aa940210f023430382dcb89";
	public static final String STICKER_HERO_EGG_ID = "ed591342d99b8774d95b31da";
	public static final String STICKER_CREATOR = "18401bl1eg5681ofs2j1bombocngirvse6lc2ma1tg7vd2kmv8e3";
	
	private final LongdanClient longdanClient;
	
	public ClientStoreItemUtils(LongdanClient client){
		longdanClient = client;
	}
	
	/**
	 * Each pack gets a separate job, and nothing here waits for the jobs or reports their outcome.
	 */
	public void loadDefaultStickers(){
		List<LongdanMessages.ItemRef> stickers = createDefaultStickers();
		for(LongdanMessages.ItemRef pack : stickers){
			refreshStickerPack(pack);
		}
	}
	
	/**
	 * List order sets the order in which the refresh jobs are queued.
	 */
	private List<LongdanMessages.ItemRef> createDefaultStickers(){
		List<LongdanMessages.ItemRef> stickers = new ArrayList<LongdanMessages.ItemRef>();
		LongdanMessages.ItemRef honey = new LongdanMessages.ItemRef();
		honey.itemType = "StickerPack";
		honey.alias = ClientStoreItemUtils.STICKER_CREATOR;
		honey.category = ClientStoreItemUtils.STICKER_HERO_EGG_ID;
		
		LongdanMessages.ItemRef beets = new LongdanMessages.ItemRef();
		
		beets.itemType = "StickerPack";
		beets.alias = ClientStoreItemUtils.STICKER_CREATOR;
		beets.category = ClientStoreItemUtils.STICKER_HONEY_EGG_ID;
				
		LongdanMessages.ItemRef disper = new LongdanMessages.ItemRef();
		disper.itemType = "StickerPack";
		disper.alias = ClientStoreItemUtils.STICKER_CREATOR;
		disper.category = ClientStoreItemUtils.STICKER_Disper_EGG_ID;
		
		stickers.add(honey);
		stickers.add(beets);
		stickers.add(disper);
		
		return stickers;
	}
	
	private void refreshStickerPack(LongdanMessages.ItemRef pack){
		StoreItemRefreshJobHandler jh = new StoreItemRefreshJobHandler(pack);
		// Unlike the scheduling in ClientOobUtils.send, this call passes false as a second
		// argument to scheduleJob.
		longdanClient.getDurableJobProcessor().scheduleJob(jh, false);
	}
}
