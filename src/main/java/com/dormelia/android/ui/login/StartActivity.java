/*
 * Launch screen that decides where to go. 200 ms after creation it reads the saved phone,
 * password, region code and auto-login flag. It then logs in with those values, opens the guide
 * when nothing is saved, or opens the login screen. The login response reaches mHandler through
 * the HTTP callbacks, matched by login_flag. The handler opens the main screen on status 200 and
 * falls back to the login screen on any other outcome.
 */
package com.dormelia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity{

	/**
	 * Stays 0 until postLogin sends the request; callbacks carrying any other flag are ignored.
	 */
	private long login_flag = 0;
	private final int SUCCESS = 1001;
	private final int FAIL = 1002;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		findViewById();
		setListener();
		init();
		// Message 1 runs postLogin on the main thread after a short delay.
		mHandler.sendEmptyMessageDelayed(1, 200);
	}

	@Override
	protected void findViewById() {
		
	}

	@Override
	protected void setListener() {
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() { 
	    super.onPause();
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		if(login_flag == flag){
			mHandler.sendEmptyMessage(FAIL);				
		}
		super.onHttpFail(errorCode, flag);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		if(login_flag == flag){
			Message msg = new Message();
			msg.what = SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	@Override
	protected void init() {
		
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			JSONObject json;
			switch(msg.what){
			case 1:
				postLogin();
				break;
			case SUCCESS:
				json = null;
				try {
					json = new JSONObject(String.valueOf(msg.obj));
					if(json.optInt("status") == 200){
						Intent mainIntent = new Intent(mActivity, MainActivity.class);
						startActivity(mainIntent);
						finish();
						// This break leaves the switch and skips the fallback to the login screen
						// below; a non-200 status or a parse error falls through to it.
						break;
					}else{
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				startToLogin();
				break;
			case FAIL:
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.net_error), Toast.LENGTH_LONG);
				startToLogin();
				break;
			}
		};
	};

	private void postLogin(){
		String str_phone = SharedPreferenceUtil.getInstance(mActivity).getString("user_phone");
		String str_pwd = SharedPreferenceUtil.getInstance(mActivity).getString("user_pwd");
		String region_code = SharedPreferenceUtil.getInstance(mActivity).getString("user_region_code");
		boolean auto_login = SharedPreferenceUtil.getInstance(mActivity).getBoolean("user_auto_login");
		// Logging in needs all three values non-empty and auto-login on. Example: a saved phone
		// with an empty password goes to the else branch and opens the login screen, while an
		// empty phone and an empty password open the guide.
		if(!CommonUtil.isNull(str_phone) && !CommonUtil.isNull(str_pwd) && !CommonUtil.isNull(region_code) && auto_login){
			login_flag = HttpRequest.login(mActivity, Common.getInstance().getUid(mActivity), region_code, str_phone, str_pwd);		
		}else if(CommonUtil.isNull(str_phone) && CommonUtil.isNull(str_pwd)){
			startToGuid();
		}else{
			startToLogin();
		}
	}
	
	private void startToLogin(){
		Intent intent = new Intent(mActivity, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the launch screen from the back stack.
		finish();
	}
	
	private void startToGuid(){
		Intent intent = new Intent(mActivity, GuidActivity.class);
		startActivity(intent);
		finish();
	}
}
