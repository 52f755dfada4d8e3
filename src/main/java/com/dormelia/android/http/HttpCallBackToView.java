/*
 * Same success and failure callbacks with flag, declared for the view layer.
 */
package com.dormelia.android.http;

/**
 * @describe view控制层接口
 */
public interface HttpCallBackToView {
	public void onHttpSuccess(String jsonStr,long flag);

	public void onHttpFail(int errorCode,long flag);
}
