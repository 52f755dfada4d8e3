/*
 * Form screen for sending a new expression: a name and phone number, an answer text, a spinner
 * choice, and a message prefilled from the bury_truth string array. Send stays disabled until
 * OnTextWatcher sees the phone, answer and message fields all non-empty. The contact picker can
 * fill in the name and phone. Submitting shows a progress dialog and stores the request flag in
 * send_flag; only the matching reply reaches mHandler, which closes the dialog and finishes the
 * screen on status 200.
 */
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.http.HttpDiscoverRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.AndroidUtil;
import com.dormelia.android.util.CommonUtil;

import org.json.JSONObject;

public class DiscoverExpressSend extends BaseActivity implements View.OnClickListener {
    private TextView tv_title;
    private Button btn_submit;
    private EditText et_name;
    private EditText et_phone;
    private EditText et_know;
    private EditText et_truth;
    private Spinner sp_love;

    /**
     * Request code sent with the contact picker intent and matched again in onActivityResult.
     */
    private final int CONTACT_PICKER_RESULT = 1;

    private String[] truths = null;
    /**
     * Index into truths for the prefilled message. tv_change advances it and wraps it back to 0.
     */
    private int current_truth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_express_send);
        // Must run before init, which indexes truths to prefill the message.
        truths = getResources().getStringArray(R.array.bury_truth);
        findViewById();
        setListener();
        init();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
        findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
        btn_submit = findViewById(R.id.btn_submit);
        // Starts disabled and is switched only by OnTextWatcher. The name field has no watcher, so
        // it is sent but never required.
        btn_submit.setEnabled(false);
        sp_love = findViewById(R.id.sp_love);
        et_name = findViewById(R.id.et_name);
        et_phone = findViewById(R.id.et_phone);
        et_know = findViewById(R.id.et_know);
        et_truth = findViewById(R.id.et_truth);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
        btn_submit.setText(R.string.send);

        btn_submit.setOnClickListener(this);

        findViewById(R.id.tv_custom).setOnClickListener(this);
        findViewById(R.id.tv_change).setOnClickListener(this);
        findViewById(R.id.iv_select_contact).setOnClickListener(this);
        et_phone.addTextChangedListener(new OnTextWatcher());
        et_know.addTextChangedListener(new OnTextWatcher());
        et_truth.addTextChangedListener(new OnTextWatcher());
    }

    private void sendExpress() {
        String strName = et_name.getText().toString().trim();
        String strPhone = et_phone.getText().toString().trim();
        String strKnow = et_know.getText().toString().trim();
        String content = et_truth.getText().toString().trim();
        // The spinner's entries come from R.array.sp_love, set in init.
        String Know_problem = sp_love.getSelectedItem().toString();

        dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);

        String uid = Common.getInstance().getUid(mActivity);

        // Each submit overwrites send_flag, so only the latest request's reply is acted on.
        send_flag = HttpDiscoverRequest.forlove(mActivity, uid, strPhone, strName, Know_problem,
                strKnow, content);
    }

    @Override
    protected void init() {
        tv_title.setText(R.string.discover_express_send);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sp_love, R.layout.simple_spinner_item_white);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_love.setAdapter(adapter);

        // setText fires the watcher added in setListener. Phone and answer are still empty at this
        // point, so send stays disabled.
        et_truth.setText(truths[current_truth]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.btn_submit:
            sendExpress();
            break;
        case R.id.iv_select_contact:
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
            break;
        case R.id.tv_custom:
            // Clearing the message for custom text makes the watcher disable send until something
            // is typed.
            et_truth.setText("");
            break;
        case R.id.tv_change:
            // With three truths, index 2 steps to 3, fails the length check, and wraps to 0.
            current_truth++;
            if (truths.length <= current_truth) {
                current_truth = 0;
            }
            et_truth.setText(truths[current_truth]);
            break;
        }
    }

    private Dialog dialog;
    private final int SEND_SUCCESS = 1001;
    private final int SEND_FAIL = 1002;
    private long send_flag;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case SEND_SUCCESS:
                if (dialog != null) {
                    dialog.cancel();
                }
                try {
                    JSONObject result = new JSONObject(String.valueOf(msg.obj));
                    // On status 200 the screen closes after the toast. Otherwise the server's
                    // error is shown and the form stays open for another try. Parse errors are
                    // only printed.
                    if (result.optInt("status") == 200) {
                        CommonUtil.showSuperToast(mActivity, getResources().getString(
                                R.string.discover_express_send_success),
                                Toast.LENGTH_LONG);
                        finish();
                    } else {
                        CommonUtil.showErrorMsg(mActivity, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case SEND_FAIL:
                if (dialog != null) {
                    dialog.cancel();
                }
                break;
            }
        }
    };

    @Override
    public void onHttpFail(int errorCode, long flag) {
        super.onHttpFail(errorCode, flag);
        if (flag == send_flag) {
            mHandler.sendEmptyMessage(SEND_FAIL);
        }
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        super.onHttpSuccess(result, flag);
        if (flag == send_flag) {
            Message msg = new Message();
            msg.what = SEND_SUCCESS;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a different result code and is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CONTACT_PICKER_RESULT:
                Uri contactData = data.getData();
                Cursor c = managedQuery(contactData, null, null, null, null);
                c.moveToFirst();
                // The cursor is moved to its first row before AndroidUtil.getContactPhone reads
                // it. Entry 0 is used as the name and entry 1 as the phone.
                String[] contacts = AndroidUtil.getContactPhone(mActivity, c);
                if (!CommonUtil.isNull(contacts[0]) && !CommonUtil.isNull(contacts[1])) {
                    et_name.setText(contacts[0]);
                    // Fields are filled only when both values are present, and dashes are removed,
                    // so "12-34-56" becomes "123456".
                    et_phone.setText(contacts[1].replaceAll("-", ""));
                }

                break;
            }
        }
    }

    class OnTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // All three fields are rechecked on any change to any of them, so clearing one
            // disables send again.
            if (et_phone.getText().toString().trim().length() > 0
                    && et_know.getText().toString().trim().length() > 0
                    && et_truth.getText().toString().trim().length() > 0) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        }
    }
}
