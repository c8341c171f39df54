/*
 * Starts, pauses, cancels and deletes APK downloads for ItemBean entries, keeping each task's
 * status both in DownLoadDB and in static maps keyed by the bean's Url. downLoadClick picks one of
 * three actions: open an installed app, install a finished file, or call down, which starts a
 * resumable xUtils download. The download callbacks write status and sizes to the database and the
 * bean, and they report each change through the caller's DownLoadCallBack. pause, cancle, delete
 * and cancleAll write a status to the database before stopping the handler, so onCancelled can
 * read it back and choose between a pause and a real delete. The shared static hType tells
 * onCancelled whether the last stop was for one task or a batch.
 */
package com.prirara.launcher.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownLoadManager{

	/**
	 * Task states kept in ItemBean.Status and DownLoadDB; onStart sets WAITING, onLoading sets
	 * DOWNLOADING and onSuccess sets COMPLETE.
	 */
	public static final int TASK_STATE_NO_BEGIN = 0;
	public static final int TASK_STATE_PAUSE = 1;
	public static final int TASK_STATE_DOWNLOADING = 2;
	public static final int TASK_STATE_COMPLETE = 3;
	public static final int TASK_STATE_WAITING = 4;
	public static final int TASK_STATE_FAIL = 5;

	protected static final int TASK_STATE_FIRST = 6;
	/**
	 * One live handler per Url, put after each download starts; a second start for the same Url
	 * replaces the entry, and pause and cancel look the handler up here.
	 */
	public final static HashMap<String, HttpHandler<File>> hMap = new HashMap<String, HttpHandler<File>>();
	/**
	 * Beans put here in onStart and removed on success or on a single-task cancel; startAll
	 * restarts the paused ones found here.
	 */
	public final static  HashMap<String, ItemBean> hLoadingBean = new HashMap<String, ItemBean>();
	/**
	 * Callback kept per Url so startAll can reattach the same listener when it restarts a task.
	 */
	private final static HashMap<String, DownLoadCallBack> hCallBack = new HashMap<String, DownLoadCallBack>();
	/**
	 * Written to the database by delete so onCancelled, reading the status back, knows to drop the
	 * task rather than pause it.
	 */
	private static int TASK_STATE_DELETE = 7;

	/**
	 * Target path of the most recent downLoadClick; the no-Wifi dialog's listener reads this field
	 * when the button is pressed.
	 */
	private static String apkPath = null;

	/**
	 * Each APK is stored as basePath + Name + ".apk", e.g. Name "Chess" gives
	 * .../download/oldlauncher/Chess.apk.
	 */
	public static String basePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/oldlauncher/";

	// 0: 单个任务操作, 1: 批量操作
	private static int hType = -1;

	public interface DownLoadCallBack {
		public void callBack(ItemBean bean);
	};

	@SuppressLint("NewApi")
	public static void downLoadClick(final Context ct, final ItemBean bean, final DownLoadCallBack callBack) {
		if (bean == null) {
			return;
		} else {

			int installState = ApkUtil.checkInstallApps(ct, bean.Identification);

			int state = bean.Status;

			apkPath = basePath + bean.Name + ".apk";

			File file = new File(apkPath);
			// 应用已安装，-1,未安装
			if (installState == 1) {
				ApkUtil.openApp(ct, bean.Identification);
			} else if (!isInsideBase(file)) {
				return;
			} else if (state == TASK_STATE_COMPLETE && file.exists()) {
				ApkUtil.installApk(ct, apkPath);
			} else {

				// 已暂停,等待中,没生成文件
				if (!file.exists()) {
					// A failure to create the file is only printed; the download is still started.
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (AppApplication.getApp().noWifiDownLoad || NetUtil.isWifi(ct)) {
					down(ct, bean, apkPath, callBack);
				} else {
					new AlertDialog.Builder(ct).setTitle("提示").setMessage("您现在处于非Wifi状态下,确认继续下载吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppApplication.getApp().noWifiDownLoad = true;
							down(ct, bean, apkPath, callBack);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		}
	}

	/**
	 * Starts one download into apkPath with a 60-second timeout, using xUtils download with
	 * autoResume true and autoRename false. The callbacks below keep the bean, DownLoadDB and the
	 * caller's callback in step.
	 */
	public static void down(final Context ct, final ItemBean bean, final String apkPath, final DownLoadCallBack callBack) {
		final HttpUtils hu = new HttpUtils();

		ItemBean ib = DownLoadDB.getInstance(ct).getItemBean(bean);
		// A stored status of DOWNLOADING blocks a duplicate start; a paused or waiting task starts
		// a new handler, which replaces the old one in hMap.
		if (ib != null && ib.Status == TASK_STATE_DOWNLOADING) {
			Toast.makeText(ct, "已经在下载队列", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		hu.configTimeout(60000);
		HttpHandler<File> httpHandler = hu.download(bean.Url, apkPath, true, false, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				bean.Status = TASK_STATE_DOWNLOADING;
				// Sizes are narrowed to int, so a length over 2,147,483,647 bytes wraps to a wrong
				// value.
				bean.FileLength = (int) total;
				bean.DownLoadedSize = (int) current;

				Log.i("bb", "总进度：" + total + "当前的进度:" + current);
				Log.d("down0", "下载中");
				try {
					ItemBean f_ib = DownLoadDB.getInstance(ct).getItemBean(bean);
					if (f_ib == null) {
						DownLoadDB.getInstance(ct).saveInfos(bean);
						bean.isfirst = true;
					} else {
						// pause and cancle write PAUSE before stopping the handler; a progress
						// event arriving after that cancels the handler and returns before the
						// update, so PAUSE is not overwritten with DOWNLOADING.
						if (f_ib.Status == TASK_STATE_PAUSE) {
							// 防止cancel后又执行到这里
							HttpHandler<File> handler = hMap.get(bean.Url);
							if (handler != null) {
								handler.cancel();
							}
							return;
						} else {
							DownLoadDB.getInstance(ct).updataInfos(bean);
							bean.isfirst = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callBack != null) {
					callBack.callBack(bean);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Log.i("bb", "下载成功。");
				Log.d("down", "onSuccess-----");
				bean.Status = TASK_STATE_COMPLETE;
				try {
					DownLoadDB.getInstance(ct).updataState(bean.Status, bean.Url);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (callBack != null) {
					callBack.callBack(bean);
				}
				
				// The bean is removed from hLoadingBean only after install is triggered, so
				// startAll cannot restart a finished task.
				ApkUtil.autoInstallApk(ct, apkPath);
				// 下载完后从map中删除

				hLoadingBean.remove(bean.Url);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onStart() {
				Log.d("down", "onStart-----");
				Log.i("bb", "开始下载。");
				hLoadingBean.put(bean.Url, bean);
				try {
					Log.d("down", "[onstart] save-----");
					// WAITING is reported until the first progress event; for a known task the
					// stored sizes are copied back, so the caller sees the earlier progress at
					// once.
					bean.Status = TASK_STATE_WAITING;
					ItemBean f_ib = DownLoadDB.getInstance(ct).getItemBean(bean);
					if (f_ib == null) {
						DownLoadDB.getInstance(ct).saveInfos(bean);
						bean.isfirst = true;
					} else {
						bean.DownLoadedSize = f_ib.DownLoadedSize;
						bean.FileLength = f_ib.FileLength;
						DownLoadDB.getInstance(ct).updataInfos(bean);
						bean.isfirst = false;
					}

					if (callBack != null) {
						callBack.callBack(bean);
					}
					Log.d("down", "[onstart] save-----");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public Object getUserTag() {
				return super.getUserTag();
			}

			@Override
			public void onCancelled() {
				// 批量操作的暂停 删除 就不需要更改activity中adapter中的数据
				if (hType == 0) {
					hLoadingBean.remove(bean.Url);
				}

				// The status read here is the one written by pause, cancle, delete or cancleAll
				// just before the handler was stopped.
				int status = DownLoadDB.getInstance(ct).getStatus(bean);
				// 已删除或是未开始，更新后都进入这里。
				if (status == TASK_STATE_DELETE || status == TASK_STATE_NO_BEGIN) {
					// 真正进行删除
					Log.d("down", "delete task");

					bean.Status = TASK_STATE_DELETE;
					bean.FileLength = 0;

					Bundle bundle = new Bundle();
					bundle.putString("Url", bean.Url);
					// The PROCESS broadcast carries only the Url; handling the deletion is left to
					// the receiver.
					CommonReceiver.getInstance().sendBroadCastReceiver(ct, CommonReceiver.PROCESS, bundle);

				} else if (status == TASK_STATE_PAUSE) {
					// 已经是暂停状态的已经在暂停中更改状态了
					Bundle bundle = new Bundle();
					bean.Status = TASK_STATE_PAUSE;
					if (callBack != null) {
						callBack.callBack(bean);
					}
				}
			}

			@Override
			public void setUserTag(Object userTag) {
				super.setUserTag(userTag);
			}
		});
		hMap.put(bean.Url, httpHandler);
		hCallBack.put(bean.Url, callBack);
	}

	/**
	 * Pauses the handler, if any, and stores PAUSE for the Url; the temporary bean is used only to
	 * carry the status.
	 */
	public static void pause(ItemBean bean, Context ct) {
		hType = 0;
		HttpHandler<File> handler = hMap.get(bean.Url);
		if (handler != null) {
			handler.pause();
		}

		ItemBean ib = new ItemBean();
		ib.Status = TASK_STATE_PAUSE;
		try {
			DownLoadDB.getInstance(ct).updataState(ib.Status, bean.Url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancle(ItemBean bean, Context ct) {
		hType = 0;
		Log.d("down", "cancle");
		ItemBean ib = new ItemBean();
		// PAUSE is written before cancel(), so onCancelled treats this stop as a pause and reports
		// it instead of deleting.
		ib.Status = TASK_STATE_PAUSE;
		try {
			DownLoadDB.getInstance(ct).updataState(ib.Status, bean.Url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpHandler<File> handler = hMap.get(bean.Url);
		if (handler != null) {
			handler.cancel();
		}
	}

	public static void delete(String url, Context ct) {
		hType = 0;
		ItemBean ib = new ItemBean();
		// DELETE is written first so the onCancelled fired by cancel() takes the delete branch;
		// when no handler exists the same PROCESS broadcast is sent here directly.
		ib.Status = TASK_STATE_DELETE;
		try {
			DownLoadDB.getInstance(ct).updataState(ib.Status, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpHandler<File> handler = hMap.get(url);
		if (handler != null) {
			handler.cancel();
		}else {
			// 若没有，直接删除
			Bundle bundle = new Bundle();
			bundle.putString("Url", url);
			CommonReceiver.getInstance().sendBroadCastReceiver(ct, CommonReceiver.PROCESS, bundle);
		}
	}

	/**
	 * Stops every handler in hMap, marking each matching loading bean PAUSE in memory and in the
	 * database. When non-Wifi downloading is allowed, nothing is stopped.
	 */
	public static void cancleAll(Context ct) {
		hType = 1;

		if (AppApplication.getApp().noWifiDownLoad) {
			// 允许非Wifi下载时不暂停
		} else {
			for (Map.Entry<String, HttpHandler<File>> entry : hMap.entrySet()) {
				ItemBean ib = hLoadingBean.get(entry.getKey());
				if (ib != null) {
					ib.Status = TASK_STATE_PAUSE;
					try {
						DownLoadDB.getInstance(ct).updataState(ib.Status, ib.Url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				HttpHandler<File> handler = entry.getValue();
				if (handler != null) {
					handler.cancel();
				}
			}
		}
	}

	public static boolean isFirst(String str, Context ct) {
		// isHasInfors是"该url的记录数是否为0"
		return DownLoadDB.getInstance(ct).isHasInfors(str);
	}

	/**
	 * Restarts each PAUSE bean in hLoadingBean with its stored callback and the same basePath +
	 * Name + ".apk" path.
	 */
	public static void startAll(Context ct) {
		for (ItemBean ib : hLoadingBean.values()) {
			if (ib.Status == TASK_STATE_PAUSE) {
				down(ct, ib, basePath + ib.Name + ".apk", hCallBack.get(ib.Url));
			}
		}
	}

	// 删除所有文件
	public static void deleteAll() {
		File file = new File(basePath);
		if (file != null) {
			// 目录非空时删不掉，先删其中的文件
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			file.delete();
		}
	}

	public static void deleteTaskAndFile(Context ct, String Name, String Url) {
		File file = new File(basePath + Name + ".apk");
		// The file is removed only when it resolves inside basePath; the database record for Url
		// is deleted either way.
		if (file != null && isInsideBase(file)) {
			file.delete();
		}
		DownLoadDB.getInstance(ct).deleteDownLoadInfo(Url);
	}

	/**
	 * Canonical paths resolve ".." and links. The added separator makes the check accept only
	 * paths under the directory, so ".../oldlauncher" itself or ".../oldlauncherX.apk" fails. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideBase(File file) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
