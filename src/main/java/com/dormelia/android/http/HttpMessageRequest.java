/*
 * Builds parameter maps for the chat-service endpoints and queues them through HttpManage,
 * returning the request flag to match in the callback.
 */
package com.dormelia.android.http;

import android.content.Context;

import com.dormelia.android.Common;
import com.dormelia.android.Config;

import java.util.LinkedHashMap;

/**
 * @describe 消息请求
 */
public class HttpMessageRequest {
	private static long post(Context context, String url,
			LinkedHashMap<String, Object> param) {
		// Version and session are added after the endpoint keys, so they come last in the signed
		// string.
		param.put("version", Config.version_code);
		param.put("session", Common.getInstance().getSession(context));
		// Stays -1 only if queuing the request throws.
		long flag = -1l;
		try {
			flag = HttpManage.getInstance(context).asynRequest(context, url,
					param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 环信注册
	 * 
	 * @param uid
	 * @return
	 */
	public static long hxRegister(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// Its path contains hxRegister, so FilterUtil forwards a successful reply to UIMainHandler
		// as COMMON_HXREGISTER.
		return post(context, "/Second/hxRegister", param);
	}

	/**
	 * 检查是否有聊天权限
	 * 
	 * @param uid
	 * @param toUid
	 * @return
	 */
	public static long chatcheck(Context context, String uid, String toUid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("touid", toUid);
		// An Integer here; synRequest turns every value into text, so it is sent as 1, the same as
		// the string form.
		param.put("platform", 1);
		return post(context, "/Second/chatcheck", param);
	}

	/**
	 * 移除
	 * 
	 * @param uid
	 * @param toUid
	 * @param type
	 * @return
	 */
	public static long hxremove(Context context, String uid, String toUid,
			int type) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("remove_uid", toUid);
		param.put("type", type);
		param.put("platform", 1);
		return post(context, "/Second/hxremove", param);
	}
}
