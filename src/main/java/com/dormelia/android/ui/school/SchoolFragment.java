/*
 * Shows schools in a followed section and a hot section, supports searching by name, and lets the
 * user follow or unfollow a school. Each HttpRequest call returns a flag id. The HTTP callbacks
 * match the returned flag against load_flag or follow_flag and post a message to the handler. The
 * handler parses the JSON, rebuilds showSchools and refreshes the adapter. A successful follow
 * change reloads the list. showSchools is the list object the adapter reads, so it must be
 * refilled in place before notifyDataSetChanged.
 */
package com.dormelia.android.ui.school;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.School;
import com.dormelia.android.been.SchoolList;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.PinnedHeaderListView;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFragment extends SchoolFragmentBase implements SchoolAdapter.FollowListener{

	private LayoutInflater inflator;
	private PinnedHeaderListView listView;
	private PinnedSectionedBaseAdapter schoolAdapter;
	/**
	 * This is the same object the adapter reads. paramLoad and paramSearch clear and refill it and
	 * never replace it.
	 */
	private ArrayList<SchoolList> showSchools = new ArrayList<SchoolList>();
	private Button btnSearch;
	private EditText etSearch;
	private String name = "";
	/**
	 * Id of the latest list request. A callback with a different id is not treated as a list
	 * result.
	 */
	private long load_flag = 0;

	
	private final int SUCCESS = 1001;
	private final int FAIL = 1002;
	/**
	 * Id of the latest follow or unfollow request. It is matched in the callbacks the same way as
	 * load_flag.
	 */
	private long follow_flag = 0;
	/**
	 * Progress dialog opened by search and follow. SUCCESS, FAIL and FOLLOW_SUCCESS each dismiss
	 * it if it is set.
	 */
	private Dialog dialog;
	private final int FOLLOW_SUCCESS = 2001;
	private final int START_LOAD = 1;
	/**
	 * 1 means follow and 2 means cancel. The value chooses which toast FOLLOW_SUCCESS shows.
	 */
	private int operateType = 0;

	/**
	 * Messages posted by the HTTP callbacks and by init are handled here, on the thread this
	 * Handler was created on, where the views and the adapter are updated.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCESS:
				if(dialog != null){
					dialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					int status = json.optInt("status");
					// Only status 200 shows and rebuilds the list. Other statuses pass the whole
					// response to showErrorMsg. A JSON parse failure is only printed, and the list
					// stays as it was.
					if (status == 200) {
						listView.setVisibility(View.VISIBLE);
						paramLoad(json);
						schoolAdapter.notifyDataSetChanged();
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			// Loads the list with an empty name. This is the same call made after a follow change.
			case START_LOAD:
				 loadData("");
				 break;
			// Closes the dialog only. No message is shown and the list is left as it is.
			case FAIL:
				if(dialog != null){
					dialog.dismiss();
				}
				
				break;
			case FOLLOW_SUCCESS:
				if(dialog != null){
					dialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					int status = json.optInt("status");
					if (status == 200) {
						if(operateType == 1){
							CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.follow_success), Toast.LENGTH_SHORT);
						}else {
							CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.cancel_follow_success), Toast.LENGTH_SHORT);
						}
						// Reloads so that the followed and hot sections reflect the change. This
						// reload opens no progress dialog.
						loadData("");
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Message 2 is the one-time tips dialog that init schedules.
			case 2:
				DialogUtil.iknowDialog(mActivity, mActivity.getString(R.string.school_dialog_title), mActivity.getString(R.string.school_dialog_content), null);
				break;
			default:
				break;
			}
		}
	};

	public SchoolFragment(BaseApplication baseapp, Activity activity, Context context) {
		super(baseapp, activity, context);
		// The inflater taken from the activity is passed to the adapter in init.
		inflator = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.school_main, container, false);
		// The views must be found first, because setListener and init both use them.
		findViewById();
		setListener();
		init();
		return mView;
	}
	
	private void loadData(String name){
		// Each call replaces load_flag, so a response to an earlier list request no longer matches
		// and is ignored.
		load_flag = HttpRequest.concern(mActivity,
				Common.getInstance().getUid(mActivity), name, Common.getInstance().getSid(mContext));
	}
	
	private void follow(int type, String schoolId){
		dialog = DialogUtil.showProgressDialog(mContext, "", getString(R.string.loading), null);
		operateType = type;
		// The type is 1 to follow or 2 to cancel, as onFollow chooses.
		follow_flag = HttpRequest.concern_ensure(mActivity, Common.getInstance().getUid(mActivity), type, schoolId);
	}

	@Override
	protected void findViewById() {
		listView = (PinnedHeaderListView) findViewById(R.id.pinnedListView);
		// The list stays hidden until a SUCCESS message with status 200.
		listView.setVisibility(View.GONE);
		btnSearch = (Button) findViewById(R.id.btn_search);
		etSearch = (EditText) findViewById(R.id.et_search);
	}

	@Override
	protected void setListener() {
		btnSearch.setOnClickListener(this);
	}

	@Override
	protected void init() {
		schoolAdapter = new SchoolAdapter(mActivity, showSchools, inflator, this);
		listView.setAdapter(schoolAdapter);
		// The first load is posted through the handler after a short delay instead of running
		// inside onCreateView.
		handler.sendEmptyMessageDelayed(START_LOAD, 200);
		// The preference is set as soon as the tips dialog is scheduled, so later creations skip
		// the tips.
		if (!SharedPreferenceUtil.getInstance(mContext).getBoolean("school_tips_first")) {
			handler.sendEmptyMessageDelayed(2, 1000);
			SharedPreferenceUtil.getInstance(mContext).putBoolean("school_tips_first", true);
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		// A failure of either request is handled the same way.
		if(flag == load_flag || follow_flag == flag){
			handler.sendEmptyMessage(FAIL);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// load_flag is checked first, so if both flags were equal the response would be treated as
		// a list result.
		if(flag == load_flag){
			Message msg = new Message();
			msg.what = SUCCESS;
			msg.obj = result;
			handler.sendMessage(msg);
		}else if(follow_flag == flag){
			Message msg = new Message();
			msg.what = FOLLOW_SUCCESS;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Builds the followed and hot school sections; responses without
	 * "yet_count" are treated as search results.
	 * 
	 * @param json
	 */
	private void paramLoad(JSONObject json) {
		// The presence of "yet_count" chooses the mode: followed plus hot sections when it is
		// present, or a single search section when it is absent.
		if(!json.has("yet_count")){
			paramSearch(json);
		}else {
			ArrayList<String> yetids = new ArrayList<String>();
			showSchools.clear();
			// The followed section is built only when yet_count is 1 and yet_list is non-empty.
			if(json.optInt("yet_count") == 1){
				JSONArray yetSchoolsJson = json.optJSONArray("yet_list");
				if(yetSchoolsJson != null && yetSchoolsJson.length() > 0){
					SchoolList items = new SchoolList();
					items.title = getString(R.string.followed);
					ArrayList<School> yetSchools = new ArrayList<School>();
					for (int i = 0; i < yetSchoolsJson.length(); i++) {
						JSONObject yetJson = yetSchoolsJson.optJSONObject(i);
						School s = DataModel.paramSchool(yetJson);
						// These ids let the hot section skip schools that are already followed.
						// Example: yet ids [a] and list [a, b] give a hot section of [b].
						yetids.add(s.getId());
						s.setIsFollow(1);
						yetSchools.add(s);
					}
					items.schools = yetSchools;
					showSchools.add(items);
				}
			}
			JSONArray hotSchoolsJson = json.optJSONArray("list");
			// A missing or empty list adds no hot section. If both arrays are absent, showSchools
			// stays empty.
			if(hotSchoolsJson != null && hotSchoolsJson.length() > 0){
				SchoolList items = new SchoolList();
				items.title = getString(R.string.hot_school);
				ArrayList<School> hotSchools = new ArrayList<School>();
				for (int i = 0; i < hotSchoolsJson.length(); i++) {
					JSONObject hotJson = hotSchoolsJson.optJSONObject(i);
					School s = DataModel.paramSchool(hotJson);
					if(!yetids.contains(s.getId())){
						s.setIsFollow(0);
						hotSchools.add(s);
					}
				}
				items.schools = hotSchools;
				showSchools.add(items);
			}
		}
	}
	
	private void paramSearch(JSONObject json) {
		showSchools.clear();
		JSONArray hotSchoolsJson = json.optJSONArray("list");
		if(hotSchoolsJson != null && hotSchoolsJson.length() > 0){
			SchoolList items = new SchoolList();
			ArrayList<School> hotSchools = new ArrayList<School>();
			for (int i = 0; i < hotSchoolsJson.length(); i++) {
				JSONObject hotJson = hotSchoolsJson.optJSONObject(i);
				School s = DataModel.paramSchool(hotJson);
				s.setIsFollow(0);
				hotSchools.add(s);
			}
			// The title includes the result count. For example, 4 results give the search text,
			// then "(4", the place text and ")".
			items.title = getString(R.string.search_school) + "(" + hotSchools.size() + getString(R.string.place) + ")";
			items.schools = hotSchools;
			showSchools.add(items);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// The trimmed text is sent as the search name.
			name = etSearch.getText().toString().trim();
			dialog = DialogUtil.showProgressDialog(mContext, "", getString(R.string.loading), null);
			loadData(name);
			break;
		}
	}
	
	public void slidingMenuOpen(){
		// Schedules a list reload one second later.
		handler.sendEmptyMessageDelayed(START_LOAD, 1000);
	}

	@Override
	public void onBackClick() {
		showSlidingMenu();
	}
	@Override
	public void onFollow(School model) {
		// Toggles the state: a followed school (1) sends type 2, and any other value sends type 1.
		follow(model.getIsFollow() == 1 ? 2 : 1, model.getId());
	}

}
