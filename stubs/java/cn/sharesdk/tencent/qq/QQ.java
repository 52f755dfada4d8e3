// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ (QQ).
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * QQ as a share target.
 */
public class QQ extends Platform {

	public static String NAME = "QQ";

	public QQ(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
