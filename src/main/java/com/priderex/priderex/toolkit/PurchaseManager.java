package com.priderex.priderex.toolkit;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.priderex.priderex.Sticker;

import java.util.HashSet;
import java.util.Set;

/**
 * Buys the locked stickers through the store's in-app billing service and knows which are owned.
 * Each sticker is sold under the sku "sticker_" and its id.
 */
public class PurchaseManager {
	public static final int REQUEST_CODE = 10001;
	private static final String SKU_PREFIX = "sticker_";
	private static PurchaseManager instance = null;
	private Set<String> owned = new HashSet<String>();

	public static synchronized PurchaseManager getInstance() {
		if (instance == null)
			instance = new PurchaseManager();
		return instance;
	}

	public static String getSku(Sticker sticker) {
		return SKU_PREFIX + sticker.id;
	}

	public static int skuToId(String sku) {
		return Integer.parseInt(sku.substring(SKU_PREFIX.length()));
	}

	/**
	 * Learns from the billing service what the user owns.
	 */
	public void initIab(Activity activity) {
		owned.addAll(BillingService.getPurchases());
	}

	public void destroy() {
		owned.clear();
	}

	public boolean isPurchased(String sku) {
		return owned.contains(sku);
	}

	public void purchase(Activity activity, String sku) {
		activity.startActivityForResult(BillingService.getBuyIntent(activity.getPackageName(), sku), REQUEST_CODE);
	}

	/**
	 * Takes the result of the purchase screen: a sku that the billing service confirms as owned is
	 * recorded and sent as Notify 4. False for the results of other requests.
	 */
	public boolean handleActivityResult(int request, int result, Intent data) {
		if (request != REQUEST_CODE)
			return false;
		String sku = data == null ? null : data.getStringExtra(BillingService.EXTRA_SKU);
		if (result == Activity.RESULT_OK && BillingService.getPurchases().contains(sku)) {
			owned.add(sku);
			Notify.Singleton().notify(4, sku);
		}
		return true;
	}
}
