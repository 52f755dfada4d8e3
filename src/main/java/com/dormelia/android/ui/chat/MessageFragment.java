package com.dormelia.android.ui.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.HXMessage;
import com.dormelia.android.database.HXMessageWorker;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

/**
 * The conversations kept in tb_hxmessage (unread first, the system account on top) with the last
 * text, the sender's school and the time; a tap marks the conversation read and opens the chat.
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/** The system account; its conversation opens read-only. */
	private static final String SYSTEM_UID = "10000";

	private ListView listview;
	private TextView tv_empty;
	private ArrayList<HXMessage> messages = new ArrayList<HXMessage>();
	private MessageAdapter adapter;
	private BroadcastReceiver receiver;

	public MessageFragment(BaseApplication baseapp, Activity activity, Context context) {
		super(baseapp, activity, context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chat_notice, container, false);
		findViewById();
		setListener();
		init();
		return mView;
	}

	@Override
	protected void findViewById() {
		listview = (ListView) findViewById(R.id.listview);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
	}

	@Override
	protected void setListener() {
		listview.setOnItemClickListener(this);
	}

	@Override
	protected void init() {
		tv_empty.setText(R.string.no_chat_message);
		adapter = new MessageAdapter();
		listview.setAdapter(adapter);
		// Lower priority than MainActivity's receiver, which stores the message first.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadData();
			}
		};
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(-1);
		mActivity.registerReceiver(receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is read again when coming back from a chat, whose messages may have changed it.
		Common.getInstance().hxMessageCound = 0;
		mActivity.sendBroadcast(new Intent(MainActivity.MSG_ACTION));
		loadData();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in init, which runs from onCreateView.
		mActivity.unregisterReceiver(receiver);
		super.onDestroyView();
	}

	private void loadData() {
		// The same list object is emptied and refilled, because the adapter reads it directly.
		messages.clear();
		messages.addAll(DataModel.getFromLocalHXMessage(mActivity, Common.getInstance().getUid(mActivity)));
		adapter.notifyDataSetChanged();
		// The empty text replaces the list when nothing is stored.
		tv_empty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
		listview.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HXMessage item = messages.get(position);
		HXMessageWorker worker = new HXMessageWorker(mActivity);
		// Marked read before the chat opens, so the reload in onResume shows it as read on return.
		worker.onModifyStatus(Common.getInstance().getUid(mActivity), item.getUid(),
				EMMessage.ChatType.Chat.name());
		worker.onClose();
		// The system account opens as type 2, which is read-only.
		ChatMainActivity.skipChatMain(mActivity, item.getUid(), SYSTEM_UID.equals(item.getUid()) ? 2 : 1);
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public HXMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.chat_notice_item, null);
			}
			HXMessage item = getItem(position);
			TextView from = convertView.findViewById(R.id.tv_fromname);
			if (SYSTEM_UID.equals(item.getUid())) {
				from.setText(R.string.chat_notice_from1);
			} else {
				// Shows an empty school when the stored one is missing.
				from.setText(String.format(getString(R.string.chat_notice_from),
						CommonUtil.isNull(item.getSchool()) ? "" : item.getSchool()));
			}
			((TextView) convertView.findViewById(R.id.tv_content)).setText(item.getContent());
			// Stored in seconds.
			((TextView) convertView.findViewById(R.id.tv_time)).setText(
					CommonUtil.formatTime(mActivity, item.getCreatetime(), true));
			return convertView;
		}
	}
}
