/*
 * Listener for finished requests, keyed by the flag each request returned.
 */
package com.dormelia.android.http;

/**
 * @describe 同步http，返回异步回调死接口
 */
public interface HttpCallBack {
	public void onHttpSuccess(String jsonStr,long flag);

	public void onHttpFail(int errorCode,long flag);
}
