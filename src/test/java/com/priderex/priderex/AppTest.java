package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.priderex.priderex.ui.ChatHead;
import com.priderex.stub.StickerServer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

	/** Starts the main screen and waits for the sticker list. */
	ActivityCreatePost launch(Intent intent) throws Exception {
		start(intent);
		waitFor(() -> adapter().getCount() > 4 && tile(4) != null);
		return controller.get();
	}

	ActivityCreatePost launch() throws Exception {
		return launch(launcher());
	}

	ActivityCreatePost.StickerAdapter adapter() {
		return ReflectionHelpers.getField(controller.get(), "adapter");
	}

	/** The grid's tile of the sticker with this id, or null. */
	View tile(int id) {
		ViewGroup grid = (ViewGroup) controller.get().findViewById(R.id.stickerList);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			if (v.getTag() instanceof Integer && adapter().getItem((Integer) v.getTag()).id == id)
				return ((ViewGroup) v).getChildAt(0);
		}
		return null;
	}

	void tap(int id) {
		tile(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	ChatHead head(int id) {
		return (ChatHead) tile(id).findViewById(R.id.chatHead);
	}

	int drawnCorner(ChatHead head) {
		Bitmap bitmap = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
		head.draw(new Canvas(bitmap));
		return bitmap.getPixel(head.getWidth() - 4, head.getHeight() - 4);
	}

	EditText input() {
		return (EditText) controller.get().findViewById(R.id.textInput);
	}

	void click(int viewId) {
		controller.get().findViewById(viewId).performClick();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void stopScreen() {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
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
