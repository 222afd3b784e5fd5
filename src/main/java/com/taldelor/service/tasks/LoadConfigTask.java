/*
 * Uploads this device's build properties and, on a 200 reply, replaces the stored voice quality
 * configurations with the list the server returns. Unlike the other tasks it reports nothing to a
 * listener. A null reply, a non-200 status or unparsable JSON leaves the existing configurations
 * untouched. The new list goes through QualityConfigManager, which also saves it to preferences.
 */
package com.taldelor.service.tasks;

import android.os.Build;
import android.util.Log;

import com.taldelor.set.QualityConfig;
import com.taldelor.set.QualityConfigManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadConfigTask implements Runnable {

	private final ChannelDetailRequester webService;

	public LoadConfigTask(ChannelDetailRequester webService) {
		this.webService = webService;
	}

	@Override
	public void run() {
		Map<String, String> p = new HashMap<String, String>();
		// Each build field is URL-encoded before it is sent as a parameter.
		p.put("BOARD", URLEncoder.encode(Build.BOARD));
		p.put("BRAND", URLEncoder.encode(Build.BRAND));
		p.put("CPU_ABI", URLEncoder.encode(Build.CPU_ABI));
		p.put("DEVICE", URLEncoder.encode(Build.DEVICE));
		p.put("DISPLAY", URLEncoder.encode(Build.DISPLAY));
		p.put("FINGERPRINT", URLEncoder.encode(Build.FINGERPRINT));
		p.put("HOST", URLEncoder.encode(Build.HOST));
		p.put("ID", URLEncoder.encode(Build.ID));
		p.put("MANUFACTURER", URLEncoder.encode(Build.MANUFACTURER));
		p.put("MODEL", URLEncoder.encode(Build.MODEL));
		p.put("PRODUCT", URLEncoder.encode(Build.PRODUCT));
		p.put("TAGS", URLEncoder.encode(Build.TAGS));
		// Build.TIME is a long, so it is turned into a string before encoding.
		p.put("TIME", URLEncoder.encode(Build.TIME + ""));
		p.put("TYPE", URLEncoder.encode(Build.TYPE));
		p.put("USER", URLEncoder.encode(Build.USER));

		// 调用HTTP接口，上传设备信息，返回音质配置
		String retData = ChannelDetailRequester.post("app", p,
				ChannelDetailRequester.Action.LoadConfig);

		// The raw reply, including a null one, is logged before any check.
		Log.d("WebService", "load config: " + retData);

		if (retData == null) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(retData);
			String status = jsonObject.getString("status");

			int iStatus = Integer.parseInt(status);
			if (iStatus == 200) {
				JSONArray configs = jsonObject.getJSONArray("configs");
				List<QualityConfig> configList = new ArrayList<QualityConfig>();
				for (int i = 0; i < configs.length(); i++) {
					configList.add(QualityConfig.fromJson(configs
							.getJSONObject(i)));
				}
				// setConfigs ignores an empty list, so a 200 reply with an empty "configs" array
				// keeps the previous set.
				QualityConfigManager.getInstance().setConfigs(configList);
			}
		} catch (JSONException e1) {
			// 解析失败时忽略
		}

	}
}
