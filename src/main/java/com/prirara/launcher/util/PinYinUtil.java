package com.prirara.launcher.util;

/**
 * 城市名拼音工具，WeatherCityActivity只声明了这个类型的字段，尚无调用
 */
public class PinYinUtil {
}
