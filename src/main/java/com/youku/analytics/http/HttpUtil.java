/*
 * Report post parameters for Apache HttpClient, with a 10-second connect limit and a 20-second
 * socket read limit. Each call builds a fresh BasicHttpParams, so a caller may change its own
 * without touching another's.
 */
package com.youku.analytics.http;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	private static final int SO_TIMEOUT = 20 * 1000;

	/**
	 * The connection and read time-outs of a report post.
	 */
	public static HttpParams getHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return params;
	}
}
