/*
 * Shows the "more" page: the inherited app grid for group "more" on page 4, with no top list of
 * its own. The grid is rebuilt from the database whenever an install or uninstall event arrives.
 * It reports the same analytics page name as the life page.
 */
package com.prirara.launcher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.download.CommonReceiver;
import com.obsatix.desktop.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MoreFragment extends basefragment {
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);
        // initView must run before initData, because initData fills the grid that initView looks
        // up.
        initView(view);
        Log.i("vv", "重新初始化其他");
        initData();

        // Codes INSTALL_GD, UNINSTALL_GD and INSTALL each rebuild the "more" grid and must match
        // the removals in onDestroy. Code INSTALL is registered by other pages too, so each page
        // removes its own listener for it.
        CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

            @Override
            public void doAfterReceived(Intent intent) {
                initData();
            }
        }, CommonReceiver.INSTALL_GD);

        CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

            @Override
            public void doAfterReceived(Intent intent) {
                initData();
            }
        }, CommonReceiver.UNINSTALL_GD);

        // Kept in installListener so onDestroy can hand the same object back when removing it.
        CommonReceiver.getInstance().setIReceiverListener(installListener = new CommonReceiver.IReceiverListener() {

            @Override
            public void doAfterReceived(Intent intent) {
                initData();

            }
        }, CommonReceiver.INSTALL);

        return view;
    }

    private void initData() {
        // Reloads the group on every call, so each event gets a new adapter and a fresh "更多" tile.
        initData((ArrayList<AppItem>) AppManage.getManage(AppApplication.getApp().getSQLHelper()).getAppByGroup(getActivity(), "more"), "more", 4);

    }

    public void onDestroy() {

        CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL_GD);
        CommonReceiver.getInstance().removeListener(CommonReceiver.UNINSTALL_GD);
        CommonReceiver.getInstance().removeListener(CommonReceiver.INSTALL, installListener);
        super.onDestroy();
    }

    public void onResume() {// 友盟统计
        super.onResume();
        // Starts the analytics page timing that onPause ends, under the same name as the life
        // page.
        MobclickAgent.onPageStart("MainScreen"); // 统计页面
    }

    public void onPause() {// 友盟统计
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

}
