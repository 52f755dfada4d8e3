package com.dormelia.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/**
 * Test helpers of the school, discover and chat screens.
 */
public final class ScreenTests {

	private ScreenTests() {
	}

	/** Runs the main looper, moving its clock on (delayed messages run), until the condition holds. */
	public static void until(final BooleanSupplier condition) {
		ServerHarness.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, 30000);
	}

	/** Runs the main looper for ms of its clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text of the latest supertoast (CommonUtil.showSuperToast), or null. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message_textview))
				.getText().toString();
	}

	/** Lays the list out and returns the shown row holding a TextView viewId with the text, or null. */
	public static View row(ListView list, int viewId, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(viewId);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Whether the view and its parents are shown. */
	public static boolean shown(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** Texts of the TextViews viewId of the rows, in order. */
	public static String texts(ListView list, int viewId) {
		row(list, viewId, "\u0000");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(viewId);
			if (v instanceof TextView) {
				sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v).getText());
			}
		}
		return sb.toString();
	}

}
