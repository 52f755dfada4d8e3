/*
 * Runs HTTP POST requests on a fixed pool of three threads and reports results through one shared
 * callback. asynRequest numbers each request and hands it to a worker. The worker builds a signed
 * form body in synRequest and posts it via PostHttp. Each response goes first to FilterUtil on the
 * worker thread, then to the listener on the main thread with the same flag.
 */
package com.dormelia.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dormelia.android.util.NativeLibUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * @describe 同步http，返回异步
 */

public class HttpManage {
	public static final String code = "YOUR_API_CODE";
	public static final String base_url = System.getProperty("dormelia.api", "http://api.example/api.php");

	private static HttpManage core;
	private HttpCallBack httpCallBack;
	/**
	 * Last issued request number; flags handed out here start at 1, so a flag of -1 cannot come
	 * from this class.
	 */
	public long httpCount = 0l;

	private final int DEFAULT_THREAD_POOL_SIZE = 3;
	private ThreadPoolExecutor executor = null;

	/**
	 * The context is not used; every caller shares one instance, so setHttpCallBack replaces the
	 * listener for all requests in flight.
	 */
	public static HttpManage getInstance(Context context) {
		if (core == null) {
			core = new HttpManage();
		}
		return core;
	}

	public HttpManage() {
		executor = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	}

	/**
	 * 设置http监听
	 * 
	 * @param httpCallBack
	 */
	public void setHttpCallBack(HttpCallBack httpCallBack) {
		this.httpCallBack = httpCallBack;
	}

	public String synRequest(Context context, String url,
			LinkedHashMap<String, Object> param, long flag) throws Exception {
		PostHttp postHttp = new PostHttp(context, base_url + url + "?", flag);

		// Values are joined twice in the map's insertion order: URL-encoded for the body and raw
		// for the signature. For example, {uid=7, version=3} gives a body of uid=7&version=3 and
		// signs that same text unencoded.
		StringBuilder uriAPI = new StringBuilder();
		StringBuilder normalUri = new StringBuilder();
		int index = 0;
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			String value = "" + entry.getValue();
			if (index == 0) {
				try {
					uriAPI.append(entry.getKey() + "="
							+ URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					uriAPI.append(entry.getKey() + "=" + URLEncoder.encode(value));
				}
				normalUri.append(entry.getKey() + "=" + value);
			} else {
				try {
					uriAPI.append("&" + entry.getKey() + "="
							+ URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					uriAPI.append("&" + entry.getKey() + "=" + URLEncoder.encode(value));
				}
				normalUri.append("&" + entry.getKey()
						+ "=" + value);
			}
			index++;
		}
		// Empties the caller's map once it has been read, so the same map cannot be reused to
		// resend.
		param.clear();

		// 生成签名，并将签名添加至uri头部
		String signiture = getSigniture(normalUri.toString());
		// The signature goes in front, giving a body such as verifier=<value>&uid=7&version=3.
		return postHttp
				.post(signiture + "&" + uriAPI.toString());
	}

	public synchronized long asynRequest(final Context context, final String url,
			final LinkedHashMap<String, Object> param) {
		httpCount++;
		// The counter is read inside this synchronized method, so concurrent callers get distinct
		// flags; the flag is returned before the request runs.
		final long flag = httpCount;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String json = synRequest(context, url, param, flag);
					// Null or empty bodies and any exception are both reported as error code 100.
					if (json == null || json.length() <= 0) {
						onFail(100, flag);
					} else {
						onSuccess(context, json, url, flag);
					}
				} catch (Exception e) {
					onFail(100, flag);
				}
			}
		});
		return flag;
	}

	/**
	 * 获取服务器返回数据
	 * 
	 * @param result
	 * @param flag
	 */
	private void onSuccess(Context context, final String result,
			String url, final long flag) {
		// Runs on the worker thread, before the listener is posted to the main thread.
		FilterUtil.filterReceiveHttp(context, url,result, flag);
		// 回到主线程，调用者已保存flag
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (httpCallBack != null) {
					httpCallBack.onHttpSuccess(result, flag);
				}
			}
		});
	}

	/**
	 * 网络返回错误
	 * 
	 * @param errorCode
	 * @param flag
	 */
	private void onFail(final int errorCode, final long flag) {
		FilterUtil.filterReceiveHttpError(errorCode,flag);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (httpCallBack != null) {
					httpCallBack.onHttpFail(errorCode, flag);
				}
			}
		});
	}

	private String getSigniture(String param) {
		NativeLibUtil nativeLibUtil = new NativeLibUtil();
		String verifier = nativeLibUtil.bbb(param);
		return "verifier=" + verifier;
	}
}
