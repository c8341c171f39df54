/*
 * Shows the life page: the inherited app grid for group "Destopshenghuo" on page 2, above a list
 * of top items stored in the database under key "3". On creation it requests fresh items from
 * Path.life only when the shared counter OldLaucherActivity.num1 is at least 150 and a network
 * connection exists. Otherwise it shows the stored rows at once. A successful request parses the
 * reply into listTop, deletes the old rows and posts message 0, so the handler stores, reloads and
 * shows the new rows and resets the counter. A failed or malformed reply posts message 1, which
 * only reloads. Tapping a row opens the detail screen with that row's Url.
 */
package com.prirara.launcher.fragment;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class LifeFragment extends basefragment {

	/**
	 * List of top items; its positions match list, which the click listener indexes.
	 */
	private MyListView lv;
	private TopDataAdapter adapter;
	private HttpUtils hUtils;
	/**
	 * Rows currently shown. The same list object is handed to the adapter, so a tapped position
	 * picks the matching row here.
	 */
	private List<TopData> list;
	/**
	 * Rows parsed from the latest reply, held until message 0 writes them to the database.
	 */
	private List<TopData> listTop;
	private boolean bn = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.life_fragment, container, false);

		lv = (MyListView) view.findViewById(R.id.life_lv);
		lv.setDividerHeight(0);
		// initView must run before initData, because initData fills the grid that initView looks
		// up and would otherwise dereference a null grid.
		initView(view);
		initData();
		Log.i("vv", "重新初始化生活");

		// Each code (INSTALL_SH, UNINSTALL_SH, INSTALL) rebuilds the app grid when CommonReceiver
		// delivers it; onDestroy removes listeners by the same codes, so any code added here must
		// also be removed there.
		CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

			@Override
			public void doAfterReceived(Intent intent) {
				initData();

			}
		}, CommonReceiver.INSTALL_SH);
		CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

			@Override
			public void doAfterReceived(Intent intent) {
				initData();

			}
		}, CommonReceiver.UNINSTALL_SH);

		CommonReceiver.getInstance().setIReceiverListener(installListener = new CommonReceiver.IReceiverListener() {

			@Override
			public void doAfterReceived(Intent intent) {
				initData();

			}
		}, CommonReceiver.INSTALL);

		hUtils = new HttpUtils();
		adapter = new TopDataAdapter(getActivity());
		// In the request branch the list view gets no adapter until the handler runs, so no row
		// can be tapped before list is set.
		if (OldLaucherActivity.num1 >= 150 && HttpTools.isNetWorkConn(mContext)) {
			topInfo();
		} else{
			// Key "3" selects this page's rows; the same key is used for the delete, insert and
			// select calls below.
			list = AppManage.getManage(AppApplication.getApp().getSQLHelper()).selectTopData(
					"3");
			adapter.setList(list);
			lv.setAdapter(adapter);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's Url goes to the detail screen under the extra name "data".
				Intent intent = new Intent(getActivity(), LifeAndEntertainmentDetails.class);
				Log.i("vv", "webview:" + list.get(position).getUrl());
				intent.putExtra("data", list.get(position).getUrl());
				startActivity(intent);

			}
		});

		return view;
	}

	/**
	 * Reloads this page's apps from the database on every call, so each install or uninstall event
	 * rebuilds the grid with a new adapter and a fresh "更多" tile.
	 */
	private void initData() {
		initData((ArrayList<AppItem>) AppManage.getManage(AppApplication.getApp().getSQLHelper())
				.getAppByGroup(getActivity(), "Destopshenghuo"), "Destopshenghuo", 2);
	}

	/**
	 * Created without a looper argument, so it runs on the thread that built the fragment,
	 * whichever thread posts the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AppManage.getManage(AppApplication.getApp().getSQLHelper()).insertTopData(
						listTop, "3");
				list = AppManage.getManage(AppApplication.getApp().getSQLHelper())
						.selectTopData("3");
				adapter.setList(list);
				lv.setAdapter(adapter);
				// After the reset, the next creation shows stored rows without a request until the
				// counter is at least 150 again.
				OldLaucherActivity.num1 = 0;
				break;

			case 1:
				list = AppManage.getManage(AppApplication.getApp().getSQLHelper())
						.selectTopData("3");
				adapter.setList(list);
				lv.setAdapter(adapter);
				break;

			default:
				break;
			}
		}

	};

	public void topInfo() {
		
		// The result arrives only through the callback; this method returns at once and changes no
		// state itself.
		hUtils.send(HttpRequest.HttpMethod.GET, Path.life, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("aa", "获取顶部数据失败----------" + error);
				Message message = Message.obtain();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("aa", "获取顶部数据成功----------" + responseInfo.result);
				// The stored rows are replaced only once the whole reply has parsed; a malformed
				// reply leaves them and shows them again, as a failed request does.
				listTop = new ArrayList<TopData>();
				String json = responseInfo.result;
				try {
					JSONObject jo = new JSONObject(json);
					JSONArray ja = jo.getJSONArray("Items");
					for (int i = 0; i < ja.length(); i++) {
						TopData data = new TopData();
						JSONObject item = ja.getJSONObject(i);
						// A missing key leaves that field unset. Only unparsable text, a missing
						// "Items" array or a non-object entry throws.
						if (item.has("Id")) {
							data.setId(item.getString("Id"));
						}
						if (item.has("Title")) {
							data.setTitle(item.getString("Title"));
						}
						if (item.has("Cover")) {
							data.setCover(item.getString("Cover"));
						}
						if (item.has("Url")) {
							data.setUrl(item.getString("Url"));
						}
						listTop.add(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
					return;
				}
				// Old rows are deleted here and new ones inserted by message 0, so the key is
				// empty in between; an empty Items array leaves it empty after the reload.
				AppManage.getManage(AppApplication.getApp().getSQLHelper()).deleteData("3");
				Message message = Message.obtain();
				message.what = 0;
				handler.sendMessage(message);

			}
		});

	}

	public void onDestroy() {

		// Removes listeners by code; REFRESH_TOPDATA_SH is removed here although this class never registers it.
		CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL_SH);
		CommonReceiver.getInstance().removeListener(CommonReceiver.UNINSTALL_SH);
		CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL, installListener);
		CommonReceiver.getInstance().removeListener(CommonReceiver.REFRESH_TOPDATA_SH);
		super.onDestroy();
	};

	public void onResume() {// 友盟统计
		super.onResume();
		// Starts analytics page timing that onPause ends; More reports the same page name.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	public void onPause() {// 友盟统计
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
