package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.priderex.stub.StickerServer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the sticker API stand-in, and starting the main screen as the launcher does.
 * Each test class runs in a JVM of its own, so the app's singletons start fresh in each.
 */
public abstract class AppTest {
	static StickerServer server;
	ActivityController<ActivityCreatePost> controller;

	/** Starts the sticker API stand-in on 127.0.0.1 and points the app at it. */
	static void startStandIn() throws IOException {
		server = new StickerServer(0, "stubs/popular.json");
		System.setProperty("priderex.api", server.url());
	}

	@AfterClass
	public static void stopStandIn() {
		if (server != null)
			server.stop();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static boolean tracked(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			if (item.msg.equals(event))
				return true;
		return false;
	}

	/** Starts the main screen with an intent that the manifest resolves to it. */
	ActivityCreatePost start(Intent intent) {
		assertEquals(ActivityCreatePost.class.getName(), intent.resolveActivity(app().getPackageManager()).getClassName());
		controller = Robolectric.buildActivity(ActivityCreatePost.class, intent).setup();
		return controller.get();
	}

	static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	ActivityCreatePost start() {
		return start(launcher());
	}
}
