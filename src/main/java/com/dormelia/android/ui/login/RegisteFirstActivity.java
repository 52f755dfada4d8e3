package com.dormelia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;
import com.dormelia.android.util.CommonUtil;

/**
 * Registration step 1: region, phone and password, checked with the rules of the login screen;
 * next opens the city step with them.
 */
public class RegisteFirstActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Request code for RegionActivity; only a result with it and RESULT_OK changes the region.
	 */
	private final int REQUEST_REGION_CODE = 1001;

	private TextView tv_title;
	private LinearLayout title_back;
	private TextView tv_title_left;
	private TextView tv_region;
	private EditText et_phone, et_pwd;
	private String str_phone, str_pwd;
	private String region_code, region_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each registration step adds itself to RegisteThirdActivity.loginsActivity.
		RegisteThirdActivity.loginsActivity.add(this);
		setContentView(R.layout.start_regist_first);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		title_back = findViewById(R.id.title_back);
		tv_region = findViewById(R.id.tv_region);
		et_phone = findViewById(R.id.et_phone);
		et_pwd = findViewById(R.id.et_pwd);
		tv_title_left = findViewById(R.id.tv_title_left);
		findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
		tv_title_left.setText(R.string.next);
		// next starts disabled; the text watcher enables it.
		tv_title_left.setEnabled(false);
	}

	@Override
	protected void setListener() {
		title_back.setOnClickListener(this);
		tv_region.setOnClickListener(this);
		tv_title_left.setOnClickListener(this);
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Looser than the check on click: next is enabled for a phone of 8 or more
				// characters and any password. The click then asks for 8 to 15 and 6 to 32, so a
				// 3-character password enables next but only gets the password toast.
				tv_title_left.setEnabled(et_phone.getText().toString().trim().length() > 7
						&& et_pwd.getText().toString().trim().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		et_phone.addTextChangedListener(watcher);
		et_pwd.addTextChangedListener(watcher);
	}

	@Override
	protected void init() {
		tv_title.setText(R.string.start_login_register);
		// Default region until RegionActivity returns one.
		region_code = "+86";
		region_name = getString(R.string.china);
		tv_region.setText(region_name + " " + region_code);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, before any branch.
		CommonUtil.hideInputMethod(mActivity, v);
		switch(v.getId()){
		case R.id.title_back:
			this.finish();
			break;
		case R.id.tv_region:
			Intent regionIntent = new Intent(mActivity, RegionActivity.class);
			startActivityForResult(regionIntent, REQUEST_REGION_CODE);
			break;
		case R.id.tv_title_left:
			str_phone = et_phone.getText().toString().trim();
			str_pwd = et_pwd.getText().toString().trim();
			// Lengths are counted after trimming, and the bounds are inclusive.
			if (str_phone.length() < 8 || str_phone.length() > 15) {
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.start_please_enter_right_phone), Toast.LENGTH_LONG);
				return;
			}
			if (str_pwd.length() < 6 || str_pwd.length() > 32) {
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.start_please_enter_right_password), Toast.LENGTH_LONG);
				return;
			}
			// The keys are RegisteThirdActivity's. The second step reads these and passes them on,
			// adding the city.
			Intent intent = new Intent(mActivity, RegisteSecondActivity.class);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_CODE, region_code);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_NAME, region_name);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_PHONE, str_phone);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_PASSWORD, str_pwd);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGION_CODE && resultCode == RESULT_OK) {
			String name = data.getStringExtra(RegionActivity.REGION_NAME);
			String code = data.getStringExtra(RegionActivity.REGION_CODE);
			// Name and code are taken only together; a result missing either keeps the current
			// region.
			if (!CommonUtil.isNull(name) && !CommonUtil.isNull(code)) {
				region_name = name;
				region_code = code;
				tv_region.setText(region_name + " " + region_code);
			}
		}
	}
}
