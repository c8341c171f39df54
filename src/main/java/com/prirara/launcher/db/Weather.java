/*
 * xUtils-mapped table holding cached weather text and temperature, keyed by an integer id.
 */
package com.prirara.launcher.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * info.db中缓存的天气，只用id为1的一行
 */
@Table(name = "Weather")
public class Weather {
	@Id(column = "id")
	private int id;
	@Column(column = "weather")
	private String weather;
	@Column(column = "temperature")
	private String temperature;

	/**
	 * The empty constructor lets xUtils create instances when reading rows back.
	 */
	public Weather() {
	}

	public Weather(int id, String weather, String temperature) {
		this.id = id;
		this.weather = weather;
		this.temperature = temperature;
	}

	public String getWeather() {
		return weather;
	}

	public String getTemperature() {
		return temperature;
	}
}
