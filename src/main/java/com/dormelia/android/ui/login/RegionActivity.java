/*
 * Shows a sectioned list with pinned headers, loaded from the raw region JSON, and returns the
 * tapped region's code and name as an OK result. initData fills regionParents with a hot countries
 * section followed by one section per initial letter. init hands that same list to
 * RegionSectionedAdapter, so the section and position a click reports index straight back into it.
 * Leaving through the title back button sets no result, so LoginActivity keeps its current region.
 */
package com.dormelia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;
import com.dormelia.android.been.Region;
import com.dormelia.android.ui.common.PinnedHeaderListView;
import com.dormelia.android.util.CommonUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegionActivity extends BaseActivity implements View.OnClickListener {

	private PinnedHeaderListView listView;
	private TextView tv_title;
	private LinearLayout title_back;
	/**
	 * Extra keys read by LoginActivity.onActivityResult.
	 */
	public static String REGION_CODE = "region_code";
	public static String REGION_NAME = "region_name";
	/**
	 * Sections in display order; initData fills them once before the adapter is created.
	 */
	ArrayList<RegionList> regionParents = new ArrayList<RegionList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RegisteThirdActivity.loginsActivity.add(this);
		setContentView(R.layout.start_region);

		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		title_back = findViewById(R.id.title_back);
		tv_title = findViewById(R.id.tv_title);
		listView = findViewById(R.id.pinnedListView);

	}

	@Override
	protected void setListener() {
		title_back.setOnClickListener(this);
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int section, int position, long id) {
				// Section and position come from the adapter built over regionParents, so they
				// index these same lists.
				Region region = regionParents.get(section).regions.get(position);
				Intent result = new Intent();
				result.putExtra(REGION_CODE, region.getCode());
				result.putExtra(REGION_NAME, region.getName());
				setResult(RESULT_OK, result);
				RegionActivity.this.finish();
			}

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {
			}
		});
	}

	@Override
	protected void init() {
		// Data must be loaded before the adapter is built, because the adapter reads the list it
		// is given.
		initData();
		tv_title.setText(R.string.start_select_region);
		RegionSectionedAdapter sectionedAdapter = new RegionSectionedAdapter(
				mActivity, regionParents);
		listView.setAdapter(sectionedAdapter);
	}

	@Override
	public void onClick(View v) {
		CommonUtil.hideInputMethod(mActivity, v);
		switch (v.getId()) {
		case R.id.title_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void initData() {
		try {
			InputStream in = mActivity.getResources().openRawResource(
					R.raw.region);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			String strRegion = EncodingUtils.getString(buffer, "utf8");
			if (strRegion != null) {
				JSONObject json = new JSONObject(strRegion);
				JSONArray hot_countries = json.optJSONArray("hot_countries");
				RegionList rl = new RegionList();
				rl.name = mActivity.getResources().getString(
						R.string.hot_countries);
				ArrayList<Region> regions = new ArrayList<Region>();
				Region r;
				// If hot_countries is missing, the array is null and this throws; the catch below
				// logs it and regionParents stays empty.
				for (int i = 0; i < hot_countries.length(); i++) {
					JSONObject item = hot_countries.optJSONObject(i);
					r = new Region();
					r.setCode(item.optString("code"));
					r.setIndex(item.optString("identifier"));
					r.setName(item.optString("name"));
					regions.add(r);
				}
				rl.regions = regions;
				regionParents.add(rl);
				JSONArray all_countries = json.optJSONArray("all_countries");
				// Groups all_countries by the first character of identifier, matched against
				// uppercase A to Z, keeping file order within each group and skipping letters with
				// no match. For example, identifiers Brazil, Austria and Albania give section A
				// with Austria then Albania, and section B with Brazil. An identifier starting
				// with a lowercase letter or a digit lands in no section.
				String[] letter = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
						"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
						"U", "V", "W", "X", "Y", "Z" };
				for (int j = 0; j < letter.length; j++) {
					ArrayList<Region> all_regions = new ArrayList<Region>();
					for (int i = 0; i < all_countries.length(); i++) {
						JSONObject item = all_countries.optJSONObject(i);
						if (item.optString("identifier").startsWith(letter[j])) {
							r = new Region();
							r.setCode(item.optString("code"));
							r.setIndex(item.optString("identifier"));
							r.setName(item.optString("name"));
							all_regions.add(r);
						}
					}
					if (all_regions .size() > 0) {
						RegionList all_r = new RegionList();
						all_r.name = letter[j];
						all_r.regions = all_regions;
						regionParents.add(all_r);
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One list section: the header text and its regions in order.
	 */
	protected class RegionList {
		public String name;
		public ArrayList<Region> regions;
	}

}
