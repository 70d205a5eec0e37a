/*
 * Stand-in for the DingTalk, WeLink and WeChat Work open platforms: one small HTTP server on 127.0.0.1 that
 * answers the endpoints the helpers call. It checks each platform's credentials and tokens and computes every
 * answer from one JSON data file (stubs/sample-data.json shows its shape).
 *
 * Alone: java -cp <classpath> openplatform.OpenPlatformServer <port> <data file>
 */
package openplatform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpenPlatformServer {

	private final JSONObject data;

	private final List<JSONObject> departments;

	private final List<JSONObject> users;

	/** Each token issued, with the platform it was issued for. */
	private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());

	private OpenPlatformServer(JSONObject data) {
		this.data = data;
		this.departments = data.getJSONArray("departments").toJavaList(JSONObject.class);
		this.users = data.getJSONArray("users").toJavaList(JSONObject.class);
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		OpenPlatformServer platforms = new OpenPlatformServer(JSON.parseObject(text));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", platforms::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Open platforms on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			p.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
		}
		String body = read(exchange.getRequestBody());
		if (!body.trim().isEmpty()) {
			JSON.parseObject(body).forEach((name, value) -> p.put(name, String.valueOf(value)));
		}
		Object answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), p, exchange.getRequestHeaders().getFirst("x-wlk-Authorization"));
		} catch (RuntimeException e) {
			answer = fail(40035, "invalid parameter: " + e);
		}
		byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object answer(String path, Map<String, String> p, String welinkToken) {
		boolean ding = "dingtalk".equals(tokens.get(p.get("access_token")));
		boolean welink = "welink".equals(tokens.get(welinkToken));
		boolean wxqyh = "wxqyh".equals(tokens.get(p.get("access_token")));
		switch (path) {
		case "/gettoken":
			return token("dingtalk", p, "appkey", "appsecret");
		case "/auth/scopes":
			JSONObject dingtalk = data.getJSONObject("dingtalk");
			return !ding ? refused() : ok("auth_org_scopes", new JSONObject().fluentPut("authed_user", dingtalk.get("authed_user"))
					.fluentPut("authed_dept", dingtalk.get("authed_dept")));
		case "/topapi/v2/user/get":
			for (JSONObject user : users) {
				if (ding && user.getString("userid").equals(p.get("userid"))) {
					return ok("result", dingTalkUser(user));
				}
			}
			return ding ? fail(60121, "user not found") : refused();
		case "/department/list":
			return !ding ? refused() : ok("department", departmentsBelow(p.get("id"), Boolean.parseBoolean(p.get("fetch_child"))));
		case "/topapi/v2/user/list":
			List<JSONObject> listed = new ArrayList<>();
			for (JSONObject user : usersIn(p.get("dept_id"), false)) {
				listed.add(dingTalkUser(user));
			}
			int cursor = Integer.parseInt(p.get("cursor"));
			int end = Math.min(listed.size(), cursor + Integer.parseInt(p.get("size")));
			return !ding ? refused() : ok("result", new JSONObject().fluentPut("list", listed.subList(Math.min(cursor, end), end))
					.fluentPut("has_more", end < listed.size()).fluentPut("next_cursor", end));
		case "/api/auth/v2/tickets":
			return token("welink", p, "client_id", "client_secret");
		case "/api/contact/v2/departments/list":
			List<JSONObject> subDepartments = new ArrayList<>();
			for (JSONObject department : departmentsBelow(p.get("deptCode"), "1".equals(p.get("recursiveflag")))) {
				subDepartments.add(new JSONObject().fluentPut("deptCode", department.getString("id"))
						.fluentPut("deptNameCn", department.get("name")).fluentPut("fatherDeptCode", department.getString("parentid")));
			}
			return !welink ? fail(1000, "invalid token") : page(subDepartments, "departmentInfo", p.get("offset"), p.get("limit"));
		case "/api/contact/v1/user/users":
			List<JSONObject> people = new ArrayList<>();
			for (JSONObject user : usersIn(p.get("deptCode"), false)) {
				people.add(new JSONObject().fluentPut("userId", user.get("userid")).fluentPut("userNameCn", user.get("name"))
						.fluentPut("mobileNumber", "+" + user.get("state_code") + "-" + user.get("mobile")).fluentPut("deptCode", user.getString("department")));
			}
			return !welink ? fail(1000, "invalid token") : page(people, "data", p.get("pageNo"), p.get("pageSize"));
		case "/cgi-bin/gettoken":
			return token("wxqyh", p, "corpid", "corpsecret");
		case "/cgi-bin/department/list":
			// Any department id in the request is ignored here and every department is listed,
			// whereas WeChat Work lists only the given department and the departments below it.
			return !wxqyh ? refused() : ok("department", departments);
		case "/cgi-bin/user/list":
			List<JSONObject> members = new ArrayList<>();
			for (JSONObject user : usersIn(p.get("department_id"), "1".equals(p.get("fetch_child")))) {
				members.add(new JSONObject().fluentPut("userid", user.get("userid")).fluentPut("name", user.get("name"))
						.fluentPut("department", new long[] { user.getLongValue("department") }).fluentPut("mobile", user.get("mobile")));
			}
			return !wxqyh ? refused() : ok("userlist", members);
		default:
			return null;
		}
	}

	/** A new token for the platform's own credentials; WeLink answers in its code field, the others in errcode. */
	private JSONObject token(String platform, Map<String, String> p, String idName, String secretName) {
		JSONObject credentials = data.getJSONObject(platform);
		if (!credentials.getString(idName).equals(p.get(idName)) || !credentials.getString(secretName).equals(p.get(secretName))) {
			return fail(40001, "invalid credential");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		// Each token stays valid until the server stops, whatever expires_in says, whereas
		// DingTalk, WeLink and WeChat Work tokens stop working once that many seconds have passed.
		tokens.put(token, platform);
		return ok("access_token", token).fluentPut("expires_in", data.getLongValue("expires_in"));
	}

	/** All departments without a root, else those below it: every level, or its children only. */
	private List<JSONObject> departmentsBelow(String root, boolean everyLevel) {
		List<JSONObject> below = new ArrayList<>();
		for (JSONObject department : departments) {
			if (root == null || root.isEmpty() || isBelow(department, Long.parseLong(root), everyLevel)) {
				below.add(department);
			}
		}
		return below;
	}

	private boolean isBelow(JSONObject department, long root, boolean everyLevel) {
		long parent = department.getLongValue("parentid");
		for (JSONObject up : departments) {
			if (everyLevel && up.getLongValue("id") == parent && isBelow(up, root, true)) {
				return true;
			}
		}
		return parent == root;
	}

	/** The users of a department, and of the departments below it when asked. */
	private List<JSONObject> usersIn(String departmentId, boolean below) {
		List<String> departmentIds = new ArrayList<>();
		departmentIds.add(String.valueOf(Long.parseLong(departmentId)));
		for (JSONObject department : below ? departmentsBelow(departmentId, true) : new ArrayList<JSONObject>()) {
			departmentIds.add(department.getString("id"));
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject user : users) {
			if (departmentIds.contains(user.getString("department"))) {
				found.add(user);
			}
		}
		return found;
	}

	/**
	 * Only these fields of a user are sent, fewer than DingTalk's user detail, which also carries
	 * fields such as unionid.
	 */
	private static JSONObject dingTalkUser(JSONObject user) {
		return new JSONObject().fluentPut("userid", user.get("userid")).fluentPut("name", user.get("name"))
				.fluentPut("mobile", user.get("mobile")).fluentPut("state_code", user.get("state_code"))
				.fluentPut("dept_id_list", new long[] { user.getLongValue("department") });
	}

	/** Page number pageNo (from 1) of size pageSize, in WeLink's shape. */
	private static JSONObject page(List<JSONObject> all, String name, String pageNo, String pageSize) {
		int size = Integer.parseInt(pageSize);
		int from = Math.min(all.size(), (Integer.parseInt(pageNo) - 1) * size);
		return new JSONObject().fluentPut("code", "0").fluentPut("message", "ok").fluentPut("pageNo", Integer.parseInt(pageNo))
				.fluentPut("pageSize", size).fluentPut("total", all.size()).fluentPut(name, all.subList(from, Math.min(all.size(), from + size)));
	}

	private static JSONObject ok(String name, Object value) {
		return new JSONObject().fluentPut("errcode", 0).fluentPut("errmsg", "ok").fluentPut("code", "0").fluentPut(name, value);
	}

	private static JSONObject fail(int errcode, String errmsg) {
		return new JSONObject().fluentPut("errcode", errcode).fluentPut("errmsg", errmsg).fluentPut("code", String.valueOf(errcode))
				.fluentPut("message", errmsg);
	}

	private static JSONObject refused() {
		return fail(40014, "invalid access_token");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
