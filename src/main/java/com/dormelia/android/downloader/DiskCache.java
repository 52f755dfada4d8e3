/*
 * Caches one download per key. A subclass maps the key to a cache file, and this class derives
 * sibling ".tmp" and ".info" files from it. saveCache copies a stream into the .tmp file chunk by
 * chunk and renames it to the cache file only after the stream ends. In range mode it writes into
 * a pre-sized RandomAccessFile starting at the offset held in the flags. The caller's flags object
 * is read after each chunk for cancel and pause and has its progress advanced. getCacheRange and
 * saveCacheRange keep a resume offset as decimal text in the .info file.
 */
package com.dormelia.android.downloader;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 下载控制缓存
 * 
 * @hide
 * @param <T>
 */
public abstract class DiskCache<T> {

	/**
	 * 缓存文件
	 * 
	 * @param key
	 * @param value
	 */
	public abstract void saveCache(String key, T value);

	/**
	 * 保存文件
	 * 
	 * @param key
	 * @param value
	 */
	public final void saveCache(String key, InputStream value, SaveCacheFlags saveCacheFlags) {
		// On these inputs nothing is written and the stream is left open for the caller.
		if (saveCacheFlags == null || value == null || TextUtils.isEmpty(key)) {
			return;
		}
		File cacheFile = getCacheFile(key);
		// Any finished file is removed first, so it is gone even if this save is later cancelled,
		// paused or fails.
		if (cacheFile.exists()) {
			cacheFile.delete();
		}

		if (!value.markSupported()) {
			value = new BufferedInputStream(value);
		}

		if (saveCacheFlags.isSupportRange) {
			File cacheTmpFile = getTmpFile(key);
			File infoFile = getInfoFile(key);
			RandomAccessFile randomAccessFile = null;
			try {
				// A progress of 0 means a fresh start, so leftovers from an earlier attempt are
				// removed; any other value reuses the existing .tmp file.
				if (saveCacheFlags.progress == 0) {
					cacheTmpFile.delete();
					infoFile.delete();
				}
				randomAccessFile = new RandomAccessFile(cacheTmpFile, "rw");
				// Example: length 1000, progress 400 gives a new 1000-byte file with writing
				// starting at byte 400.
				if (randomAccessFile.length() == 0) {
					randomAccessFile.setLength(saveCacheFlags.length);
				}
				randomAccessFile.seek(saveCacheFlags.progress);
				byte[] data = new byte[IO_BUFFER_SIZE];
				int length;
				while (true) {
					length = value.read(data);
					if (length == -1) {
						break;
					}
					randomAccessFile.write(data, 0, length);

					// Progress only advances when isSupportProgress is set; otherwise the offset
					// in the flags stays at its starting value.
					if (saveCacheFlags.isSupportProgress) {
						saveCacheFlags.progress += length;
						saveCacheFlags.progress();
					}
					//是否取消
					if (saveCacheFlags.isCancel) {
						// Cancel drops both .info and .tmp, so the next attempt starts from zero.
						infoFile.delete();
						cacheTmpFile.delete();
						if (randomAccessFile != null) {
							randomAccessFile.close();
						}
						return;
					}
					//是否暂停
					if (saveCacheFlags.isPause) {
						// Pause leaves .tmp and .info in place so a later call can resume at the
						// saved offset; the finally block still closes both streams.
						return;
					}

				}
				// Success removes the resume offset; if the rename fails, the partial data is
				// deleted and no cache file remains.
				infoFile.delete();
				if (!cacheTmpFile.renameTo(cacheFile)) {
					cacheTmpFile.delete();
				}
			} catch (IOException e) {
			} finally {
				try {
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
					if (value != null) {
						value.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			File cacheTmpFile = getTmpFile(key);
			FileOutputStream outputStream = null;
			try {
				// Without range support every save restarts from an empty .tmp file, so bytes left
				// behind by a pause are thrown away here.
				if (cacheTmpFile.exists()) {
					cacheTmpFile.delete();
				}
				outputStream = new FileOutputStream(cacheTmpFile);
				byte[] data = new byte[IO_BUFFER_SIZE];
				int length;
				while (true) {
					length = value.read(data);
					if (length == -1) {
						break;
					}
					outputStream.write(data, 0, length);

					if (saveCacheFlags.isSupportProgress) {
						saveCacheFlags.progress += length;
						saveCacheFlags.progress();
					}
					//是否取消
					if (saveCacheFlags.isCancel) {
						cacheTmpFile.delete();
						if (outputStream != null) {
							outputStream.close();
						}
						return;
					}
					//是否暂停
					if (saveCacheFlags.isPause) {
						return;
					}
				}
				if (!cacheTmpFile.renameTo(cacheFile)) {
					//重命名失败删除文件
					cacheTmpFile.delete();
				}
			} catch (IOException e) {
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (value != null) {
						value.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 根据Key获取缓存
	 * 
	 * @param key
	 * @return
	 */
	public abstract T getCache(String key);

	protected abstract File getCacheFile(String key);

	/**
	 * Returns null when there is no finished regular file; the caller must close the stream it
	 * gets.
	 */
	public final InputStream getCacheToInputStream(String key) {
		File cacheFile = getCacheFile(key);
		FileInputStream inputStream = null;
		if (cacheFile.exists() && cacheFile.isFile()) {
			try {
				inputStream = new FileInputStream(cacheFile);
			} catch (FileNotFoundException e) {
			}
		}
		return inputStream;
	}

	/**
	 * 清除缓存
	 * 
	 * @param maxCacheSize
	 *            最大允许占用的文件大小
	 */
	public abstract void clearCache(final int maxCacheSize);

	/**
	 * 删除指定的URL缓存
	 * 
	 * @param key
	 */
	public final void deleteCache(String key) {
		// Deleting a file that does not exist just returns false, so this works whatever stage the
		// download reached.
		File cachefile = getCacheFile(key);
		File infofile = getInfoFile(key);
		File tmpfile = getTmpFile(key);
		cachefile.delete();
		infofile.delete();
		tmpfile.delete();
	}

	/**
	 * 获取缓存文件的可以使用的range
	 * 
	 * @param key
	 * @return
	 */
	public final int getCacheRange(String key) {
		// Returns 0 (start from the beginning) when the .info file is missing, empty, unreadable
		// or not an integer.
		File infoFile = getInfoFile(key);
		int result = 0;
		if (infoFile.exists()) {
			BufferedReader buffered = null;
			try {
				buffered = new BufferedReader(new FileReader(infoFile));
				String range = buffered.readLine();
				if (range != null) {
					result = Integer.valueOf(range);
				}
			} catch (IOException e) {
			} catch (NumberFormatException e) {
			} finally {
				try {
					if (buffered != null) {
						buffered.close();
					}
				} catch (IOException e) {
				}

			}
		}
		return result;
	}

	/**
	 * 保存缓存文件的range
	 * 
	 * @param key
	 * @param range
	 */
	public final void saveCacheRange(String key, int range) {
		// Writes the offset as decimal text with no newline, which readLine in getCacheRange reads
		// back whole; on a write error the file is deleted so the offset reads as 0.
		File infoFile = getInfoFile(key);
		if (infoFile.exists()) {
			infoFile.delete();
		}
		BufferedWriter buffered = null;
		try {
			buffered = new BufferedWriter(new FileWriter(infoFile));
			buffered.write(String.valueOf(range));
			buffered.flush();
		} catch (IOException e) {
			infoFile.delete();
		} finally {
			try {
				if (buffered != null) {
					buffered.close();
				}
			} catch (IOException e) {
			}
		}
	}

	protected final File getTmpFile(String key) {
		// Example: ".../k.apk" gives ".../k.apk.tmp"; null when the subclass returns no cache
		// file.
		return getCacheFile(key) != null ? (new File(getCacheFile(key).getAbsolutePath() + ".tmp")) : null;
	}

	protected final File getInfoFile(String key) {
		return getCacheFile(key) != null ? (new File(getCacheFile(key).getAbsolutePath() + ".info")) : null;
	}

	/**
	 * Copy chunk size of 4096 bytes; progress callbacks fire at most once per chunk.
	 */
	protected static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * Mutable state handed to saveCache: it reads the range, length and progress settings once,
	 * checks isCancel and isPause after every chunk, and writes back progress.
	 */
	public static abstract class SaveCacheFlags {
		/**
		 * 已经进行断点的位置
		 */
		public int progress;
		/**
		 * 是否支持断点续传
		 */
		public boolean isSupportRange;
		/**
		 * 整个文件的count
		 */
		public int length;
		/**
		 * 是否支持进度回调
		 */
		public boolean isSupportProgress;

		/**
		 * 进行进度回调
		 */
		public abstract void progress();
		/**
		 * 是否取消,为true时会停止保存文件,并且删除临时文件
		 */
		public boolean isCancel;
		/**
		 * 是否暂停
		 */
		public boolean isPause;
		public boolean isSupportPause;
	}
}
