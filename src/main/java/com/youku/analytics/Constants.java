package com.youku.analytics;

public class Constants {
	/**
	 * track user location info,default is true;
	 */
	public static boolean isTrackLocation = true;
	
	/**
     * session time,if no operation in "sessionInternal" time,
     * we assume it's new session
     */
    public static long sessionInternal = 30 * 1000;

    /**
     * Interval for APP report, set in milliseconds
     */
    public static long reportInterval = 300 * 1000;

    /**
     * data collection size,event size in DataCollection
     */
    public static int collectionSize = 30;
    
    public static boolean isTestHost = true;
    
    public static final String OFFICIAL_URL = "http://sdk.analytics.example/sdk/app/data.json";
    
    public static final String TEST_URL = "http://test.sdk.analytics.example/sdk/app/data.json";
    

    /**
     * storage size for data
     * */
    public static int cacheSize = 100 * 1024 / 2;
    
    /**
     * the packet max data size
     */
    public static int SEND_MAX_SIZE = 100 * 1024 / 4;
    
    /**
     * the percentage of data cache,if the data size bigger
     * this persentage,then delete the old data
     */
    public static float cachePersentage = 0.6f;
}
