/*
 * Shows three per-user notification switches: all push, a nightly quiet period for push, and
 * hiding chat notifications in the background. Each switch applies its change at once through
 * JPush or the chat options, then saves a boolean in shared preferences under a key ending in the
 * user's uid. init reads those booleans back into the boxes. Because listeners are attached before
 * init, any setChecked in init that changes a box also runs that box's listener.
 */
package com.dormelia.android.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;

public class NoticeSettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private LinearLayout ll_all_notice;
	private CheckBox cb_notice,cb_dnd,cb_message;
	private SharedPreferenceUtil sp;
	private EMChatOptions chatOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_notice);
		// Preferences and chat options are fetched before the views are wired, since both the
		// listeners and init use them.
		sp = SharedPreferenceUtil.getInstance(mActivity);
		chatOptions = EMChatManager.getInstance().getChatOptions();
		findViewById();
		setListener();
		init();
	}
	
	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		cb_notice = findViewById(R.id.cb_notice);
		cb_dnd = findViewById(R.id.cb_dnd);
		cb_message = findViewById(R.id.cb_message);
		ll_all_notice = findViewById(R.id.ll_all_notice);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		cb_notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The other notice rows are hidden while all push is off.
				if(isChecked){
					ll_all_notice.setVisibility(View.VISIBLE);
				}else{
					ll_all_notice.setVisibility(View.GONE);
				}
				// the stored flag means "push stopped", the inverse of the checkbox
				boolean isStop;
				if(isChecked){
					isStop = false;
					JPushInterface.resumePush(mActivity);
				}else{
					isStop = true;
					JPushInterface.stopPush(mActivity);
				}
				// For example, uid 42 gives the key notice_all42. A stored true means push is
				// stopped.
				sp.putBoolean("notice_all"+Common.getInstance().getUid(mActivity), isStop);
			}
		});
		cb_dnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean isStop = false;
				if(isChecked){
					isStop = true;
					// The quiet period runs from 22:00 to 08:00. Unchecking sets both start and
					// end to 00:00.
					JPushInterface.setSilenceTime(getApplicationContext(), 22, 0, 8, 0); //设置免打扰时间段
				}else{
					JPushInterface.setSilenceTime(getApplicationContext(), 0, 0, 0, 0);
				}
				sp.putBoolean("notice_dnd"+Common.getInstance().getUid(mActivity), isStop);
			}
		});
		cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean isStop = false;
				if(isChecked){
					isStop = true;
					// Checked suppresses chat notifications in the background. The stored flag
					// follows the box, while the option is set to the inverse.
					chatOptions.setShowNotificationInBackgroud(false);
				}else{
					chatOptions.setShowNotificationInBackgroud(true);
				}
				sp.putBoolean("message_dnd"+Common.getInstance().getUid(mActivity), isStop);
			}
		});
	
	}

	@Override
	protected void init() {
		tv_title.setText(R.string.setting_notice);
		boolean notice_all = sp.getBoolean("notice_all"+Common.getInstance().getUid(mActivity));
		boolean notice_dnd = sp.getBoolean("notice_dnd"+Common.getInstance().getUid(mActivity));
		boolean message_dnd = sp.getBoolean("message_dnd"+Common.getInstance().getUid(mActivity));
		// notice_all is stored inverted, so false checks the box; the other two flags map
		// directly.
		if(!notice_all){
			cb_notice.setChecked(true);
		}else{
			cb_notice.setChecked(false);
		}
		if(notice_dnd){
			cb_dnd.setChecked(true);
		}else{
			cb_dnd.setChecked(false);
		}
		if(message_dnd){
			cb_message.setChecked(true);
		}else{
			cb_message.setChecked(false);
		}
	}
	
	@Override
	public void onHttpFail(int errorCode, long flag) {
		super.onHttpFail(errorCode, flag);
	}
	
	@Override
	public void onClick(View v) {
		// Only the title bar's back view is handled, and it closes the screen.
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}
}
