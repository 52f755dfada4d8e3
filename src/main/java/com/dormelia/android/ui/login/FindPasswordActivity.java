/*
 * Resets a password by phone number in two steps: request a code, then submit the code with a new
 * password entered twice. Text watchers enable the get-code button once the phone field has more
 * than 8 characters, and enable submit once both passwords have more than 5 and the code has more
 * than 3. Requesting a code starts a 120-second countdown made of CHANGE_CODE messages that
 * re-post themselves. HTTP callbacks are matched against getcode_flag and submit_flag and posted
 * to mHandler. On success the stored "user_pwd" is cleared, and a dialog closes the activity.
 */
package com.dormelia.android.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout title_back;
	private TextView tv_title;
	private Button tv_getcode, btn_submit;
	private EditText et_phone, et_code, et_password1, et_password2;
	private Dialog dialog;

	/**
	 * These hold the ids returned by HttpRequest, used to tell which request a callback belongs
	 * to.
	 */
	private long getcode_flag, submit_flag;

	private final int CHANGE_CODE = 3001;
	private final int GETCODE_SUCCESS = 1001;
	private final int GETCODE_FAIL = 1002;

	private final int SUBMIT_SUCCESS = 2001;
	private final int SUBMIT_FAIL = 2002;
	
	private final int FAIL = 1002;

	/**
	 * Seconds left before the get-code button is enabled again; each CHANGE_CODE tick decrements
	 * it.
	 */
	private int second = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start_findpasswrod);
		findViewById();
		setListener();
		init();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GETCODE_SUCCESS:
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						CommonUtil
								.showSuperToast(
										mActivity,
										mActivity
												.getString(R.string.start_submitcode_success),
										Toast.LENGTH_LONG);
					} else {
						// On a non-200 status the button is enabled again and the pending tick is
						// removed, so the countdown stops at once.
						CommonUtil.showErrorMsg(mActivity, json);
						tv_getcode.setEnabled(true);
						tv_getcode.setText(R.string.start_getcode);
						mHandler.removeMessages(CHANGE_CODE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GETCODE_FAIL:
				tv_getcode.setEnabled(true);
				tv_getcode.setText(R.string.start_getcode);
				mHandler.removeMessages(CHANGE_CODE);
				break;
			case SUBMIT_SUCCESS:
				if (dialog != null)
					dialog.dismiss();
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						// Confirming the dialog finishes the activity, sending the user back to
						// the previous screen.
						DialogUtil.iknowDialog(
								mActivity,
								"",
								getString(R.string.start_findpassword_success),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						// The saved password is cleared because it no longer matches the account
						// after the reset.
						SharedPreferenceUtil.getInstance(mActivity)
								.putString("user_pwd", "");
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SUBMIT_FAIL:
				if (dialog != null)
					dialog.dismiss();
				break;
			case CHANGE_CODE:
				// The value is decremented before it is checked, so the first tick after a reset
				// to 120 shows 119, and the tick that reaches 0 enables the button.
				second -= 1;

				if (second > 0) {
					tv_getcode.setEnabled(false);
					tv_getcode.setText(String.format(
							getString(R.string.more_code_geting), second));
					// Each tick schedules the next one a second later, so the countdown keeps
					// running until second reaches 0 or a pending tick is removed.
					mHandler.sendEmptyMessageDelayed(CHANGE_CODE, 1000);
				} else {
					tv_getcode.setEnabled(true);
					tv_getcode.setText(R.string.start_getcode);
					mHandler.removeMessages(CHANGE_CODE);
				}
				break;
			default:
				break;
			}
		}
	};

	private void getcodeSubmit(String phone) {
		getcode_flag = HttpRequest.getcode(mActivity, phone);
		// The counter is reset here, and the first tick is due one second after the request is
		// sent.
		second = 120;
		mHandler.sendEmptyMessageDelayed(CHANGE_CODE, 1000);
	}

	private void postFind(String phone, String code, String pwd) {
		dialog = DialogUtil.showProgressDialog(mActivity, "",
				getString(R.string.submitting), null);
		submit_flag = HttpRequest.findpaswd(mActivity, phone, code,
				CryptoUtil.md5(pwd));
		// Submitting ends any running countdown and enables get-code again right away.
		tv_getcode.setEnabled(true);
		tv_getcode.setText(R.string.start_getcode);
		mHandler.removeMessages(CHANGE_CODE);
	}

	@Override
	protected void findViewById() {
		title_back = findViewById(R.id.title_back);
		tv_title = findViewById(R.id.tv_title);
		tv_getcode = findViewById(R.id.tv_getcode);

		et_phone = findViewById(R.id.et_phone);
		et_code = findViewById(R.id.et_code);
		
		findViewById(R.id.btn_submit).setOnClickListener(this);

		// Get-code stays disabled until the phone watcher sees more than 8 characters.
		tv_getcode.setEnabled(false);
		
		et_password1 = findViewById(R.id.et_password1);
		et_password2 = findViewById(R.id.et_password2);
		btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		
		// Submit stays disabled until one of the password watchers finds all three length rules
		// met.
		btn_submit.setEnabled(false);
	}

	@Override
	protected void setListener() {
		title_back.setOnClickListener(this);
		tv_getcode.setOnClickListener(this);
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// More than 8 means at least 9 characters; deleting back to 8 disables the button
				// again.
				if (s.length() > 8) {
					tv_getcode.setEnabled(true);
				} else {
					tv_getcode.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		et_password1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The current field is measured untrimmed, while the other password and the code
				// are trimmed; the rules are at least 6, 6 and 4 characters.
				if (s.length() > 5 && et_password2.getText().toString().trim().length() > 5 && et_code.getText().toString().trim().length() > 3) {
					btn_submit.setEnabled(true);
				} else {
					btn_submit.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		et_password2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 5 && et_password1.getText().toString().trim().length() > 5 && et_code.getText().toString().trim().length() > 3) {
					btn_submit.setEnabled(true);
				} else {
					btn_submit.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void init() {
		tv_title.setText(R.string.start_findpassword);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, before the view id is checked.
		CommonUtil.hideInputMethod(mActivity, v);
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.btn_submit:
			String phone = et_phone.getText().toString().trim();
			String code = et_code.getText().toString().trim();
			String password1 = et_password1.getText().toString().trim();
			String password2 = et_password2.getText().toString().trim();
			
			// Only equality is checked here; the length rules are enforced only by whether the
			// submit button is enabled.
			if (!password1.equals(password2)) {
				CommonUtil.showSuperToast(mActivity,
						getString(R.string.more_verify_fail),
						Toast.LENGTH_LONG);
				return;
			}
			
			postFind(phone, code, password1);
			break;
		case R.id.tv_getcode:
			phone = et_phone.getText().toString().trim();
			getcodeSubmit(phone);
			break;
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		// A flag matching neither request is passed only to super.
		if (getcode_flag == flag) {
			mHandler.sendEmptyMessage(GETCODE_FAIL);
		} else if (submit_flag == flag) {
			mHandler.sendEmptyMessage(SUBMIT_FAIL);
		}
		super.onHttpFail(errorCode, flag);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		if (getcode_flag == flag) {
			Message msg = new Message();
			msg.what = GETCODE_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else if (submit_flag == flag) {
			Message msg = new Message();
			msg.what = SUBMIT_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are removed so the countdown does not keep updating the button after the
		// activity is destroyed.
		mHandler.removeMessages(CHANGE_CODE);
		super.onDestroy();
	}

}
