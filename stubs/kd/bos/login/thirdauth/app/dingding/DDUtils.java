// Stand-in for the platform's DingTalk login settings: the host from system property dd_host.
package kd.bos.login.thirdauth.app.dingding;

import kd.bos.dc.api.model.Account;

public class DDUtils {

	public static String getDDHost(String tenantId) {
		return System.getProperty("dd_host", "https://oapi.dingtalk.com");
	}

	public static String getDDHost(Account account, String tenantId) {
		return getDDHost(tenantId);
	}
}
