/*
 * Runs DingDingServiceHelper against the local HTTP server and its sample data. Before each test
 * it starts the server once, stores the app key and secret in the shared parameter map and fetches
 * a token for the test to use. The tests cover token reuse and wrong credentials, the authorised
 * scope, department and user listing with paging, refused tokens, settings, mobiles with country
 * codes and DingTalk ids taken from IM mappings. The parameter map and store are shared across
 * tests, and the key and secret are restored before every test.
 */
package kd.bos.dd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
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

public class DingDingServiceHelperTest {

	private String token;

	@Before
	public void serve() throws IOException {
		// The server starts only on the first call, but each call sets the host properties again.
		// That matters because the WeChat Work host test clears one of them.
		OpenPlatforms.serve();
		BaseAppParameterServiceHelper.getParameterFromCache().put("appkey", "ding-app-key");
		BaseAppParameterServiceHelper.getParameterFromCache().put("appsecret", "ding-app-secret");
		token = DingDingServiceHelper.getAccess_token();
	}

	@Test
	public void aTokenIsFetchedOnceAndWrongCredentialsGetNone() {
		assertNotNull(token);
		// Asking again is expected to give back the same token, not a new one.
		assertEquals(token, DingDingServiceHelper.getAccess_token());
		BaseAppParameterServiceHelper.getParameterFromCache().put("appsecret", "wrong");
		// With the secret changed, the test expects null rather than the token fetched earlier.
		assertNull(DingDingServiceHelper.getAccess_token());
	}

	@Test
	public void theAuthorisedScopeIsListed() {
		Map<String, List<String>> scope = DingDingServiceHelper.getAuthScope(token);
		assertEquals(Arrays.asList("zhangsan", "lisi", "chan"), scope.get("authed_user"));
		assertEquals(Collections.singletonList("1"), scope.get("authed_dept"));
	}

	@Test
	public void authorisedUsersComeWithTheirCountryCodeAndAnUnknownOneIsSkipped() {
		// "nobody" is unknown to the server and is expected to be dropped. The other two users
		// keep their input order, and chan's mobile comes joined with the 852 country code.
		List<Map<String, String>> users = DingDingServiceHelper.getAuthScopeUsers(Arrays.asList("lisi", "nobody", "chan"), token);
		assertEquals(2, users.size());
		assertEquals("13800000002", users.get(0).get("mobile"));
		assertEquals("852-91234567", users.get(1).get("mobile"));
	}

	@Test
	public void departmentsAreListedAllOrBelowOne() {
		// With no parent every department is listed. With parent "2" only "3", the department
		// below it, is listed.
		assertEquals(Arrays.asList("1", "2", "3", "4"), DingDingServiceHelper.getDeptList(token));
		assertEquals(Collections.singletonList("3"), DingDingServiceHelper.getDeptList(token, "2"));
	}

	@Test
	public void aDepartmentsUsersComeAPageAtATime() {
		List<String> mobiles = new ArrayList<>();
		// The third and fourth arguments are a 0-based offset and a page size. Offset 0 with size
		// 1 gives the first user, and offset 1 gives zhaoliu.
		for (Map<String, String> user : DingDingServiceHelper.getDeptUserList(token, 2, 0, 1, null)) {
			mobiles.add(user.get("mobile"));
		}
		assertEquals(Collections.singletonList("13800000002"), mobiles);
		List<Map<String, String>> rest = DingDingServiceHelper.getDeptUserList(token, 2, 1, 1, null);
		assertEquals("zhaoliu", rest.get(0).get("userid"));
		assertEquals("852-91234567", DingDingServiceHelper.getDeptUserList(token, 3, 0, 10, null).get(0).get("mobile"));
	}

	@Test
	public void aRefusedTokenGivesNoDepartmentsOrUsers() {
		// A refused token gives null for departments but an empty list for users, so callers must
		// handle both forms.
		assertNull(DingDingServiceHelper.getDeptList("refused"));
		assertEquals(Collections.emptyList(), DingDingServiceHelper.getDeptUserList("refused", 2, 0, 10, null));
	}

	@Test
	public void settingsComeFromTheAppParametersAndABlankOneKeepsTheDefault() {
		Map<String, Object> parameters = BaseAppParameterServiceHelper.getParameterFromCache();
		// A blank enable flag is expected to leave enable false, " key " is expected to be
		// trimmed, and an empty corp id is expected to read back as null.
		parameters.put("isenableding", " ");
		parameters.put("appkey", " key ");
		parameters.put("appsecret", "secret");
		parameters.put("ddcorpid", "");
		DDConfig config = DingDingServiceHelper.getConfig();
		assertFalse(config.isEnable());
		assertEquals("key", config.getAppKey());
		assertEquals("secret", config.getAppSecret());
		assertNull(DingDingServiceHelper.getCorpId());

		// Changed values are expected to show on the very next read, without any reset.
		parameters.put("isenableding", "true");
		parameters.put("ddcorpid", "ding-corp");
		assertTrue(DingDingServiceHelper.isEnable());
		assertEquals("ding-corp", DingDingServiceHelper.getCorpId());
	}

	@Test
	public void aMobileIsJoinedWithItsCountryCodeButNot86() {
		// A mobile with no country code stays as it is, and 852 is joined with a hyphen. Once
		// state_code 86 is set, the plain number comes back even though statecode 852 is still
		// present.
		Map<String, String> user = new HashMap<>();
		user.put("mobile", "91234567");
		assertEquals("91234567", DingDingServiceHelper.getMobileAndState(user));
		user.put("statecode", "852");
		assertEquals("852-91234567", DingDingServiceHelper.getMobileAndState(user));
		user.put("state_code", "86");
		assertEquals("91234567", DingDingServiceHelper.getMobileAndState(user));
	}

	@Test
	public void dingTalkUserIdsComeFromTheirImtype2Mappings() {
		// Only imtype 2 rows count, so 1001's imtype 3 row is ignored. 1003 is not asked for, and
		// 1004 has no mapping, so it is missing from the answer.
		Rows.save("bas_immapping", "userid", 1001L, "imtype", 2, "openid", "dd-1001");
		Rows.save("bas_immapping", "userid", 1001L, "imtype", 3, "openid", "wx-1001");
		Rows.save("bas_immapping", "userid", 1002L, "imtype", 2, "openid", "dd-1002");
		Rows.save("bas_immapping", "userid", 1003L, "imtype", 2, "openid", "dd-1003");
		Map<Long, String> expected = new HashMap<>();
		expected.put(1001L, "dd-1001");
		expected.put(1002L, "dd-1002");
		assertEquals(expected, DingDingServiceHelper.getDDUserIdByUserId(Arrays.asList(1001L, 1002L, 1004L)));
	}
}
