/*
 * Answers each broadcast it receives by inflating a new copy of the main_homepage layout and
 * writing the current time and the month, day and weekday into two TextViews of that copy. All
 * values are read in the fixed GMT+8 zone, whatever zone the device is set to. The fields are set
 * again on every call, so they only hold the values from the latest call.
 */
package com.prirara.launcher.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obsatix.desktop.R;

import java.util.Calendar;
import java.util.TimeZone;

public class MyTimeReceiver extends BroadcastReceiver {
	private String mYear;	
	private String mMonth;
	private String mDay;
	private String mWay;
	private String mHour;
	private String mMinuts;
	private TextView layout_one_tv1;
	private TextView layout_one_tv2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		View view = LayoutInflater.from(context).inflate(R.layout.main_homepage, null);
		layout_one_tv1 = (TextView) view.findViewById(R.id.homepage_layout_one_tv1);
		layout_one_tv2 = (TextView) view.findViewById(R.id.homepage_layout_one_tv2);
		Log.i("aa", "时间更新");
		
		Calendar c = Calendar.getInstance();
		// Fixing the zone here makes the date and weekday follow UTC+8 even when the device is set
		// to another zone.
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		// 获取各种时间值
		mYear = String.valueOf(c.get(Calendar.YEAR)); // 获取当前年份
		mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
		mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
		// 1 is Sunday and 7 is Saturday; the chain below maps them to the characters "天" through
		// "六".
		mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
		// The 24-hour field, as the Home clock shows: 13:05 is "13 : 05".
		mHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		mMinuts = String.valueOf(c.get(Calendar.MINUTE)); // 分
		
		if ("1".equals(mWay))
			mWay = "天";
		else if ("2".equals(mWay))
			mWay = "一";
		else if ("3".equals(mWay))
			mWay = "二";
		else if ("4".equals(mWay))
			mWay = "三";
		else if ("5".equals(mWay))
			mWay = "四";
		else if ("6".equals(mWay))
			mWay = "五";
		else if ("7".equals(mWay))
			mWay = "六";

		Log.i("aa", mYear + "年" + mMonth + "月" + mDay + "日" + "/星期" + mWay);

		// 更新时间
		if (c.get(Calendar.MINUTE) < 10) {
			layout_one_tv1.setText(mHour + " : " + "0" +mMinuts);
		} else {
			layout_one_tv1.setText(mHour + " : " + mMinuts);
		}
		
		// For example "3月7  周四", with no padding on month or day.
		layout_one_tv2.setText(mMonth + "月" + mDay + "  周" + mWay);
	}
}
