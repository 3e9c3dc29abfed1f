package com.priderex.priderex.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.priderex.priderex.GCMIntentService;
import com.priderex.priderex.StickerHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Push messages: registration with the push service, the token, and the dialog that a push leaves
 * for the next start of the main screen.
 */
public class PriderexToolkit {
	private static final String PREFS = "push";
	private static final String TOKEN = "token";
	private static final String DIALOG = "dialog";
	private static final String DIALOG_TEXT = "dialog_text";
	private static final String DIALOG_BUTTONS = "dialog_buttons";
	private static final String DIALOG_BUTTON = "dialog_button";
	private static final String PUSH_TOKEN = StickerHandler.HOST + "/api/v1/pushtoken";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Registers with the push service unless a token is already held.
	 */
	public static void registerForPush(Activity activity) {
		if (prefs(activity).getString(TOKEN, null) == null)
			GCMRegistrar.register(activity, GCMIntentService.SENDER_ID);
	}

	public static void savePushToken(Context ctx, String token) {
		prefs(ctx).edit().putString(TOKEN, token).apply();
	}

	/**
	 * Sends the saved token to the sticker API host. Blocks: call it off the UI thread.
	 */
	public static void sendPushToken(Context ctx) {
		try {
			new URL(PUSH_TOKEN + "?token=" + URLEncoder.encode(prefs(ctx).getString(TOKEN, ""), "UTF-8")).openStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the dialog of a push message; the labels past the button count are ignored.
	 */
	public static void setPushDialog(Context ctx, String text, int buttons, String button1, String button2, String button3) {
		prefs(ctx).edit().putBoolean(DIALOG, true).putString(DIALOG_TEXT, text).putInt(DIALOG_BUTTONS, buttons)
				.putString(DIALOG_BUTTON + 1, button1).putString(DIALOG_BUTTON + 2, button2)
				.putString(DIALOG_BUTTON + 3, button3).apply();
	}

	public static boolean shouldShowPushDialog(Context ctx) {
		return prefs(ctx).getBoolean(DIALOG, false);
	}

	/**
	 * Shows the stored dialog once; each of its buttons closes it.
	 */
	public static void showPushDialog(Activity activity) {
		SharedPreferences prefs = prefs(activity);
		int buttons = prefs.getInt(DIALOG_BUTTONS, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(prefs.getString(DIALOG_TEXT, ""));
		if (buttons >= 1)
			builder.setPositiveButton(prefs.getString(DIALOG_BUTTON + 1, null), null);
		if (buttons >= 2)
			builder.setNeutralButton(prefs.getString(DIALOG_BUTTON + 2, null), null);
		if (buttons >= 3)
			builder.setNegativeButton(prefs.getString(DIALOG_BUTTON + 3, null), null);
		builder.show();
		prefs.edit().putBoolean(DIALOG, false).apply();
	}
}
