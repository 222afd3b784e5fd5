/*
 * Keeps one in-memory list of quality configurations, mirrored as a JSON array under
 * "quality_config" in private preferences. init must be called with a context before anything is
 * stored: until then prefs is null, so saving, clearing and loading do nothing. getTopConfig sorts
 * the list in place and returns the config with the highest priority.
 */
package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityConfigManager {

	private static QualityConfigManager instance;

	public static synchronized QualityConfigManager getInstance() {
		if (instance == null) {
			instance = new QualityConfigManager();
		}
		return instance;
	}

	/**
	 * 初始化，并读取本地保存的配置
	 */
	public void init(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("TaldelorVoiceQuality",
				Context.MODE_PRIVATE);
		// This replaces the in-memory list with the saved one, so configurations set before init
		// are discarded.
		loadSavedConfigs();
	}

	private ArrayList<QualityConfig> configs = new ArrayList<QualityConfig>();

	private Context context;
	private SharedPreferences prefs;

	public void setConfigs(Collection<QualityConfig> configs) {
		// A null or empty collection is ignored, which keeps both the current list and the saved
		// copy.
		if (configs == null || configs.isEmpty()) {
			return;
		}

		this.configs.clear();
		this.configs.addAll(configs);
		clearSavedConfigs();
		saveConfigs(configs);
	}

	public QualityConfig getTopConfig() {
		if (configs.isEmpty()) {
			return null;
		}
		Collections.sort(configs);
		// Sorting is ascending by priority, so the last element wins; for priorities 1, 5 and 3 it
		// returns the config with 5.
		return configs.get(configs.size() - 1);
	}

	private void saveConfigs(Collection<QualityConfig> configs) {
		if (prefs == null) {
			return;
		}
		List<JSONObject> configsToJson = new ArrayList<JSONObject>();
		for (QualityConfig config : configs) {
			configsToJson.add(config.toJson());
		}
		JSONArray jsonArray = new JSONArray(configsToJson);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("quality_config", jsonArray.toString());
		editor.commit();
	}

	private void clearSavedConfigs() {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("quality_config");
		editor.commit();
	}

	private boolean loadSavedConfigs() {
		if (prefs == null) {
			return false;
		}
		configs.clear();
		// When nothing is saved, the default "[]" yields an empty list.
		String localConfig = prefs.getString("quality_config", "[]");
		try {
			JSONArray jsonArray = new JSONArray(localConfig);
			for (int i = 0; i < jsonArray.length(); ++i) {
				configs.add(QualityConfig.fromJson(jsonArray.getJSONObject(i)));
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

}
