/*
 * Builds and shows Android dialogs from static helpers, plus a share picker that hands the same
 * content to several ShareSDK platforms. Every helper except the share picker creates an
 * AlertDialog (or a CustomProgressDialog), sets title, message and buttons, shows it and returns
 * it. Any Throwable thrown while building or showing is printed and turned into a null return, so
 * callers must null-check the result. The int overloads resolve resource ids with
 * context.getString and then delegate to the String versions. The share picker wires one click
 * listener per row of its layout; each listener builds platform-specific ShareParams, starts the
 * share and dismisses the picker.
 */
package com.dormelia.android.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dormelia.android.R;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.FileUtil;

/**
 * 弹出框工具类
 */
public final class DialogUtil {

	/**
	 * 仅有一个OK按鈕的对话框[String]
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            监听
	 */
	public static Dialog showOKDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		// Stays null when building or showing fails, and that null is what the caller gets back.
		AlertDialog dialog = null;

		try {
			// create() builds the dialog without showing it, so title, message and button can
			// still be applied before show().
			dialog = new AlertDialog.Builder(context).create();
			dialog.setTitle(title);
			dialog.setMessage(message);
			// The single-argument-pair setButton fills the positive button slot, so the listener
			// receives DialogInterface.BUTTON_POSITIVE as which; the dialog closes after the click
			// either way.
			dialog.setButton(context.getString(R.string.ok), listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 仅有一个“我知道了”按鈕的对话框[String]
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            监听
	 */
	public static Dialog iknowDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			// When CommonUtil.isNull rejects the title, no title is set at all, so the dialog
			// appears without a title area.
			if (!CommonUtil.isNull(title)) {
				dialog.setTitle(title);
			}
			dialog.setMessage(message);
			// Same shape as showOKDialog, but the single button uses the i_know string.
			dialog.setButton(context.getString(R.string.i_know), listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 仅有一个OK按鈕的对话框[resource]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showOKDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
		// getString runs before the delegate's try block, so an unknown resource id throws
		// Resources.NotFoundException to the caller instead of producing a null return.
		return showOKDialog(context, context.getString(title), context.getString(message), listener);
	}

	/**
	 * 提供两个自定按钮的对话框[Spanned]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param btnStr1
	 *            按钮文本
	 * @param btnStr2
	 *            按钮文本
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showTowButtonDialog(Context context, String title, Spanned message, String btnStr1, String btnStr2, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			if (!CommonUtil.isNull(title)) {
				dialog.setTitle(title);
			}
			// Passing a Spanned keeps its styling spans in the shown message.
			dialog.setMessage(message);
			// Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE
			// for btnStr1, and BUTTON_NEGATIVE for btnStr2 set through setButton2.
			dialog.setButton(btnStr1, listener);
			dialog.setButton2(btnStr2, listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * 提供两个自定按钮的对话框[String]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param btnStr1
	 *            按钮文本
	 * @param btnStr2
	 *            按钮文本
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showTowButtonDialog(Context context, String title, String message, String btnStr1, String btnStr2, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			// Unlike the Spanned overload, the title is set unconditionally, even when it is null.
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setButton(btnStr1, listener);
			dialog.setButton2(btnStr2, listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 提供两个自定按钮的对话框[resource]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param btnStr1
	 *            按钮文本
	 * @param btnStr2
	 *            按钮文本
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showTowButtonDialog(Context context, int title, int message, int btnStr1, int btnStr2, DialogInterface.OnClickListener listener) {
		// All four ids are resolved before delegating; with String arguments the call binds to the
		// String-message overload, not the Spanned one.
		return showTowButtonDialog(context, context.getString(title), context.getString(message), context.getString(btnStr1), context.getString(btnStr2), listener);
	}

	/**
	 * 提供一个自定按钮的对话框[String]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param btnStr
	 *            按钮文本
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showOneButtonDialog(Context context, String title, String message, String btnStr, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			dialog.setTitle(title);
			dialog.setMessage(message);
			// The caller's button text takes the positive slot, so listener sees BUTTON_POSITIVE.
			dialog.setButton(btnStr, listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 提供两个自定按钮的对话框[String]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param button1
	 *            按钮文本
	 * @param button2
	 *            按钮文本
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showTwoButtonDialog(Context context, String title, String message, String button1, String button2, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			dialog.setTitle(title);
			dialog.setMessage(message);
			// button1 is the positive button and button2 the negative one; showOKCancelDialog
			// routes through this method.
			dialog.setButton(button1, listener);
			dialog.setButton2(button2, listener);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * OK Cancel对话框[String]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showOKCancelDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		// OK takes the positive slot and Cancel the negative slot, so a listener can compare which
		// with BUTTON_POSITIVE to act only on OK.
		return showTwoButtonDialog(context, title, message, context.getString(R.string.ok), context.getString(R.string.cancel), listener);
	}

	/**
	 * OK Cancel对话框[resource]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showOKCancelDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
		return showOKCancelDialog(context, context.getString(title), context.getString(message), listener);
	}

	/**
	 * 显示等待对话框
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnCancelListener
	 */
	public static Dialog showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener listener) {
		CustomProgressDialog dialog = null;

		try {
			// The dialog instance comes from CustomProgressDialog.createDialog; the message and
			// cancel listener are set on it before show() so both are in place when it appears.
			dialog = CustomProgressDialog.createDialog(context);

			dialog.setMessage(message);
			// The cancel listener runs when the dialog is cancelled, for example by the back key
			// if the dialog allows it, not when code calls dismiss().
			dialog.setOnCancelListener(listener);

			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 显示等待对话框
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            监听
	 */
	public static Dialog showProgressDialog(Context context, int title, int message, DialogInterface.OnCancelListener listener) {
		return showProgressDialog(context, context.getString(title), context.getString(message), listener);
	}

	/**
	 * 显示错误对话框
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showErrorDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		// showOKDialog returns either an AlertDialog or null, so the cast holds and the null check
		// covers its failure path.
		AlertDialog dialog = (AlertDialog) showOKDialog(context, title, message, listener);

		if (dialog != null) {
			// The alert icon is applied after show(); AlertDialog updates its existing title area
			// with it.
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}

		return dialog;
	}

	/**
	 * 显示错误对话框
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listener
	 *            OnClickListener
	 */
	public static Dialog showErrorDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
		return showErrorDialog(context, context.getString(title), context.getString(message), listener);
	}

	/**
	 * 自定义的对话框[String]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param content
	 *            自定义内容
	 */
	public static Dialog showCustomDialog(Context context, String title, View content) {
		AlertDialog dialog = null;

		try {
			dialog = new AlertDialog.Builder(context).create();
			dialog.setTitle(title);
			// The caller's view becomes the whole dialog body; a view that already has a parent
			// fails when the dialog installs it, which the catch turns into null.
			dialog.setView(content);
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 自定义的对话框[resource]
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题
	 * @param content
	 *            自定义内容
	 */
	public static Dialog showCustomDialog(Context context, int title, View content) {
		return showCustomDialog(context, context.getString(title), content);
	}

	/**
	 * 分享自定义的对话框
	 * @param context
	 * @param content 分享内容
	 * @param image 分享图片文件路径
	 * @param bitmap 分享图片bitmap
	 * @param url 分享链接地址
	 * @param paListener 分享监听
	 * @return
	 */
	public static Dialog ShareCustomDialog(final Context context, final String content, final String image, final Bitmap bitmap, final String url, final PlatformActionListener paListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_custom_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(context).create();
		// Unlike the other helpers, nothing here is wrapped in a try, so a failure to inflate or
		// show reaches the caller as an exception.
		myDialog.setTitle(R.string.share_to);
		myDialog.setView(view);
		// show() has to come before the findViewById calls below, because the view given to
		// setView is only installed in the dialog window when the dialog is first shown; earlier
		// lookups would return null.
		myDialog.show();
		// Weibo and SMS put the link after the text, and only when there is one.
		final String link = CommonUtil.isNull(url) ? "" : " " + url;
		
		// Each row handler follows the same order: build params from the captured content, image,
		// bitmap and url, get the platform from ShareSDK, start the share, then dismiss so one tap
		// starts one share and closes the picker.
		myDialog.findViewById(R.id.ll_weixin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 微信好友
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(context.getString(R.string.share_title));
				// Empty content falls back to the share_content string, so the text is never left
				// unset.
				if (!CommonUtil.isNull(content)) {
					sp.setText(content);
				} else {
					sp.setText(context.getString(R.string.share_content));
				}
				// The share type starts at 1 and switches to 4 only when an image is attached; a
				// bitmap takes priority over the image path, so passing both shares the bitmap.
				sp.setShareType(1);
				if (!CommonUtil.isNull(url)) {
					sp.setUrl(url);
				}
				if (bitmap != null) {
					sp.setImageData(bitmap);
					sp.setShareType(4);
				} else if (!CommonUtil.isNull(image)) {
					sp.setImagePath(image);
					sp.setShareType(4);
				}

				Platform wechat = ShareSDK.getPlatform(context, Wechat.NAME);
				// paListener receives the platform's complete, error and cancel callbacks;
				// SharePlatformActionListener is one implementation that turns them into toasts.
				wechat.setPlatformActionListener(paListener);
				wechat.share(sp);

				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_pengyouquan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 微信朋友圈
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(context.getString(R.string.share_title));
				if (!CommonUtil.isNull(content)) {
					// The title is replaced by the text, so both end up as content or, when that
					// is empty, share_content.
					sp.setTitle(content);
					sp.setText(content);
				} else {
					sp.setTitle(context.getString(R.string.share_content));
					sp.setText(context.getString(R.string.share_content));
				}
				if (!CommonUtil.isNull(url)) {
					sp.setUrl(url);
				}
				sp.setShareType(1);
				if (bitmap != null) {
					sp.setImageData(bitmap);
					sp.setShareType(4);
				} else if (!CommonUtil.isNull(image)) {
					sp.setImagePath(image);
					sp.setShareType(4);
				}

				Platform wechat = ShareSDK.getPlatform(context, WechatMoments.NAME);
				wechat.setPlatformActionListener(paListener);
				wechat.share(sp);

				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_sina_weibo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 新浪微博
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				if (!CommonUtil.isNull(content)) {
					// The link is appended to the text: content "Hi" with url "u" gives "Hi u",
					// and with no url the text is just "Hi".
					sp.setText(content + link);
				} else {
					sp.setText(context.getString(R.string.share_content) + link);
				}
				
				// A bitmap again wins over an image path; both are handed to Weibo as a file path.
				if (bitmap != null) {
					// 图片先保存为文件，再按路径分享
					String path = FileUtil.saveBitmap(bitmap);
					sp.setImagePath(path);
				} else if (!CommonUtil.isNull(image)) {
					sp.setImagePath(image);
				}

				Platform weibo = ShareSDK.getPlatform(context, SinaWeibo.NAME);
				weibo.setPlatformActionListener(paListener);
				weibo.share(sp);
				
				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_share_qq).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QQ.ShareParams sp = new QQ.ShareParams();
				sp.setTitle(context.getString(R.string.app_name));
				// A missing url falls back to site_url, so the QQ title always carries a link.
				if (CommonUtil.isNull(url)) {
					sp.setTitleUrl(context.getString(R.string.site_url));
				} else {
					sp.setTitleUrl(url);
				}
				if (!CommonUtil.isNull(content)) {
					sp.setText(content);
				} else {
					sp.setText(context.getString(R.string.share_content));
				}
				
				if (bitmap != null) {
					String path = FileUtil.saveBitmap(bitmap);
					sp.setImagePath(path);
				} else if (!CommonUtil.isNull(image)) {
					sp.setImagePath(image);
				}
				
				// Site name and site URL are always the app's own values, whatever is being
				// shared.
				sp.setSite(context.getString(R.string.app_name));
				sp.setSiteUrl(context.getString(R.string.site_url));
				Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
				qq.setPlatformActionListener(paListener);
				qq.share(sp);

				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_share_qzone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QZone.ShareParams sp = new QZone.ShareParams();
				sp.setTitle(context.getString(R.string.app_name));
				if (CommonUtil.isNull(url)) {
					sp.setTitleUrl(context.getString(R.string.site_url));
				} else {
					sp.setTitleUrl(url);
				}
				if (!CommonUtil.isNull(content)) {
					sp.setText(content);
				} else {
					sp.setText(context.getString(R.string.share_content));
				}
				
				if (bitmap != null) {
					// 有bitmap时改用固定的网络图片
					sp.setImageUrl("http://www.app-site.example/share_logo.png");
				} else if (!CommonUtil.isNull(image)) {
					// Without a bitmap, a local image path is used if one is given; with neither,
					// no image is attached.
					sp.setImagePath(image);
				}
				
				sp.setSite(context.getString(R.string.app_name));
				sp.setSiteUrl(context.getString(R.string.site_url));
				Platform qzone = ShareSDK.getPlatform(context, QZone.NAME);
				qzone.setPlatformActionListener(paListener);
				qzone.share(sp);

				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_share_renren).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Renren.ShareParams sp = new Renren.ShareParams();
				sp.setTitle(context.getString(R.string.app_name));
				if (CommonUtil.isNull(url)) {
					sp.setTitleUrl(context.getString(R.string.site_url));
				} else {
					sp.setTitleUrl(url);
				}
				if (!CommonUtil.isNull(content)) {
					// Content goes into the comment field, not the text; the text is always the
					// app_comment string.
					sp.setComment(content);
				}
				sp.setText(context.getString(R.string.app_comment));
				if (bitmap != null) {
					sp.setImageData(bitmap);
				} else if (!CommonUtil.isNull(image)) {
					sp.setImagePath(image);
				} else {
					// With neither bitmap nor image path, a fixed image URL is used, so a Renren
					// share always carries an image.
					sp.setImageUrl("http://www.app-site.example/share_logo.png");
				}
				
				Platform renren = ShareSDK.getPlatform(context, Renren.NAME);
				renren.setPlatformActionListener(paListener);
				renren.share(sp);

				myDialog.dismiss();
			}
		});

		myDialog.findViewById(R.id.ll_share_sms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 短信
				ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
				// SMS gets only a title and text, with the link appended exactly as for Weibo; no
				// image is attached.
				sp.setTitle(context.getString(R.string.share_title));
				if (!CommonUtil.isNull(content)) {
					sp.setText(content + link);
				} else {
					sp.setText(context.getString(R.string.share_content) + link);
				}
				
				sp.setAddress("");// 地址
				Platform sms = ShareSDK.getPlatform(context, ShortMessage.NAME);
				sms.share(sp);

				myDialog.dismiss();
			}
		});

		return myDialog;
	}
}
