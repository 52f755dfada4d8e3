/*
 * Mirrors one bound ApkLoadTask in a status-bar notification whose id is this object's hashCode.
 * bind registers as the task's progress listener and sets the first view from the task status.
 * onTaskProgress only stores the length and position. While running, a LightTimer with interval
 * 3000 posts those values as text and a progress bar. Completion cancels the notification and
 * installs the APK, either through a package-archive view intent or through the completeListener.
 * unbind detaches the listener, stops the timer and resets the counters; bind calls it first when
 * a task is already bound.
 */
package com.dormelia.android.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.dormelia.android.R;
import com.dormelia.android.ui.MainActivity;

import java.io.File;

public class DownloadNotification implements LoadTask.ITaskProgress<File> {

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private int mNotificationId;
	private ApkLoadTask mApkLoadTask;
	private int mMax;
	private LightTimer mLightTimer;
	private int mProgress;

	public DownloadNotification(Context context, DownloadCompleteListener completeListener) {
		this.mContext = context;
		this.completeListener = completeListener;
		mNotificationId = hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(
			Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.ic_notification, "开始下载...", System.currentTimeMillis());
		mNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_dialog);
		// FLAG_NO_CLEAR keeps the user from clearing it during the download; the error path
		// replaces it with FLAG_AUTO_CANCEL.
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		mNotification.contentIntent = contentIntent;
		mLightTimer = new LightTimer() {

			@Override
			public void run(LightTimer timer) {
				// Does nothing once unbind has cleared the task.
				if (mApkLoadTask != null && mNotification != null) {
					notifyProgress();
				}
			}
		};

	}

	public void bind(ApkLoadTask apkLoadTask) {
		if (apkLoadTask == null) {
			return;
		}
		// Rebinding drops the old task's listener and notification before the new task attaches.
		if (mApkLoadTask != null) {
			unbind();
		}

		this.mApkLoadTask = apkLoadTask;
		apkLoadTask.addProgressListener(this);

		// A missing or recycled bitmap cannot be shown, so the launcher icon is used instead.
		if (apkLoadTask.getIcon() == null || apkLoadTask.getIcon().isRecycled()) {
			mNotification.contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		} else {
			mNotification.contentView.setImageViewBitmap(R.id.icon, apkLoadTask.getIcon());
		}

		// A running task only starts the timer; the notify below posts the current view until the
		// first tick.
		if (apkLoadTask.getTaskStatus() == LoadTask.TaskStatus.Running) {
			mLightTimer.startTimer(3000);
		} else if (apkLoadTask.getTaskStatus() == LoadTask.TaskStatus.Waiting) {
			mNotification.contentView.setTextViewText(R.id.text, apkLoadTask.getName() + "正在准备下载");
		} else if (apkLoadTask.getTaskStatus() == LoadTask.TaskStatus.Error) {
			mNotification.contentView.setViewVisibility(R.id.pb, View.GONE);
			mNotification.contentView.setTextViewText(R.id.text, mApkLoadTask.getName() + "下载失败，请重新下载");
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);
		} else if (apkLoadTask.getTaskStatus() == LoadTask.TaskStatus.Complete) {
			// A task that has already completed installs at once and posts nothing.
			installApk();
			mNotificationManager.cancel(mNotificationId);
			return;
		} else {
			mNotification.contentView.setTextViewText(R.id.text, "");
		}
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	public void unbind() {
		if (mApkLoadTask != null) {
			mApkLoadTask.cancelProgressListener(this);
			mNotificationManager.cancel(mNotificationId);
			mLightTimer.stop();
			mMax = 0;
			mProgress = 0;
			mApkLoadTask = null;
		}
	}

	@Override
	public void onTaskStart(LoadTask<File> loadTask) {
		mLightTimer.startTimer(3000);
	}

	@Override
	public void onTaskProgress(LoadTask<File> loadTask) {
		// The length is taken from the first progress callback only and kept until unbind resets
		// it to 0.
		if (this.mMax == 0) {
			this.mMax = loadTask.getContentLenght();
		}
		this.mProgress = loadTask.getContentProgress();
	}

	@Override
	public void onTaskCancel(LoadTask<File> loadTask) { 
		this.mNotificationManager.cancel(mNotificationId);
		mLightTimer.stop();

	}

	@Override
	public void onTaskPause(LoadTask<File> loadTask) {
		this.mNotificationManager.cancel(mNotificationId);
		mLightTimer.stop();
	}

	@Override
	public void onTaskComplete(LoadTask<File> loadTask) {
		mLightTimer.stop();
		mNotificationManager.cancel(mNotificationId);
		installApk();
	}

	@Override
	public void onTaskError(LoadTask<File> loadTask) {
		mLightTimer.stop();
		// On error the bar is hidden, and tapping opens MainActivity and dismisses the
		// notification.
		mNotification.contentView.setViewVisibility(R.id.pb, View.GONE);
		mNotification.contentView.setTextViewText(R.id.text, mApkLoadTask.getName() + "下载失败，请重新下载");
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	private void notifyProgress() {
		mNotification.contentView.setTextViewText(R.id.text, mApkLoadTask.getName() + "正在下载");
		// Example: max 5,000,000 and progress 1,200,000 draws a determinate bar about 24% full;
		// max stays 0 until the first progress callback.
		mNotification.contentView.setProgressBar(R.id.pb, this.mMax, this.mProgress, false);
		this.mNotificationManager.notify(mNotificationId, mNotification);
	}

	private DownloadCompleteListener completeListener;

	private void installApk() {
		if (null == completeListener) {
			// With no listener, the task's response file is opened with the system package-archive
			// handler; otherwise the listener decides what to do.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(mApkLoadTask.getResponse()), "application/vnd.android.package-archive");
			mContext.startActivity(i);
		} else {
			completeListener.onComplete(mApkLoadTask.getResponse(), mApkLoadTask.getTid(),
				mApkLoadTask.getPackage_name());
		}
	}
}
