/*
 * Supplies the launcher's home grid cells from channelList and holds drag and delete state that a
 * grid drives through exchange, setRemove, remove, setVisible and setShowDropItem. Each cell's
 * icon comes from the installed-app list taken in the constructor, with PackageManager as a
 * fallback. Items with selected == 1 are download entries: their mask and progress bar mirror the
 * DownLoadDB record for channel.url. Tapping one either launches the installer for a complete apk
 * or opens the installed app, and in other cases pauses or starts the download.
 */
package com.prirara.launcher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.bean.Filesize;
import com.prirara.launcher.download.ApkUtil;
import com.prirara.launcher.download.DownLoadDB;
import com.prirara.launcher.download.DownLoadManager;
import com.prirara.launcher.download.ItemBean;
import com.prirara.launcher.imageCache.ImageUtils;
import com.prirara.launcher.util.FileSizeUtil;
import com.prirara.launcher.util.Tools;
import com.obsatix.desktop.R;

import java.util.List;

/**
 * 首页应用适配器，支持长按拖拽
 */
public class DragAdapter extends BaseAdapter {

	/** TAG */
	private static final String TAG = "DragAdapter";
	/** 是否显示底部的ITEM */
	private boolean isItemShow = false;
	private Context context;
	private ImageUtils imageUtils;
	/** 是否可见 */
	boolean isVisible = true;
	/** 要删除的position */
	public int remove_position = -1;
	/**
	 * Overwritten on every getView call, so it always refers to the most recently built cell.
	 */
	private TextView item_text;
	/**
	 * Public and changed in place by addItem, exchange and remove; setListDate replaces the
	 * reference without notifying.
	 */
	public List<AppItem> channelList;
	/** 是否改变 */
	private boolean isChanged = false;
	/** 拖动放下的位置 */
	private int holdPosition;
	/** 用于获取已安装应用的信息 */
	private PackageManager pm;
	/**
	 * Installed-app snapshot taken once in the constructor; apps installed later get their icon
	 * from the PackageManager fallback instead.
	 */
	private List<AppItem> apps;
	private ImageView icon_new;
	private ItemBean ib;

	public DragAdapter(Context context, List<AppItem> channelList) {
		this.context = context;
		this.channelList = channelList;
		pm = this.context.getPackageManager();
		apps = Tools.getAppInfo();
	}

	@Override
	public int getCount() {
		// A null list reports zero cells.
		return (channelList == null) ? 0 : channelList.size();
	}

