/*
 * Category names and two global flags that can be changed at run time; Path builds its life URL
 * from GROUP_LIFE.
 */
package com.prirara.launcher.util;

public class Constant {

    public static final String GROUP_LIFE = "Destopshenghuo";
    public static final String GROUP_ENTER = "Desktopyule";
    public static final String GROUP_MORE = "more";

    public static boolean HAVE_MORE = true;
    public static boolean FOR_RELEASE = false;
}
