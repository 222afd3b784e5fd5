/*
 * Looks up a room's name by its id and reports it as a ChannelInfo. No requester is passed in, so
 * it uses the listener of the shared ChannelDetailRequester instance. A null reply, a non-200
 * status or malformed JSON each go to onError with the room-info error type, carrying null, the
 * status or 500 respectively.
 */
package com.taldelor.service.tasks;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.MsgType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取房间名称。
 * 
 */
public class RoomInfoTask implements Runnable {

	private String roomId;

	public RoomInfoTask(String roomId) {
		this.roomId = roomId;
	}

	@Override
	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("roomId", roomId);

		String retData = ChannelDetailRequester.request("user", params,
				ChannelDetailRequester.Action.GetRoomInfo);

		if (retData == null) {
			// 返回错误码
			ChannelDetailRequester.getInstance().listener.onError(
					ErrorMsgType.ALSDKErrorMsgGetRoomInfo, null);
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(retData);
			String status = jsonObject.getString("status");
			int iStatus = Integer.parseInt(status);
			if (iStatus == 200) {
				// The second constructor argument is null; only the name read from
				// "room"."roomName" is set before the info is delivered.
				ChannelInfo info = new ChannelInfo(roomId, null);
				JSONObject room = jsonObject.getJSONObject("room");
				info.setName(room.getString("roomName"));
				ChannelDetailRequester.getInstance().listener.onChannelMessage(
						MsgType.ALSDKMsgGetRoomInfo, info);
			} else {
				// 返回错误码
				ChannelDetailRequester.getInstance().listener.onError(
						ErrorMsgType.ALSDKErrorMsgGetRoomInfo, iStatus);
			}

		} catch (JSONException e1) {
			// 返回错误码
			ChannelDetailRequester.getInstance().listener.onError(
					ErrorMsgType.ALSDKErrorMsgGetRoomInfo, 500);
			return;
		}

	}

}