	@Override
	public AppItem getItem(int position) {
		// Returns null for an empty list.
		if (channelList != null && channelList.size() != 0) {
			return channelList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 获取和更新View */
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new ImageUtils and a freshly inflated view are made on every call; convertView is not
		// reused.
		imageUtils = new ImageUtils(context);
		View view = LayoutInflater.from(context).inflate(R.layout.icon_item,
				null);
		item_text = (TextView) view.findViewById(R.id.text_item);
		icon_new = (ImageView) view.findViewById(R.id.icon_new);
		final ImageView icon_mask = (ImageView) view
				.findViewById(R.id.icon_mask);
		final ProgressBar pb_down = (ProgressBar) view
				.findViewById(R.id.pb_down);
		final AppItem channel = getItem(position);
		pb_down.setVisibility(View.GONE);
		Drawable dw = null;
		// Linear scan by package name through the snapshot for each cell.
		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).getPacketName().equals(channel.getPacketName())) {
				dw = apps.get(i).getAppIcon();
				break;
			}
		}
		// Fixed placeholder package for the "更多" cell, which gets a bundled image instead of an
		// app icon.
		if ("com.prirara.launcher.xxxx".equals(channel.getPacketName())) { // 更多
			icon_new.setBackgroundResource(R.drawable.moreapp);
		} else {
			if (dw == null) {
				// If the package is not found, the icon is left unset.
				try {
					dw = pm.getApplicationInfo(channel.getPacketName(),
							PackageManager.GET_ACTIVITIES).loadIcon(pm);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (dw != null) {
				icon_new.setBackgroundDrawable(dw);
			}

		}

		item_text.setText(channel.getName());
		// Right after exchange, the label of the dropped cell is blanked once and isChanged
		// cleared, unless setShowDropItem(true) was called.
		if (isChanged && (position == holdPosition) && !isItemShow) {
			item_text.setText("");
			item_text.setSelected(true);
			item_text.setEnabled(true);
			isChanged = false;
		}
		// With setVisible(false), the last cell's label is blanked.
		if (!isVisible && (position == -1 + channelList.size())) {
			item_text.setText("");
			item_text.setSelected(true);
			item_text.setEnabled(true);
		}
		if (remove_position == position) {
			item_text.setText("");
		}
		// 展示预安装程序
		if (channel.selected == 1) {
			System.out.println("adapter预安装::" + channel.toString());
			imageUtils.display(icon_new, channel.icon);
			icon_mask.setImageResource(R.drawable.down_start);
			icon_mask.setAlpha(1.0f);
			if (channel.url != null) {
				// Record for this url from DownLoadDB, filled with the item's url, name and
				// package for DownLoadManager to use.
				final ItemBean ib = DownLoadDB.getInstance(context)
						.getDownFile(channel.url);
				ib.Url = channel.url;
				ib.Name = channel.name;
				ib.Identification = channel.packetname;
				// Sets the mask and progress bar from the current stored state before any tap.
				initView(channel.url, pb_down, icon_mask, channel);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean bn = false;
						// When checkInstallApps returns 0, a downloaded apk named after the item
						// is looked for under basePath; any other result opens the app by package
						// name.
						if (ApkUtil.checkInstallApps(context,
								channel.getPacketName()) == 0) {
							String path = DownLoadManager.basePath
									+ channel.getName() + ".apk";
							boolean is = ApkUtil.fileIsExists(path);
							if (is) {
								// Local file size from FileSizeUtil with unit argument 3, compared
								// below with the stored Filesize record for this package.
								double fileName = FileSizeUtil
										.getFileOrFilesSize(path, 3);
								List<Filesize> list = null;
								try {
									list = OldLaucherActivity.dbUtils
											.findAll(Filesize.class);
								} catch (DbException e) {
									e.printStackTrace();
								}
								for (int i = 0; i < list.size(); i++) {
									Filesize size = list.get(i);
									String packname = size.getPackgeName();
									if (channel.getPacketName()
											.equals(packname)) {
										String filesize = size.getFilesize();
										// Parses the first four characters of the stored size,
										// e.g. "12.5MB" gives 12.5. A local file at least that
										// large launches the installer; a smaller one falls
										// through to the download toggle.
										double apksize = Double
												.valueOf(filesize
														.substring(0, 4));
										if (fileName >= apksize) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											// context need not be an Activity, and starting an
											// activity from a non-Activity context requires this
											// flag.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setDataAndType(
													Uri.parse("file://" + path),
													"application/vnd.android.package-archive");
											context.startActivity(intent);

										} else {
											bn = true;
										}
										break;
									}
								}

							} else {
								// No apk file on disk, so the download toggle below runs.
								bn = true;
							}
						} else {
							String pname = channel.getPacketName();
							ApkUtil.openApp(context, pname);
							// Opening the app also sets bn, so the download toggle below runs as
							// well.
							bn = true;
						}
						if (bn) {
							// A running or waiting task is marked paused in the DB and in the
							// bean, then cancelled. Any other state goes to downLoadClick, whose
							// callback redraws this cell through initView.
							if (ib.Status == DownLoadManager.TASK_STATE_DOWNLOADING
									|| ib.Status == DownLoadManager.TASK_STATE_WAITING) {
								icon_mask.setImageResource(R.drawable.down_pause);
								DownLoadDB.getInstance(context).updataState(
										DownLoadManager.TASK_STATE_PAUSE, ib.Url);
								ib.Status = DownLoadManager.TASK_STATE_PAUSE;
								DownLoadManager.cancle(ib, context);
							} else {
								DownLoadManager.downLoadClick(context, ib,
										new DownLoadManager.DownLoadCallBack() {
											@Override
											public void callBack(ItemBean item) {
												initView(item.Url, pb_down,
														icon_mask, channel);
											}
										});
							}
						}
					}
				});
			}
		}
		return view;

	}

	/**
	 * Reads a fresh record from DownLoadDB rather than the bean captured in getView. No record or
	 * not-begun hides the bar. Paused, and downloading with a known length, show DownLoadedSize
	 * out of FileLength. Completed hides bar and mask and saves the item through AppManage with
	 * its order id.
	 */
	private void initView(String url, ProgressBar pb_down,
			ImageView icon_mask, AppItem channel) {
		ItemBean ib = DownLoadDB.getInstance(context).getDownFile(url);
		if (ib == null || ib.Status == DownLoadManager.TASK_STATE_NO_BEGIN) {
			pb_down.setVisibility(View.GONE);
		} else {
			if (ib.Status != DownLoadManager.TASK_STATE_NO_BEGIN) {
				pb_down.setVisibility(View.VISIBLE);
			}
			if (ib.Status == DownLoadManager.TASK_STATE_PAUSE) {
				icon_mask.setImageResource(R.drawable.down_pause);
				pb_down.setMax(ib.FileLength);
				pb_down.setProgress(ib.DownLoadedSize);
			} else if (ib.Status == DownLoadManager.TASK_STATE_DOWNLOADING) {
				// Length still zero, so the progress bar is left without a max or progress.
				if (ib.FileLength == 0) {
					icon_mask.setImageResource(R.drawable.down_start);
				} else {
					icon_mask.setImageResource(R.drawable.down_start);
					pb_down.setMax(ib.FileLength);
					pb_down.setProgress(ib.DownLoadedSize);
				}
			} else if (ib.Status == DownLoadManager.TASK_STATE_WAITING) {
				icon_mask.setImageResource(R.drawable.down_start);
			} else if (ib.Status == DownLoadManager.TASK_STATE_COMPLETE) {
				pb_down.setVisibility(View.GONE);
				icon_mask.setVisibility(View.GONE);
				AppManage.getManage(
						AppApplication.getApp().getSQLHelper())
						.UpdateAppItem(channel, channel.getOrderId());
			}
		}
	}

	public void addItem(AppItem channel) {
		channelList.add(channel);
		notifyDataSetChanged();
	}

	/** 拖动变更频道排序 */
	public void exchange(int dragPostion, int dropPostion) {
		// Remembered so getView blanks the dropped cell's label once.
		holdPosition = dropPostion;
		AppItem dragItem = getItem(dragPostion);
		// Forward moves insert after the target and then drop the original: [A,B,C,D] moving 1 to
		// 3 gives [A,B,C,D,B] then [A,C,D,B]. Backward moves insert first, shifting the original
		// up one: moving 3 to 1 gives [A,D,B,C,D], then index 4 is removed, giving [A,D,B,C].
		if (dragPostion < dropPostion) {
			channelList.add(dropPostion + 1, dragItem);
			channelList.remove(dragPostion);
		} else {
			channelList.add(dropPostion, dragItem);
			channelList.remove(dragPostion + 1);
		}
		isChanged = true;
		notifyDataSetChanged();
	}

	/** 获取频道列表 */
	public List<AppItem> getChannnelLst() {
		return channelList;
	}

	/** 设置删除的position */
	public void setRemove(int position) {
		remove_position = position;
		notifyDataSetChanged();
	}

	/** 删除要删除的position上的项 */
	public void remove() {
		// Needs a prior setRemove; resetting to -1 afterwards stops any cell from staying blanked.
		channelList.remove(remove_position);
		remove_position = -1;
		notifyDataSetChanged();
	}

	/** 设置频道列表 */
	public void setListDate(List<AppItem> list) {
		// Does not notify; the caller must refresh the grid.
		channelList = list;
	}

	/** 获取是否可见 */
	public boolean isVisible() {
		return isVisible;
	}

	/** 设置是否可见 */
	public void setVisible(boolean visible) {
		// Takes effect only on the next redraw, since no notify is made.
		isVisible = visible;
	}

	/** 显示放下的ITEM */
	public void setShowDropItem(boolean show) {
		isItemShow = show;
	}
}
