// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (a share target; answers without a network).
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * A share target. share() and followFriend() answer the listener from a new thread, as the real
 * SDK does: onComplete when there is something to send, onError when it is empty.
 */
public abstract class Platform {

	private static final int ACTION_FOLLOWING_USER = 6;
	private static final int ACTION_SHARE = 9;

	private volatile PlatformActionListener listener;

	protected Platform(Context context) {
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** onComplete (with the shared values) when the params carry a text, else onError. */
	public void share(ShareParams params) {
		final HashMap<String, Object> values = params != null ? new HashMap<String, Object>(params.values)
				: new HashMap<String, Object>();
		Object text = values.get("text");
		answer(ACTION_SHARE, text != null && text.toString().length() > 0, values, "nothing to share");
	}

	/** onComplete for a named account, else onError. */
	public void followFriend(String account) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("account", account);
		answer(ACTION_FOLLOWING_USER, account != null && account.length() > 0, values, "no account to follow");
	}

	private void answer(final int action, final boolean ok, final HashMap<String, Object> res, final String error) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Thread("ShareSDK-" + getName()) {
			@Override
			public void run() {
				if (ok) {
					l.onComplete(Platform.this, action, res);
				} else {
					l.onError(Platform.this, action, new Throwable(error));
				}
			}
		}.start();
	}

	/**
	 * What to share; the platforms' own ShareParams add nothing.
	 */
	public static class ShareParams {

		final HashMap<String, Object> values = new HashMap<String, Object>();

		public ShareParams() {
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImageData(Bitmap imageData) {
			values.put("imageData", imageData);
		}

		public void setImagePath(String imagePath) {
			values.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setSite(String site) {
			values.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			values.put("siteUrl", siteUrl);
		}

		public void setComment(String comment) {
			values.put("comment", comment);
		}

		public void setAddress(String address) {
			values.put("address", address);
		}
	}
}
