/*
 * Turns ShareSDK share callbacks into short toasts by posting them to a Handler, so the toasts run
 * on the thread that created this listener rather than the thread ShareSDK calls back on. After a
 * completed share, if the platform is Sina Weibo, it follows a fixed account the first time and
 * records that in shared preferences so later shares skip it.
 */
package com.dormelia.android.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.util.CommonUtil;

import java.util.HashMap;

/**
 * 分享监听
 */
public class SharePlatformActionListener implements PlatformActionListener {

	private Context mContext;
	
	public SharePlatformActionListener(Context context) {
		mContext = context;
	}
	
	/**
	 * Built with the no-argument Handler constructor while the object is created, so the listener
	 * must be constructed on a thread with a Looper, normally the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10001:
				CommonUtil.showSuperToast(mContext, mContext.getString(R.string.share_cancel), Toast.LENGTH_SHORT);
				break;

			case 10002:
				CommonUtil.showSuperToast(mContext, mContext.getString(R.string.share_complete), Toast.LENGTH_SHORT);
				if (msg.obj != null) {
					Platform platform = (Platform) msg.obj;
					// follow_sinaweibo is set to true right after the follow request, so the
					// follow is attempted at most once while that preference is kept.
					if (platform.getName().equals(SinaWeibo.NAME) && !SharedPreferenceUtil.getInstance(mContext).getBoolean("follow_sinaweibo")) {
						String account = "示例官方账号";
						Platform weibo = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
						// 清除回调监听
						weibo.setPlatformActionListener(null);
						// 关注对应账号
						weibo.followFriend(account);
						SharedPreferenceUtil.getInstance(mContext).putBoolean("follow_sinaweibo", true);
					}
				}
				break;

			case 10003:
				CommonUtil.showSuperToast(mContext, mContext.getString(R.string.share_error), Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onCancel(Platform arg0, int arg1) {
		// 取消
		mHandler.sendEmptyMessage(10001);
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		// 完成
		Message msg = new Message();
		// The platform travels in obj so the handler can check which platform completed.
		msg.obj = arg0;
		msg.what = 10002;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		// 错误
		mHandler.sendEmptyMessage(10003);
	}
}
