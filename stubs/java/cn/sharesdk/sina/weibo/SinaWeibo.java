// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo (Sina Weibo).
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Sina Weibo as a share target.
 */
public class SinaWeibo extends Platform {

	public static String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
