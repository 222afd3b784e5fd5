/*
 * Asks the server for a room token using the configured app key, package name and platform plus
 * the room id, then reports the outcome to the requester's listener. A 200 reply passes the
 * "token" object, as JSON text, to onChannelMessage. A null reply or any other status goes to
 * onError with the token error type, and malformed JSON is reported with code 500.
 */
package com.taldelor.service.tasks;

import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.MsgType;
import com.taldelor.service.SdkModel.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室成员登录过程
 * 1.用appKey+roomId获得token
 */
class CreateTokenTask implements Runnable {

	private final ChannelDetailRequester webService;

	private String roomId;

	public CreateTokenTask(ChannelDetailRequester webService, String roomId) {
		this.webService = webService;
		this.roomId = roomId;
	}

	@Override
	public void run() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("appKey", SdkConfig.appKey);
		p.put("roomId", roomId);
		p.put("packageName", SdkConfig.packageName);
		p.put("platform", SdkConfig.platform);

		// 调用HTTP接口，传入appKey，roomId，返回token
		String retData = ChannelDetailRequester.request("user", p,
				ChannelDetailRequester.Action.CreateToken);

		if (retData == null) {
			// No status code exists for a null reply, so the error carries null instead of a
			// number.
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgCreateToken, null);
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(retData);
			String status = jsonObject.getString("status");

			// "status" arrives as a JSON string and is compared as a number, e.g. "200" becomes
			// 200.
			int iStatus = Integer.parseInt(status);
			if (iStatus == 200) {
				// 获得token，返回token
				JSONObject token = jsonObject.getJSONObject("token");
				webService.listener.onChannelMessage(MsgType.ALSDKMsgCreateToken,
						token.toString());
			} else {
				// 返回错误码
				webService.listener.onError(ErrorMsgType.ALSDKErrorMsgCreateToken,
						iStatus);
			}

		} catch (JSONException e1) {
			// 返回错误码
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgCreateToken, 500);
		}
	}

}
