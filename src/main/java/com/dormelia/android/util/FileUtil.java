package com.dormelia.android.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Errors are logged through LogUtil, so they are silent unless Config.DEBUG is on. Both methods
 * return a value rather than throw.
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * Reads the stream as UTF-8 lines and closes it. A read error ends the list at the lines read
	 * so far.
	 */
	public static List<String> readLines(InputStream in) {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// The lines read before the error are still returned, and a caller cannot tell them
			// from a complete list.
			LogUtil.e(TAG, "read lines error");
		} finally {
			try {
				// Closing the reader closes in as well. in is closed directly only when the reader
				// was never built.
				if (reader != null) {
					reader.close();
				} else if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return lines;
	}

	/**
	 * Saves the bitmap as a JPEG under external storage (dormelia/share.jpg, replaced each time)
	 * so that a share can pass it by path. Returns the path, or null if it cannot be written.
	 */
	public static String saveBitmap(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "dormelia");
		// exists() is checked first because mkdirs() also returns false when the directory is
		// already there.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, "share.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			// The finally block still closes the stream before the caller gets this path.
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogUtil.e(TAG, "save bitmap error");
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
