/*
 * A custom event: the copied base plus name, page, target and extend, written after the base keys.
 * A null value leaves its key out of the report, since JSONObject.put drops nulls.
 */
package com.youku.analytics.data;

import org.json.JSONObject;

public class CustomEvent extends ActionBaseData {
	private String mName, mPage, mTarget, mExtend;

	public CustomEvent(ActionBaseData base, String name, String page, String target, String extend) {
		super(base);
		mName = name;
		mPage = page;
		mTarget = target;
		mExtend = extend;
	}

	@Override
	public void write(JSONObject jsonObj) throws Exception {
		super.write(jsonObj);
		jsonObj.put("name", mName);
		jsonObj.put("page", mPage);
		jsonObj.put("target", mTarget);
		jsonObj.put("extend", mExtend);
	}
}
