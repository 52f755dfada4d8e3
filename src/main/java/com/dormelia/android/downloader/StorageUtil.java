/*
 * Picks a base directory for stored files: the external storage root when its state is mounted,
 * otherwise the app's private cache directory from the Context.
 */
package com.dormelia.android.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储器管理类
 */
public class StorageUtil {
	/**
	 * 返回存储器目录（无外部存储时返回缓存目录）
	 */
	public static File getStorageDir(Context context) {
		boolean haveSDCard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		File storageDir;
		if (haveSDCard) {
			storageDir = Environment.getExternalStorageDirectory();
		} else {
			storageDir = context.getCacheDir();
		}
		return storageDir;
	}
}
