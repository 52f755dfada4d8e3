// Stand-in for ShareSDK's cn.sharesdk.system.text.ShortMessage (sharing by SMS).
package cn.sharesdk.system.text;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Sharing by text message (SMS).
 */
public class ShortMessage extends Platform {

	public static String NAME = "ShortMessage";

	public ShortMessage(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
