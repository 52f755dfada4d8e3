// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (gives the platform objects).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

/**
 * One platform object per name, made on first use.
 */
public class ShareSDK {

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context, String key) {
	}

	/** The platform of the given NAME, or null for an unknown name. */
	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			if (Wechat.NAME.equals(name)) {
				platform = new Wechat(app);
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments(app);
			} else if (SinaWeibo.NAME.equals(name)) {
				platform = new SinaWeibo(app);
			} else if (QQ.NAME.equals(name)) {
				platform = new QQ(app);
			} else if (QZone.NAME.equals(name)) {
				platform = new QZone(app);
			} else if (Renren.NAME.equals(name)) {
				platform = new Renren(app);
			} else if (ShortMessage.NAME.equals(name)) {
				platform = new ShortMessage(app);
			} else {
				return null;
			}
			platforms.put(name, platform);
		}
		return platform;
	}
}
