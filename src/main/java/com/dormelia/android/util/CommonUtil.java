package com.dormelia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens.
 */
public class CommonUtil {

	/**
	 * Values of this form name a local drawable ("##background_big_03"); any other value is an
	 * image URL.
	 */
	private static final String LOCAL_BG_PREFIX = "##";

	/**
	 * True for null and for text that is empty once trimmed.
	 */
	public static boolean isNull(String str) {
		// Text of only whitespace counts as null too.
		return str == null || str.trim().length() == 0;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which becomes 5
		// rather than 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Shows the "msg" text of a reply whose status is not 200; a reply without one shows the
	 * network error text.
	 */
	public static void showErrorMsg(Context context, JSONObject json) {
		// optString gives "" for a missing key, so isNull covers both a missing and a blank msg.
		String msg = json == null ? null : json.optString("msg");
		if (isNull(msg)) {
			msg = context.getString(R.string.net_error);
		}
		showSuperToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Shows the text in the supertoast layout. duration is Toast.LENGTH_SHORT (0) or
	 * Toast.LENGTH_LONG (1). Safe to call off the main thread.
	 */
	public static void showSuperToast(final Context context, final String text, final int duration) {
		// Toasts are built on the main thread. A call from another thread is posted to the main
		// looper, and the repeated call then passes this check.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showSuperToast(context, text, duration);
				}
			});
			return;
		}
		View layout = LayoutInflater.from(context).inflate(R.layout.supertoast, null);
		((TextView) layout.findViewById(R.id.message_textview)).setText(text);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(layout);
		// Any value other than LENGTH_LONG is shown short.
		toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Time as text relative to now. time is in seconds (as the server sends it). Up to 30 days
	 * the age is shown ("just now", seconds, minutes, hours, days ago); older times show months
	 * ago when relative is true, else the date (yyyy-MM-dd).
	 */
	public static String formatTime(Context context, long time, boolean relative) {
		// diff is in seconds; a time in the future gives a negative diff and shows "now". For
		// example, 7200 seconds ago gives 7200 / 3600 = 2 hours.
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 10) {
			return context.getString(R.string.now);
		} else if (diff < 60) {
			return String.format(context.getString(R.string.second), diff);
		} else if (diff < 60 * 60) {
			return String.format(context.getString(R.string.minute), diff / 60);
		} else if (diff < 24 * 60 * 60) {
			return String.format(context.getString(R.string.hour), diff / (60 * 60));
		} else if (diff < 30 * 24 * 60 * 60) {
			return String.format(context.getString(R.string.day), diff / (24 * 60 * 60));
		} else if (relative) {
			// Months are 30-day blocks: 75 days ago gives 2.
			return String.format(context.getString(R.string.month), diff / (30 * 24 * 60 * 60));
		}
		// Locale.US keeps the digits ASCII; the date is in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time * 1000));
	}

	/**
	 * Counts below 1000 as they are, larger ones in thousands with one decimal ("1.2k").
	 */
	public static String showCount(long count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		// Rounded to one decimal: 1234 gives "1.2k". There is no larger unit, so 999999 gives
		// "1000.0k".
		return String.format(Locale.US, "%.1fk", count / 1000f);
	}

	/**
	 * A secret's background: "##background_big_NN" shows the local drawable of that name, any
	 * other value is loaded as an image URL.
	 */
	public static void ShowItembg(String url, ImageView imageView, ImageLoader imageLoader,
			DisplayImageOptions options) {
		// A null url, or a "##" name with no drawable, falls through to the loader with the whole
		// value.
		if (url != null && url.startsWith(LOCAL_BG_PREFIX)) {
			int resId = drawableId(imageView.getContext(), url.substring(LOCAL_BG_PREFIX.length()));
			if (resId != 0) {
				// A recycled row may still wait for an earlier URL.
				imageLoader.cancelDisplayTask(imageView);
				imageView.setImageResource(resId);
				return;
			}
		}
		imageLoader.displayImage(url, imageView, options);
	}

	/**
	 * A user icon: the value ("icon_003") names a local drawable; an unknown name clears it.
	 */
	public static void ShowItemIcon(String url, ImageView imageView) {
		// A blank or unknown name clears the image, so a recycled view does not keep an earlier
		// icon.
		int resId = isNull(url) ? 0 : drawableId(imageView.getContext(), url);
		if (resId != 0) {
			imageView.setImageResource(resId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	private static int drawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view has no window token; the call then does nothing.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isClientInstalled(Context context, String packageName) {
		if (isNull(packageName)) {
			return false;
		}
		try {
			// NameNotFoundException means the package is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the launcher activity of the installed app; does nothing if it has none.
	 */
	public static void launchClient(Context context, String packageName) {
		if (isNull(packageName)) {
			return;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return;
		}
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
