package com.dormelia.android.http;

import android.content.Context;

import com.dormelia.android.Common;
import com.dormelia.android.Config;

import java.util.LinkedHashMap;

/**
 * @describe 发现请求
 */
public class HttpDiscoverRequest {
	/**
	 * Appends version and session to the caller's map. A LinkedHashMap keeps insertion order, so
	 * these two keys always come last in both the signed string and the body. Returns -1 if
	 * queuing throws.
	 */
	private static long post(Context context, String url,
			LinkedHashMap<String, Object> param) {
		param.put("version", Config.version_code);
		param.put("session", Common.getInstance().getSession(context));
		// -1 means nothing was queued, since real flags start at 1.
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
	 * 一起疯
	 * 
	 * @param uid
	 * @param boy_name
	 *            男方的姓名
	 * @param girl_name
	 *            女方的姓名
	 * @param boy_tel
	 *            男方的电话号
	 * @param girl_tel
	 *            女方的电话号
	 * @param content
	 *            一起疯内容
	 * @return
	 */
	public static long makeTogether(Context context, String uid,
			String boy_name, String girl_name, String boy_tel,
			String girl_tel,String content) {
		// Insertion order here fixes the order of the signed string, so reordering these puts
		// changes what gets signed.
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("boy_name", boy_name);
		param.put("girl_name", girl_name);
		param.put("boy_tel", boy_tel);
		param.put("girl_tel", girl_tel);
		param.put("content", content);
		// platform is the string "1" here and the int 1 in HttpMessageRequest. Both are written
		// out as "1".
		param.put("platform", "1");
		return post(context, "/Second/makeTogether", param);
	}

	/**
	 * 一起疯列表
	 * 
	 * @param uid
	 * @return
	 */
	public static long togetherList(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("platform", "1");
		return post(context, "/Second/togetherList", param);
	}

	/**
	 * 一起疯确认
	 * 
	 * @param id
	 *            一起疯id 消息id
	 * @param uid
	 *            被服务人的uid
	 * @param type
	 *            1同意发起人的邀请,2拒绝
	 * @return
	 */
	public static long togetherAffirm(Context context, String id, String uid,
			int type) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("id", id);
		param.put("uid", uid);
		// The type argument is sent under the key "status": 1 agrees, 2 refuses.
		param.put("status", type);
		param.put("platform", "1");
		return post(context, "/Second/togetherAffirm", param);
	}

	/**
	 * 一起爱
	 * 
	 * @param uid
	 * @param for_tel
	 *            对方的电话号
	 * @param for_name
	 *            对方的姓名
	 * @param Know_problem
	 *            问题
	 * @param Know_answer
	 *            答案
	 * @param heart_talk
	 *            心里话
	 * @return
	 */
	public static long forlove(Context context, String uid, String for_tel,
			String for_name, String Know_problem, String Know_answer,String heart_talk) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("for_tel", for_tel);
		param.put("for_name", for_name);
		param.put("Know_problem", Know_problem);
		param.put("Know_answer", Know_answer);
		param.put("heart_talk", heart_talk);
		param.put("platform", "1");
		return post(context, "/Second/forlove", param);
	}

	/**
	 * 一起爱列表
	 * 
	 * @param uid
	 * @return
	 */
	public static long forlovelist(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("platform", "1");
		return post(context, "/Second/forlovelist", param);
	}

	/**
	 * 一起爱确认
	 * 
	 * @param id
	 *            一起爱id 消息id
	 * @param uid
	 *            被服务人的uid
	 * @param type
	 *            1同意发起人的邀请,2拒绝
	 * @return
	 */
	public static long loveaffirm(Context context, String id, String uid,
			int type) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("id", id);
		param.put("uid", uid);
		param.put("status", type);
		param.put("platform", "1");
		return post(context, "/Second/loveaffirm", param);
	}
}
