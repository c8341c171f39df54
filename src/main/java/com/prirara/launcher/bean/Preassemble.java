/*
 * Maps one preinstalled-app record to the xUtils table Preassemble. The record has a String _id
 * key plus columns for name, download url, category id, icon and identification text.
 * AppManage.selectPreassembleInfo reads preinstalled entries through the DAO as AppItem objects.
 */
package com.prirara.launcher.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "Preassemble")
public class Preassemble {
	@Id(column = "_id")
	@Column(column = "_id")
	private String id;

	
	@Column(column = "Name")
	private String Name;
	/**
	 * The fields Url, CategoryId, Icon and Identification are stored under column names with a
	 * lower-case first letter. Queries must therefore use url, categoryId, icon and
	 * identification, not the field names.
	 */
	@Column(column = "url")
	private String Url;
	@Column(column = "categoryId")
	private String CategoryId;
	@Column(column = "icon")
	private String Icon;
	@Column(column = "identification")
	private String Identification;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getCategoryId() {
		return CategoryId;
	}

	public void setCategoryId(String categoryId) {
		CategoryId = categoryId;
	}

	public String getIcon() {
		return Icon;
	}

	public void setIcon(String icon) {
		Icon = icon;
	}

	public String getIdentification() {
		return Identification;
	}

	public void setIdentification(String identification) {
		Identification = identification;
	}

	/**
	 * No-argument constructor, which lets the library build the entity reflectively when reading
	 * rows.
	 */
	public Preassemble() {
		super();
	}

	public Preassemble(String id, String Name, String Url,
			String CategoryId, String Icon, String Identification,
			String mGroupname) {
		super();
		this.id = id;
		this.Name = Name;
		this.Url = Url;
		this.CategoryId = CategoryId;
		this.Icon = Icon;
		this.Identification = Identification;
	}

}
