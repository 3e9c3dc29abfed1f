package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.google.android.gcm.GCMBaseIntentService;
import com.priderex.priderex.toolkit.PriderexToolkit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
	@BeforeClass
	public static void useStandIn() throws Exception {
		startStandIn();
	}

	/**
	 * Sets the app's push service as the intent's target and runs it through create and one start
	 * command; callers poll with waitFor before checking its effects.
	 */
	static void deliver(Intent intent) {
		intent.setClassName(app(), GCMIntentService.class.getName());
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * The tests expect buttons "2" to show the positive and neutral buttons, labelled from button1
	 * and button2, and "0" to show neither.
	 */
	static Intent message(String text, String buttons) {
		return new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", text).putExtra("buttons", buttons)
				.putExtra("button1", "Show me").putExtra("button2", "Later");
	}

	@Test
	public void pushShowsANotificationAndItsDialogOnTheNextStart() throws Exception {
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		deliver(message("New stickers!", "2"));
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New stickers!", shadowOf(notification).getContentTitle());
		assertEquals(ActivityCreatePost.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(tracked("push_noti_shown"));

		start();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New stickers!", shadowOf(dialog).getMessage());
		assertEquals("Show me", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		controller.pause().stop().destroy();
		start();
		// Restarting shows no new dialog, so the latest one is still the dialog from the first
		// start.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// A message with buttons "0" shows just its text.
		deliver(message("Just text", "0"));
		waitFor(() -> PriderexToolkit.shouldShowPushDialog(app()));
		start();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Just text", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void firstStartRegistersAndSendsTheTokenOnce() throws Exception {
		start();
		Intent registration = shadowOf(app()).getNextStartedService();
		// GCMBaseIntentService passes the registration id to onRegistered only when the app's
		// sender ids include every sender the intent lists.
		deliver(registration);
		waitFor(() -> server.pushTokens().contains(registration.getStringExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID)));
		controller.pause().stop().destroy();
		start();
		// The second start must start no service, so registration happens only once.
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
