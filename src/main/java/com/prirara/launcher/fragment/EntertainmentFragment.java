/*
 * Shows the stored entertainment items (TopData group "4") in a list and reloads the "Desktopyule"
 * app group when install or uninstall broadcasts arrive. On creation it fetches fresh items from
 * Path.entertainment only when OldLaucherActivity.num2 is at least 150 and the network is
 * connected; otherwise it shows what the database already holds. A successful parse clears the
 * stored rows and posts message 0, whose handler inserts the new rows, reselects them and resets
 * num2. A failure posts message 1, which only reselects. Tapping a row opens
 * LifeAndEntertainmentDetails with that row's Url.
 */
package com.prirara.launcher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prirara.launcher.activity.LifeAndEntertainmentDetails;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.adapter.TopDataAdapter;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.bean.TopData;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.util.HttpTools;
import com.prirara.launcher.util.Path;
import com.prirara.launcher.view.MyListView;
import com.obsatix.desktop.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntertainmentFragment extends basefragment {

	private MyListView lv;
	private HttpUtils hUtils;
	private TopDataAdapter adapter;
	private boolean enabled = true;
	/**
	 * Rows the adapter shows, always reread from the database; item clicks index into this list by
	 * position.
	 */
	private List<TopData> list;
	/**
	 * Rows parsed from the latest reply, held until message 0 writes them to the database.
	 */
	private List<TopData> listData;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Inserting then reselecting means the list shows the rows as the database stores
				// them, not the parsed objects.
				AppManage.getManage(AppApplication.getApp().getSQLHelper()).insertTopData(listData, "4");
				list = AppManage.getManage(AppApplication.getApp().getSQLHelper()).selectTopData("4");
				adapter.setList(list);
				lv.setAdapter(adapter);
				// Resetting num2 means later creations read from the database until num2 reaches
				// 150 again.
				OldLaucherActivity.num2 = 0;
				break;
			case 1:
				list = AppManage.getManage(AppApplication.getApp().getSQLHelper()).selectTopData("4");
				adapter.setList(list);
				lv.setAdapter(adapter);
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.entertainment_fragment, container, false);
		hUtils = new HttpUtils();
		lv = (MyListView) view.findViewById(R.id.entertainment_lv);// 加载自定义的ListView
		lv.setDividerHeight(0);
		initView(view);

		Log.i("vv", "重新初始化娱乐");
		initData();
		// Each of the three listeners reruns initData; the INSTALL one is kept in installListener
		// so onDestroy can remove that exact listener.
		CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

			@Override
			public void doAfterReceived(Intent intent) {
				initData();
			}
		}, CommonReceiver.INSTALL_YL);
		CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {
			@Override
			public void doAfterReceived(Intent intent) {
				initData();
			}
		}, CommonReceiver.UNINSTALL_YL);

		CommonReceiver.getInstance().setIReceiverListener(installListener = new CommonReceiver.IReceiverListener() {

			@Override
			public void doAfterReceived(Intent intent) {
				initData();
			}
		}, CommonReceiver.INSTALL);

		adapter = new TopDataAdapter(getActivity());
		if (OldLaucherActivity.num2 >= 150 && HttpTools.isNetWorkConn(mContext)) {
			topInfo();
		} else {
			list = AppManage.getManage(AppApplication.getApp().getSQLHelper()).selectTopData("4");
			adapter.setList(list);
			lv.setAdapter(adapter);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), LifeAndEntertainmentDetails.class);
				// The position indexes list, the same list last handed to the adapter.
				intent.putExtra("data", list.get(position).getUrl());
				startActivity(intent);
			}
		});
		return view;
	}

	private void initData() {
		// Passes the apps of group "Desktopyule" to the base class initData along with the group
		// name and 3.
		initData((ArrayList<AppItem>) AppManage.getManage(AppApplication.getApp().getSQLHelper())
				.getAppByGroup(getActivity(), "Desktopyule"), "Desktopyule", 3);
	}

	public void topInfo() {
		hUtils.send(HttpRequest.HttpMethod.GET, Path.entertainment, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Message message = Message.obtain();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("aa", "获取数据成功");
				// The stored rows are replaced only once the whole reply has parsed; a malformed
				// reply leaves them and shows them again, as a failed request does.
				listData = new ArrayList<TopData>();
				String json = responseInfo.result;
				try {
					JSONArray array = new JSONObject(json).getJSONArray("Items");
					for (int i = 0; i < array.length(); i++) {
						TopData data = new TopData();
						JSONObject jo = array.getJSONObject(i);
						// A missing key leaves that field unset, but the item is still added, e.g.
						// an entry with no "Cover" still appears in the list.
						if (jo.has("Id")) {
							data.setId(jo.getString("Id"));
						}
						if (jo.has("Title")) {
							data.setTitle(jo.getString("Title"));
						}
						if (jo.has("Cover")) {
							data.setCover(jo.getString("Cover"));
						}
						if (jo.has("Url")) {
							data.setUrl(jo.getString("Url"));
						}
						listData.add(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
					return;
				}
				// The old rows are cleared only after parsing succeeds, just before message 0
				// inserts the new ones.
				AppManage.getManage(AppApplication.getApp().getSQLHelper()).deleteData("4");
				Message message = Message.obtain();
				message.what = 0;
				handler.sendMessage(message);
			}

		});
	}

	@Override
	public void onDestroy() {
		// Listeners are removed here so broadcasts after destruction no longer call initData on
		// this fragment.
		CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL_YL);
		CommonReceiver.getInstance().removeListener(CommonReceiver.UNINSTALL_YL);
		CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL, installListener);
		CommonReceiver.getInstance().removeListener(CommonReceiver.REFRESH_TOPDATA_YL);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause under the same name, "MainScreen".
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
