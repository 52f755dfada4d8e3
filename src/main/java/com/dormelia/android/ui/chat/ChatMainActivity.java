package com.dormelia.android.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.http.HttpMessageRequest;
import com.dormelia.android.util.CommonUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * One-to-one chat with "uid" through Easemob. Type 1 is a user: the server is asked (chatcheck)
 * whether the two may chat, and leaving offers to remove (block) the peer (hxremove). Type 2 is
 * the system account, shown read-only.
 */
public class ChatMainActivity extends BaseActivity implements View.OnClickListener {

	/** The peer of the chat on screen (null when none); DataModel does not store its messages. */
	public static String chatingToUsername;
	/** Int extra: 1 a user, 2 the system account (read-only). */
	public static final String SKIP_READING_TYPE = "skip_reading_type";

	/**
	 * These are the what codes for mHandler.
	 */
	private final int CHECK_SUCCESS = 1001;
	private final int REMOVE_SUCCESS = 1002;
	private final int SEND_ERROR = 1003;

	private String toUid;
	private int type;
	private ListView listview;
	private EditText et_chat_content;
	private List<EMMessage> messages;
	private ChatAdapter adapter;
	/** Ids of sent messages that the relay refused or could not take. */
	private Set<String> failed = new HashSet<String>();
	/**
	 * Flags of the pending chatcheck and hxremove requests. Results whose flags match neither are
	 * ignored.
	 */
	private long check_flag = -2;
	private long remove_flag = -2;
	private Dialog quitDialog;
	private BroadcastReceiver receiver;

	/**
	 * Opens the chat with uid and returns the intent that opens it (the notification listener hands
	 * it to Easemob).
	 */
	public static Intent skipChatMain(Context context, String uid, int type) {
		Intent intent = new Intent(context, ChatMainActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra(SKIP_READING_TYPE, type);
		// Starting an activity from a non-Activity context needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toUid = getIntent().getStringExtra("uid");
		// Treated as a user chat when the extra is missing.
		type = getIntent().getIntExtra(SKIP_READING_TYPE, 1);
		setContentView(R.layout.chat_main);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		listview = findViewById(R.id.listview);
		et_chat_content = findViewById(R.id.et_chat_content);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
	}

	@Override
	protected void init() {
		((TextView) findViewById(R.id.tv_title)).setText(type == 2 ? R.string.chat_notice_from1
				: R.string.chat_title);
		if (type == 2) {
			findViewById(R.id.bar_bottom).setVisibility(View.GONE);
		} else {
			// Typing stays enabled until the check replies, and is closed only if the server
			// refuses.
			check_flag = HttpMessageRequest.chatcheck(mActivity, Common.getInstance().getUid(mActivity), toUid);
		}
		// The adapter reads this list on every refresh.
		messages = EMChatManager.getInstance().getConversation(toUid).getAllMessages();
		adapter = new ChatAdapter();
		listview.setAdapter(adapter);
		listview.setSelection(adapter.getCount() - 1);

		// Ahead of MainActivity's receiver: while shown, the peer's messages are shown here and go no
		// further.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
				// Messages from other senders are left for lower-priority receivers.
				if (message != null && toUid.equals(message.getFrom())) {
					// Aborted only while this chat is in front (set in onResume), so a paused chat
					// still lets the broadcast go on.
					if (toUid.equals(chatingToUsername)) {
						abortBroadcast();
					}
					adapter.notifyDataSetChanged();
					listview.setSelection(adapter.getCount() - 1);
				}
			}
		};
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 10 runs ahead of receivers with lower priority, such as MessageFragment's at
		// -1.
		filter.setPriority(10);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		chatingToUsername = toUid;
	}

	@Override
	protected void onPause() {
		// Cleared before the pause completes, so no message is swallowed while another screen is
		// in front.
		chatingToUsername = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init, which runs once per onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void sendText() {
		String text = et_chat_content.getText().toString().trim();
		// Text that is blank after trimming sends nothing.
		if (text.length() == 0) {
			return;
		}
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(toUid);
		// The sender's school goes with the message as an attribute.
		message.setAttribute("school", Common.getInstance().getSchool(mActivity));
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				// mHandler belongs to the main thread, so the list and the toast are only touched
				// there.
				mHandler.sendMessage(mHandler.obtainMessage(SEND_ERROR, message.getMsgId()));
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// The list is refreshed at once. A failure mark is added later through SEND_ERROR.
		et_chat_content.setText("");
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount() - 1);
	}

	/** Leaving a user's chat asks whether to remove the peer. */
	private void quit() {
		// The system chat is left without asking.
		if (type == 2) {
			finish();
			return;
		}
		View view = mInflater.inflate(R.layout.chat_quit_tips, null);
		view.findViewById(R.id.btn_quit_button1).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		quitDialog = new Dialog(mActivity);
		quitDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		quitDialog.setContentView(view);
		quitDialog.show();
	}

	/** Removes the peer (type 1): the server refuses its messages from then on. */
	private void remove() {
		// The chat closes only after the server confirms the removal with status 200.
		quitDialog.dismiss();
		remove_flag = HttpMessageRequest.hxremove(mActivity, Common.getInstance().getUid(mActivity), toUid, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			quit();
			break;
		case R.id.btn_send:
			sendText();
			break;
		case R.id.btn_quit_button1:
			remove();
			break;
		case R.id.btn_cancel:
			// Cancel leaves the chat without removing the peer.
			quitDialog.dismiss();
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		super.onHttpSuccess(result, flag);
		// The flags tell the two requests apart. Each result is handed to the main thread.
		if (flag == check_flag) {
			mHandler.sendMessage(mHandler.obtainMessage(CHECK_SUCCESS, result));
		} else if (flag == remove_flag) {
			mHandler.sendMessage(mHandler.obtainMessage(REMOVE_SUCCESS, result));
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case CHECK_SUCCESS: {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") != 200) {
						// The two may not chat: the server's reason is shown and typing is closed.
						CommonUtil.showErrorMsg(mActivity, json);
						et_chat_content.setEnabled(false);
						findViewById(R.id.btn_send).setEnabled(false);
					}
					break;
				}
				case REMOVE_SUCCESS: {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					// On any other status the server's error is shown and the chat stays open.
					if (json.optInt("status") == 200) {
						CommonUtil.showSuperToast(mActivity, getString(R.string.operate_success), Toast.LENGTH_SHORT);
						finish();
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
					break;
				}
				case SEND_ERROR:
					// The message id is remembered so getView can show the failure mark on that
					// row.
					failed.add(String.valueOf(msg.obj));
					adapter.notifyDataSetChanged();
					CommonUtil.showSuperToast(mActivity, getString(R.string.send_fail), Toast.LENGTH_SHORT);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** Sent rows on the right, received rows on the left; a failed send shows its mark. */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a message from the peer and type 1 is one sent from here. The types keep
			// recycled rows on the matching layout.
			return toUid.equals(getItem(position).getFrom()) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage item = getItem(position);
			boolean received = getItemViewType(position) == 0;
			if (convertView == null) {
				convertView = mInflater.inflate(received ? R.layout.chat_main_item_received
						: R.layout.chat_main_item_send, null);
			}
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(
					((TextMessageBody) item.getBody()).getMessage());
			((TextView) convertView.findViewById(R.id.timestamp)).setText(
					CommonUtil.formatTime(mActivity, item.getMsgTime() / 1000, true));
			// Received rows have no status mark.
			if (!received) {
				convertView.findViewById(R.id.msg_status).setVisibility(
						failed.contains(item.getMsgId()) ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
