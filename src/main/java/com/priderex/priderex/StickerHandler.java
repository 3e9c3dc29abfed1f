/*
 * Holds the sticker list fetched from the server and runs each network request as a ThreadPool
 * job, reporting outcomes through Notify codes rather than return values. The single instance,
 * made lazily by Singleton, fills a Vector and an id map from the popular endpoint. The three
 * create methods call the create endpoint with the sticker id and URL-encoded text, then either
 * report the video URL, cache the video, or save it to shared storage with a progress
 * notification. Construction also schedules a job that deletes day-old files in the app's files
 * directory.
 */
package com.priderex.priderex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.priderex.priderex.cache.UrlStringCache;
import com.priderex.priderex.cache.VideoCache;
import com.priderex.priderex.toolkit.GlobalContext;
import com.priderex.priderex.toolkit.Notify;
import com.priderex.priderex.toolkit.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StickerHandler {
	/**
	 * Counter behind getId; it starts at 0, so the first download notification id is 1.
	 */
	private static int id_pos=0;
	/**
	 * Minimum spacing between progress notification updates in downloadSticker.
	 */
	public static final int NOTIFY_TIME = 500; // ms
	Vector<Sticker> stickers = new Vector<Sticker>();
	/**
	 * Indexes the same Sticker objects as the vector by id; refreshPopular clears and refills both
	 * together.
	 */
	ConcurrentHashMap<Integer, Sticker> stickerMap = new ConcurrentHashMap<Integer, Sticker>();
	
	private static StickerHandler instance = null;
	
	// The system property priderex.api points the app at another host, such as a local stand-in.
	public static final String HOST = System.getProperty("priderex.api", "https://stickers.example");
	private static final String POPULAR = HOST + "/api/v1/popular";
	private static final String CREATE = HOST + "/rest/v1/create";
	private static final String API_KEY = "YOUR_API_KEY";
	
	private class CleanCache implements Runnable {

		@Override
		public void run() {
			File parent = GlobalContext.getContext().getFilesDir();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a file last changed more than one day before
			// the run is deleted.
			long dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
			for (File f : parent.listFiles()) {
				if (f.lastModified() < dayAgo)
					f.delete();
			}
		}
	}
	
	private StickerHandler() {
		ThreadPool.getInstance().addJob(new CleanCache(), 30);
	}
	
	/**
	 * The first call creates the instance, which also schedules the cache cleanup once.
	 */
	public static StickerHandler Singleton() {
		if (instance == null)
			instance = new StickerHandler();
		return instance;
	}
	
	public Vector<Sticker> getStickers() {
		// An empty list starts a background refresh and is returned at once; callers learn of the
		// new data through Notify code 0.
		if (stickers.size() == 0)
			refreshPopular();
		
		return stickers;
	}
	
	private void refreshPopular() {
		ThreadPool.getInstance().addJob(new Runnable() {
			
			@Override
			public void run() {
				try {
				String resp = UrlStringCache.getInstance().downloadUrl(POPULAR);
				// Both collections are cleared only after the download returns, so a failed
				// download leaves the old list in place.
				stickers.clear();
				stickerMap.clear();
				JSONArray cat = new JSONArray(resp);
				for (int j=0; j<cat.length(); j++) {
					// The response is an array of groups, each holding a stickers array; the
					// stickers of every group are flattened into one list in order.
					JSONArray stickersData = cat.getJSONObject(j).getJSONArray("stickers");
					for (int i=0; i<stickersData.length(); i++) {
						Sticker s = Sticker.parse(stickersData.getJSONObject(i));
						stickers.add(s);
						stickerMap.put(s.id, s);
					}
				}
				Notify.Singleton().notify(0,null);
				} catch (UnknownHostException e) {
					// A missing host gets its own code 7, apart from code 3, which is sent for
					// every other failure.
					Notify.Singleton().notify(7);
				} catch (Exception e) {
					e.printStackTrace();
					Notify.Singleton().notify(3);
				}
			}
		}, 10);
	}
	
	public Sticker getSticker(int sticker) {
		// Returns null for an id not seen in the last refresh.
		return stickerMap.get(sticker);
	}
	
	public void createSticker(final int notifyId, final int stickerId, final String text) {
		ThreadPool.getInstance().addJob(new Runnable() {
			
			@Override
			public void run() {
				try {
					String url = CREATE + "?apikey=" + API_KEY + "&format=json" + "&stickerid=" + stickerId + "&text=" + URLEncoder.encode(text, "UTF-8");
					String resp = UrlStringCache.getInstance().downloadUrl(url);
					JSONObject jo = new JSONObject(resp);
					// On a non-success result this url's entry is cleared from UrlStringCache,
					// code 3 is sent and the job stops.
					if (!jo.getString("result").equals("success")) {
						Notify.Singleton().notify(3);
						UrlStringCache.getInstance().clear(url);
						Log.e("DEBUG", "response was not success: " + resp);
						return ;
					}
					String videoUrl = jo.getString("videoUrl");
					File out = VideoCache.getFile(videoUrl);
					// A video already in VideoCache is reported with its file URI at once;
					// otherwise it is streamed into the cache file and then reported under the
					// caller's notifyId.
					if (out.exists())
						Notify.Singleton().notify(notifyId, Uri.fromFile(out));
					else {
						InputStream is = new URL(videoUrl).openStream();
						FileOutputStream fos = VideoCache.openOutput(videoUrl);
						try {
							IOUtils.copy(is, fos);
						} catch (IOException e) {
							// A partly written file would pass the exists() check above next time.
							out.delete();
							throw e;
						} finally {
							// Both streams are closed whether the copy succeeds or fails; the
							// rethrown exception reaches the outer catch, which sends code 3.
							is.close();
							fos.close();
						}
						Notify.Singleton().notify(notifyId, Uri.fromFile(out));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Notify.Singleton().notify(3);
				}
				
			}
		}, 10);		
	}
	
	public void downloadSticker(final int stickerId, final String text) {
		// Each call takes a new id, so parallel downloads get separate notifications.
		final int id = getId();
		final NotificationManager nManager = (NotificationManager) GlobalContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE); 
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(GlobalContext.getContext());
		final Resources res = GlobalContext.getContext().getResources(); 

				
		builder.setContentTitle(res.getString(R.string.download_title))
		        .setContentText(res.getString(R.string.download_progress))
		        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
		        .setSmallIcon(R.mipmap.notification_icon);
		
		ThreadPool.getInstance().addJob(new Runnable() {
			
			@Override
			public void run() {
				try {
					String url = CREATE + "?apikey=" + API_KEY + "&format=json" + "&stickerid=" + stickerId + "&text=" + URLEncoder.encode(text, "UTF-8");
					String resp = UrlStringCache.getInstance().downloadUrl(url);
					JSONObject jo = new JSONObject(resp);
					if (!jo.getString("result").equals("success")) {
						Notify.Singleton().notify(3);
						UrlStringCache.getInstance().clear(url);
						Log.e("DEBUG", "response was not success: " + resp);
						return ;
					}
					
					String videoUrl = jo.getString("videoUrl");
					// Videos go into a folder named after the app in external storage, created if
					// missing.
					File parent = new File(Environment.getExternalStorageDirectory(), res.getString(R.string.app_name));
					parent.mkdirs();
					// The base name is the current Unix time in seconds, made unique by
					// findUntakenName.
					String name = findUntakenName(parent, "" + System.currentTimeMillis() / 1000, ".mp4");
					
					URLConnection conn = new URL(videoUrl).openConnection();
					// This is -1 when the server sends no length, and the bar is then indeterminate.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					final File videoFile = new File(parent, name);
					FileOutputStream fos = new FileOutputStream(videoFile);
					byte[] buffer = new byte[2048];
					int n, total = 0;
					long nextTime = System.currentTimeMillis() + NOTIFY_TIME;
					builder.setProgress(length, total, length < 0);
					nManager.notify(id, builder.build());
					while ((n = is.read(buffer)) > 0) {
						fos.write(buffer, 0, n);
						total += n;
						// nextTime advances by NOTIFY_TIME from its last value, not from now, so
						// after a slow read it can lag the clock: with nextTime at 500 and a read
						// ending at 1300, an update fires and nextTime becomes 1000, so the next
						// read updates again.
						if (nextTime < System.currentTimeMillis()) {
							builder.setProgress(length, total, length < 0);
							nManager.notify(id, builder.build());
							nextTime += NOTIFY_TIME;
						}
					}
					is.close();
					fos.close();
					
					Intent videoIntent = new Intent(Intent.ACTION_VIEW);
					videoIntent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
					PendingIntent pendingIntent = 
					         PendingIntent.getActivity(GlobalContext.getContext(), 0, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// setProgress(0, 0, false) removes the bar, and tapping the finished
					// notification opens the file in an app that plays video/mp4.
					builder.setContentText(res.getText(R.string.download_done)).setAutoCancel(true)
					        .setProgress(0,0,false).setContentIntent(pendingIntent);
					nManager.notify(id, builder.build());
					// Asks the media scanner to index the new file through the broadcast in
					// galleryAddVideo.
					galleryAddVideo(videoFile);
					Notify.Singleton().notify(6, Uri.fromFile(videoFile));
				} catch (Exception e) {
					e.printStackTrace();
					Notify.Singleton().notify(3);
				}					
			}
		}, 10);
		
	}
	
	private void galleryAddVideo(File video) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(video);
	    mediaScanIntent.setData(contentUri);
	    GlobalContext.getContext().sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Returns name plus ext if that file is free, else the first free numbered form; with 123.mp4
	 * and 123(1).mp4 taken it returns 123(2).mp4.
	 */
	private String findUntakenName(File parent, String name, String ext) {
		if (!new File(parent, name + ext).exists())
			return name + ext;
		
		int num = 1; 
		while (new File(parent, name + "(" + num + ")" + ext).exists())
			num++;
		
		return name + "(" + num + ")" + ext;
	}
	
	public void createStickerUrl(final int stickerId, final String text) {
		ThreadPool.getInstance().addJob(new Runnable() {
			
			@Override
			public void run() {
				try {
					String url = CREATE + "?apikey=" + API_KEY + "&format=json" + "&stickerid=" + stickerId + "&text=" + URLEncoder.encode(text, "UTF-8");
					String resp = UrlStringCache.getInstance().downloadUrl(url);

					JSONObject jo = new JSONObject(resp);
					if (!jo.getString("result").equals("success")) {
						Notify.Singleton().notify(3);
						UrlStringCache.getInstance().clear(url);
						Log.e("DEBUG", "response was not success: " + resp);
						return ;
					}
					String videoUrl = jo.getString("videoUrl");
					// Only reports the video URL with code 5; nothing is downloaded.
					Notify.Singleton().notify(5, videoUrl);
				} catch (Exception e) {
					e.printStackTrace();
					Notify.Singleton().notify(3);
				}
				
			}
		}, 10);
		
	}
	
	private static int getId() {
		// Pre-increment, so ids run 1, 2, 3 within the process.
		return ++id_pos;
	}

}
