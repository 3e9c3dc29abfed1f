/*
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * nothing is owned and no purchase completes by itself. Only a test's own call to completePurchase
 * makes a purchase complete.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingService {
	public static final String EXTRA_SKU = "sku";
	private static final Set<String> owned = new HashSet<String>();

	/**
	 * The skus the user owns.
	 */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<String>(owned);
	}

	/**
	 * The store's purchase screen for a sku, to be started for a result.
	 */
	public static Intent getBuyIntent(String packageName, String sku) {
		return new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra(EXTRA_SKU, sku);
	}

	/**
	 * For tests only: completes the purchase of a sku and returns the result data the store's
	 * purchase screen sends back.
	 */
	public static synchronized Intent completePurchase(String sku) {
		owned.add(sku);
		return new Intent().putExtra(EXTRA_SKU, sku);
	}
}
