/*
 * Holds one recommended audio setup (microphone, codec and stream type) with a priority. It
 * converts to and from JSON and orders instances by priority.
 */
package com.taldelor.set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐设置
 * 
 */
public class QualityConfig implements Comparable {

	/**
	 * 优先级
	 */
	public int priority;

	/**
	 * 麦克风类型
	 */
	public int mic;

	/**
	 * 语音编码类型
	 */
	public int audioType;

	/**
	 * 音流类型
	 */
	public int streamType;

	/**
	 * A JSONException here is printed, and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("priority", priority);
			result.put("mic", mic);
			result.put("audioType", audioType);
			result.put("streamType", streamType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reading stops at the first missing or non-integer key, so that field and all later ones stay
	 * 0.
	 */
	public static QualityConfig fromJson(JSONObject jsonObject) {
		QualityConfig result = new QualityConfig();
		try {
			result.priority = jsonObject.getInt("priority");
			result.mic = jsonObject.getInt("mic");
			result.audioType = jsonObject.getInt("audioType");
			result.streamType = jsonObject.getInt("streamType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int comparePriority(QualityConfig another) {
		return Integer.valueOf(this.priority).compareTo(
				Integer.valueOf(another.priority));
	}

	@Override
	public int compareTo(Object o) {
		// Passing an object that is not a QualityConfig throws ClassCastException.
		return comparePriority((QualityConfig) o);
	}

}
