/*
 * Maps one package file-size record to an xUtils database entity. _id is the primary key, and the
 * package name and the size text are stored as strings in the packgeName and filesize columns.
 */
package com.prirara.launcher.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

/**
 * 
 * app文件大小
 *
 */
public class Filesize {

	@Id(column = "_id")
	@Column(column = "_id")
	private long id;
	@Column(column = "packgeName")
	private String packgeName;
	@Column(column = "filesize")
	private String filesize;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPackgeName() {
		return packgeName;
	}

	public void setPackgeName(String packgeName) {
		this.packgeName = packgeName;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public Filesize() {
		super();
	}

	/**
	 * Full constructor that sets the key together with both data columns.
	 */
	public Filesize(long id, String packgeName, String filesize) {
		super();
		this.id = id;
		this.packgeName = packgeName;
		this.filesize = filesize;
	}

}
