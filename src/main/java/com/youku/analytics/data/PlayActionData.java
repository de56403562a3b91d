/*
 * The Builder collects play fields by name in insertion order, starting with vid, and build joins
 * a copy of them to a base. write puts the base keys first and the play fields after. Setting a
 * field twice keeps its first position with the last value, and a field never set is not written
 * at all.
 */
package com.youku.analytics.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A play action; its fields are set on a Builder, which build turns into the action.
 */
public class PlayActionData extends ActionBaseData {
	private final Map<String, String> mFields;

	private PlayActionData(ActionBaseData base, Map<String, String> fields) {
		super(base);
		mFields = fields;
	}

	@Override
	public void write(JSONObject jsonObj) throws Exception {
		super.write(jsonObj);
		// These are written after the base keys, so a field named like one of them would overwrite
		// it; a null value removes the key instead.
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			jsonObj.put(field.getKey(), field.getValue());
		}
	}

	public static class Builder {
		private final String mVid;
		private final Map<String, String> mFields = new LinkedHashMap<String, String>();

		/**
		 * vid is entered first, so it always leads the play fields in the report.
		 */
		public Builder(String vid) {
			mVid = vid;
			mFields.put("vid", vid);
		}

		public String getVid() {
			return mVid;
		}

		public Builder setPlaysid(String playsid) {
			mFields.put("playsid", playsid);
			return this;
		}

		public Builder setPlaytype(String playtype) {
			mFields.put("playtype", playtype);
			return this;
		}

		public Builder setSource(String source) {
			mFields.put("source", source);
			return this;
		}

		public Builder setPlaycode(String playcode) {
			mFields.put("playcode", playcode);
			return this;
		}

		/**
		 * The five anti-link values are always stored together, in this order, even when some are
		 * null.
		 */
		public Builder setAntiLink(String sid, String ctype, String ev, String token, String oip) {
			mFields.put("sid", sid);
			mFields.put("ctype", ctype);
			mFields.put("ev", ev);
			mFields.put("token", token);
			mFields.put("oip", oip);
			return this;
		}

		public Builder setComplete(String complete) {
			mFields.put("complete", complete);
			return this;
		}

		/**
		 * All twelve end-of-play values are stored as given; nothing here parses or checks them.
		 */
		public Builder setPlayEndInfo(String advBeforeDuration, String beforeDuration, String videoTime,
				String duration, String playLoadEvents, String playRates, String playSDTimes, String playSDDuration,
				String playHDTimes, String playHDDuration, String playHD2Times, String playHD2Duration) {
			mFields.put("advBeforeDuration", advBeforeDuration);
			mFields.put("beforeDuration", beforeDuration);
			mFields.put("videoTime", videoTime);
			mFields.put("duration", duration);
			mFields.put("playLoadEvents", playLoadEvents);
			mFields.put("playRates", playRates);
			mFields.put("playSDTimes", playSDTimes);
			mFields.put("playSDDuration", playSDDuration);
			mFields.put("playHDTimes", playHDTimes);
			mFields.put("playHDDuration", playHDDuration);
			mFields.put("playHD2Times", playHD2Times);
			mFields.put("playHD2Duration", playHD2Duration);
			return this;
		}

		public Builder setAdurl(String adurl) {
			mFields.put("adurl", adurl);
			return this;
		}

		/**
		 * The action takes a copy of the fields, so later changes to the builder do not reach it.
		 */
		public PlayActionData build(ActionBaseData base) {
			return new PlayActionData(base, new LinkedHashMap<String, String>(mFields));
		}
	}
}
