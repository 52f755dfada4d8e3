// Stand-in for ShareSDK's cn.sharesdk.renren.Renren (Renren).
package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Renren as a share target.
 */
public class Renren extends Platform {

	public static String NAME = "Renren";

	public Renren(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
