package com.dormelia.android.ui.discover;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpDiscoverRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.util.AndroidUtil;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Match ("together"): lists the match requests the user made or is asked in (togetherList), lets the
 * asked one agree or refuse (togetherAffirm), and, started with MATCH_SEND, is the form that names the
 * two people of a new match, the user and the one asked (makeTogether). Submitting stays disabled
 * until both phones and the reason are non-blank, as in DiscoverExpressSend.
 */
public class DiscoverMatchMain extends BaseActivity implements View.OnClickListener {

	/** Boolean extra: true shows the send form (discover_match_send) instead of the list. */
	public static final String MATCH_SEND = "match_send";

	/**
	 * Request codes for startActivityForResult; all three must differ.
	 */
	private final int CONTACT_PICKER_RESULT1 = 1;
	private final int CONTACT_PICKER_RESULT2 = 2;
	private final int SEND_RESULT = 3;

	/**
	 * Handler message codes. None may be 0, because onHttpSuccess uses 0 for an answer to none of
	 * these requests.
	 */
	private final int LOAD_SUCCESS = 1001;
	private final int LOAD_FAIL = 1002;
	private final int OPERATOR_SUCCESS = 2001;
	private final int OPERATOR_ERROR = 2002;
	private final int SEND_SUCCESS = 3001;
	private final int SEND_FAIL = 3002;

	private boolean isSend;
	private TextView tv_title;
	private Dialog dialog;

	// list
	private XListView listview;
	private LinearLayout ll_match_main;
	private MatchAdapter matchAdapter;
	private ArrayList<Match> matchs;
	/**
	 * Each request stores the flag it returns, and the HTTP callbacks compare against these. A new
	 * request of the same kind replaces the old flag.
	 */
	private long load_flag;
	private long operate_flag;

