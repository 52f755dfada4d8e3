/*
 * Category menu for recommended apps. Each of five rows starts AppClassifyActivity with a number
 * from 1 to 5 in the APPLIST_TYPE extra, and the back control closes the screen.
 */
package com.dormelia.android.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;

/**
 * @ClassName: AppMainActivity
 */
public class AppMainActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_app_main);
        findViewById();
        setListener();
        init();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.ll_app_scholar).setOnClickListener(this);
        findViewById(R.id.ll_app_life).setOnClickListener(this);
        findViewById(R.id.ll_app_friends).setOnClickListener(this);
        findViewById(R.id.ll_app_game).setOnClickListener(this);
        findViewById(R.id.ll_app_amusement).setOnClickListener(this);
    }

    @Override
    protected void init() {
        tv_title.setText(R.string.app_recomman);
    }

    @Override
    public void onClick(View v) {
        // These numbers must agree with the cases in AppClassifyActivity.init, which chooses the
        // list title from them. For example, the scholar row passes 2, which is shown as
        // app_scholar. The list request also sends the same number as the category.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.ll_app_scholar:
                skipList(2);
                break;
            case R.id.ll_app_life:
                skipList(1);
                break;
            case R.id.ll_app_friends:
                skipList(3);
                break;
            case R.id.ll_app_game:
                skipList(4);
                break;
            case R.id.ll_app_amusement:
                skipList(5);
                break;
        }
    }

    /**
     * Opens the category list; the number is the only data passed.
     */
    private void skipList(int type){
        Intent intent = new Intent(mActivity, AppClassifyActivity.class);
        intent.putExtra(AppClassifyActivity.APPLIST_TYPE, type);
        startActivity(intent);
    }
}
