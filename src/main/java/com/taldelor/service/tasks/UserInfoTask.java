/*
 * Sends a list of users to the server and turns the reply's "userinfoList" array into a map from
 * userGameName to nickname. That map goes to the listener as a members-info message. A non-200
 * status or malformed JSON is reported to onError under the unknown error type, with the status or
 * 500. A null reply, or an empty list on a 200 reply, ends the task without any callback.
 */
package com.taldelor.service.tasks;

import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.MsgType;
import com.taldelor.service.SdkModel.SdkConfig;
import com.taldelor.set.Globals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据用户列表获取用户昵称
 * 
 */
class UserInfoTask implements Runnable {

	private final ChannelDetailRequester webService;

	String userGameName;
	JSONArray userList;

	public UserInfoTask(ChannelDetailRequester webService,
			String userGameName, JSONArray userList) {
		this.webService = webService;
		this.userGameName = userGameName;
		this.userList = userList;
	}

	@Override
	public final void run() {

		// 调用HTTP接口，获取用户列表对应的用户昵称map
		Map<String, String> p = new HashMap<String, String>();
		p.put("appKey", SdkConfig.appKey);
		p.put("userGameName", userGameName);
		p.put("platform", SdkConfig.platform);
		p.put("packageName", SdkConfig.packageName);
		// The JSONArray is sent as its JSON text.
		p.put("userList", userList.toString());

		// 调用HTTP接口，返回JSONObject
		String retData = ChannelDetailRequester.request("user", p,
				ChannelDetailRequester.Action.GetUserInfo);

		if (retData == null) {
			return;
		}

		Globals.logDebug(this, "get userinfo: " + retData);

		int iStatus = 0;
		String userData = "";
		Map<String, String> memberInfo = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(retData);
			String status = jsonObject.getString("status");
			// "userinfoList" is read before the status is checked. A reply that lacks it throws
			// here and is reported as 500, even when its status is an error code.
			userData = jsonObject.getString("userinfoList");

			iStatus = Integer.parseInt(status);
			if (iStatus == 200) {

				JSONArray userinfoList = new JSONArray(userData);
				if (userinfoList.length() < 1) {
					return;
				}
				for (int i = 0; i < userinfoList.length(); i++) {
					JSONObject userEntry = userinfoList.getJSONObject(i);
					String userGameName = userEntry
							.getString("userGameName");
					String nickname = userEntry.getString("nickname");

					// When a userGameName repeats, the nickname from its last entry is kept.
					memberInfo.put(userGameName, nickname);
				}
			}
		} catch (JSONException e1) {
			// 返回错误码
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgUnknown, 500);
			return;
		}
		if (iStatus == 200) {
			// 获取用户信息成功
			webService.listener.onChannelMessage(MsgType.ALSDKMsgChannelGetMembersInfo,
					memberInfo);
		} else {
			// 返回错误码
			webService.listener.onError(ErrorMsgType.ALSDKErrorMsgUnknown, iStatus);
		}

	}

}
