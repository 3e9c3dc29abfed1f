/*
 * Drives the main screen end to end: browsing the sticker list, selecting, typing, previewing,
 * saving, sending, the ad and request tiles, and what is kept across a restart. Each test launches
 * and waits for the list, taps tiles by sticker id, then checks views, toasts, started intents and
 * Analytics log lines. Expected video urls are built from the priderex.api property, so they hold
 * for whichever server answers. Native graphics mode draws real pixels, which the lock-corner and
 * first-frame checks compare.
 */
package com.priderex.priderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.FacebookSdk;
import com.priderex.priderex.cache.VideoCache;
import com.priderex.priderex.util.PriderexAdvertisement;
import com.priderex.priderex.util.PriderexAdvertisementCallback;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The main screen's jobs, from the manifest's launcher activity against the sticker API stand-in,
 * or against the one that -Dpriderex.api names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePostTest extends AppTest {
	/**
	 * Runs once for the class; startStandIn sets priderex.api to the local server's url, which
	 * later tests read back.
	 */
	@BeforeClass
	public static void useStandIn() throws Exception {
		if (System.getProperty("priderex.api") == null)
			startStandIn();
	}

	@Test
	public void browseShowsRequestTileThenStickersWithLockOnLockedOnes() throws Exception {
		launch();
		// Id -2 marks the request tile, which leads the list.
		assertEquals(-2, adapter().getItem(0).id);
		int count = adapter().getCount();
		// The last four items are stickers 1 to 4 in order: with a count of 10, i = 1 checks item
		// 6 and i = 4 item 9, the last.
		for (int i = 1; i <= 4; i++)
			assertEquals(i, adapter().getItem(count - 5 + i).id);
		waitFor(() -> head(1).getDrawable() != null);
		// Sticker 3 is expected locked, so its overlay paints the sampled corner rgb(33, 33, 33);
		// sticker 1's corner must differ.
		assertEquals(Color.rgb(33, 33, 33), drawnCorner(head(3)));
		assertNotEquals(Color.rgb(33, 33, 33), drawnCorner(head(1)));
		assertTrue(FacebookSdk.isInitialized());
	}

	@Test
	public void selectShowsFirstFrameAndCannedText() throws Exception {
		launch();
		tap(2);
		assertEquals("Meow, what's up?", input().getText().toString());
		assertTrue(head(2).isSelected());
		assertFalse(head(1).isSelected());
		ImageView stickerHead = (ImageView) controller.get().findViewById(R.id.stickerHead);
		// The expected frame is decoded straight from its url so sameAs compares pixels with what
		// the head view shows.
		Bitmap firstFrame = BitmapFactory.decodeStream(new URL(StickerHandler.Singleton().getSticker(2).firstFrame).openStream());
		waitFor(() -> stickerHead.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) stickerHead.getDrawable()).getBitmap().sameAs(firstFrame));
	}

	@Test
	public void typeCountsDownFrom140AndDeleteClears() throws Exception {
		launch();
		TextView counter = (TextView) controller.get().findViewById(R.id.charCounterTextView);
		input().setText("hello");
		// The counter shows 140 minus the length: 140 - 5 = 135 here, and 140 - 150 = -10 for the
		// 150 a's below.
		assertEquals("135", counter.getText().toString());
		input().setText(new String(new char[150]).replace('\0', 'a'));
		assertEquals("-10", counter.getText().toString());
		click(R.id.deleteText);
		assertEquals("", input().getText().toString());
		assertEquals(View.GONE, counter.getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.deleteText).getVisibility());
	}

	@Test
	public void previewPlaysTheVideoOfTheText() throws Exception {
		launch();
		// Whitespace alone counts as no text.
		input().setText("  ");
		click(R.id.previewButton);
		assertEquals(app().getString(R.string.no_text), toast());

		tap(1);
		input().setText("hi there");
		click(R.id.previewButton);
		ShadowVideoView video = shadowOf((VideoView) controller.get().findViewById(R.id.stickerVideo));
		waitFor(() -> video.getVideoPath() != null);
		// The path is the api root, /video/, the sticker id and the text form-encoded, so the
		// space becomes a plus.
		assertEquals(System.getProperty("priderex.api") + "/video/1.mp4?text=hi+there", video.getVideoPath());
		// tracked finds the event in the log under the Analytics tag.
		assertTrue(tracked("Preview: 1"));
	}

	@Test
	public void saveStoresTheVideoAndOffersToShareIt() throws Exception {
		launch();
		input().setText("");
		click(R.id.downloadButton);
		assertEquals(app().getString(R.string.no_text), toast());

		tap(4);
		input().setText("save me");
		click(R.id.downloadButton);
		waitFor(() -> app().getString(R.string.download_done).equals(toast()));
		// Exactly one file is saved, in a Priderex folder on external storage; the server's video
		// body is text naming the sticker's file and the typed words.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Priderex").listFiles();
		assertEquals(1, saved.length);
		assertTrue(FileUtils.readFileToString(saved[0], "UTF-8").startsWith("sticker 4.mp4 says: save me"));
		// The saved file is also offered through a chooser wrapping its uri, handed to the media
		// scanner, and announced by one notification.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.fromFile(saved[0]), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(
				i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved[0]).equals(i.getData())));
		assertEquals(1, shadowOf(app().getSystemService(android.app.NotificationManager.class)).size());
		assertTrue(tracked("Download: 4"));
	}

	@Test
	public void sendBuildsTheVideoAndSharesItToMessenger() throws Exception {
		launch();
		tap(1);
		input().setText("send me");
		click(R.id.postButton);
		// The loading layer shows as soon as send is clicked.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loadingLayout).getVisibility());
		// Without Messenger installed, MessengerUtils opens its store listing.
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.facebook.orca", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		// The built video is cached under its full url, text included, so UrlCache will play it
		// from the file.
		assertTrue(VideoCache.getFile(System.getProperty("priderex.api") + "/video/1.mp4?text=send+me").exists());
		assertEquals(View.GONE, controller.get().findViewById(R.id.loadingLayout).getVisibility());
		assertTrue(tracked("Send: 1"));
	}

	@Test
	public void sendFromMessengerFinishesTheShareIntoTheThread() throws Exception {
		// Rebuilds what Messenger sends for a reply: the reply flag and thread token inside the
		// applink extras, a thread category, and this package.
		Bundle extras = new Bundle();
		extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
		extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
		Bundle applink = new Bundle();
		applink.putBundle("extras", extras);
		Intent fromMessenger = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
				.setPackage(app().getPackageName()).putExtra("al_applink_data", applink);
		Activity activity = launch(fromMessenger);
		tap(2);
		input().setText("reply");
		click(R.id.postButton);
		// In reply mode sending finishes the screen with the cached video's file uri as its
		// result.
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(VideoCache.getFile(System.getProperty("priderex.api") + "/video/2.mp4?text=reply")),
				shadowOf(activity).getResultIntent().getData());
	}

	@Test
	public void failedCreateShowsErrorAndHidesLoading() throws Exception {
		// A saved selection that the API no longer knows
		app().getSharedPreferences("ActivityCreatePost", 0).edit().putInt("voice", 99).putString("text", "gone").commit();
		launch();
		click(R.id.postButton);
		// Sticker 99 is unknown, so creating fails, the error toast shows and loading is hidden
		// again.
		waitFor(() -> "Error occurred".equals(toast()));
		assertEquals(View.GONE, controller.get().findViewById(R.id.loadingLayout).getVisibility());
	}

	@Test
	public void adTileOpensItsLink() throws Exception {
		final PriderexAdvertisement[] ad = new PriderexAdvertisement[1];
		PriderexAdvertisement.GetAdToDisplay(new PriderexAdvertisementCallback() {
			public void downloadComplete(PriderexAdvertisement obj) {
				ad[0] = obj;
			}
		});
		// Waits for one fetch so an ad is already known, not null, when the screen is built.
		waitFor(() -> ad[0] != null);
		launch();
		// Id -3 marks the ad tile, right after the request tile.
		assertEquals(-3, adapter().getItem(1).id);
		tap(-3);
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(ad[0].actionLink, open.getDataString());
	}

	@Test
	public void requestTileOpensTheRequestScreen() throws Exception {
		launch();
		tap(-2);
		assertEquals(ActivityRequestSticker.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectionAndOwnTextOutlastPauseAndRestart() throws Exception {
		launch();
		tap(2);
		input().setText("my own words");
		// A full destroy and relaunch; the typed text and selection must come back.
		controller.pause().stop().destroy();
		launch();
		assertEquals("my own words", input().getText().toString());
		assertTrue(head(2).isSelected());

		// Canned text is not kept, and the next sticker's canned text replaces it.
		click(R.id.deleteText);
		tap(4);
		controller.pause().resume();
		assertEquals("Boo!", input().getText().toString());
		tap(1);
		assertEquals("Beep boop, hello!", input().getText().toString());
	}
}
