/*
 * Holds shared version counters, which start at zero, and a fixed save path for a downloaded APK.
 */
package com.pelledex.hft.utils;

/**
 * 配置
 * 
 */
public class HFTConfig {
    public static int localVersion = 0;
    public static int serverVersion = 0;
    public static final String savePath = "/sdcard/test/";        //保存apk路径
    public static final String saveFileName = savePath + "test.apk";    //保存安装包完整路径
}
