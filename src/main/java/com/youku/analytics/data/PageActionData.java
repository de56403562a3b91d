/*
 * A page action: the copied base plus the page, and a source that may be set after construction.
 * An unset or null source leaves the source key out, since JSONObject.put drops null values.
 */
package com.youku.analytics.data;

import org.json.JSONObject;

public class PageActionData extends ActionBaseData {
	private String mPage;
	private String mPageSource;

	public PageActionData(ActionBaseData base, String page) {
		super(base);
		mPage = page;
	}

	public void setPageSource(String source) {
		mPageSource = source;
	}

	@Override
	public void write(JSONObject jsonObj) throws Exception {
		super.write(jsonObj);
		jsonObj.put("page", mPage);
		jsonObj.put("source", mPageSource);
	}
}
