/*
 * A single receiver instance routes broadcasts of one action to listeners grouped by an integer
 * tag. Pages add listeners with setIReceiverListener under a tag such as INSTALL or NET_CHANGE.
 * sendBroadCast or sendBroadCastReceiver put that tag, and optionally a Bundle, into an intent.
 * onReceive reads the tag back and calls each listener stored under it. The receiver must be
 * registered with registerMyReceiver before any broadcast arrives, and unRegisterMyReceiver also
 * drops every listener.
 */
package com.prirara.launcher.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于接收广播，按标识分发给已注册的监听器
 */
public class CommonReceiver extends BroadcastReceiver{

    /**
     * Holds the listeners for each tag in the order they were added; the same listener appears
     * twice if it is added twice.
     */
    private HashMap<Integer, ArrayList<IReceiverListener>> r_map = new HashMap<Integer, ArrayList<IReceiverListener>>();

    private static CommonReceiver mReceiver = null;

    private CommonReceiver() {
    }

    /**
     * The instance is created lazily on the first call, and later calls return the same object.
     */
    public static CommonReceiver getInstance() {

        if(mReceiver == null) {

            mReceiver = new CommonReceiver();
        }

        return mReceiver;
    }

    /*开启receiver*/
    public void registerMyReceiver(Context ct) {

        if(mReceiver == null) {

            mReceiver = new CommonReceiver();
        }

        IntentFilter filter = new IntentFilter(ACTION);
        // Registers the shared instance rather than this, so callbacks go to the listener map held
        // by the singleton.
        ct.registerReceiver(mReceiver, filter);
    }

    /*停止receiver*/
    public void unRegisterMyReceiver(Context ct) {

        if(mReceiver != null) {

            ct.unregisterReceiver(mReceiver);

            // After clearing, listeners added before unregistering are gone and must be added
            // again after the next registration.
            r_map.clear() ;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras() ;

        // A missing tag reads as 0 from the Bundle, so such a broadcast only reaches listeners
        // registered under 0.
        int which = b.getInt(WHICH) ;

        if (r_map.containsKey(which) && r_map.get(which) != null) {

            ArrayList<IReceiverListener> alReceiver = r_map.get(which);

            if (alReceiver != null && alReceiver.size() > 0){

                // Listeners run in insertion order on the thread that delivers the broadcast. For
                // a receiver registered without a Handler, that is the main thread.
                for(IReceiverListener receiver : alReceiver){

                    if(receiver != null){

                        receiver.doAfterReceived(intent);
                    }
                }
            }
        }
    }

    /**
     * 发送广播（setIReceiverListener(ReceiverListener listener, int which) 是接收广播）
     */
    public void sendBroadCast(Context ct, int which) {

        Intent it = new Intent(ACTION);
        it.putExtra(WHICH, which);
        // Every broadcast sent by this class also reaches stopped packages.
        it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        ct.sendBroadcast(it);
    }

    /**
     * 发送广播（setIReceiverListener(ReceiverListener listener, int which) 是接收广播）
     */
    public void sendBroadCastReceiver(Context ct, int which, Bundle bundle) {

        Intent intent = new Intent(ACTION);
        intent.putExtra(WHICH, which);
        // The listener reads this with intent.getBundleExtra(BUNDLE) inside doAfterReceived.
        intent.putExtra(BUNDLE, bundle);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        ct.sendBroadcast(intent);
    }

    /**
     * 移除该标识下最后添加的监听器
     */
    public void removeListener(int which) {

        ArrayList<IReceiverListener> arrayList = r_map.get(which);

        if (arrayList != null && arrayList.size() > 0) {

            // Removes only the most recently added listener for the tag. For example, after adding
            // A and then B under 301, this removes B and leaves A.
            arrayList.remove(arrayList.size() - 1);
        }
    }
    /**
     * 移除该标识下的这个监听器（同一标识被几个页面注册时用）
     */
    public void removeListener(int which, IReceiverListener listener) {

        ArrayList<IReceiverListener> arrayList = r_map.get(which);

        if (arrayList != null) {

            // ArrayList.remove(Object) drops only the first entry that equals the listener. The
            // tag stays in the map even when its list becomes empty.
            arrayList.remove(listener);
        }
    }
    /**
     * 设置接收器，需要先实现接口（即是要先重写doAfterReceived），再将当前对象和标识传进来
     */
    IReceiverListener listener;
    public void setIReceiverListener(IReceiverListener listener, int which) {

        // This field keeps only the last listener passed in; dispatch reads the map, not this
        // field.
        this.listener = listener;

        if(r_map.containsKey(which)) {
            r_map.get(which).add(listener);
        }
        else {

            ArrayList<IReceiverListener> al = new ArrayList<IReceiverListener>();

            al.add(listener);

            r_map.put(which, al);
        }
    }
    /**
     * 广播接收之后的动作，由需要接收广播的一方实现
     */
    public interface IReceiverListener {

        void doAfterReceived(Intent intent);
    }

    /**
     * Every broadcast of this class shares this one action, and the tag extra is what tells them
     * apart.
     */
    public static final String ACTION = "com.brameria.download.receiver";//广播的action

    /**
     * 截取广播的标识字段
     */
    private static final String WHICH = "which";
    public static final String BUNDLE = "bundle";
    public static final String TASKID = "taskid";
    /*廣播的類型*/
    public static final int REFRESH_TOPDATA_SH = 501;
    public static final int REFRESH_TOPDATA_YL = 502;
    public static final int INSTALL_SH = 301;
    public static final int INSTALL_YL = 302;
    public static final int INSTALL_GD = 303;
    public static final int UNINSTALL_SH = 401;
    public static final int UNINSTALL_YL = 402;
    public static final int UNINSTALL_GD = 403;
    public static final int GET_UPDATES = 202;
    public static final int NET_CHANGE = 203;//网络改变
    public static final int INSTALL = 204;
    public static final int UNINSTALL = 205;
    public static final int REFRESH_WEATHER = 601;  /*刷新天氣*/
    public static final int  PREASSEMBLE = 701;
    public static final int PROCESS = 10010;
    public static final int NETCLASS = 801;
}
