package com.dormelia.android.ui.common;

/**
 * Each callback gets back the requestId of the request it answers, so a single view can keep
 * several requests apart.
 */
public interface HttpCallBackToView {
	
	/**
	 * http操作成功回调实现方法
	 * @param json
	 * @param requestId
	 */
	public void onHttpSuccess(String json, long requestId);
	
	/**
	 * http操作失败回调实现方法
	 * @param errorCode
	 * @param requestId
	 */
	public void onHttpFail(int errorCode, long requestId);
	
}
