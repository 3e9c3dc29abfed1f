package com.priderex.priderex.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Downloads text by url and keeps each answer until it is cleared. A failed download throws and
 * keeps nothing.
 */
public class UrlStringCache {
	private static UrlStringCache instance = null;
	private ConcurrentHashMap<String, String> answers = new ConcurrentHashMap<String, String>();

	public static synchronized UrlStringCache getInstance() {
		if (instance == null)
			instance = new UrlStringCache();
		return instance;
	}

	public String downloadUrl(String url) throws IOException {
		String answer = answers.get(url);
		if (answer == null) {
			InputStream is = new URL(url).openStream();
			try {
				answer = IOUtils.toString(is, "UTF-8");
			} finally {
				is.close();
			}
			answers.put(url, answer);
		}
		return answer;
	}

	public void clear(String url) {
		answers.remove(url);
	}
}
