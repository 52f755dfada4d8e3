/*
 * Collects feedback text and posts it for the current user. A progress dialog stays up until the
 * matching reply arrives. A text watcher enables or disables submit as the field fills or empties,
 * and a click sends the trimmed text through postData, which records the request flag. The HTTP
 * callbacks pass the matching reply to a Handler, which dismisses the dialog and closes the screen
 * on status 200. Any other status shows the server's error message instead. A separate row opens
 * the common-problems page in WebViewActivity.
 */
package com.dormelia.android.ui.more;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.WebViewActivity;
import com.dormelia.android.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: FeedbackActivity
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private Dialog dialog;
    private TextView tv_title;
    private EditText et_feedback;
    private Button btn_submit;

    /**
     * Id of the latest feedback request, used to pick out its reply from other HTTP callbacks.
     */
    private long post_flag;
    /**
     * Message codes for this activity's own Handler.
     */
    private final int SUCCESS = 1001;
    private final int FAIL = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_feedback);
        findViewById();
        setListener();
        init();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
        findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
        et_feedback = findViewById(R.id.et_feedback);
        btn_submit = findViewById(R.id.btn_submit);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.ll_common_problem).setOnClickListener(this);
        et_feedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the untrimmed length, so text of only spaces enables the button. onClick
                // then trims it to empty and sends nothing.
                if (s.length() > 0) {
                    btn_submit.setEnabled(true);
                    btn_submit.setTextColor(getResources().getColor(R.color.hall_title_font_focus));
                } else {
                    btn_submit.setEnabled(false);
                    btn_submit.setTextColor(getResources().getColor(R.color.hall_title_font_disable));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void init() {
        tv_title.setText(R.string.feedback);
    }

    private void postData(String content) {
        // Kept in a field so either Handler branch can dismiss it when the reply or failure
        // arrives.
        dialog = DialogUtil.showProgressDialog(mActivity, "",
                getString(R.string.submitting), null);
        // Overwritten on each submit, so only the newest request's reply is handled.
        post_flag = HttpRequest.feedback(mActivity, Common.getInstance().getUid(mActivity), content);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // A parse error is only printed; the dialog is already gone and the screen
                    // stays open.
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msg.obj));
                        if (json.optInt("status") == 200) {
                            CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.submit_success),
                                    Toast.LENGTH_LONG);
                            // The screen closes only on status 200, so on failure the typed text
                            // is kept for another try.
                            finish();
                        } else {
                            CommonUtil.showErrorMsg(mActivity, json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case FAIL:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // A failure only dismisses the dialog here; super.onHttpFail still receives
                    // the code.
                    break;
            }
        }
    };

    @Override
    public void onHttpFail(int code, long flag) {
        // super is called for every flag, matching or not.
        if (flag == post_flag) {
            mHandler.sendEmptyMessage(FAIL);
        }
        super.onHttpFail(code, flag);
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        if (flag == post_flag) {
            Message msg = new Message();
            msg.what = SUCCESS;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
        super.onHttpSuccess(result, flag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.btn_submit:
                String content = et_feedback.getText().toString().trim();
                // Trimmed text is rechecked here, so whitespace-only input sends no request.
                if (content.length() > 0) {
                    CommonUtil.hideInputMethod(mActivity, v);
                    postData(content);
                }
                break;
            case R.id.ll_common_problem:
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                // The page address comes from a string resource.
                intent.putExtra("webview_url", getString(R.string.problem_url));
                intent.putExtra("webview_title", getString(R.string.common_problem));
                startActivity(intent);
                break;
        }
    }
}
