/*
 * Changes the user's password using three fields: old, new and new again. Submit is enabled only
 * when all three hold more than five characters. On submit, the two new entries must match; then
 * old and new are MD5-hashed with CryptoUtil and sent with the uid. The plain new password is kept
 * in a field until the reply. On status 200 its MD5 is saved under "user_pwd" in shared
 * preferences and the screen closes. Replies are matched by submit_flag and routed through a
 * Handler that also dismisses the progress dialog.
 */
package com.dormelia.android.ui.more;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ModifyPasswordActivity
 */
public class ModifyPasswordActivity extends BaseActivity implements
        View.OnClickListener {

    private LinearLayout title_back;
    private TextView tv_title;
    private EditText et_oldpass, et_newpass1, et_newpass2;
    private Button btn_submit;

    private Dialog dialog;
    /**
     * The plain new password, held from postSubmit until the reply, because the reply does not
     * carry it.
     */
    private String password;
    /**
     * Id of the latest password request; the callbacks ignore any other flag.
     */
    private long submit_flag;
    /**
     * Handler codes: 2001 for a matching reply and 1002 for a matching failure.
     */
    private final int SUBMIT_SUCCESS = 2001, FAIL = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_modifypassword);
        findViewById();
        setListener();
        init();
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBMIT_SUCCESS:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msg.obj));
                        if (json.optInt("status") == 200) {
                            CommonUtil.showSuperToast(mActivity, mActivity
                                            .getString(R.string.more_modify_success),
                                    Toast.LENGTH_LONG);
                            // Stores the hash, not the plain text, and only after the server
                            // accepts it, so a failed change leaves the saved value as it was.
                            SharedPreferenceUtil.getInstance(mActivity).putString("user_pwd", CryptoUtil.md5(password));
                            finish();
                        } else {
                            CommonUtil.showErrorMsg(mActivity, json);
                        }
                    } catch (JSONException e) {
                        // A parse error is only printed; the dialog is already dismissed and the
                        // screen stays open.
                        e.printStackTrace();
                    }
                    break;
                case FAIL:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    private void postSubmit(String oldpass, String newpass1) {
        dialog = DialogUtil.showProgressDialog(mActivity, "",
                getString(R.string.submitting), null);
        // Set before the request, so the value is ready when the reply arrives.
        password = newpass1;
        submit_flag = HttpRequest.editpaswd(mActivity, Common.getInstance().getUid(mActivity),
                CryptoUtil.md5(oldpass), CryptoUtil.md5(newpass1));
    }

    @Override
    protected void findViewById() {
        title_back = findViewById(R.id.title_back);
        tv_title = findViewById(R.id.tv_title);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        et_oldpass = findViewById(R.id.et_oldpass);
        et_newpass1 = findViewById(R.id.et_newpass1);
        et_newpass2 = findViewById(R.id.et_newpass2);

        btn_submit = findViewById(R.id.btn_submit);
        // Starts disabled until the watchers see all three fields long enough.
        btn_submit.setEnabled(false);
    }

    @Override
    protected void setListener() {
        title_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        et_oldpass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // More than 5 means at least 6 characters. The edited field uses its raw length,
                // but the other two are trimmed. So "abcde " (6 with a space) passes in the field
                // being typed in, yet counts as 5 when another field's watcher checks it.
                if (s.length() > 5) {
                    if (et_newpass1.getText().toString().trim().length() > 5
                            && et_newpass2.getText().toString().trim().length() > 5) {
                        btn_submit.setEnabled(true);
                    } else {
                        btn_submit.setEnabled(false);
                    }
                } else {
                    btn_submit.setEnabled(false);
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
        // Same rule as the old-password watcher, checking the other two fields.
        et_newpass1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 5) {
                    if (et_newpass2.getText().toString().trim().length() > 5
                            && et_oldpass.getText().toString().trim().length() > 5) {
                        btn_submit.setEnabled(true);
                    } else {
                        btn_submit.setEnabled(false);
                    }
                } else {
                    btn_submit.setEnabled(false);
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
        // Same rule again, so whichever field changes last decides the button state.
        et_newpass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 5) {
                    if (et_newpass1.getText().toString().trim().length() > 5
                            && et_oldpass.getText().toString().trim().length() > 5) {
                        btn_submit.setEnabled(true);
                    } else {
                        btn_submit.setEnabled(false);
                    }
                } else {
                    btn_submit.setEnabled(false);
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

    @Override
    protected void init() {
        tv_title.setText(R.string.more_modifypass);
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard for any click, including back.
        CommonUtil.hideInputMethod(mActivity, v);
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.btn_submit:
                CommonUtil.hideInputMethod(mActivity, v);
                String old = et_oldpass.getText().toString().trim();
                String new1 = et_newpass1.getText().toString().trim();
                String new2 = et_newpass2.getText().toString().trim();
                // Only the two new entries are compared, after trimming, so "secret1" and "secret1
                // " match. The old password is sent as typed, and a mismatch shows a toast with no
                // request.
                if (new1.equals(new2)) {
                    postSubmit(old, new1);
                } else {
                    CommonUtil.showSuperToast(mActivity,
                            mActivity.getString(R.string.more_verify_fail),
                            Toast.LENGTH_LONG);
                }
                break;
        }
    }

    @Override
    public void onHttpFail(int code, long flag) {
        // Failures on other flags skip the Handler; super is still called for every flag.
        if (submit_flag == flag) {
            mHandler.sendEmptyMessage(FAIL);
        }
        super.onHttpFail(code, flag);
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        // Only the reply to the latest password request reaches the Handler.
        if (submit_flag == flag) {
            Message msg = new Message();
            msg.what = SUBMIT_SUCCESS;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
        super.onHttpSuccess(result, flag);
    }
}
