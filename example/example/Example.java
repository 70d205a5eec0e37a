/*
 * Starts the local HTTP server from the sample data on a free port, points the DingTalk, WeLink
 * and WeChat Work host properties at it, and fills the shared parameter map with each platform's
 * credentials. It then fetches a token from each helper and prints that platform's departments and
 * department 2's users. Finally it saves two bos_user rows by phone, matches WeLink phones to
 * those users, saves IM mappings and prints the imtype 4 ones.
 */
package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dd.service.DingDingServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.welink.service.WeLinkServiceHelper;
import kd.bos.wxqyh.service.WxqyhServiceHelper;
import openplatform.OpenPlatformServer;

/** A caller of the three helpers, against the open platforms' stand-in server and its sample data. */
public class Example {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, so the real port has to be read back from the
		// server's address on the next line.
		HttpServer server = OpenPlatformServer.start(0, "stubs/sample-data.json");
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("dd_host", host);
		System.setProperty("login_welinkhost", host);
		System.setProperty("qywxh_host", host + "/");
		// The helpers read their settings from this map, so the credentials below take effect for
		// every later call.
		Map<String, Object> parameters = BaseAppParameterServiceHelper.getParameterFromCache();
		parameters.put("appkey", "ding-app-key");
		parameters.put("appsecret", "ding-app-secret");
		parameters.put("clientid", "welink-client");
		parameters.put("clientsecret", "welink-secret");
		parameters.put("corpid", "ww-corp");
		parameters.put("corpsecret", "ww-secret");
		try {
			String token = DingDingServiceHelper.getAccess_token();
			System.out.println("DingTalk token " + token);
			System.out.println("  departments " + DingDingServiceHelper.getDeptList(token));
			System.out.println("  users of department 2 " + DingDingServiceHelper.getDeptUserList(token, 2, 0, 10, null));

			token = WeLinkServiceHelper.getAccessToken().getAccess_token();
			System.out.println("WeLink ticket " + token);
			System.out.println("  departments below 1 " + WeLinkServiceHelper.getSubDeptMap(token, "1", 1, 1, 10));
			// This answer is kept because its "data" array is reused below to build the phone to
			// open id map.
			Map<String, Object> welinkUsers = WeLinkServiceHelper.getDeptUserList(token, "2", 1, 10);
			System.out.println("  users of department 2 " + welinkUsers);

			token = WxqyhServiceHelper.getAccess_token(WxqyhServiceHelper.getCorpId(), (String) parameters.get("corpsecret"));
			System.out.println("WeChat Work token " + token);
			System.out.println("  departments " + WxqyhServiceHelper.getDeptList(token));
			System.out.println("  users of department 2 " + WxqyhServiceHelper.getDeptUserList(token, 2, "0"));

			// These phones are those of department 2's two WeLink users once "+86-" is dropped, so
			// both rows find a match.
			for (String phone : new String[] { "13800000002", "13800000005" }) {
				DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
				user.set("phone", phone);
				SaveServiceHelper.save(new DynamicObject[] { user });
			}
			Map<String, String> phoneToOpenId = new HashMap<>();
			// getMobile turns "+86-13800000002" into "13800000002", which makes the keys equal to
			// the phones saved above.
			for (JSONObject user : ((JSONArray) welinkUsers.get("data")).toJavaList(JSONObject.class)) {
				phoneToOpenId.put(WeLinkServiceHelper.getMobile(user.getString("mobileNumber")), user.getString("userId"));
			}
			// The answer maps platform user id to phone, for example "2001" to "13800002001".
			// Phones with no bos_user row are left out.
			Map<String, String> userIdToPhone = WeLinkServiceHelper.getWeLinkInBosUserIds(new ArrayList<>(phoneToOpenId.keySet()));
			WeLinkServiceHelper.saveImMapping(phoneToOpenId, new ArrayList<>(userIdToPhone.keySet()), userIdToPhone);
			System.out.println("WeLink mappings saved:");
			// The imtype 4 filter selects the WeLink mappings, the same filter the WeLink test
			// loads them by.
			for (DynamicObject mapping : BusinessDataServiceHelper.load("bas_immapping", "userid,openid", new QFilter[] { new QFilter("imtype", "=", 4) })) {
				System.out.println("  user " + mapping.getLong("userid") + " -> " + mapping.getString("openid"));
			}
		} finally {
			// Stopping in finally, with no delay, shuts the server down even when a call above
			// throws.
			server.stop(0);
		}
	}
}
