/*
 * Checks the request-sticker screen: four heads with placeholder images on a blue background, a
 * request button that opens the store listing only when some activity resolves it, and a Not now
 * button and a home item that close the screen.
 */
package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.priderex.priderex.ui.ChatHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestStickerTest extends AppTest {
	ActivityRequestSticker open() {
		// setup takes the activity from creation through to resumed, so its views and click
		// handlers are ready.
		return Robolectric.buildActivity(ActivityRequestSticker.class, new Intent(app(), ActivityRequestSticker.class)).setup().get();
	}

	@Test
	public void showsFourPlaceholderHeadsOnBlue() {
		ActivityRequestSticker activity = open();
		int[] heads = { R.id.chatHead1, R.id.chatHead2, R.id.chatHead3, R.id.chatHead4 };
		int[] placeholders = { R.mipmap.request_sticker_1, R.mipmap.request_sticker_2, R.mipmap.request_sticker_3, R.mipmap.request_sticker_4 };
		// Robolectric remembers the resource each drawable was made from, so each head is matched
		// with its placeholder by position.
		for (int i = 0; i < 4; i++)
			assertEquals(placeholders[i], shadowOf(((ChatHead) activity.findViewById(heads[i])).getDrawable()).getCreatedFromResId());
		assertEquals(app().getResources().getColor(R.color.default_blue),
				((ColorDrawable) activity.findViewById(R.id.requestStickerBackground).getBackground()).getColor());
	}

	@Test
	public void requestOpensTheStoreListingWhenSomethingHandlesIt() {
		ActivityRequestSticker activity = open();
		activity.findViewById(R.id.requestButtonContainerInside).performClick();
		// No activity resolves the market intent yet, so the click must start nothing and record
		// no tracking event.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(tracked("RequestTalkingSticker"));

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app().getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);
		activity.findViewById(R.id.requestButtonContainerInside).performClick();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(tracked("RequestTalkingSticker"));
	}

	@Test
	public void notNowAndHomeGoBack() {
		ActivityRequestSticker activity = open();
		activity.findViewById(R.id.requestButtonNotNow).performClick();
		assertTrue(activity.isFinishing());

		activity = open();
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
