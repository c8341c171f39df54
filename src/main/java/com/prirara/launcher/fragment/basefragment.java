/*
 * Base class for the launcher's app pages. It fills one DragGrid with a group's apps plus a
 * trailing "更多" tile, launches the matching app on a tap, and hands drag events to the hosting
 * OldLaucherActivity, which every drag callback casts getActivity() to. The fragment must be
 * attached, and initView called, before initData, since initData uses both the activity and the
 * grid. Dropping a long-pressed tile near the top opens the system uninstall screen and registers
 * a listener that drops the tile when code UNINSTALL arrives; a release also saves the grid's
 * order.
 */
package com.prirara.launcher.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.adapter.DragAdapter;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.download.ApkUtil;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.util.HttpTools;
import com.prirara.launcher.util.Tools;
import com.prirara.launcher.view.DragGrid;
import com.obsatix.desktop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 使一个activity支持多个屏幕 初始化GridView数据填充
 */
public class basefragment extends Fragment implements AdapterView.OnItemClickListener,
        DragGrid.DragGridInterface {
    // GridView 默认的
    ArrayList<AppItem> userChannelList = new ArrayList<AppItem>();
    /**
     * Adapter over userChannelList, rebuilt by each initData; saveChannel stores its list.
     */
    DragAdapter userAdapter;

    /**
     * True while a move animation runs; onItemClick returns early while it is set.
     */
    boolean isMove = false;
    /**
     * The attached activity, set in onAttach and null before it; initData and taps both use it.
     */
    Activity mContext;

    /**
     * Looked up by initView; initData and stopDrag dereference it, so initView must run first.
     */
    private DragGrid userGridView;

    String mGroupname;
    private int position;
    private String groupname;
    ProgressDialog progressDialog;
    /**
     * Set to the target of the last changeFragment and reset to 0 by startDrag; stopDrag keeps the
     * bottom layout hidden only while it is 1.
     */
    private int changeid;
    /** 本页的INSTALL监听器；INSTALL由几个页面一起注册，销毁时只移除自己的 */
    CommonReceiver.IReceiverListener installListener;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    public basefragment() {
    }

    /**
     * Appends the "更多" tile to the caller's own list object, not a copy, so the list passed in
     * grows by one. The tile has order 900 and a null icon, so the uninstall listener never
     * removes it. Every call makes a new adapter and sets the click and drag hooks on the same
     * grid again.
     */
    public void initData(ArrayList<AppItem> list, String mGroupname, int pageid) {
        this.groupname = mGroupname;
        userChannelList = list;
        AppItem appItem = new AppItem();
        appItem.setName("更多");
        appItem.setAppIcon(null);
        appItem.setPaketName("com.prirara.launcher.xxxx");
        appItem.setmGroupname(mGroupname);
        appItem.setOrderId(900);
        appItem.selected = 2;
        userChannelList.add(appItem);
        userAdapter = new DragAdapter(mContext, userChannelList);
        userGridView.setAdapter(userAdapter);
        userAdapter.notifyDataSetChanged();
        userGridView.setOnItemClickListener(this);
        userGridView.setDragGridInterface(this);
        // Life passes 2 and More passes 4.
        userGridView.setPageId(pageid);
    }

    public void initView(View view) {
        userGridView = (DragGrid) view.findViewById(R.id.userGridView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            final long id) {
        this.position = position;

        if (isMove) {
            return;
        }
        switch (parent.getId()) {
            case R.id.userGridView:

                String mSdcardPathString = Environment.getExternalStorageDirectory()
                        .getPath() + "/";
                // getView always returns a newly made ImageView, so the block below runs on every
                // tap of this grid.
                final ImageView moveImageView = getView(view);
                if (moveImageView != null) {
                    TextView newTextView = (TextView) view
                            .findViewById(R.id.text_item);

                    final int[] startLocation = new int[2];
                    newTextView.getLocationInWindow(startLocation);
                    final AppItem channel = ((DragAdapter) parent.getAdapter())
                            .getItem(position);// 获取点击的频道内容
                    String packagename = null;

					// Installed apps as read through AppManage; a tile starts an app only when its
					// package appears here.
					List<AppItem> apps = AppManage.getManage(
							AppApplication.getApp().getSQLHelper())
							.getAllAppInfo(mContext);

					// Matches installed apps by package, so the tapped tile's own app is started.
					// The "更多" tile is checked on its own, whatever the apps list holds.
					for (int i = 0; apps != null && i < apps.size(); i++) {
						if (apps.get(i).getPacketName().equals(channel.getPacketName())) {
							packagename = apps.get(i).getPacketName();
							break;
						}
					}
					// For the "更多" tile, a nonzero checkInstallApps result opens the store app.
					// Otherwise the bundled APK is copied from assets to download/oldlauncher on
					// external storage, and the package installer is shown for it through a file
					// URI. If the copy reports failure, the tap does nothing.
					if("com.prirara.launcher.xxxx".equals(channel.getPacketName())){
						if(ApkUtil.checkInstallApps(getActivity(), "com.brameria.oldmanstore")!=0){
							ApkUtil.openApp(mContext, "com.brameria.oldmanstore");
						}
						else {
							boolean bn = HttpTools.copyApkFromAssets(mContext, "oldmanstore.apk", Environment.getExternalStorageDirectory().getAbsolutePath()+"/download/oldlauncher/oldmanstore.apk");
							if(bn){
								Intent intent = new Intent("android.intent.action.VIEW");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.parse("file://" +   Environment.getExternalStorageDirectory().getAbsolutePath()+"/download/oldlauncher/oldmanstore.apk"), "application/vnd.android.package-archive");
								mContext.startActivity(intent);
							}
						}
					}
                    // Null when no installed package matched the tile's, and then no app is
                    // started.
                    if (packagename!=null) {
                        Tools.startAppByPackageName(mContext, packagename);
                    }
                }
                break;
        }
    }

    /**
     * 点击ITEM移动动画
     */
    private void MoveAnim(View moveView, int[] startLocation,
                          int[] endLocation, final AppItem moveChannel,
                          final GridView clickGridView) {
        // Moves the snapshot from startLocation to endLocation over 300 ms on an overlay above the
        // page, holding isMove for the whole run. At the end the snapshot is removed. A DragGrid
        // source then has its adapter's remove() applied, while any other grid gets its hidden
        // item shown again.
        int[] initLocation = new int[2];

        moveView.getLocationInWindow(initLocation);
        final ViewGroup moveViewGroup = getMoveViewGroup();
        final View mMoveView = getMoveView(moveViewGroup, moveView,
                initLocation);

        TranslateAnimation moveAnimation = new TranslateAnimation(
                startLocation[0], endLocation[0], startLocation[1],
                endLocation[1]);
        moveAnimation.setDuration(300L);
        AnimationSet moveAnimationSet = new AnimationSet(true);
        moveAnimationSet.setFillAfter(false);

        moveAnimationSet.addAnimation(moveAnimation);
        mMoveView.startAnimation(moveAnimationSet);
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isMove = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moveViewGroup.removeView(mMoveView);
                // instanceof 方法判断2边实例是不是一样，判断点击的是DragGrid还是OtherGridView
                if (clickGridView instanceof DragGrid) {
                    userAdapter.remove();
                } else {
                    userAdapter.setVisible(true);
                    userAdapter.notifyDataSetChanged();
                }
                isMove = false;
            }
        });
    }

    /**
     * 把移动的ITEM加入布局容器并设置其位置
     */
    private View getMoveView(ViewGroup viewGroup, View view, int[] initLocation) {
        // Margins equal to the window position place the copy over the original, because its
        // container fills the decor view from the top-left corner.
        int x = initLocation[0];
        int y = initLocation[1];
        viewGroup.addView(view);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams.leftMargin = x;
        mLayoutParams.topMargin = y;
        view.setLayoutParams(mLayoutParams);
        return view;
    }

    /**
     * 创建移动的ITEM对应的ViewGroup布局容器
     */
    private ViewGroup getMoveViewGroup() {
        // The decor view is the window's root, so a full-size LinearLayout added to it draws above
        // the page content.
        ViewGroup moveViewGroup = (ViewGroup) mContext.getWindow()
                .getDecorView();
        LinearLayout moveLinearLayout = new LinearLayout(mContext);
        moveLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        moveViewGroup.addView(moveLinearLayout);
        return moveLinearLayout;
    }

    /**
     * 获取点击的Item的对应View，
     */
    private ImageView getView(View view) {
        // Clearing the old cache first makes the snapshot show the tile as it looks now. The
        // bitmap is copied so the ImageView keeps its pixels after caching is turned off.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView iv = new ImageView(mContext);
        iv.setImageBitmap(cache);
        return iv;
    }

    /**
     * 保存标签改变
     */
    private void saveChannel() {
        // Writes the adapter's list in its current order, so a rearranged grid is stored as shown.
        AppManage.getManage(AppApplication.getApp().getSQLHelper())
                .UpdateAppItem(userAdapter.getChannnelLst());
    }

    /**
     * 释放的时候保存位置
     */
    @Override
    public void SavePosition() {
        saveChannel();

    }

    @Override
    public void changeFragment(int fragmentid, boolean flag) {

        // Throws ClassCastException if the host is not an OldLaucherActivity; every drag callback
        // below makes the same cast.
        OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();

        act.ChangeFragement(fragmentid, flag);

        changeid = fragmentid;

        Log.i("pp", "changeid=" + changeid);


        // For target 1 both the uninstall target and the bottom layout are hidden, and changeid
        // keeps the layout hidden when stopDrag runs.
        if (changeid == 1) {
            Log.i("vv", "当前页面：" + changeid);
            act.uninstall.setVisibility(View.GONE);
            act.layout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDrag(int x, int y, int rawx, int rawy, int win_view_x,
                       int win_view_y, DragGrid self) {
        OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();

        act.onDrag(x, y, rawx, rawy, win_view_x, win_view_y, self);
    }

    /**
     * 开始拖动
     */
    @Override
    public void startDrag(Bitmap dragBitmap, int x, int y, int win_view_x, int win_view_y,
                          AppItem item, DragGrid self) {
        OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();

        act.startDrag(dragBitmap, x, y, win_view_x, win_view_y, item, self);
        // A new drag clears any earlier page change, so stopDrag shows the layout again unless
        // changeFragment sets 1 during this drag.
        changeid = 0;
        // INVISIBLE, unlike GONE, keeps the bottom layout's space while the uninstall target is
        // shown.
        act.layout.setVisibility(View.INVISIBLE);
        act.uninstall.setVisibility(View.VISIBLE);

    }

    /**
     * 停止拖动
     */
    @Override
    public void stopDrag(DragGrid self, AppItem item, int rawy) {

        final OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();

        act.stopDrag(self);

        act.uninstall.setVisibility(View.GONE);
        if (changeid == 1) {
            act.layout.setVisibility(View.GONE);
        } else {
            act.layout.setVisibility(View.VISIBLE);
        }

        // 长按并拖到屏幕顶部时卸载该应用
        if (userGridView.isLongClick && rawy < 200) {

            // Worked case: a long-pressed tile released at rawy 150 opens the uninstall screen for
            // its package, while one released at rawy 200 or more does not. The package name is
            // kept in a final local for the listener below.
            final String name = item.getPacketName();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + item.getPacketName()));// 应用安包名
            startActivity(intent);
            // Code UNINSTALL later removes the tile whose package matches, skipping tiles with selected
            // == 1 or no icon (such as the "更多" tile), and stops after the first match; this
            // listener is not removed in this class.
            CommonReceiver.getInstance().setIReceiverListener(new CommonReceiver.IReceiverListener() {

                @Override
                public void doAfterReceived(Intent intent) {
                    for (int i = 0; i < userChannelList.size(); i++) {
                        AppItem appItem = userChannelList.get(i);
                        if (appItem.selected != 1 && appItem.getAppIcon() != null) {
                            if (name.equals(appItem.getPacketName())) {
                                userChannelList.remove(i);
                                userAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }, CommonReceiver.UNINSTALL);

        }

    }

    @Override
    public View getDragView(DragGrid self) {
        OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();


        // The activity supplies the view drawn while a tile is dragged.
        return act.getDragView();
    }

    @Override
    public void endChangeFragement(int x, int y, int fragmentid,
                                   DragGrid self) {
        OldLaucherActivity<?> act = (OldLaucherActivity<?>) getActivity();

        // Every page passes the same fixed -1 as the last argument.
        act.endChangeFragement(x, y, fragmentid, self, -1);

    }

}
