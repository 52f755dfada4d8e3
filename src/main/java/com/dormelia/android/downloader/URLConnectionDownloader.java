package com.dormelia.android.downloader;

import com.dormelia.android.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads over HttpURLConnection. download(url, range) asks for the bytes from range on; a 206
 * reply resumes there, a 200 reply sends the whole file.
 */
public class URLConnectionDownloader extends Downloader {

	private static final String TAG = "URLConnectionDownloader";
	private static final int TIMEOUT = 15000;

	private HttpURLConnection mConnection;
	private int mCode;
	private int mLength;
	private boolean mSupportRange;

	@Override
	public InputStream download(String requestPath) {
		return download(requestPath, 0);
	}

	/**
	 * Returns the body, or null on a network error or a status other than 200 and 206.
	 */
	@Override
	public InputStream download(String requestPath, int range) {
		// One instance holds one connection, so a new download disconnects the stream of the
		// previous one.
		relase();
		try {
			mConnection = (HttpURLConnection) new URL(requestPath).openConnection();
			mConnection.setConnectTimeout(TIMEOUT);
			mConnection.setReadTimeout(TIMEOUT);
			if (range > 0) {
				// Open-ended: range 1000 asks for byte 1000 to the end. A range of 0 or less sends
				// no header.
				mConnection.setRequestProperty("Range", "bytes=" + range + "-");
			}
			mCode = mConnection.getResponseCode();
			// -1 when no length is sent or when it exceeds the int range.
			int contentLength = mConnection.getContentLength();
			if (mCode == HttpURLConnection.HTTP_PARTIAL) {
				mSupportRange = true;
				// A 206 length counts only the rest: range 1000 with 4000 bytes left gives 5000.
				mLength = contentLength < 0 ? -1 : range + contentLength;
			} else if (mCode == HttpURLConnection.HTTP_OK) {
				// A server that ignored the Range sends the file from its start, so the cache must
				// be written anew rather than resumed.
				mSupportRange = range == 0
						&& "bytes".equalsIgnoreCase(mConnection.getHeaderField("Accept-Ranges"));
				mLength = contentLength;
			} else {
				LogUtil.v(TAG, "download code " + mCode);
				relase();
				return null;
			}
			// The stream lives on mConnection, so relase() or the next download() ends it.
			return mConnection.getInputStream();
		} catch (IOException e) {
			LogUtil.v(TAG, "download error " + e);
			relase();
			return null;
		}
	}

	@Override
	public boolean isSupportRange() {
		return mSupportRange;
	}

	/**
	 * The length of the whole file, -1 if the server does not tell it.
	 */
	@Override
	public int length() {
		return mLength;
	}

	@Override
	public void relase() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	@Override
	public int code() {
		return mCode;
	}
}
