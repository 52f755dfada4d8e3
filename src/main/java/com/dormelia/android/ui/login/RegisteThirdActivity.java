/*
 * Final step of registration: loads a school list for the city and cid passed in the Intent, lets
 * the user filter it by typing and tick one school, then posts the registration. On success it
 * saves the credentials for auto-login and opens the main screen. HTTP callbacks are matched by
 * the request id that HttpRequest returned and forwarded to mHandler as messages, and the handler
 * updates the UI. originalList holds the loaded sections, and parentList is the filtered list that
 * the adapter shares. The Complete button is enabled only after a school is tapped.
 */
package com.dormelia.android.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;
import com.dormelia.android.been.ParentSchool;
import com.dormelia.android.been.School;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.PinnedHeaderListView;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.CryptoUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisteThirdActivity extends BaseActivity implements View.OnClickListener{
    public static String REGISTER_THIRD_REGION_CODE = "register_region_code";
    public static String REGISTER_THIRD_REGION_NAME = "register_region_name";
    public static String REGISTER_THIRD_PHONE 		= "register_phone";
    public static String REGISTER_THIRD_PASSWORD 	= "register_password";
    public static String REGISTER_THIRD_CID			= "register_cid";
    public static String REGISTER_THIRD_CITY		= "register_city";
    /**
     * Shared across instances; every activity that adds itself here is finished together once
     * registration succeeds.
     */
    public static ArrayList<Activity> loginsActivity = new ArrayList<Activity>();
    
	private TextView tv_title;
	private LinearLayout title_back;

	private TextView tv_title_left;
	private TextView tv_region;
	private Dialog dialog;
	private EditText et_school;
	private SchoolSectionedAdapter sectionedAdapter;
	private PinnedHeaderListView listView;
	private ArrayList<ParentSchool> parentList;
	/**
	 * cid defaults to "0", but onCreate overwrites it with the Intent extra, which is null when
	 * the extra is absent.
	 */
	private String str_phone, str_pwd, cid = "0";
	private String region_code, region_name;
	/**
	 * Set from the tapped school; both start empty, which onClick treats as no selection.
	 */
	private String sid = "", schoolName = "";
	private String city;
	
	/**
	 * Unfiltered sections as loaded from the server; search rebuilds parentList from this list.
	 */
	private ArrayList<ParentSchool> originalList = new ArrayList<ParentSchool>();
	/**
	 * Request ids from HttpRequest, compared in the HTTP callbacks to tell the school-list
	 * response from the registration response; each stays 0 until its request is sent.
	 */
	private long getschool_flag = 0;
	private final int SCHOOL_SUSSECE = 1001;
	private final int SCHOOL_ERROR = 1002;
	
	private long register_flag = 0;
	private final int REGISTER_SUSSECE = 2001;
	private final int REGISTER_ERROR = 2002;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginsActivity.add(this);
		setContentView(R.layout.start_regist_third);
		region_code = getIntent().getStringExtra(REGISTER_THIRD_REGION_CODE);
		region_name = getIntent().getStringExtra(REGISTER_THIRD_REGION_NAME);
		str_phone = getIntent().getStringExtra(REGISTER_THIRD_PHONE);
		str_pwd = getIntent().getStringExtra(REGISTER_THIRD_PASSWORD);
		cid = getIntent().getStringExtra(REGISTER_THIRD_CID);
		city = getIntent().getStringExtra(REGISTER_THIRD_CITY);
		parentList = new ArrayList<ParentSchool>();
		// Views must be bound before setListener and init use them.
		findViewById();
		setListener();
		init();
	}
	
	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		title_back = findViewById(R.id.title_back);
		et_school = findViewById(R.id.et_school);
		listView = findViewById(R.id.pinnedListView);
		tv_title_left = findViewById(R.id.tv_title_left);
		findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
		tv_title_left.setText(R.string.complete);
		// Complete stays disabled until checkItem runs after a school is tapped.
		tv_title_left.setEnabled(false);
	}
	
	private void loadSchool(){
		dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);
		getschool_flag = HttpRequest.getshool(mActivity, cid, city);
	}
	
	private void postRegister(){
		dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);
		// The password is sent as its MD5 digest, the same form that is saved to preferences on
		// success.
		register_flag = HttpRequest.register(mActivity, region_code, str_phone, CryptoUtil.md5(str_pwd), city, sid, schoolName);		
	}
	
	@Override
	protected void setListener() {
		title_back.setOnClickListener(this);
		tv_title_left.setOnClickListener(this);
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
			
			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {
				
			}
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section,
					int position, long id) {
				// section and position index parentList, so they refer to the currently filtered
				// list, not to originalList.
				School school = parentList.get(section).schools.get(position);
				if(school != null){
					sid = school.getId();
					schoolName = school.getName();
					checkItem(section, position);					
				}
			}
		});
		et_school.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The trimmed text is what gets searched, so input of only spaces trims to "" and
				// restores the full list.
				if(s.length() > 0){
					search(et_school.getText().toString().trim());
				}else{
					search("");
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
	
	private void search(String content){
		// Every change to the filter disables Complete, so the user must tap a school again; sid
		// and schoolName keep the last tapped values.
		tv_title_left.setEnabled(false);
		if(content.length() > 0){
			// Each original section is kept with its header even when none of its schools match,
			// so the section count does not change while filtering. Example: section A with "North
			// High" and "South High" and the query "North" gives A with only "North High"; the
			// query "north" leaves A empty, because contains is case-sensitive.
			parentList.clear();
			for(int i = 0; i < originalList.size(); i++){
				ArrayList<School> schools = originalList.get(i).schools;
				ParentSchool filtered = new ParentSchool();
				filtered.parentName = originalList.get(i).parentName;
				ArrayList<School> matches = new ArrayList<School>();
				for(int j = 0; j < schools.size(); j++){
					School s = originalList.get(i).schools.get(j);
					if(s.getName().contains(content)){
						matches.add(s);
					}
				}
				filtered.schools = matches;
				// The filtered lists hold the same School objects as originalList, so check flags
				// set while filtering still show after the filter is cleared.
				parentList.add(filtered);
			}
		}else{
			parentList.clear();
			parentList.addAll(originalList);
		}
		sectionedAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Clears the check flag on every school in the visible list, then sets it on the tapped one,
	 * so only one visible row shows a tick.
	 */
	private void checkItem(int section, int position){
		for(int i = 0; i < parentList.size(); i++){
			ArrayList<School> schools = parentList.get(i).schools;
			for(int j = 0; j < schools.size(); j++){
				parentList.get(i).schools.get(j).setCheck(false);
			}
		}
		parentList.get(section).schools.get(position).setCheck(true);
		sectionedAdapter.notifyDataSetChanged();
		tv_title_left.setEnabled(true);
	}
	
	@Override
	protected void init() {
		tv_title.setText(R.string.start_regiter_select_school);
		sectionedAdapter = new SchoolSectionedAdapter(mActivity, parentList);
		listView.setAdapter(sectionedAdapter);
		// The adapter is attached before loading, so the response can fill parentList in place and
		// only needs to notify the adapter.
		loadSchool();
	}

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard before either action.
		CommonUtil.hideInputMethod(mActivity, v);
		switch(v.getId()){
		case R.id.title_back:
			this.finish();
			break;	
		case R.id.tv_title_left:
			// Registration goes ahead when either the school id or its name is non-empty;
			// otherwise a toast asks the user to pick a school.
			if(!CommonUtil.isNull(sid) || !CommonUtil.isNull(schoolName)){
				postRegister();		
			}else{
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.start_select_school_hint), Toast.LENGTH_LONG);
			}
			break;
		default:
			break;
		}
	}
		
	@Override
	public void onHttpFail(int errorCode, long flag) {
		super.onHttpFail(errorCode, flag);
		// Callbacks are matched by request id, and a flag that matches neither request is ignored.
		// Forwarding to mHandler moves the follow-up work onto the thread that owns its Looper.
		if(flag == getschool_flag){
			mHandler.sendEmptyMessage(SCHOOL_ERROR);
		}else if(flag == register_flag){
			mHandler.sendEmptyMessage(REGISTER_ERROR);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		super.onHttpSuccess(result, flag);
		if(flag == getschool_flag){
			Message msg = new Message();
			msg.what = SCHOOL_SUSSECE;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}else if(flag == register_flag){
			Message msg = new Message();
			msg.what = REGISTER_SUSSECE;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			JSONObject json;
			switch(msg.what){
			case SCHOOL_SUSSECE:
				// The progress dialog is dismissed first, so it closes even when the body is not
				// status 200 or fails to parse.
				if(dialog != null) dialog.dismiss();
				json = null;
				try {
					json = new JSONObject(String.valueOf(msg.obj));
					if(json.optInt("status") == 200){
						// A status other than 200 leaves the list unchanged and shows no message.
						paramDataSchool(json.optJSONArray("lists"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;		
			case REGISTER_SUSSECE:
				if(dialog != null) dialog.dismiss();
				json = null;
				try {
					json = new JSONObject(String.valueOf(msg.obj));
					if(json.optInt("status") == 200){
						// These are the keys StartActivity.postLogin reads on the next launch to
						// log in automatically.
						SharedPreferenceUtil.getInstance(mActivity).putString("user_region_code", region_code);
						SharedPreferenceUtil.getInstance(mActivity).putString("user_region_name", region_name);
						SharedPreferenceUtil.getInstance(mActivity).putString("user_phone", str_phone);
						SharedPreferenceUtil.getInstance(mActivity).putString("user_pwd", CryptoUtil.md5(str_pwd));
						SharedPreferenceUtil.getInstance(mActivity).putBoolean("user_auto_login", true);
						Intent mainIntent = new Intent(mActivity, MainActivity.class);
						startActivity(mainIntent);
						// Finishes every activity registered in loginsActivity, this one included,
						// so none of them stays behind MainActivity.
						for (Activity activity : loginsActivity) {
							activity.finish();
						}
					}else{
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case SCHOOL_ERROR:
			// Both network failures close the dialog and show the same toast.
			case REGISTER_ERROR:
				if(dialog != null) dialog.dismiss();
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.net_error), Toast.LENGTH_LONG);
				break;
			}
		};
	};
	
	/**
	 * Builds one section, headed with the select-school title, from the "lists" array, reading
	 * each entry's "id" and "shool_name", and appends it to originalList. For a null or empty
	 * array no section is added, but parentList is still reset to the whole of originalList and
	 * the adapter is notified, which also drops any active filter.
	 */
	private void paramDataSchool(JSONArray schoolJson){
		ParentSchool parentSchool = new ParentSchool();
		if(schoolJson != null && schoolJson.length() > 0){
			parentSchool.parentName = getString(R.string.start_regiter_select_school);
			ArrayList<School> schools = new ArrayList<School>();
			for(int i = 0; i < schoolJson.length(); i++){
				JSONObject item = schoolJson.optJSONObject(i);
				School school = new School();
				school.setId(item.optString("id"));
				school.setName(item.optString("shool_name"));
				schools.add(school);
			}
			parentSchool.schools = schools;
			originalList.add(parentSchool);
		}
		parentList.clear();
		parentList.addAll(originalList);
		sectionedAdapter.notifyDataSetChanged();	
	}
}
