/*
 * Defines a LoadTask that saves a downloaded APK into a shared disk cache and reports range resume
 * and progress support as always on. getKey hashes the request URL with CryptoUtil.SHA1, and
 * getCacheFile appends ".apk" to that key, so the URL decides the file name. runTask puts every
 * task it receives on one static pool of two threads. The converter does not read the stream; the
 * result is whatever finished cache file exists for the key. Name, icon, package name and tid are
 * carried for DownloadNotification.
 */
package com.dormelia.android.downloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.dormelia.android.util.CryptoUtil;
import com.dormelia.android.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApkLoadTask extends LoadTask<File> {

	public ApkLoadTask(Context context, String downloadUrl, String name,
			Bitmap icon) {
		super(downloadUrl);
		mContext = context;
		mName = name;
		mIcon = icon;
	}

	private Context mContext;
	private String mName;
	private Bitmap mIcon;

	private String package_name;
	private String tid;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	@Override
	public String getKey() {
		LogUtil.v("getKey2",getRequestUrl());
		return CryptoUtil.SHA1(getRequestUrl());
	}

	@Override
	public boolean isSupportRanges() {
		return true;
	}

	@Override
	public boolean isSupportProgress() {
		return true;
	}

	@Override
	protected Converter<File> getConverter() {
		return new FileConverter();
	}

	private class FileConverter extends Converter<File> {

		@Override
		public File parse(InputStream inputStream) {
			// Returns null when FileDiskCache finds no regular file under this key.
			return getDiskCache().getCache(getKey());
		}

	}

	/**
	 * Static, so all ApkLoadTask instances share it and at most two submitted tasks run at once;
	 * the rest wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new WorkThreadFactory());

	@Override
	protected void runTask(final LoadTask<?> loadTask) {
		executor.submit(loadTask);
	}

	@Override
	protected Downloader getDownloader() {
		return new URLConnectionDownloader();
	}

	private static FileDiskCache mFileDiskCache;

	@Override
	protected synchronized DiskCache<File> getDiskCache() {
		if (null == mFileDiskCache) {
			// Built once and then reused; the anonymous cache reads mContext from the task that
			// first created it, so later tasks use that task's storage directory.
			mFileDiskCache = new FileDiskCache(mContext) {

				@Override
				protected File getCacheFile(String key) {
					// Example: key "k" gives <storage dir>/apkcache/k.apk, and DiskCache derives
					// k.apk.tmp and k.apk.info next to it.
					String fileName = key + ".apk";
					File file = new File(StorageUtil.getStorageDir(mContext),
							"/apkcache/");
					if (!file.exists()) {
						file.mkdirs();
					}
					return new File(file, fileName);
				}

			};
		}
		return mFileDiskCache;
	}

	public Context getContext() {
		return mContext;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

}
