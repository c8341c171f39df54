/*
 * Feeds a list of news items to a ListView with two row layouts: position 0 uses the large-image
 * layout and every other position the small one. Each row shows the title and, when a cover
 * address exists, loads that image through ImageUtils. setList swaps in the whole list at once.
 */
package com.prirara.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.launcher.bean.TopData;
import com.prirara.launcher.imageCache.ImageUtils;
import com.obsatix.desktop.R;

import java.util.List;

/**
 * 生活、娱乐页面的资讯列表：第一行大图，其余行小图
 */
public class TopDataAdapter extends BaseAdapter {
	private Context context;
	private List<TopData> list;

	public TopDataAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<TopData> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Empty until setList is called with a non-null list.
		return list == null ? 0 : list.size();
	}

	@Override
	public TopData getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types the ListView recycles rows only within the same layout, so the
		// holder cast below matches the recycled view.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		TextView tv;
		if (position == 0) {
			ViewHolder1 holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.firstshow, parent, false);
				holder = new ViewHolder1();
				holder.iv = (ImageView) convertView.findViewById(R.id.first_iv);
				holder.tv = (TextView) convertView.findViewById(R.id.first_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			iv = holder.iv;
			tv = holder.tv;
		} else {
			ViewHolder2 holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.othershow, parent, false);
				holder = new ViewHolder2();
				holder.iv = (ImageView) convertView.findViewById(R.id.other_iv);
				holder.tv = (TextView) convertView.findViewById(R.id.other_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			iv = holder.iv;
			tv = holder.tv;
		}
		TopData data = getItem(position);
		tv.setText(data.getTitle());
		// Clears the picture a recycled row showed for an earlier item; rows without a cover stay
		// blank.
		iv.setImageDrawable(null);
		if (data.getCover() != null) {
			new ImageUtils(context).display(iv, data.getCover());
		}
		return convertView;
	}
}
