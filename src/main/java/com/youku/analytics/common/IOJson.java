/*
 * The contract each action keeps: write adds its fields to a report object, isValid says whether
 * its required fields are set, and setSession re-stamps it after it is made.
 */
package com.youku.analytics.common;

import org.json.JSONObject;

/**
 * Data that is written to and read from the report JSON.
 */
public interface IOJson {
	void write(JSONObject jsonObj) throws Exception;

	void read(JSONObject jsonObj) throws Exception;

	boolean isValid();

	/**
	 * Stamps the data with a session and the end time of the session before it.
	 */
	void setSession(String session, long endsession);
}
