package com.prirara.launcher.bean;

/**
 * topdata表中生活页面的资讯条目，字段与TopData相同
 */
public class LifeData extends TopData {
}
