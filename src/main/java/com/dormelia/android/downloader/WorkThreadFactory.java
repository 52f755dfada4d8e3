package com.dormelia.android.downloader;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background-priority daemon threads for the download tasks.
 */
public class WorkThreadFactory implements ThreadFactory {

	private final AtomicInteger mCount = new AtomicInteger(1);

	@Override
	public Thread newThread(final Runnable r) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// setThreadPriority(int) changes the calling thread, so it has to run inside the
				// new thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				r.run();
			}
		}, "download-" + mCount.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
