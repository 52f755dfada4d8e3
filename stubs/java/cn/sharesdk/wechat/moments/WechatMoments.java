// Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments (WeChat moments).
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * WeChat moments as a share target.
 */
public class WechatMoments extends Platform {

	public static String NAME = "WechatMoments";

	public WechatMoments(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
