// Stand-in for the platform's HTTP client, sending real requests through java.net.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {

	public static String get(String url) throws IOException {
		return send("GET", url, null, null);
	}

	/** The params go in the query string. */
	public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
		StringBuilder query = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, Object> param : params.entrySet()) {
			query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			separator = '&';
		}
		return send("GET", query.toString(), headers, null);
	}

	/** The params go as a JSON body. */
	public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
		return send("POST", url, headers, JSON.toJSONString(params));
	}

	public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
		return send("POST", url, headers, json);
	}

	private static String send(String method, String url, Map<String, String> headers, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		if (headers != null) {
			headers.forEach(connection::setRequestProperty);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			return new String(answer.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
