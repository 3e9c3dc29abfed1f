package com.priderex.priderex.util;

import com.priderex.priderex.StickerHandler;
import com.priderex.priderex.cache.UrlStringCache;
import com.priderex.priderex.toolkit.ThreadPool;

import org.json.JSONObject;

/**
 * The ad shown as a tile in the sticker list, fetched from the sticker API host.
 */
public class PriderexAdvertisement {
	private static final String AD = StickerHandler.HOST + "/api/v1/ad";
	private static volatile PriderexAdvertisement known = null;

	public String title;
	public String thumbnail;
	public String actionLink;

	/**
	 * Returns the ad known so far (null before the first fetch) and fetches it in the background;
	 * the callback gets the fetched ad, or null when the fetch fails.
	 */
	public static PriderexAdvertisement GetAdToDisplay(final PriderexAdvertisementCallback callback) {
		ThreadPool.getInstance().addJob(new Runnable() {
			@Override
			public void run() {
				PriderexAdvertisement ad = new PriderexAdvertisement();
				try {
					JSONObject json = new JSONObject(UrlStringCache.getInstance().downloadUrl(AD));
					ad.title = json.getString("title");
					ad.thumbnail = json.getString("thumbnail");
					ad.actionLink = json.getString("actionLink");
					known = ad;
				} catch (Exception e) {
					e.printStackTrace();
					ad = null;
				}
				callback.downloadComplete(ad);
			}
		}, 20);
		return known;
	}
}
