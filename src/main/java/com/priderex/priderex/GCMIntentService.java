/*
 * Receives push messages through the GCM library. Each message's text and up to three button
 * labels go to PriderexToolkit for a dialog, then a notification is posted and the event is
 * tracked. Registration stores the device token and then sends it on, while errors and
 * unregistration are ignored. The library calls getSenderIds to learn which sender to register
 * with.
 */
package com.priderex.priderex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;
import com.priderex.priderex.toolkit.Analytics;
import com.priderex.priderex.toolkit.PriderexToolkit;

public class GCMIntentService extends GCMBaseIntentService {
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int NOTIFICATION_ID = 99;

	@Override
	protected void onError(Context ctx, String errorId) { }

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		String text = intent.getStringExtra("message");
		// The buttons extra must be a number string or parseInt throws; labels past that count
		// stay null, so a count of 2 reads button1 and button2 only.
		int buttons = Integer.parseInt(intent.getStringExtra("buttons"));
		String button1 = null, button2 = null, button3 = null;
		if (buttons >= 1) button1 = intent.getStringExtra("button1");
		if (buttons >= 2) button2 = intent.getStringExtra("button2");
		if (buttons >= 3) button3 = intent.getStringExtra("button3");
		PriderexToolkit.setPushDialog(ctx, text, buttons, button1, button2, button3);
		showPush(ctx, text);
		Analytics.track("push_noti_shown");
	}
	
	private void showPush(Context ctx, String text) {
		Resources res = ctx.getResources();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
			.setSmallIcon(R.mipmap.notification_icon)
			.setContentTitle(text)
		    .setAutoCancel(true)
		    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		
		
		// Tapping the notification opens ActivityCreatePost with its declared parent activities
		// placed beneath it, so back leads to them rather than out of the app.
		Intent resultIntent = new Intent(ctx, ActivityCreatePost.class);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ActivityCreatePost.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		// The fixed NOTIFICATION_ID means each new push replaces the one still shown instead of
		// adding another.
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


	@Override
	protected void onRegistered(Context ctx, String token) {
		// sendPushToken gets only the context, so the token is saved first.
		PriderexToolkit.savePushToken(ctx, token);
		PriderexToolkit.sendPushToken(ctx);
	}

	@Override
	protected void onUnregistered(Context ctx, String registrationId) { }
	
	@Override
	protected String[] getSenderIds (Context context) {
		return new String[] {SENDER_ID};
	}

}
