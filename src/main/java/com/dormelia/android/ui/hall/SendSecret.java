package com.dormelia.android.ui.hall;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.http.upyun_api.UploadTask;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.CommonUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a secret: its text, a template background ("##background_big_NN") or a picture from the
 * phone, and the topic given by the extras "topic_id" (optional) and "topic_content".
 */
public class SendSecret extends BaseActivity implements View.OnClickListener,
		UploadTask.OnUploadPictureListener {

	/** Templates background_big_00 .. background_big_12. */
	private static final int TEMPLATE_COUNT = 13;
	/**
	 * Request code of the picture pick; onActivityResult ignores results with any other code.
	 */
	private static final int PICK_PICTURE = 1;
	/**
	 * Values of msg.what that the reply callbacks send to mHandler.
	 */
	private final int PUBLISH_SUCCESS = 1001, PUBLISH_FAIL = 1002;

	private EditText secret_content;
	private TextView tv_content_count;
	private ImageView secret_tmp;
	private View bar_tempelate;
	private GridView gv_tempelate_item;
	private BaseAdapter templateAdapter;
	private Dialog dialog;

	private int topic_id;
	private String topic_content;
	/** The chosen template, "##background_big_NN"; unused once a picture is picked. */
	private String background = "##background_big_00";
	/** Path of the picture picked from the phone, or null. */
	private String picturePath;
	/**
	 * 0 until a publish request is sent. Replies are compared with it, so replies to other
	 * requests only reach super.
	 */
	private long publish_flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret_send);
		// A missing extra gives topic_id 0, which is sent with the secret as it is.
		topic_id = getIntent().getIntExtra("topic_id", 0);
		topic_content = getIntent().getStringExtra("topic_content");
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.publish_secret);
		secret_content = findViewById(R.id.secret_content);
		tv_content_count = findViewById(R.id.tv_content_count);
		secret_tmp = findViewById(R.id.secret_tmp);
		bar_tempelate = findViewById(R.id.bar_tempelate);
		gv_tempelate_item = findViewById(R.id.gv_tempelate_item);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.btn_publish).setOnClickListener(this);
		findViewById(R.id.btn_send1).setOnClickListener(this);
		findViewById(R.id.btn_send2).setOnClickListener(this);
		secret_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tv_content_count.setText(String.valueOf(s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		gv_tempelate_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectTemplate(position);
			}
		});
	}

	@Override
	protected void init() {
		TextView bar_question = findViewById(R.id.bar_question);
		// A null or blank topic hides the topic bar.
		if (CommonUtil.isNull(topic_content)) {
			bar_question.setVisibility(View.GONE);
		} else {
			bar_question.setText("#" + topic_content + "#");
		}
		tv_content_count.setText("0");
		templateAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return TEMPLATE_COUNT;
			}

			@Override
			public String getItem(int position) {
				return templateName(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.publish_template_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.image)).setImageResource(templateId(position));
				// The chosen template is framed, unless a picture replaced it.
				convertView.setBackgroundResource(picturePath == null
						&& background.equals("##" + getItem(position)) ? R.drawable.publish_tmp_selected : 0);
				return convertView;
			}
		};
		gv_tempelate_item.setAdapter(templateAdapter);
		// Has to come after setAdapter, since selectTemplate calls
		// templateAdapter.notifyDataSetChanged().
		selectTemplate(0);
	}

	private static String templateName(int index) {
		// %02d pads to two digits: 3 gives "background_big_03", 12 gives "background_big_12".
		return String.format("background_big_%02d", index);
	}

	private int templateId(int index) {
		// getIdentifier returns 0 when there is no drawable of that name.
		return getResources().getIdentifier(templateName(index), "drawable", getPackageName());
	}

	private void selectTemplate(int index) {
		background = "##" + templateName(index);
		// Choosing a template drops a picked picture, so publish sends the template name.
		picturePath = null;
		secret_tmp.setImageResource(templateId(index));
		// The light template takes dark text, as the lists show it.
		secret_content.setTextColor(getResources().getColor(
				index == 0 ? R.color.black : R.color.white));
		templateAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			CommonUtil.hideInputMethod(mActivity, v);
			finish();
			break;
		case R.id.btn_send1:
			bar_tempelate.setVisibility(bar_tempelate.getVisibility() == View.VISIBLE
					? View.GONE : View.VISIBLE);
			break;
		case R.id.btn_send2:
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pick, PICK_PICTURE);
			break;
		case R.id.btn_publish:
			String content = secret_content.getText().toString().trim();
			// The text is trimmed, so text of only spaces counts as empty; publish sends the same
			// trimmed text.
			if (content.length() < 1) {
				CommonUtil.showSuperToast(mActivity, getString(R.string.publish_tips), Toast.LENGTH_SHORT);
				return;
			}
			// The dialog is closed by mHandler once a reply comes, or by onUpload when the upload
			// fails.
			dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.submitting), null);
			if (picturePath != null) {
				// The picture goes to UpYun first; onUpload publishes with its url.
				new UploadTask(mActivity, picturePath, this).execute();
			} else {
				publish(background);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a uri, keeps the current background.
		if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		String path = picturePath(data.getData());
		if (path == null) {
			CommonUtil.showSuperToast(mActivity, getString(R.string.upload_picture_error), Toast.LENGTH_SHORT);
			return;
		}
		// picturePath is set before decoding, so the picture is uploaded even when the preview
		// cannot be decoded.
		picturePath = path;
		try {
			InputStream in = new FileInputStream(path);
			secret_tmp.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Text over a picture is white, as over the dark templates.
		secret_content.setTextColor(getResources().getColor(R.color.white));
		// Redraws the grid so that no template stays framed.
		templateAdapter.notifyDataSetChanged();
	}

	/**
	 * The file of a picked image: a file uri names it, a media uri is looked up.
	 */
	private String picturePath(Uri uri) {
		// A file uri gives the path directly. Other uris are looked up in the DATA column, and the
		// result is null when there is no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	@Override
	public void onUpload(String url) {
		// An empty url means the upload failed. No publish follows, so the dialog is closed here.
		if (CommonUtil.isNull(url)) {
			if (dialog != null) {
				dialog.dismiss();
			}
			CommonUtil.showSuperToast(mActivity, getString(R.string.upload_picture_error), Toast.LENGTH_SHORT);
		} else {
			publish(url);
		}
	}

	private void publish(String back) {
		publish_flag = HttpRequest.publish(mActivity, Common.getInstance().getUid(mActivity),
				Common.getInstance().getSid(mActivity), secret_content.getText().toString().trim(),
				back, topic_id);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// Only the reply to this screen's publish is handled; super still gets every reply.
		if (flag == publish_flag) {
			Message msg = new Message();
			msg.what = PUBLISH_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	@Override
	public void onHttpFail(int code, long flag) {
		if (flag == publish_flag) {
			mHandler.sendEmptyMessage(PUBLISH_FAIL);
		}
		super.onHttpFail(code, flag);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there whatever thread
	 * the reply came on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog closes on success and failure alike; only a success reply is parsed.
			if (dialog != null) {
				dialog.dismiss();
			}
			if (msg.what != PUBLISH_SUCCESS) {
				return;
			}
			try {
				JSONObject json = new JSONObject(String.valueOf(msg.obj));
				// Status 200 closes the screen. Any other status shows the reply's msg. Unparsable
				// JSON leaves the screen open.
				if (json.optInt("status") == 200) {
					CommonUtil.showSuperToast(mActivity, getString(R.string.publish_success), Toast.LENGTH_SHORT);
					finish();
				} else {
					CommonUtil.showErrorMsg(mActivity, json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