	// form
	private Button btn_submit;
	private EditText et_name1;
	private EditText et_phone1;
	private EditText et_name2;
	private EditText et_phone2;
	private EditText et_truth;
	private String[] truths = null;
	private int current_truth = 0;
	private long send_flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any layout is set, because it picks the layout and every later method
		// branches on it.
		isSend = getIntent().getBooleanExtra(MATCH_SEND, false);
		if (isSend) {
			setContentView(R.layout.discover_match_send);
			// Only the send layout has tv_change, so truths is needed, and non-null, only there.
			truths = getResources().getStringArray(R.array.bury_match);
		} else {
			setContentView(R.layout.discover_match_main);
		}
		findViewById();
		setListener();
		init();
		if (!isSend) {
			loadData();
		}
	}

	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		if (isSend) {
			findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
			btn_submit = findViewById(R.id.btn_submit);
			// Stays disabled until OnTextWatcher finds both phones and the reason non-blank.
			btn_submit.setEnabled(false);
			et_name1 = findViewById(R.id.et_name1);
			et_phone1 = findViewById(R.id.et_phone1);
			et_name2 = findViewById(R.id.et_name2);
			et_phone2 = findViewById(R.id.et_phone2);
			et_truth = findViewById(R.id.et_truth);
		} else {
			ll_match_main = findViewById(R.id.ll_match_main);
			listview = findViewById(R.id.listview);
			// The list shows until the first answer arrives; showList then picks the list or the
			// empty placeholder.
			ll_match_main.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			// The footer stays collapsed, so no footer tap reaches onLoadMore.
			listview.setPullLoadEnable(false);
		}
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		if (isSend) {
			btn_submit.setText(R.string.send);
			btn_submit.setOnClickListener(this);
			findViewById(R.id.tv_custom).setOnClickListener(this);
			findViewById(R.id.tv_change).setOnClickListener(this);
			findViewById(R.id.iv_select_contact1).setOnClickListener(this);
			findViewById(R.id.iv_select_contact2).setOnClickListener(this);
			et_phone1.addTextChangedListener(new OnTextWatcher());
			et_phone2.addTextChangedListener(new OnTextWatcher());
			et_truth.addTextChangedListener(new OnTextWatcher());
		} else {
			findViewById(R.id.btn_discover_match).setOnClickListener(this);
			listview.setXListViewListener(new XListView.IXListViewListener() {
				@Override
				public void onRefresh() {
					loadData();
				}

				@Override
				public void onLoadMore() {
				}
			});
		}
	}

	@Override
	protected void init() {
		if (isSend) {
			tv_title.setText(R.string.discover_match_send);
			et_truth.setText(truths[current_truth]);
		} else {
			tv_title.setText(R.string.discover_macth);
			// This header comes after XListView's own refresh header; adapter positions are not
			// shifted by either.
			listview.addHeaderView(mInflater.inflate(R.layout.discover_main_match_list_head, null));
			matchs = new ArrayList<Match>();
			matchAdapter = new MatchAdapter();
			listview.setAdapter(matchAdapter);
		}
	}

	private void loadData() {
		load_flag = HttpDiscoverRequest.togetherList(mActivity, Common.getInstance().getUid(mActivity));
	}

	/**
	 * type is 1 to agree and 2 to refuse, as the list row buttons pass it.
	 */
	private void affirm(int type, int id) {
		// The handler closes this dialog on the operate answer, success or failure.
		dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);
		operate_flag = HttpDiscoverRequest.togetherAffirm(mActivity, String.valueOf(id),
				Common.getInstance().getUid(mActivity), type);
	}

	/** Field 1 is the man (boy), field 2 the woman (girl). */
	private void sendMatch() {
		dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);
		// Names may be empty. Only the phones and the reason are required by the watcher.
		send_flag = HttpDiscoverRequest.makeTogether(mActivity, Common.getInstance().getUid(mActivity),
				et_name1.getText().toString().trim(), et_name2.getText().toString().trim(),
				et_phone1.getText().toString().trim(), et_phone2.getText().toString().trim(),
				et_truth.getText().toString().trim());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.btn_discover_match:
			Intent intent = new Intent(mActivity, DiscoverMatchMain.class);
			intent.putExtra(MATCH_SEND, true);
			startActivityForResult(intent, SEND_RESULT);
			break;
		case R.id.btn_submit:
			sendMatch();
			break;
		case R.id.iv_select_contact1:
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
					CONTACT_PICKER_RESULT1);
			break;
		case R.id.iv_select_contact2:
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
					CONTACT_PICKER_RESULT2);
			break;
		case R.id.tv_custom:
			// Clearing the reason also disables submit until something is typed.
			et_truth.setText("");
			break;
		case R.id.tv_change:
			// Cycles through the reasons: with 3 of them the index goes 0, 1, 2, 0.
			current_truth++;
			if (truths.length <= current_truth) {
				current_truth = 0;
			}
			et_truth.setText(truths[current_truth]);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or form returns another code and changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The form sets RESULT_OK only after the server answered with status 200.
		if (requestCode == SEND_RESULT) {
			// A sent request shows up in the list at once.
			loadData();
		} else if (requestCode == CONTACT_PICKER_RESULT1 || requestCode == CONTACT_PICKER_RESULT2) {
			Uri contactData = data.getData();
			// managedQuery hands the cursor to the activity, which closes it.
			Cursor c = managedQuery(contactData, null, null, null, null);
			c.moveToFirst();
			String[] contacts = AndroidUtil.getContactPhone(mActivity, c);
			// Fields are filled only when the contact has both a name and a phone; dashes are
			// removed from the phone.
			if (!CommonUtil.isNull(contacts[0]) && !CommonUtil.isNull(contacts[1])) {
				// Picker 1 fills the man's fields, picker 2 the woman's.
				boolean first = requestCode == CONTACT_PICKER_RESULT1;
				(first ? et_name1 : et_name2).setText(contacts[0]);
				(first ? et_phone1 : et_phone2).setText(contacts[1].replaceAll("-", ""));
			}
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		super.onHttpFail(errorCode, flag);
		if (flag == load_flag) {
			mHandler.sendEmptyMessage(LOAD_FAIL);
		} else if (flag == operate_flag) {
			mHandler.sendEmptyMessage(OPERATOR_ERROR);
		} else if (flag == send_flag) {
			mHandler.sendEmptyMessage(SEND_FAIL);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		super.onHttpSuccess(result, flag);
		// An answer to none of this screen's requests is dropped.
		int what = flag == load_flag ? LOAD_SUCCESS : flag == operate_flag ? OPERATOR_SUCCESS
				: flag == send_flag ? SEND_SUCCESS : 0;
		if (what != 0) {
			mHandler.sendMessage(mHandler.obtainMessage(what, result));
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// List loads show no progress dialog, so only operate and send answers close one.
			if (msg.what != LOAD_SUCCESS && msg.what != LOAD_FAIL && dialog != null) {
				dialog.cancel();
			}
			// A body that is not JSON is logged and otherwise ignored. A load has already ended
			// its refresh before parsing.
			try {
				switch (msg.what) {
				case LOAD_SUCCESS:
					// Called before parsing, so a bad body still ends the pull-to-refresh.
					listview.stopRefresh();
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					// Success is status 200 in the body, not the HTTP code.
					if (json.optInt("status") == 200) {
						paramData(json);
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
						// On a server error the empty placeholder replaces the list.
						showList(false);
					}
					break;
				case LOAD_FAIL:
					listview.stopRefresh();
					showList(false);
					break;
				case OPERATOR_SUCCESS:
					JSONObject result = new JSONObject(String.valueOf(msg.obj));
					if (result.optInt("status") == 200) {
						// Reloads so the row shows its new state.
						loadData();
						CommonUtil.showSuperToast(mActivity, getString(R.string.operate_success), Toast.LENGTH_LONG);
					} else {
						CommonUtil.showErrorMsg(mActivity, result);
					}
					break;
				case SEND_SUCCESS:
					JSONObject send = new JSONObject(String.valueOf(msg.obj));
					if (send.optInt("status") == 200) {
						CommonUtil.showSuperToast(mActivity, getString(R.string.discover_match_send_success), Toast.LENGTH_LONG);
						// RESULT_OK makes the list screen that started this form reload.
						setResult(RESULT_OK);
						finish();
					} else {
						CommonUtil.showErrorMsg(mActivity, send);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * list[]{id, uid (who made it), content, create_time, boy_name, boy_tel, girl_name, girl_tel,
	 * for_status}; the maker is one of the two, the other one is asked. for_status is 1 matched, 2
	 * refused, anything else waiting.
	 */
	private void paramData(JSONObject json) {
		// The list is rebuilt each time. Without a "list" array it ends empty and the placeholder
		// shows.
		matchs.clear();
		JSONArray jsons = json.optJSONArray("list");
		for (int i = 0; jsons != null && i < jsons.length(); i++) {
			JSONObject item = jsons.optJSONObject(i);
			if (item != null) {
				Match m = new Match();
				m.id = item.optInt("id");
				m.uid = item.optString("uid");
				m.content = item.optString("content");
				m.time = item.optLong("create_time");
				// Index 0 is the man and 1 the woman, as in the form.
				m.names = new String[] { item.optString("boy_name"), item.optString("girl_name") };
				m.tels = new String[] { item.optString("boy_tel"), item.optString("girl_tel") };
				m.status = item.optInt("for_status");
				matchs.add(m);
			}
		}
		matchAdapter.notifyDataSetChanged();
		showList(matchs.size() > 0);
	}

	private void showList(boolean hasItems) {
		ll_match_main.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		listview.setVisibility(hasItems ? View.VISIBLE : View.GONE);
	}

	/** One match request; index 0 of the arrays is the man, 1 the woman. */
	private static class Match {
		int id;
		String uid;
		String content;
		long time;
		String[] names;
		String[] tels;
		int status;
	}

	/**
	 * Each side shows its name; the asked side also shows the state (status3), or agree (status1)
	 * and refuse (status2) while it waits and the asked one is the current user.
	 */
	private class MatchAdapter extends BaseAdapter {
		private final int[][] sideIds = {
				{ R.id.tv_m_name, R.id.tv_m_status1, R.id.tv_m_status2, R.id.tv_m_status3 },
				{ R.id.tv_f_name, R.id.tv_f_status1, R.id.tv_f_status2, R.id.tv_f_status3 } };

		@Override
		public int getCount() {
			return matchs.size();
		}

		@Override
		public Match getItem(int position) {
			return matchs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; nothing here reads them.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every text, visibility and listener below is set on each call,
			// not only for new views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.discover_main_match_list_item, null);
			}
			final Match item = getItem(position);
			boolean mine = Common.getInstance().getUid(mActivity).equals(item.uid);
			String phone = SharedPreferenceUtil.getInstance(mActivity).getString("user_phone");
			// The maker is the side with the user's phone on the user's own requests, the other side
			// on requests that ask the user.
			int asked = item.tels[0].equals(phone) == mine ? 1 : 0;
			// Buttons only on requests the user did not make that are neither matched (1) nor
			// refused (2).
			boolean answer = !mine && item.status != 1 && item.status != 2;
			((TextView) convertView.findViewById(R.id.tv_name)).setText(mine ? R.string.discover_match_my
					: R.string.discover_match_for);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(item.content);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(
					CommonUtil.formatTime(mActivity, item.time, true));
			for (int side = 0; side < 2; side++) {
				((TextView) convertView.findViewById(sideIds[side][0])).setText(item.names[side]);
				TextView agree = convertView.findViewById(sideIds[side][1]);
				TextView refuse = convertView.findViewById(sideIds[side][2]);
				TextView state = convertView.findViewById(sideIds[side][3]);
				agree.setVisibility(side == asked && answer ? View.VISIBLE : View.GONE);
				refuse.setVisibility(side == asked && answer ? View.VISIBLE : View.GONE);
				state.setVisibility(side == asked && !answer ? View.VISIBLE : View.GONE);
				state.setText(item.status == 1 ? R.string.discover_match_agree_status
						: item.status == 2 ? R.string.discover_match_refuse_status
								: R.string.discover_match_waiting_status);
				// Rebound on every call so a recycled row answers for its current item.
				agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						affirm(1, item.id);
					}
				});
				refuse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						affirm(2, item.id);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * One instance per watched field; each rechecks all three fields.
	 */
	class OnTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Whitespace alone counts as empty; the name fields are not checked.
			btn_submit.setEnabled(et_phone1.getText().toString().trim().length() > 0
					&& et_phone2.getText().toString().trim().length() > 0
					&& et_truth.getText().toString().trim().length() > 0);
		}
	}
}
