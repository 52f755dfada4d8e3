/*
 * Lets the user move their account to a different school. On start it requests the school list for
 * the current user, and the search button requests it again filtered by the typed text.
 * onHttpSuccess and onHttpFail match the callback's flag against the flag saved when each request
 * was sent, then pass the result to mHandler, which dismisses the progress dialog and parses the
 * JSON. A tap in the adapter reaches onFollow, which confirms, remembers the school in
 * update_school and submits it; on status 200 the stored user takes the new school and the screen
 * closes.
 */
package com.dormelia.android.ui.more;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.School;
import com.dormelia.android.been.SchoolList;
import com.dormelia.android.been.User;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.PinnedHeaderListView;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;
import com.dormelia.android.ui.more.UpdateSchoolAdapter.FollowListener;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSchoolActivity extends BaseActivity implements OnClickListener, FollowListener {

	private LayoutInflater inflator;

	private PinnedHeaderListView listView;
	/**
	 * Handed to the adapter in init, and the adapter keeps this same list object, so paramSearch
	 * must clear and refill it in place rather than assign a new list.
	 */
	private ArrayList<SchoolList> showSchools = new ArrayList<SchoolList>();
	/**
	 * Public because the adapter reads it to mark the user's present school and to ignore taps on
	 * that row.
	 */
	public String current_sid;
	private String current_name;
	private PinnedSectionedBaseAdapter schoolAdapter;

	private TextView tv_title, tv_myschool;

	private EditText et_search;
	private Button btn_search;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_update_school);

		inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Views are looked up before init, which sets the adapter on listView.
		findViewById();

		setListener();

		init();

		// An empty name requests the list with no search term.
		requestList("");
	}

	private void requestList(String name) {
		dialog = DialogUtil.showProgressDialog(mActivity, "", mActivity.getString(R.string.loading), null);
		// The returned flag is kept so onHttpSuccess and onHttpFail can tell this response from a
		// school update.
		request_list_flag = HttpRequest.schoolupdate(mActivity, Common.getInstance().getUid(mActivity), name);
	}

	protected void updateSchool(String sid) {
		dialog = DialogUtil.showProgressDialog(mActivity, "", mActivity.getString(R.string.loading), null);
		// Each call replaces dialog, so the handler dismisses only the most recently shown
		// progress dialog.
		update_flag = HttpRequest.schoolupdatesumbit(mActivity, Common.getInstance().getUid(mActivity), sid);
	}

	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText(R.string.setting_school);

		et_search = findViewById(R.id.et_search);

		btn_search = findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		tv_myschool = findViewById(R.id.tv_myschool);

		listView = findViewById(R.id.pinnedListView);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	@Override
	protected void init() {

		schoolAdapter = new UpdateSchoolAdapter(this, showSchools, inflator, this);
		listView.setAdapter(schoolAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			CommonUtil.hideInputMethod(mActivity, v);
			finish();
			break;
		case R.id.btn_search:
			CommonUtil.hideInputMethod(mActivity, v);
			String search = et_search.getText().toString().trim();
			// Empty search text shows a hint and sends no request; only onCreate sends an empty
			// name.
			if (CommonUtil.isNull(search)) {
				CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.start_select_school_hint), Toast.LENGTH_LONG);
			} else {
				requestList(search);
			}
			break;
		}
	}

	@Override
	public void onHttpFail(int statusCode, long flag) {
		super.onHttpFail(statusCode, flag);
		// A flag matching neither saved request is ignored, and no message is posted.
		if (request_list_flag == flag) {
			mHandler.sendEmptyMessage(LIST_FAIL);
		} else if (update_flag == flag) {
			mHandler.sendEmptyMessage(UPDATE_FAIL);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		super.onHttpSuccess(result, flag);

		if (request_list_flag == flag) {
			Message msg = new Message();
			msg.what = LIST_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);

		} else if (update_flag == flag) {
			Message msg = new Message();
			msg.what = UPDATE_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	private void paramSearch(JSONObject jobj) {
		showSchools.clear();

		// The id stored here is what the adapter compares with each row's id.
		current_sid = jobj.optJSONObject("myschool").optString("id");
		current_name = jobj.optJSONObject("myschool").optString("shool_name");

		// Html.fromHtml renders any markup in the formatted current-school string.
		tv_myschool.setText(Html.fromHtml(String.format(mActivity.getString(R.string.current_school), current_name)));

		JSONArray jarray = jobj.optJSONArray("list");
		// An empty or missing list keeps the earlier cleared state.
		if (jarray != null && jarray.length() > 0) {
			SchoolList hotGroup = new SchoolList();
			ArrayList<School> hotSchools = new ArrayList<School>();
			for (int i = 0; i < jarray.length(); i++) {
				School school = DataModel.paramSchool(jarray.optJSONObject(i));
				// Every returned school is marked as not followed.
				school.setIsFollow(0);
				hotSchools.add(school);
			}
			hotGroup.title = "";
			// The section title depends on the search box at the time the response is parsed: hot
			// school when it is empty, search school otherwise.
			if (CommonUtil.isNull(et_search.getText().toString().trim())) {
				hotGroup.title = getString(R.string.hot_school);
			} else {
				hotGroup.title = getString(R.string.search_school);
			}
			// For example, twelve schools give the title plus "(12", the place string, and ")".
			hotGroup.title += "(" + hotSchools.size() + getString(R.string.place) + ")";
			hotGroup.schools = hotSchools;
			showSchools.add(hotGroup);
		}
		// Called even when no group was added, so a cleared list shows as empty.
		schoolAdapter.notifyDataSetChanged();

	}

	private long request_list_flag;
	private long update_flag;
	/**
	 * Set in onFollow just before the update is sent, and read when UPDATE_SUCCESS arrives.
	 */
	private School update_school;

	/**
	 * Message codes for mHandler; success codes carry the raw response in msg.obj, failure codes
	 * carry nothing.
	 */
	private final int LIST_SUCCESS = 1001;
	private final int LIST_FAIL = 1002;

	private final int UPDATE_SUCCESS = 2001;
	private final int UPDATE_FAIL = 2002;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case LIST_SUCCESS:
				if (dialog != null) {
					dialog.dismiss();
				}

				try {
					JSONObject jobj = new JSONObject(String.valueOf(msg.obj));
					int status = jobj.optInt("status");
					// A status other than 200 leaves the list as it was; a parse error is only
					// logged.
					if (status == 200) {
						paramSearch(jobj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case UPDATE_SUCCESS:
				if (dialog != null) {
					dialog.dismiss();
				}

				try {
					JSONObject jobj = new JSONObject(String.valueOf(msg.obj));
					int status = jobj.optInt("status");

					if (status == 200) {
						// keep the new school, so the school feed and new secrets follow it
						User user = new User();
						// Uid and session are copied from the stored values, so only the school id
						// and name change.
						user.setUid(Common.getInstance().getUid(mActivity));
						user.setSession(Common.getInstance().getSession(mActivity));
						user.setSid(update_school.getId());
						user.setSchoolName(update_school.getName());
						Common.getInstance().setUser(mActivity, user);
						// the school feed loads afresh for the new school
						SharedPreferenceUtil.getInstance(mActivity).putString("hall_school_list", "");
						// Reset together with the cached list above.
						Common.getInstance().XIAONIEVIEW_ISLOAD = false;
						CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.update_success), Toast.LENGTH_LONG);
						finish();
					} else {
						// The server's error is shown and the screen stays open.
						CommonUtil.showErrorMsg(mActivity, jobj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case LIST_FAIL:
			// Both failures only close the dialog; the user gets no other feedback from this
			// handler.
			case UPDATE_FAIL:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onFollow(final School school) {
		// A null school opens no dialog.
		if (school != null) {
			DialogUtil.showOKCancelDialog(mActivity, R.string.prompt, R.string.update_school_tips, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button submits. update_school is set before the request so
					// the success branch can save its id and name.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						update_school = school;
						updateSchool(school.getId());
					}
				}
			});
		}
	}
}
