package com.priderex.priderex.cache;

import com.priderex.priderex.toolkit.GlobalContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Videos kept by url in the app's files dir, which StickerHandler cleans of files older than a day.
 */
public class VideoCache {
	public static File getFile(String url) {
		// A name-based UUID of the url: the same url always gives the same file.
		return new File(GlobalContext.getContext().getFilesDir(), UUID.nameUUIDFromBytes(url.getBytes()) + ".mp4");
	}

	public static FileOutputStream openOutput(String url) throws FileNotFoundException {
		return new FileOutputStream(getFile(url));
	}
}
