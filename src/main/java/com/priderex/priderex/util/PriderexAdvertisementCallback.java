package com.priderex.priderex.util;

/**
 * Gets the ad that PriderexAdvertisement fetched, or null when the fetch failed.
 */
public interface PriderexAdvertisementCallback {
	void downloadComplete(PriderexAdvertisement obj);
}
