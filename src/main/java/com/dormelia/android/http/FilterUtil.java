/*
 * Routes each successful HTTP response by substrings of its request path. Login and register
 * results go to DataModel.paramLogin, while slide-list and hxRegister results are sent as messages
 * to a new UIMainHandler on the main looper. A few other paths are matched and ignored. The checks
 * run in order, so the first matching substring wins.
 */
package com.dormelia.android.http;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.dormelia.android.ui.DataModel;

/**
 * @describe http过滤返回
 */
class FilterUtil {

	protected static void filterReceiveHttp(Context context, String url,String jsonStr,long flag) {
		if(url.contains("login") || url.contains("register")){
			DataModel.paramLogin(context, jsonStr);	
		}else if(url.contains("taskcomplete") || url.contains("share") || url.contains("personinfo")){
			
		}else if(url.contains("slidelist")){
			Message msgToUI = new Message();
			msgToUI.what = UIMainHandler.COMMON_SLIDER_AD;
			msgToUI.obj = jsonStr;
			UIMainHandler messageHandle = new UIMainHandler(Looper.getMainLooper(),context);
			messageHandle.sendMessage(msgToUI);
		}else if(url.contains("hxRegister")){
			Message msgToUI = new Message();
			msgToUI.what = UIMainHandler.COMMON_HXREGISTER;
			msgToUI.obj = jsonStr;
			UIMainHandler messageHandle = new UIMainHandler(Looper.getMainLooper(),context);
			messageHandle.sendMessage(msgToUI);
		}
	}
	
	protected static void filterReceiveHttpError(int errorCode,long flag) {
		
	}
}
