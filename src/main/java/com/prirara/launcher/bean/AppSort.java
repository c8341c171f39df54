/*
 * Plain holder that pairs an identification string with a category id, both read and written
 * through the getters and setters.
 */
package com.prirara.launcher.bean;

public class AppSort {

	private String Identification;
	private String CategoryId;
	
	public String getIdentification() {
		return Identification;
	}
	public void setIdentification(String identification) {
		Identification = identification;
	}
	public String getCategoryId() {
		return CategoryId;
	}
	public void setCategoryId(String categoryId) {
		CategoryId = categoryId;
	}
	

}
