/*
 * Runs WxqyhServiceHelper against the local HTTP server. Tokens are fetched with a corp id and
 * secret passed directly, so no parameters are set before each test. The tests cover token reuse,
 * a wrong secret, listing departments and users with and without child departments, refused
 * tokens, settings, open ids from imtype 3 mappings with a fallback, finding an app by name, and
 * choosing the host by tenant.
 */
package kd.bos.wxqyh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.OpenPlatforms;
import kd.bos.Rows;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dto.AppTypeEnum;

public class WxqyhServiceHelperTest {

	@Before
	public void serve() throws IOException {
		OpenPlatforms.serve();
	}

	@Test
	public void aTokenIsFetchedOnceAndWrongCredentialsGetNone() {
		String token = WxqyhServiceHelper.getAccess_token("ww-corp", "ww-secret");
		assertNotNull(token);
		assertEquals(token, WxqyhServiceHelper.getAccess_token("ww-corp", "ww-secret"));
		// A wrong secret is expected to give null, not the token returned above.
		assertNull(WxqyhServiceHelper.getAccess_token("ww-corp", "wrong"));
	}

	@Test
	public void departmentsAndTheirUsersAreListed() {
		String token = WxqyhServiceHelper.getAccess_token("ww-corp", "ww-secret");
		assertEquals(Arrays.asList("1", "2", "3", "4"), WxqyhServiceHelper.getDeptList(token));
		// With "0", only department 2's own two users are listed. With "1", the user of child
		// department 3 is added third, and that mobile has no country code, unlike DingTalk's
		// "852-91234567".
		assertEquals(2, WxqyhServiceHelper.getDeptUserList(token, 2, "0").size());
		List<Map<String, String>> withChildren = WxqyhServiceHelper.getDeptUserList(token, 2, "1");
		assertEquals(3, withChildren.size());
		assertEquals("91234567", withChildren.get(2).get("mobile"));
	}

	@Test
	public void aRefusedTokenGivesNoDepartmentsOrUsers() {
		// This is the reverse of DingTalk: departments give an empty list and users give null for
		// a refused token.
		assertEquals(Collections.emptyList(), WxqyhServiceHelper.getDeptList("refused"));
		assertNull(WxqyhServiceHelper.getDeptUserList("refused", 2, "1"));
	}

	@Test
	public void settingsComeFromTheAppParametersAndABlankOneKeepsTheDefault() {
		Map<String, Object> parameters = BaseAppParameterServiceHelper.getParameterFromCache();
		// "TRUE" is expected to enable and "no" to disable. A blank corp id reads back as null,
		// and " corp " comes back trimmed.
		parameters.put("isenablewxqyh", "TRUE");
		parameters.put("corpsecret", "secret");
		parameters.put("corpid", " ");
		assertTrue(WxqyhServiceHelper.isEnable());
		assertNull(WxqyhServiceHelper.getCorpId());

		parameters.put("isenablewxqyh", "no");
		parameters.put("corpid", " corp ");
		assertFalse(WxqyhServiceHelper.isEnable());
		assertEquals("corp", WxqyhServiceHelper.getCorpId());
	}

	@Test
	public void openIdsComeFromImtype3MappingsAndFallBackToTheEncryptedOne() {
		// 4002's blank openid falls back to its encryopenid. 4003 is an imtype 2 row and is left
		// out.
		Rows.save("bas_immapping", "userid", 4001L, "imtype", 3, "openid", "open-4001", "encryopenid", "enc-4001");
		Rows.save("bas_immapping", "userid", 4002L, "imtype", 3, "openid", " ", "encryopenid", "enc-4002");
		Rows.save("bas_immapping", "userid", 4003L, "imtype", 2, "openid", "dd-4003");
		Map<Long, String> expected = new HashMap<>();
		expected.put(4001L, "open-4001");
		expected.put(4002L, "enc-4002");
		assertEquals(expected, WxqyhServiceHelper.getOpenIdByUserId(Arrays.asList(4001L, 4002L, 4003L)));
	}

	@Test
	public void anAppIsFoundByItsName() {
		// The agent id is saved as the number 1000002 but expected back as the text "1000002". The
		// answer holds only the corp id and agent id, and an unknown name gives null.
		Rows.save(AppTypeEnum.getEntityName("wxqyh"), "corpid", "ww-corp", "agentid", 1000002, "agentname", "approval", "corpsecret", "s");
		Map<String, Object> expected = new HashMap<>();
		expected.put("corpid", "ww-corp");
		expected.put("agentid", "1000002");
		assertEquals(expected, WxqyhServiceHelper.getCompanyInfoByName("wxqyh", "approval"));
		assertNull(WxqyhServiceHelper.getCompanyInfoByName("wxqyh", "unknown"));
	}

	@Test
	public void theTenantsHostWinsOverTheCommonOne() {
		// With a tenant set, the lookup order under test is the tenant's "tenant-a_qywxh_host",
		// then the common qywxh_host, then the default.
		RequestContext.get().setTenantId("tenant-a");
		System.clearProperty("qywxh_host");
		try {
			assertEquals("https://qyapi.weixin.qq.com/", WxqyhServiceHelper.getQywxhHost());
			System.setProperty("qywxh_host", "http://127.0.0.1:1/");
			assertEquals("http://127.0.0.1:1/", WxqyhServiceHelper.getQywxhHost());
			System.setProperty("tenant-a_qywxh_host", "http://127.0.0.1:2/");
			assertEquals("http://127.0.0.1:2/", WxqyhServiceHelper.getQywxhHost());
		} finally {
			RequestContext.get().setTenantId(null);
			System.clearProperty("tenant-a_qywxh_host");
			// qywxh_host is left cleared here and is set again by OpenPlatforms.serve before the
			// next test.
			System.clearProperty("qywxh_host");
		}
	}
}
