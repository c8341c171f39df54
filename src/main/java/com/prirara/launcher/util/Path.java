/*
 * Server addresses the launcher requests. preassembleApp ends in "CategoryId=", so callers add the
 * id. life adds GROUP_LIFE, giving "...CategoryId=Destopshenghuo". entertainment has its id
 * written into the string. Neither of these last two is final.
 */
package com.prirara.launcher.util;

public class Path {
    //所有app路径
    public static final String appMates = "http://api.desktop.example/Desktop/APPMates";
    //单个软件详情路径
    public static final String appMate = "http://api.desktop.example/Desktop/APPMate";
    //预装app路径
    public static final String preassembleApp = "http://api.desktop.example/APPMarket/PreInstall?CategoryId=";
    //生活&娱乐
    public static String life = "http://api.desktop.example/Desktop/LatestInformation?CategoryId=" + Constant.GROUP_LIFE;
    public static String entertainment = "http://api.desktop.example/Desktop/LatestInformation?CategoryId=desktopyule";
}
