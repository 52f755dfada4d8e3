/*
 * Runs one download as a Runnable: run() fetches from the byte offset already cached, retrying up
 * to three times, then parses the stream directly or writes it to the disk cache and parses it
 * back from disk. Each step is posted as a message code to a Handler on the main looper, which
 * calls the listeners on the UI thread. A static map keyed by getKey() lets one task per key run;
 * a duplicate waits in a static queue until the running task's WHAT_NEXT frees the key and submits
 * the next waiting task.
 */
package com.dormelia.android.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormelia.android.util.LogUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LoadTask<T> implements Runnable {

	/**
	 * 最大尝试3次
	 */
	private final static int MAX_RETRY_COUNT = 3;


	// ##########################消息编码###############################
	private static final int WHAT_START = 0;
	private static final int WHAT_PROGRESS = 1;
	private static final int WHAT_PAUSE = 2;
	private static final int WHAT_CANCEL = 3;
	private static final int WHAT_COMPLETE = 4;
	private static final int WHAT_ERROR = 5;
	/**
	 * WHAT_NEXT is sent from run()'s finally block, so the queue advances whatever the outcome.
	 */
	private static final int WHAT_NEXT = 6;
	// ##########################消息编码###############################

	private static final byte[] _tasksQueueLock = new byte[0];

	/**
	 * 正在运行的task集合
	 */
	private static final HashMap<String, LoadTask<?>> _runTaskMap = new HashMap<String, LoadTask<?>>();

	/**
	 * 等待的task集合
	 */
	private static final Queue<LoadTask<?>> _waittingTaskList = new LinkedList<LoadTask<?>>();

	/**
	 * Task请求地址
	 */
	private String mUrl;
	/**
	 * 主线程Handler
	 */
	private final MainHandler mHandler = new MainHandler();
	/**
	 * 任务状态
	 */
	private TaskStatus mStatus = TaskStatus.Waiting;
	/**
	 * 任务请求源状态
	 */
	private ResponseSource mSource = ResponseSource.None;
	/**
	 * 此Task的磁盘缓存
	 */
	private DiskCache<T> mDiskCache;
	/**
	 * 下载器
	 */
	private Downloader mDownloader;
	/**
	 * 转化器
	 */
	private Converter<T> mConverter;
	/**
	 * 进度回调集合
	 */
	private ConcurrentLinkedQueue<ITaskProgress<T>> mProgressHolders;

	/**
	 * 重试次数
	 */
	private int mRetryCount = MAX_RETRY_COUNT;
	/**
	 * 运行标记
	 */
	private boolean mRunFlag = false;
	/**
	 * 响应原始数据
	 */
	private T mResponse;

	/**
	 * Shared by run() on the worker and cancelTask/pauseTask from callers; it is passed to
	 * saveCache, and its progress field is both the value shown by getContentProgress and the
	 * range saved on pause.
	 */
	private DiskCache.SaveCacheFlags mSaveCacheFlags;

	public LoadTask(String url) {
		mProgressHolders = new ConcurrentLinkedQueue<ITaskProgress<T>>();
		mUrl = url;

		// The hook only posts WHAT_PROGRESS, so listeners see progress on the main thread.
		mSaveCacheFlags = new DiskCache.SaveCacheFlags() {
			@Override
			public void progress() {
				sendProgressMessage();
			}
		};
	}

	/**
	 * 获取此Task的唯一标示
	 */
	public abstract String getKey();
	
	/**
	 * 是否支持进度回调(保存数据调用progress)
	 */
	protected abstract boolean isSupportProgress();

	/**
	 * 是否支持断点续传
	 */
	protected abstract boolean isSupportRanges();

	/**
	 * 提供下载器
	 */
	protected abstract Downloader getDownloader();

	/**
	 * 提供磁盘缓存处理类
	 */
	protected abstract DiskCache<T> getDiskCache();

	/**
	 * 提供数据转换器
	 */
	protected abstract Converter<T> getConverter();

	/**
	 * 运行Task(入队列)
	 * 
	 * @param task
	 */
	protected abstract void runTask(LoadTask<?> task);

	/**
	 * 是否优先解析（默认false）
	 */
	protected boolean isPriorityParse() {
		// With false, run() saves the stream to disk and parses the cached copy; returning true
		// parses the network stream directly and caches the parsed object afterwards.
		return false;
	}

	public TaskStatus getTaskStatus() {
		return mStatus;
	}

	public String getRequestUrl() {
		return mUrl;
	}

	/**
	 * 获取响应原始数据
	 */
	public T getResponse(){
		return mResponse;
	}
	
	/**
	 * 获取响应内容的大小
	 */
	public int getContentLenght(){
		return getResponseLengthFromDownloader();
	}
	/**
	 * 获取下载进度
	 */
	public int getContentProgress() {
		// run() seeds this with the cached start offset before saving, so a resumed task starts
		// from its earlier position.
		return mSaveCacheFlags.progress;
	}

	/**
	 * 获取响应码
	 */
	public int getResponseCode() {
		return getResponseCodeFromDownloader();
	}
	/**
	 * 下载接口是否支持断点续传
	 */
	public boolean getServerIsSupportRanges(){
		return getIsSupportRangeFromDownloader();
	}

	/**
	 * 获取请求源
	 */
	public ResponseSource getResponseSource() {
		return mSource;
	}

	private void init(){
		// Clears flags left by an earlier run and restores the three-attempt budget that run()
		// uses up; without this a resumed task would make no download attempt.
		mSaveCacheFlags.isCancel = false;
		mSaveCacheFlags.isPause = false;
		mRetryCount = MAX_RETRY_COUNT;
		LogUtil.v("++++++++++++init+++++++++","init");
		mDiskCache = getDiskCache();
		mDownloader = getDownloader();
		mConverter = getConverter();
	}
	
	// #####################进度回调#######################
	/**
	 * 添加进度回调
	 * 
	 * @param holder
	 */
	public boolean addProgressListener(ITaskProgress<T> holder) {
		return holder == null ? false : mProgressHolders.add(holder);
	}

	/**
	 * 去除所有进度回调
	 */
	public void cancelAllProgressListener() {
		mProgressHolders.clear();
	}

	/**
	 * 取消某个进度回调
	 * 
	 * @param holder
	 */
	public boolean cancelProgressListener(ITaskProgress<T> holder) {
		return holder == null ? false : mProgressHolders.remove(holder);
	}

	/**
	 * 提交任务
	 */
	public boolean submit(){
		// mRunFlag is set only inside run(), so a task that is queued but not yet started still
		// passes this check.
		if (mRunFlag){
			return false;
		}
		init();
		submitTaskToRunPool(this);
		return false;
	}
	
	
	// #####################DiskCache#######################
	/**
	 * 磁盘缓存查找响应
	 */
	private T findResponseWithDisk() {
		return mDiskCache == null ? null : mDiskCache.getCache(getKey());
	}
	/**
	 * 磁盘缓存查找响应(输入流形式)
	 */
	private InputStream findResponseFromDiskWithInputStream(){
		return mDiskCache == null ? null : mDiskCache.getCacheToInputStream(getKey());
	}
	/**
	 * 磁盘缓存保存响应
	 */
	private void saveResponseToDisk(InputStream response,DiskCache.SaveCacheFlags saveCacheFlags){
		if (mDiskCache != null) {
			mDiskCache.saveCache(getKey(), response,saveCacheFlags);
		}
	}
	
	private void saveResponseToDisk(T response){
		if (mDiskCache != null) {
			mDiskCache.saveCache(getKey(), response);
		}
	}

	// #####################Downloader#######################

	/**
	 * 网络查找响应
	 */
	private InputStream findResponseWithNetwork(int start) {
		return mDownloader == null ? null : mDownloader.download(getRequestUrl(),start);
	}

	/**
	 * 获取缓存响应的大小
	 */
	private int getCacheResponseRange() {
		// Without a cache this is 0, so the download starts from the beginning.
		return mDiskCache == null ? 0 : mDiskCache.getCacheRange(getKey());
	}

	/**
	 * 保存缓存响应的大小
	 */
	private void saveCacheResponseRange(int maxRange) {
		if (mDiskCache != null){
			mDiskCache.saveCacheRange(getKey(), maxRange);
		}
	}

	/**
	 * 获取响应码
	 */
	private int getResponseCodeFromDownloader() {
		return mDownloader == null ? 0 : mDownloader.code();
	}

	/**
	 * 获取请求内容的大小
	 */
	private int getResponseLengthFromDownloader() {
		return mDownloader == null ? 0 : mDownloader.length();
	}
	
	/**
	 * 下载接口是否支持断点续传
	 */
	private boolean getIsSupportRangeFromDownloader(){
		return mDownloader == null ? false : mDownloader.isSupportRange();
	}

	/**
	 * 释放下载实例
	 */
	private void relaseDownloader() {
		if (mDownloader != null) {
			mDownloader.relase();
		}
	}

	// #####################Converter#######################

	/**
	 * 转化
	 * 
	 * @param response
	 */
	private T parseResponseFromConverter(InputStream response) {
		if (mConverter == null) {
			return null;
		}
		return mConverter.parse(response);
	}

	// #####################事件回调(ui线程)#######################
	/**
	 * 开始Task事件回调
	 */
	private void start() {
		// The event methods are called only from MainHandler, so status changes and listener calls
		// happen on the main thread; mStatus stays Waiting until WHAT_START is handled.
		mStatus = TaskStatus.Running;
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskStart(LoadTask.this);
		}
	}

	/**
	 * 进度回调
	 */
	private void progress() {
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskProgress(LoadTask.this);
		}
	}

	/**
	 * 取消Task事件回调
	 */
	private void cancel() {
		mStatus = TaskStatus.Cancel;
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskCancel(LoadTask.this);
		}
	}

	/**
	 * 暂停Task事件回调
	 */
	private void pause() {
		mStatus = TaskStatus.Pause;
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskPause(LoadTask.this);
		}
	}

	/**
	 * 完成Task事件回调
	 */
	private void complete() {
		mStatus = TaskStatus.Complete;
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskComplete(LoadTask.this);
		}
	}

	/**
	 * 执行Task过程中发生异常错误事件回调
	 */
	private void error() {
		mStatus = TaskStatus.Error;
		for (ITaskProgress<T> holder : mProgressHolders) {
			holder.onTaskError(LoadTask.this);
		}
	}

	/**
	 * 获取Task标示
	 */
	public String toString() {
		return mUrl;
	}

	// #####################辅助操作#######################
	/**
	 * 取消Task
	 */
	public void cancelTask() {
		// Has effect only while run() is active: isCancel is checked after saveCache returns, and
		// run() then posts WHAT_CANCEL.
		if (mRunFlag) {
			mRunFlag = false;
			mSaveCacheFlags.isCancel = true;
		}
	}

	/**
	 * 暂停Task(仅在支持断点续传时有效)
	 * @return 是否成功
	 */
	public boolean pauseTask() {
		boolean result = true;
		// isSupportRange is set in run() only when both the downloader and the subclass allow
		// ranges, so pausing returns false until then or for downloads that cannot resume.
		if (mRunFlag && mSaveCacheFlags.isSupportRange) {
			mRunFlag = false;
			mSaveCacheFlags.isPause = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 恢复Task
	 */
	public void resumeTask() {
		submit();
	}

	/**
	 * 删除磁盘缓存
	 */
	public void deleteDiskCache() {
		// Uses getDiskCache() instead of the field, so it does not depend on init() having run.
		getDiskCache().deleteCache(getKey());
	}

	// #####################运行(子线程)#######################
	/**
	 * 从已缓存的范围开始下载、保存到磁盘缓存并解析，
	 * 根据isCancel、isPause发送对应的事件
	 */
	@Override
	public void run() {
		// Marks the task as active for cancelTask and pauseTask; it is cleared again in finally.
		mRunFlag = true;
		InputStream response = null;
		try {
			sendMessage(WHAT_START);
			/**
			 * 计算请求前已经请求的范围
			 */
			int start = getCacheResponseRange();
			/**
			 * 网络查找
			 */
			while (mRetryCount-- > 0) {
				// mRetryCount-- > 0 gives three attempts: the loop tests 3, 2, 1, then 0 stops it;
				// a non-null stream breaks out early.
				response = findResponseWithNetwork(start);
				if (response != null) {
					break;
				}
			}
			/**
			 * 转换数据
			 */

			if (response != null) {
				/**
				 * 保存磁盘缓存
				 */
				mSaveCacheFlags.progress = start;
				// Read after the download call returned, so length and range support describe this
				// response.
				mSaveCacheFlags.length = getResponseLengthFromDownloader();
				mSaveCacheFlags.isSupportRange = getIsSupportRangeFromDownloader() && isSupportRanges() ? true : false;
				mSaveCacheFlags.isSupportProgress = isSupportProgress();
				/**
				 * 如果优先解析、有数据就直接调用parse、否则保存到文件、在文件读取进行解析
				 */
				if(isPriorityParse()){
					// A null parse result falls through to WHAT_ERROR; the disk path is not tried
					// in this mode.
					mResponse = parseResponseFromConverter(response);
					if(mResponse != null){
						mSource = ResponseSource.Network;
						// Completion is posted before the parsed object is written to disk.
						sendMessage(WHAT_COMPLETE);
						saveResponseToDisk(mResponse);
						return;
					}
				}else{
					// The flags handed over are the same object cancelTask and pauseTask set, so
					// their effect is seen in the checks below.
					saveResponseToDisk(response, mSaveCacheFlags);

					if (mSaveCacheFlags.isCancel == true) {
						sendMessage(WHAT_CANCEL);
						return;
					}
					/**
					 * 暂停状态需要保存当前写入的长度
					 */
					if (mSaveCacheFlags.isPause == true) {
						// Saving progress as the cache range makes the next run's
						// getCacheResponseRange return it as start, e.g. pausing at 4096 bytes
						// resumes the download from offset 4096.
						saveCacheResponseRange(mSaveCacheFlags.progress);
						sendMessage(WHAT_PAUSE);
						return;
					}
					/**
					 * 最后查询DiskCache
					 */
					mResponse = parseResponseFromConverter(findResponseFromDiskWithInputStream());
					if (mResponse != null) {
						mSource = ResponseSource.Network;
						sendMessage(WHAT_COMPLETE);
						return;
					}
				}
			}
			/**
			 * 网络加载失败
			 */
			sendMessage(WHAT_ERROR);
		} finally {
			/**
			 * 删除在运行队列中，继续执行等待队列的任务
			 */
			relaseDownloader();
			// finally runs on every return and exception, so the downloader is released and
			// WHAT_NEXT frees this key on the main thread.
			mRunFlag = false;
			sendMessage(WHAT_NEXT);
		}
	}

	protected void sendProgressMessage(){
		sendMessage(WHAT_PROGRESS);
	}
	
	private void sendMessage(int what) {
		// The task travels as obj so the single static handler can dispatch to the right instance.
		mHandler.sendMessage(mHandler.obtainMessage(what, this));
	}

	/**
	 * Task状态
	 */
	public enum TaskStatus {
		Waiting, Running, Cancel, Pause, Complete, Error
	}

	/**
	 * 新请求的方式
	 */
	public enum ResponseSource {
		DiskCache, Network, None
	}

	private static class MainHandler extends Handler {

		public MainHandler() {
			// Bound to the main looper, so callbacks run on the UI thread whichever thread creates
			// the task.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			LoadTask<?> task = (LoadTask<?>) msg.obj;
			if (task != null) {
				switch (msg.what) {
				case WHAT_START:
					task.start();
					break;
				case WHAT_PROGRESS:
					task.progress();
					break;
				case WHAT_PAUSE:
					task.pause();
					break;
				case WHAT_CANCEL:
					task.cancel();
					break;
				case WHAT_COMPLETE:
					task.complete();
					break;
				case WHAT_ERROR:
					task.error();
					break;
				case WHAT_NEXT:
					// Runs after run() ends: drops this key from the running map and submits the
					// next waiting task.
					task.runNextWaittingTask();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * 进度回调
	 * 
	 * @param <T>
	 */
	public static interface ITaskProgress<T> {
		void onTaskStart(LoadTask<T> task);
		void onTaskProgress(LoadTask<T> task);
		void onTaskPause(LoadTask<T> task);
		void onTaskError(LoadTask<T> task);
		void onTaskCancel(LoadTask<T> task);
		void onTaskComplete(LoadTask<T> task);
	}
	
	// ############################任务提交############################

	/**
	 * 将任务提交到运行池
	 * @param task
	 */
	private void submitTaskToRunPool(LoadTask<?> task) {
		
		// The lock guards both the static map and the waiting queue. If tasks A and B share key k,
		// A is put in the map and run while B waits; when A finishes, B is polled, finds k free
		// and runs.
		synchronized (_tasksQueueLock) {
			String key = task.getKey();
			LogUtil.v("submitTaskToRunPool","key:"+key);
			if (!_runTaskMap.containsKey(key)) {
				LogUtil.v("submitTaskToRunPool","ok");
				_runTaskMap.put(key, task);
				runTask(task);
			} else {
				LogUtil.v("submitTaskToRunPool","no ok");
				_waittingTaskList.offer(task);
			}
		}
	}
	/**
	 * 运行下一个任务
	 */
	private void runNextWaittingTask() {
		synchronized (_tasksQueueLock) {
			// The waiting queue holds all keys, so the polled task may have another key; if that
			// key is still running, submit() queues it again at the tail.
			_runTaskMap.remove(getKey());
			LoadTask<?> nextTask = _waittingTaskList.poll();
			if (nextTask != null) {
				nextTask.submit();
			}
		}
	}
}
