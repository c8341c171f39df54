/*
 * Holds one city name read from the city database, for display in lists.
 */
package com.prirara.launcher.bean;

/**
 * 城市数据库city_info中的一个城市
 */
public class CityEntity {
	private String cityName;

	public CityEntity(String cityName) {
		this.cityName = cityName;
	}

	public String getCityName() {
		return cityName;
	}

	/** ArrayAdapter显示的文字 */
	@Override
	public String toString() {
		return cityName;
	}
}
