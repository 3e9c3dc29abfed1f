package com.priderex.priderex.cache;

import java.io.File;

/**
 * Gives the path to play a video from: the cached file when VideoCache holds it, else the url.
 */
public class UrlCache {
	private static UrlCache instance = null;

	public static synchronized UrlCache getInstance() {
		if (instance == null)
			instance = new UrlCache();
		return instance;
	}

	public String createUrl(String url) {
		File cached = VideoCache.getFile(url);
		return cached.exists() ? cached.getAbsolutePath() : url;
	}
}
