/*
 * Process-wide static fields that HeaderData.init copies into a snapshot, so a change shows only
 * in headers built after it. Until they are set, the strings are null and ht and wt are 0.
 */
package com.youku.analytics.data;

/**
 * The device and app values of the report header, filled by AnalyticsBase.getInitInfo and
 * AnalyticsAgent.setPid.
 */
public class Device {
	public static String pid;
	public static String brand;
	public static String appname;
	public static String btype;
	public static String appver;
	public static String os_ver;
	public static int ht;
	public static int wt;
	public static String imei;
	public static String imsi;
	public static String mac;
	public static String guid;
	public static String uuid;
	public static String gdid;
	public static String network;
	public static String operator;
	public static String deviceid;
}
