/*
 * Holds the fields every action shares and writes them under fixed JSON keys. Subclasses copy a
 * finished base through the protected constructor and add their own keys after super.write. The
 * public constructor takes the sequence number from AnalyticsImp.setCount with the action's time.
 * The copy constructor keeps that number, so copying never asks for a new count.
 */
package com.youku.analytics.data;

import android.content.Context;
import android.text.TextUtils;

import com.youku.analytics.AnalyticsImp;
import com.youku.analytics.common.IOJson;

import org.json.JSONObject;

/**
 * The common part of every action: event code, session, user id, time and the day's sequence
 * number. Each action extends it with its own fields.
 */
public class ActionBaseData implements IOJson {
	public static final String TIME = "time";

	private String mCode;
	private String mSession;
	private String mUserID;
	private long mTime;
	private int mCount;
	/**
	 * Zero until setSession sets it; it is written under endsession either way.
	 */
	private long mEndSession;

	public ActionBaseData(Context context, String code, String session, String userID, long time) {
		mCode = code;
		mSession = session;
		mUserID = userID;
		mTime = time;
		mCount = AnalyticsImp.getInstance().setCount(context, time);
	}

	protected ActionBaseData(ActionBaseData base) {
		mCode = base.mCode;
		mSession = base.mSession;
		mUserID = base.mUserID;
		mTime = base.mTime;
		mCount = base.mCount;
		mEndSession = base.mEndSession;
	}

	@Override
	public void write(JSONObject jsonObj) throws Exception {
		jsonObj.put("event", mCode);
		jsonObj.put("session", mSession);
		jsonObj.put("user_id", mUserID);
		jsonObj.put(TIME, mTime);
		jsonObj.put("count", mCount);
		jsonObj.put("endsession", mEndSession);
	}

	@Override
	public void read(JSONObject jsonObj) throws Exception {
	}

	@Override
	public boolean isValid() {
		// An action with no event code or no session fails. The user id and time are not checked,
		// so a null user id still passes.
		return !TextUtils.isEmpty(mCode) && !TextUtils.isEmpty(mSession);
	}

	@Override
	public void setSession(String session, long endsession) {
		mSession = session;
		mEndSession = endsession;
	}
}
