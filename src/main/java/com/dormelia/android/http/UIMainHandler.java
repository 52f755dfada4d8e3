/*
 * Handles main-thread messages posted by FilterUtil. Only the hxRegister result is acted on: it
 * logs the current user into the chat service with the stored password.
 */
package com.dormelia.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.dormelia.android.Common;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.util.CryptoUtil;
import com.dormelia.android.util.LogUtil;

public class UIMainHandler extends Handler {// 主要是用于主线程处理各种事件

	// 关于huanxin的
	public static final int COMMON_HXREGISTER = 10004;

	public static final int COMMON_HANDLER_GOLD = 10001;
	public static final int COMMON_HANDLER_SHARE = COMMON_HANDLER_GOLD + 1;
	/**
	 * Message codes run from 10001 to 10004, and COMMON_HXREGISTER must stay distinct from these
	 * three.
	 */
	public static final int COMMON_SLIDER_AD = COMMON_HANDLER_GOLD + 2;

	private Context context;

	/**
	 * Without a looper argument, the handler binds to the calling thread's looper, so this
	 * constructor needs a thread that has one.
	 */
	public UIMainHandler(Context _context) {
		context = _context;
	}

	public UIMainHandler(Looper looper, Context _context) {
		super(looper);
		context = _context;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case COMMON_HXREGISTER:
			String uid = Common.getInstance().getUid(context);
			String password = SharedPreferenceUtil.getInstance(context)
					.getString("user_pwd");
			// The registered flag is stored per uid before login starts, and it stays set even if
			// the login later fails.
			SharedPreferenceUtil.getInstance(context).putBoolean(
					"huanxin_is_register" + uid, true);
			// 环信登录
			EMChatManager.getInstance().login(uid, CryptoUtil.md5(password),
						new EMCallBack() {// 回调
							@Override
							public void onSuccess() {
								// Only success is logged; progress and error callbacks have empty
								// bodies.
								LogUtil.v("##########huanxin login success");
							}
							
							@Override
							public void onProgress(int progress,
									String status) {
								
							}
							
							@Override
							public void onError(int code, String message) {

							}
						});
			break;
		default:
			break;
		}

	}
}
