/*
 * DownloadNotification calls this with the task's file, tid and package name once the download
 * completes.
 */
package com.dormelia.android.downloader;

import java.io.File;

public interface DownloadCompleteListener {
	public void onComplete(File apkFile, String appID, String packageName);
}
