package com.priderex.priderex.toolkit;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public class GlobalContext {
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}
}
