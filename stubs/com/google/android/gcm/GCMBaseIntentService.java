/*
 * Stand-in for the base service of Google's GCM client library, which no served package holds. The
 * app's push service, the class <package>.GCMIntentService, extends it. An intent for it carries a
 * message (ACTION_MESSAGE, the message's data as extras) or a registration (ACTION_REGISTRATION:
 * an id, an error or an unregistration), as GCMRegistrar or a test sends them.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_MESSAGE = "com.google.android.gcm.MESSAGE";
	public static final String ACTION_REGISTRATION = "com.google.android.gcm.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_SENDERS = "senders";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction()))
			onMessage(this, intent);
		else if (!ACTION_REGISTRATION.equals(intent.getAction()))
			return;
		else if (intent.hasExtra(EXTRA_ERROR))
			onError(this, intent.getStringExtra(EXTRA_ERROR));
		else if (intent.hasExtra(EXTRA_UNREGISTERED))
			onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
		else if (!Arrays.asList(getSenderIds(this)).containsAll(Arrays.asList(intent.getStringArrayExtra(EXTRA_SENDERS))))
			onError(this, "INVALID_SENDER");
		else
			onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract String[] getSenderIds(Context context);
}
