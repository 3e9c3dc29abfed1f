package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.priderex.priderex.toolkit.PurchaseManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * In a JVM of its own, since what it buys stays bought.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest extends AppTest {
	@BeforeClass
	public static void useStandIn() throws Exception {
		startStandIn();
	}

	@Test
	public void lockedStickerIsSoldBeforeItIsSelected() throws Exception {
		launch();
		tap(1);
		tap(3);
		// Robolectric records the activity started for a result; its intent must carry the locked
		// sticker's sku.
		IntentForResult buy = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("sticker_3", buy.intent.getStringExtra(BillingService.EXTRA_SKU));
		assertTrue(head(1).isSelected());

		// A result that the billing service does not confirm buys nothing.
		shadowOf(controller.get()).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra(BillingService.EXTRA_SKU, "sticker_3"));
		assertFalse(PurchaseManager.getInstance().isPurchased("sticker_3"));
		assertTrue(head(1).isSelected());

		// This result has the same sku extra as the one above; the only difference is that
		// completePurchase first adds the sku to BillingService's owned set.
		shadowOf(controller.get()).receiveResult(buy.intent, Activity.RESULT_OK, BillingService.completePurchase("sticker_3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(head(3).isSelected());
		assertEquals("Fear my fire!", input().getText().toString());
		assertNotEquals(Color.rgb(33, 33, 33), drawnCorner(head(3)));
	}
}
