/*
 * Holds one launcher app entry as a mutable, Serializable record. The stored fields are public and
 * have accessors: id, name, orderId, packetname, selected, url, icon and the group name. The
 * drawable icon, launch intent and file size are private and are set by callers at run time.
 * AppManage fills these objects from database row maps and writes them back under the same keys,
 * with mGroupname stored under groupname.
 */
package com.prirara.launcher.bean;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppItem  implements Serializable { 
	private static final long serialVersionUID = -6465237897027410019L;
	public Integer id;
	public String name;
	public Integer orderId;
	public String packetname;
	/**
	 * Defaults to 0. AppManage.deleteAppItem sets it to 1 for an entry it keeps in the table
	 * because that entry has both an icon and a url.
	 */
	public int selected=0;
	public String url;
	public String icon;
	/**
	 * Defaults to the literal text "null", not a null reference, so group comparisons on a
	 * default-built item compare against that text instead of throwing.
	 */
	public String mGroupname="null";
	private Drawable appIcon;
	private Intent intent;
	private String FileSize;
	/**
	 * Sets id to 0 so that getId(), which unboxes, works on a fresh item. orderId stays null, so
	 * getOrderId() throws until it is set; AppManage checks orderId != null before reading it.
	 */
	public AppItem() { 
	 
		id=new Integer(0);
	} 
	/**
	 * Leaves url, icon, appIcon, intent and the file size null.
	 */
	public AppItem(int id,String name,int orderId,int selected,String packetname,String groupname) { 
		this.id = id; 
		this.name = name;
		this.orderId=orderId;
		this.selected=selected;
		this.mGroupname=groupname;
		this.packetname=packetname;
	}
	
	public String getFileSize() {
		return FileSize;
	}
	public void setFileSize(String fileSize) {
		FileSize = fileSize;
	}
	public String getPacketName(){
		return packetname;
	}
	public void setPaketName(String name){
		this.packetname=name;
	}
	
	public String getGroupname() {
		return mGroupname;
	}
	public void setmGroupname(String groupname) {
		this.mGroupname = groupname;
	}
	public int getId() {
		return id; 
	} 
	public String getName() { 
		return name; 
	} 
	public int getOrderId() {
		return orderId; 
	} 
	public Integer getSelected()
	{
		return selected;
	}
	
	public void setId(int id) {
		this.id = id; 
	} 
	public void setName(String name) {
		this.name = name;
	} 
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public void setSelected(Integer selected)
	{
		this.selected=selected;
	}
	
	public void setAppIcon(Drawable icon){
		this.appIcon = icon;
	}
	public Drawable getAppIcon(){
		return appIcon;
	}
	
	public Intent getIntent() {
		return intent;
	}
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	@Override
	public String toString() {
		return "AppItem [id=" + id + ", name=" + name + ", orderId="
				+ orderId + ", " +
				"packetname=" + packetname + ", selected=" + selected +
				", url=" + url + ", icon=" + icon + ", mGroupname=" +
				mGroupname + ", appIcon=" + appIcon + ", intent=" + intent + "]";
	} 
 
}
