/*
 * Stores the full printed stack trace, causes included, as one string under the error key. The
 * trace is taken when the object is built, so later changes to the Throwable do not reach it.
 */
package com.youku.analytics.data;

import android.content.Context;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An uncaught exception, with its stack trace.
 */
public class ErrorData extends ActionBaseData {
	private String mError;

	public ErrorData(ActionBaseData base, Throwable ex, Context context) {
		super(base);
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		mError = trace.toString();
	}

	@Override
	public void write(JSONObject jsonObj) throws Exception {
		super.write(jsonObj);
		jsonObj.put("error", mError);
	}
}
