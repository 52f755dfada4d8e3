// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone (QZone).
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * QZone as a share target.
 */
public class QZone extends Platform {

	public static String NAME = "QZone";

	public QZone(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
