/*
 * Lets the user pick a city name and returns it to the caller as the "city" extra, always with
 * RESULT_OK. While the text box is empty, a fixed grid of major cities (gv) is shown. Typing
 * switches to a second grid (gv1) filled from CityDao name matches, which are kept in the shared
 * citys list that cityAdapter wraps. Tapping either grid writes the name into the text box.
 * Confirm returns the box's text, while the back icon or Back key return an empty string.
 */
package com.prirara.launcher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirara.launcher.bean.CityEntity;
import com.prirara.launcher.dao.CityDao;
import com.prirara.launcher.util.HttpTools;
import com.prirara.launcher.util.PinYinUtil;
import com.obsatix.desktop.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WeatherCityActivity extends Activity implements View.OnClickListener {
	private TextView tv;
	private ImageView iv;
	/**
	 * Both the confirm path and the cancel paths pass this same code, so callers tell them apart
	 * only by whether the city extra is empty.
	 */
	private int RESULT_OK = Activity.RESULT_OK;
	private GridView gv;
	private GridView gv1;
	private String[] str;
	private EditText et;
	/**
	 * Wraps the citys list itself, so update() refills that list in place and then notifies,
	 * rather than swapping in a new list.
	 */
	private ArrayAdapter<CityEntity> cityAdapter;
	private final Object mLock = new Object(); // 同步锁
	private CityDao cityDao;

	private static final int MESSAGE_CITY_LOADED = 1;
	private static final int REQUEST_CODE = 1;
	/**
	 * Backing list for gv1; it must stay the instance handed to cityAdapter in setAdapter, because
	 * gv1 clicks index into it by position.
	 */
	ArrayList<CityEntity> citys = new ArrayList<CityEntity>();
	private PinYinUtil pyUtil;
	private SearchView sv;
	private ListView lv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.weather_city);
		initView();
		// Runs before CityDao is built below and before any text change can query it.
		HttpTools.copyDBFromAssets(this, "city_info");
		str = new String[] { "澳门", "北京", "长春", "长沙", "成都", "重庆", "福州", "广州",
				"贵阳", "海口", "杭州", "合肥", "香港", "济南", "昆明", "兰州", "拉萨", "南昌",
				"南京", "南宁", "上海", "沈阳", "台北", "太原", "天津", "武汉", "西安", "西宁",
				"银川", "郑州" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.citylist, str);

		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Setting the text fires the TextWatcher, which hides this grid, shows gv1 and
				// queries CityDao for the chosen name.
				et.setText(str[position]);
				et.setSelection(str[position].length());

			}
		});

		// setAdapter must run before addListener so cityAdapter exists before the first text
		// change reaches update().
		cityDao = new CityDao(this);

		setAdapter();
		addListener();

	}

	private void initView() {
		tv = (TextView) findViewById(R.id.confirm);
		iv = (ImageView) findViewById(R.id.back);
		iv.setOnClickListener(this);
		tv.setOnClickListener(this);
		gv = (GridView) findViewById(R.id.city);
		gv1 = (GridView) findViewById(R.id.city1);
		et = (EditText) findViewById(R.id.weather_et);
	}

	/**
	 * An empty or null result shows a toast and clears the box; clearing fires the watcher again
	 * with empty text, which restores the fixed grid.
	 */
	private void update(ArrayList<CityEntity> newCitys) {
		citys.clear();
		if (newCitys != null && newCitys.size() != 0) {
			citys.addAll(newCitys);
		} else {
			Toast.makeText(WeatherCityActivity.this, "该城市不存在!",
					Toast.LENGTH_SHORT).show();
			et.setText("");
		}
		cityAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void addListener() {

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence e, int start, int before,
					int count) {

				// Non-empty text queries by the whole typed string; empty text only swaps the
				// grids back and leaves citys as it was.
				if (e != null && e.length() != 0) {
					ArrayList<CityEntity> newCitys = cityDao
							.getCitysForName(e.toString());
					Log.i("aa", "得到的集合：" + newCitys);
					gv1.setVisibility(View.VISIBLE);
					gv.setVisibility(View.GONE);
					update(newCitys);

				} else {
					gv1.setVisibility(View.GONE);
					gv.setVisibility(View.VISIBLE);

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

		gv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Writing the full name triggers a new query for it, so gv1 is refilled with that
				// name's matches.
				et.setText(citys.get(position).getCityName());
				et.setSelection(et.getText().length());

			}
		});

	}

	private void setAdapter() {
		cityAdapter = new ArrayAdapter<CityEntity>(this, R.layout.citylist,
				citys);
		gv1.setAdapter(cityAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// The raw text is returned as typed, possibly empty, without checking it against the
			// database.
			String input = et.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("city", input);
			WeatherCityActivity.this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.back:
			Intent intent1 = new Intent();
			intent1.putExtra("city", "");
			WeatherCityActivity.this.setResult(RESULT_OK, intent1);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Result is set and the activity finished, and the key event is still passed on to
		// super.onKeyDown afterwards.
		case KeyEvent.KEYCODE_BACK:
			Intent intent1 = new Intent();
			intent1.putExtra("city", "");
			WeatherCityActivity.this.setResult(RESULT_OK, intent1);
			finish();
			break;

		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {
		super.onResume();
		// Reports page start and session resume to the MobclickAgent analytics; onPause reports
		// the matching end.
		MobclickAgent.onPageStart("WeatherCityActivity");// 统计页面
		MobclickAgent.onResume(this); // 统计时长

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WeatherCityActivity");// 统计页面结束
		MobclickAgent.onPause(this);
	}

}
