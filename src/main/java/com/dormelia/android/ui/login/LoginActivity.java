/*
 * Lets a user sign in with a region code, phone number and password, prefilling the region and
 * phone saved by an earlier successful login. Tapping login checks the lengths, shows a progress
 * dialog and starts HttpRequest.login, keeping its returned flag in login_flag. The HTTP success
 * and failure callbacks forward only responses carrying that flag to mHandler. mHandler closes the
 * dialog and then either saves the credentials and opens MainActivity or shows an error. The
 * region is picked in RegionActivity and comes back through onActivityResult.
 */
package com.dormelia.android.ui.login;

import android.app.Dialog;
import android.content.Intent;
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
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code used to recognise RegionActivity's result in onActivityResult.
	 */
	private final int REQUEST_REGION_CODE = 1001;

	private EditText et_phone, et_pwd;
	private TextView tv_forgetpwd, tv_register, tv_title, tv_region;

	private Button btn_login;

	private LinearLayout title_back;

	private String str_phone, str_pwd, region_code, region_name;

	private Dialog dialog;

	/**
	 * Flag of the pending login request; callbacks whose flag differs belong to other requests and
	 * are only passed to the superclass.
	 */
	private long login_flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_login);

		// These are the values stored by the success branch of mHandler; init falls back to +86
		// and the China label when no region code is stored.
		region_code = SharedPreferenceUtil.getInstance(mActivity).getString(
				"user_region_code");
		region_name = SharedPreferenceUtil.getInstance(mActivity).getString(
				"user_region_name");
		str_phone = SharedPreferenceUtil.getInstance(mActivity).getString(
				"user_phone");

		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		tv_forgetpwd = findViewById(R.id.tv_forgetpwd);
		tv_register = findViewById(R.id.tv_register);
		btn_login = findViewById(R.id.btn_login);
		et_phone = findViewById(R.id.et_phone);
		et_pwd = findViewById(R.id.et_pwd);
		title_back = findViewById(R.id.title_back);
		tv_title = findViewById(R.id.tv_title);
		tv_region = findViewById(R.id.tv_region);

		findViewById(R.id.iv_back).setVisibility(View.GONE);
	}

	@Override
	protected void setListener() {
		btn_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		title_back.setOnClickListener(this);
		tv_region.setOnClickListener(this);
		tv_forgetpwd.setOnClickListener(this);
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enables login only when the phone has more than 7 characters and the trimmed
				// password is not empty; the click handler still enforces the exact limits of 8 to
				// 15 and 6 to 32.
				if (s.length() > 7) {
					if (et_pwd.getText().toString().trim().length() > 0) {
						btn_login.setEnabled(true);
					} else
						btn_login.setEnabled(false);
				} else
					btn_login.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		et_pwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.length() > 0) {
					// Works like the phone watcher, but here it needs the trimmed phone to be
					// longer than 5 characters.
					if (et_phone.getText().toString().trim().length() > 5) {
						btn_login.setEnabled(true);
					} else
						btn_login.setEnabled(false);
				} else
					btn_login.setEnabled(false);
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

	private void postLogin() {
		dialog = DialogUtil.showProgressDialog(mActivity, "",
				getString(R.string.loading), null);

		// The password is sent as its CryptoUtil.md5 value; the returned flag lets onHttpSuccess
		// and onHttpFail pick out this request's result.
		login_flag = HttpRequest.login(mActivity,
				Common.getInstance().getUid(mActivity), region_code, str_phone,
				CryptoUtil.md5(str_pwd));
	}

	private final int LOGIN_SUCCESS = 1001, LOGIN_ERROR = 1002;

	/**
	 * Created with the activity, so it handles messages on that thread's looper whatever thread
	 * delivers the HTTP callbacks; every dialog and screen change for the login result happens
	 * here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					// Only status 200 counts as success; any other status goes to
					// CommonUtil.showErrorMsg and the user stays on this screen. A body that is
					// not JSON is only logged, so the dialog closes and nothing is shown.
					if (json.optInt("status") == 200) {
						// Saves what onCreate reads back next time, plus the hashed password and
						// the auto-login flag.
						SharedPreferenceUtil.getInstance(mActivity)
								.putString("user_region_code", region_code);
						SharedPreferenceUtil.getInstance(mActivity)
								.putString("user_region_name", region_name);
						SharedPreferenceUtil.getInstance(mActivity)
								.putString("user_phone", str_phone);
						SharedPreferenceUtil.getInstance(mActivity)
								.putString("user_pwd", CryptoUtil.md5(str_pwd));
						SharedPreferenceUtil.getInstance(mActivity)
								.putBoolean("user_auto_login", true);
						Intent mainIntent = new Intent(mActivity,
								MainActivity.class);
						startActivity(mainIntent);
						LoginActivity.this.finish();
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case LOGIN_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				CommonUtil.showSuperToast(mActivity,
						mActivity.getString(R.string.net_error),
						Toast.LENGTH_LONG);
				break;
			}
		}
	};

	@Override
	protected void init() {
		if (CommonUtil.isNull(region_code)) {
			region_code = "+86";
			region_name = getResources().getString(R.string.china);
		}

		tv_title.setText(R.string.login);
		tv_region.setText(region_name + " " + region_code);
		// Setting the phone text fires the phone watcher, which disables the button while the
		// password is empty; enabling it afterwards leaves the button on for a prefilled phone.
		if (!CommonUtil.isNull(str_phone)) {
			et_phone.setText(str_phone);
			btn_login.setEnabled(true);
		} else {
			btn_login.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click before the action is chosen.
		CommonUtil.hideInputMethod(mActivity, v);
		switch (v.getId()) {
		case R.id.title_back:
			this.finish();
			break;
		case R.id.tv_region: {
			Intent regionIntent = new Intent(mActivity, RegionActivity.class);
			startActivityForResult(regionIntent, REQUEST_REGION_CODE);
			break;
		}

		case R.id.tv_forgetpwd: {
			Intent findIntnet = new Intent(mActivity,
					FindPasswordActivity.class);
			startActivity(findIntnet);
			break;
		}

		case R.id.tv_register: {
			Intent regIntent = new Intent(mActivity,
					RegisteFirstActivity.class);
			startActivity(regIntent);
			RegisteThirdActivity.loginsActivity.add(mActivity);
			break;
		}
		case R.id.btn_login:
			str_phone = et_phone.getText().toString().trim();
			str_pwd = et_pwd.getText().toString().trim();

			// Lengths are checked after trimming: the phone must have 8 to 15 characters and the
			// password 6 to 32. A 5-character password, for example, is rejected here with a toast
			// and no request is sent.
			if (str_phone.length() < 8 || str_phone.length() > 15) {
				CommonUtil.showSuperToast(mActivity, mActivity
						.getString(R.string.start_please_enter_right_phone),
						Toast.LENGTH_LONG);
				return;
			}

			if (str_pwd.length() < 6 || str_pwd.length() > 32) {
				CommonUtil.showSuperToast(mActivity, mActivity
						.getString(R.string.start_please_enter_right_password),
						Toast.LENGTH_LONG);
				return;
			}

			postLogin();
			break;
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		// Only failures for the pending login reach the UI; every callback still goes on to the
		// superclass.
		if (flag == login_flag) {
			mHandler.sendEmptyMessage(LOGIN_ERROR);
		}
		super.onHttpFail(errorCode, flag);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		if (flag == login_flag) {
			Message msg = new Message();
			msg.what = LOGIN_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_REGION_CODE:
			// Both fields take the returned extras, but the label is rewritten only when
			// CommonUtil.isNull is false for both.
			if (resultCode == RESULT_OK) {
				region_name = data.getStringExtra(RegionActivity.REGION_NAME);
				region_code = data.getStringExtra(RegionActivity.REGION_CODE);
				if (!CommonUtil.isNull(region_name)
						&& !CommonUtil.isNull(region_code))
					tv_region.setText(region_name + " " + region_code);
			}
			break;
		}
	}
}
