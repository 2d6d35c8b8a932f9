package plugin.applovin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The plug-in's metrics beacon: device data and ad events, posted to the beacon server.
 */
public class CoronaBeacon {
	/** The setting (a system property) with the beacon server's address. */
	public static final String URL_PROPERTY = "plugin.applovin.beaconUrl";
	// The local beacon server stand-in, stubs/beacon/BeaconServer.java
	private static final String DEFAULT_URL = "http://localhost:8765/beacon";
	private static final String CORONA_LOG_TAG = "Corona";

	// Written on the runtime thread by init, read on the main thread by load and show
	private static volatile Map<String, String> deviceInfo = new LinkedHashMap<String, String>();

	/**
	 * Collects what the device tells of itself, for every beacon sent after this.
	 */
	public static Map<String, String> getDeviceInfo() {
		Context context = CoronaEnvironment.getApplicationContext();
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("model", Build.MODEL);
		info.put("osVersion", Build.VERSION.RELEASE);
		info.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
		info.put("appId", context.getPackageName());
		info.put("locale", Locale.getDefault().toString());
		deviceInfo = info;
		return info;
	}

	/**
	 * POSTs the device data with the plug-in's name and version, the event type and the placement type
	 * id, off the main thread. The server's reply goes to the listener on the runtime thread through the
	 * dispatcher. A beacon that fails is logged only.
	 */
	public static void sendDeviceDataToBeacon(final CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion,
			String eventType, String placementId, final JavaFunction listener) {
		final Map<String, String> data = new LinkedHashMap<String, String>(deviceInfo);
		data.put("plugin", pluginName);
		data.put("pluginVersion", pluginVersion);
		data.put("eventType", eventType);
		data.put("placementId", placementId);
		new Thread(() -> {
			try {
				final String reply = post(data);
				dispatcher.send(runtime -> {
					LuaState L = runtime.getLuaState();
					L.pushJavaFunction(listener);
					L.pushString(reply);
					L.call(1, 0);
				});
			} catch (Exception ex) {
				Log.w(CORONA_LOG_TAG, "WARNING: beacon " + eventType + " not sent: " + ex);
			}
		}, "CoronaBeacon").start();
	}

	private static String post(Map<String, String> data) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : data.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
				.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
