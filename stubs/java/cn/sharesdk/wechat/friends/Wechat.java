// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat (WeChat friends).
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * WeChat friends as a share target.
 */
public class Wechat extends Platform {

	public static String NAME = "Wechat";

	public Wechat(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
