/*
 * Sends requests to the web service over HTTP and queues its tasks on one worker thread, so tasks
 * run one at a time in the order they were submitted. Each public method builds a task and returns
 * at once. Each task calls request or post, and both go through call, which builds the URL from
 * Settings.HOST and Settings.HTTP_PORT, sends the parameters and returns the reply body or null.
 * Results and failures go to the listener set through setCallback.
 */
package com.taldelor.service.tasks;

import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.SdkConfig;
import com.taldelor.service.VoiceEventListener;
import com.taldelor.set.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the web service: runs its tasks one after another on a worker thread and reports their
 * results to the listener.
 */
public class ChannelDetailRequester {

	/**
	 * The constant's name becomes the action parameter of the URL, so InviteMembers gives
	 * "?action=InviteMembers" and renaming a constant changes the request sent.
	 */
	public enum Action {
		CreateToken, ModifyUserInfo, GetUserInfo, GetRoomInfo, InviteMembers, LoadConfig
	}

	/**
	 * Tests reset this field to null by reflection to get a fresh requester, so they depend on its
	 * name.
	 */
	private static ChannelDetailRequester instance;

	/**
	 * Synchronized so two threads calling at once still get the same instance.
	 */
	public static synchronized ChannelDetailRequester getInstance() {
		if (instance == null) {
			instance = new ChannelDetailRequester();
		}
		return instance;
	}

	/**
	 * Tasks read this on the worker thread, so it must be set before a task that reports to it
	 * runs.
	 */
	public VoiceEventListener listener;

	/**
	 * With one thread, a start() queued before enterRoom runs first, and one slow request delays
	 * every request queued after it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void setCallback(VoiceEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the quality configs for this device.
	 */
	public void start() {
		worker.execute(new LoadConfigTask(this));
	}

	public void enterRoom(String roomId) {
		worker.execute(new CreateTokenTask(this, roomId));
	}

	public void modifyNickName(String userGameName, String nickname) {
		worker.execute(new ModifyUserInfoTask(this, userGameName, nickname));
	}

	public void requestChannelDetail(String roomId) {
		worker.execute(new RoomInfoTask(roomId));
	}

	public void requestUserInfo(String userGameName, String[] userIds) {
		// The id array becomes a JSONArray on the caller's thread, before the task is queued.
		worker.execute(new UserInfoTask(this, userGameName, new JSONArray(Arrays.asList(userIds))));
	}

	/**
	 * Sends an invitation to the given users; like a nickname change, only a failure is reported.
	 */
	public void inviteMembers(final String userGameName, final List<String> userIds) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> p = new HashMap<String, String>();
				p.put("appKey", SdkConfig.appKey);
				p.put("userGameName", userGameName);
				p.put("platform", SdkConfig.platform);
				p.put("packageName", SdkConfig.packageName);
				p.put("userList", new JSONArray(userIds).toString());
				// A null here means a non-200 reply or a failure inside call, and nothing is
				// reported in that case.
				String retData = request("user", p, Action.InviteMembers);
				if (retData == null) {
					return;
				}
				int iStatus;
				try {
					// If the status is missing or not a number, it becomes 500 below, so an
					// unreadable body is reported as an error.
					iStatus = Integer.parseInt(new JSONObject(retData).getString("status"));
				} catch (Exception e) {
					iStatus = 500;
				}
				if (iStatus != 200) {
					// The status itself is passed as the error code, for example 403, or 500 for
					// an unreadable reply.
					listener.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust, iStatus);
				}
			}
		});
	}

	/**
	 * HTTP GET of http://HOST:HTTP_PORT/module?action=...&params; the body of a 200 reply, else null.
	 */
	public static String request(String module, Map<String, String> params, Action action) {
		// Here the values are URL-encoded and appended to the URL after the action.
		return call(module, action, query(params, true), false);
	}

	/**
	 * Form POST to http://HOST:HTTP_PORT/module?action=...; the values come URL-encoded already.
	 */
	public static String post(String module, Map<String, String> params, Action action) {
		return call(module, action, query(params, false), true);
	}

	/**
	 * Each entry becomes "&key=value", and a null value becomes empty, so {a=1, b=x y} with
	 * encoding gives "&a=1&b=x+y". The leading '&' fits after "?action=..." in a GET and is cut
	 * off for a POST body. The order follows the order of the map passed in.
	 */
	private static String query(Map<String, String> params, boolean encode) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				String value = e.getValue() == null ? "" : e.getValue();
				sb.append('&').append(e.getKey()).append('=')
						.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
			}
		} catch (UnsupportedEncodingException e) {
			// Java platforms are required to support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static String call(String module, Action action, String params, boolean post) {
		HttpURLConnection conn = null;
		try {
			String url = "http://" + Settings.HOST + ":" + Settings.HTTP_PORT + "/" + module
					+ "?action=" + action + (post ? "" : params);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// There is a 10 s limit on connecting and on each read, and a timeout ends in the
			// catch below as null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// This drops the leading '&', so "&a=1&b=2" is sent as "a=1&b=2", and an empty
				// string stays empty.
				out.write(params.substring(Math.min(1, params.length())).getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 gives null before the body is read.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			// Every failure becomes the same null: a bad URL, a refused connection, a timeout or a
			// read error.
			return null;
		} finally {
			if (conn != null) {
				// This runs on every return path, the early null returns included.
				conn.disconnect();
			}
		}
	}
}
