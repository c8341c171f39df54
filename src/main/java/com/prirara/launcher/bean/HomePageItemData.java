/*
 * Describes one home-page slot stored through xUtils in the table HomePageItemData, with a String
 * _id key. The slot's type is compared with TYPE_WIDGET or TYPE_APP_ITEM. Each slot carries an app
 * id, a package name, two margin values and a visibility string. The public constants hold the
 * column names to use in queries, so callers don't repeat the literal names.
 */
package com.prirara.launcher.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HomePageItemData")
public class HomePageItemData {
	/**
	 * id has no setter in this class and is read back through getId.
	 */
	@Id(column = "_id")
	@Column(column = "_id")
	private String id;
	@Column(column = "name")
	public static final String NAME = "name";
	private String name;
	private int AppId;
	private String PackageName;
	private String type;
	/**
	 * Two integer margins whose meaning is set by the layout code that reads them.
	 */
	private int Margin1;
	private int Margin2;
	@Column(column = "type")
	public static final String TYPE = "type";
	public static final String TYPE_WIDGET = "Widget";
	public static final String TYPE_APP_ITEM = "APPItem";
	/**
	 * Visibility is stored as text, not as a boolean.
	 */
	@Column(column = "isvisiable")
	private String isvisiable;
	@Column(column = "AppId")
	public static final String APPID = "AppId";
	@Column(column = "PackageName")
	public static final String PACKAGENAME = "PackageName";
	@Column(column = "Margin1")
	public static final String MARGIN1 = "Margin1";
	@Column(column = "Margin2")
	public static final String MARGIN2 = "Margin2";

	public int getMargin2() {
		return Margin2;
	}

	public void setMargin2(int margin) {
		Margin2 = margin;
	}

	public int getMargin1() {
		return Margin1;
	}

	public void setMargin1(int margin1) {
		Margin1 = margin1;
	}

	public int getAppId() {
		return AppId;
	}

	public void setAppId(int appId) {
		AppId = appId;
	}

	public String getPackageName() {
		return PackageName;
	}

	public void setPackageName(String packageName) {
		PackageName = packageName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsvisiable() {
		return isvisiable;
	}

	public void setIsvisiable(String isvisiable) {
		this.isvisiable = isvisiable;
	}

	/**
	 * Shows only id and name.
	 */
	@Override
	public String toString() {
		return "id=" + id + "," + "name=" + name;
	}
}
