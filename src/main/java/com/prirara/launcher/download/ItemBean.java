/*
 * Serializable record of one downloadable app, with Id marked as the xUtils database key; Status
 * holds a DownLoadManager state code and the two sizes track progress.
 */
package com.prirara.launcher.download;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class ItemBean implements Serializable {
	@Id
	public String Id;
	public String Identification;
	public String Name;
	public String Url;
	public String Description;
	public String Icon;
	public int VersionCode;
	public int Status;
	public int DownLoadedSize;
	public int FileLength;
	public boolean isfirst = true;
	public int InstallState;
	private static final long serialVersionUID = 1L;

}
