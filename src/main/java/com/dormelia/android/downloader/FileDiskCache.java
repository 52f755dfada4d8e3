/*
 * DiskCache whose results are plain Files; subclasses only choose each key's file location.
 * saveCache(File) copies a given file into that location, and getCache returns it only when it
 * exists as a regular file, otherwise null.
 */
package com.dormelia.android.downloader;

import android.content.Context;

import com.dormelia.android.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileDiskCache extends DiskCache<File> {

	private Context mContext;

	public FileDiskCache(Context context) {
		this.mContext = context;
	}

	@Override
	public void saveCache(String key, File value) {
		// Any existing cache file is overwritten, since FileOutputStream truncates it.
		File cacheFile = getCacheFile(key);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(value));
			outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
			byte[] data = new byte[IO_BUFFER_SIZE];
			int length;
			while ((length = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, length);
			}
			outputStream.flush();
		} catch (IOException e) {
			// A failed copy removes the partial file so getCache cannot return it.
			cacheFile.delete();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	@Override
	public File getCache(String key) {
        LogUtil.v(key);
		File cacheFile = getCacheFile(key);
		// Null covers both a missing path and a directory at that path.
		if (!(cacheFile.exists() && cacheFile.isFile())) {
			cacheFile = null;
		}
		return cacheFile;
	}

	@Override
	public void clearCache(int maxCacheSize) {

	}

}
