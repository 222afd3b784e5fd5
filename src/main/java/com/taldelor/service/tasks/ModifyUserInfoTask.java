/*
 * Sends a nickname change for one user to the server and reports only failures. A non-200 status
 * goes to onError with the parsed code, and malformed JSON goes there with 500, both under the
 * connection-trust error type. A null reply or a 200 reply produces no callback at all.
 */
package com.taldelor.service.tasks;

import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改昵称
 * 
 * 
 */
class ModifyUserInfoTask implements Runnable {

	private final ChannelDetailRequester webService;

	String userGameName;
	String nickname;

	public ModifyUserInfoTask(ChannelDetailRequester webService,
			String userGameName, String nickname) {
		this.webService = webService;
		this.userGameName = userGameName;
		this.nickname = nickname;
	}

	@Override
	public final void run() {

		Map<String, String> p = new HashMap<String, String>();
		p.put("method", "modifyUserInfo");
		p.put("appKey", SdkConfig.appKey);
		p.put("userGameName", userGameName);
		p.put("platform", SdkConfig.platform);
		p.put("packageName", SdkConfig.packageName);
		p.put("nickname", nickname);
		// 调用HTTP请求
		String retData = ChannelDetailRequester.request("user", p,
				ChannelDetailRequester.Action.ModifyUserInfo);

		if (retData == null) {
			return;
		}

		// Declared outside the try so the status check can run after it. The catch returns early,
		// so the check only ever sees a parsed value and never this initial 0.
		int iStatus = 0;
		try {
			JSONObject jsonObject = new JSONObject(retData);
			String status = jsonObject.getString("status");

			iStatus = Integer.parseInt(status);
		} catch (JSONException e1) {
			// 返回错误码
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,
					500);
			return;
		}
		if (iStatus != 200) {
			// 返回错误码
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,
					iStatus);
		}
	}
}
