package com.dormelia.android.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelia.android.R;

/**
 * A small centred dialog with a turning image and an optional message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.common_progressdialog);
		// Centres the dialog window on screen, whatever gravity the style gives.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = findViewById(R.id.loadingImageView);
		// Starts the spin only when the window first gains focus. The null check keeps later focus
		// changes from restarting it mid-turn.
		if (hasFocus && imageView.getAnimation() == null) {
			imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
		}
	}

	/**
	 * An empty or null message hides the text line.
	 */
	public CustomProgressDialog setMessage(String message) {
		// Works only after setContentView, so only on a dialog made by createDialog.
		TextView tvMsg = findViewById(R.id.textview);
		if (message == null || message.length() == 0) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(message);
			tvMsg.setVisibility(View.VISIBLE);
		}
		return this;
	}
}
