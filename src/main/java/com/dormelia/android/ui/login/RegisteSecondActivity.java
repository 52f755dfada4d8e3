package com.dormelia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;
import com.dormelia.android.been.City;
import com.dormelia.android.ui.common.PinnedHeaderListView;
import com.dormelia.android.util.CommonUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration step 2: the provinces and their cities of res/raw/citys.json; one city is checked
 * and next opens the school step with everything entered so far.
 */
public class RegisteSecondActivity extends BaseActivity implements View.OnClickListener{

	private TextView tv_title;
	private LinearLayout title_back;
	private TextView tv_title_left;
	private PinnedHeaderListView listView;
	private CitySectionedAdapter sectionedAdapter;
	private ArrayList<ProvicesList> provicesList = new ArrayList<ProvicesList>();
	private String str_phone, str_pwd;
	private String region_code, region_name;
	/**
	 * Empty until a city is tapped. next stays disabled until then, so both are set when they are
	 * sent.
	 */
	private String cid = "", city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joins the same list as the first step.
		RegisteThirdActivity.loginsActivity.add(this);
		setContentView(R.layout.start_regist_second);
		region_code = getIntent().getStringExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_CODE);
		region_name = getIntent().getStringExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_NAME);
		str_phone = getIntent().getStringExtra(RegisteThirdActivity.REGISTER_THIRD_PHONE);
		str_pwd = getIntent().getStringExtra(RegisteThirdActivity.REGISTER_THIRD_PASSWORD);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		title_back = findViewById(R.id.title_back);
		listView = findViewById(R.id.pinnedListView);
		tv_title_left = findViewById(R.id.tv_title_left);
		findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
		tv_title_left.setText(R.string.next);
		tv_title_left.setEnabled(false);
	}

	@Override
	protected void setListener() {
		title_back.setOnClickListener(this);
		tv_title_left.setOnClickListener(this);
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {

			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section,
					int position, long id) {
				// section and position index provicesList and its citys directly, so the adapter
				// must list them in the same order.
				City item = provicesList.get(section).citys.get(position);
				if(item != null){
					cid = item.getId();
					city = item.getName();
					checkItem(section, position);
				}
			}
		});
	}

	/**
	 * Only one city is checked at a time: every check in every province is cleared, then the
	 * tapped city is checked.
	 */
	private void checkItem(int section, int position){
		for(int i = 0; i < provicesList.size(); i++){
			ArrayList<City> citys = provicesList.get(i).citys;
			for(int j = 0; j < citys.size(); j++){
				citys.get(j).setCheck(false);
			}
		}
		provicesList.get(section).citys.get(position).setCheck(true);
		sectionedAdapter.notifyDataSetChanged();
		// Once a city is picked, next stays enabled.
		tv_title_left.setEnabled(true);
	}

	@Override
	protected void init() {
		tv_title.setText(R.string.start_regiter_select_city);
		// The list is filled before the adapter gets it. A failed read leaves the provinces parsed
		// before the error, or none.
		initData();
		sectionedAdapter = new CitySectionedAdapter(mActivity, provicesList);
		listView.setAdapter(sectionedAdapter);
	}

	private void initData() {
		try {
			InputStream in = mActivity.getResources().openRawResource(R.raw.citys);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			// Expected shape: {"provinces":[{"name":..,"citys":[{"id":..,"name":..}]}]}. A missing
			// array gives null, and the exception that follows is caught below.
			JSONArray provinces = new JSONObject(EncodingUtils.getString(buffer, "utf8")).optJSONArray("provinces");
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.optJSONObject(i);
				ProvicesList pl = new ProvicesList();
				pl.name = province.optString("name");
				pl.citys = new ArrayList<City>();
				JSONArray citys = province.optJSONArray("citys");
				for (int j = 0; j < citys.length(); j++) {
					JSONObject item = citys.optJSONObject(j);
					City c = new City();
					// optString gives "" for a missing id or name.
					c.setId(item.optString("id"));
					c.setName(item.optString("name"));
					pl.citys.add(c);
				}
				provicesList.add(pl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		CommonUtil.hideInputMethod(mActivity, v);
		switch(v.getId()){
		case R.id.title_back:
			this.finish();
			break;
		case R.id.tv_title_left:
			// Passes on the first step's extras plus the chosen city id and name.
			Intent intent = new Intent(mActivity, RegisteThirdActivity.class);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_CODE, region_code);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_NAME, region_name);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_PHONE, str_phone);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_PASSWORD, str_pwd);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_CID, cid);
			intent.putExtra(RegisteThirdActivity.REGISTER_THIRD_CITY, city);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * One province: its name and its cities in file order.
	 */
	protected class ProvicesList {
		public String name;
		public ArrayList<City> citys;
	}
}
