package com.brineto.dental.data;

import android.content.Context;
import android.util.Log;

import com.brineto.dental.R;
import com.brineto.dental.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON packets ({"Service", "Method", "Param"}) to the practice server by HTTP POST and
 * returns the JSON reply. The server addresses are the string resources server_url and
 * secure_server_url.
 */
public class JSONClient {
	private static final String LOG_TAG = JSONClient.class.getSimpleName();
	private static final int TIMEOUT_MS = 30000;
	private Context context;
	private boolean isSecure = false;

	public JSONClient(Context context) {
		this.context = context;
	}

	/** A packet for the service's method; callers add "Param". */
	public static JSONObject getPacket(String service, String method) {
		JSONObject packet = new JSONObject();
		try {
			packet.put("Service", service);
			packet.put("Method", method);
		} catch (JSONException ex) {
			Log.d(LOG_TAG, "Could not build packet: " + ex.getMessage());
		}
		return packet;
	}

	/** Makes Com use the secure address as well. */
	public void setIsSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	/** Posts the packet and returns the reply; throws when the call or the reply fails. */
	public JSONObject Com(JSONObject packet) throws IOException, JSONException {
		return post(context.getString(isSecure ? R.string.secure_server_url : R.string.server_url), packet);
	}

	/** Posts the packet to the secure address; returns null when the call fails. */
	public JSONObject ComSecure(JSONObject packet) {
		try {
			return post(context.getString(R.string.secure_server_url), packet);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Secure call failed: " + ex.getMessage());
			return null;
		}
	}

	private JSONObject post(String address, JSONObject packet) throws IOException, JSONException {
		Log.d(LOG_TAG, "POST " + address + " " + packet.optString("Service") + "/" + packet.optString("Method"));
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(packet.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + address);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Util.copy(in, body);
			in.close();
			String reply = body.toString("UTF-8");
			return new JSONObject(reply);
		} finally {
			connection.disconnect();
		}
	}
}
