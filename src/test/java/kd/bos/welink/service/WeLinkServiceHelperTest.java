/*
 * Runs WeLinkServiceHelper against the local HTTP server. Before each test it starts the server
 * once, stores the client id and secret and fetches a ticket. The tests cover ticket reuse,
 * sub-department listing with and without descendants, 1-based user paging, settings, finding
 * bos_user rows by phone, updating or adding imtype 4 mappings, and dropping the "+86-" prefix
 * from mobiles.
 */
package kd.bos.welink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.OpenPlatforms;
import kd.bos.Rows;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WeLinkServiceHelperTest {

	private String token;

	@Before
	public void serve() throws IOException {
		OpenPlatforms.serve();
		BaseAppParameterServiceHelper.getParameterFromCache().put("clientid", "welink-client");
		BaseAppParameterServiceHelper.getParameterFromCache().put("clientsecret", "welink-secret");
		token = WeLinkServiceHelper.getAccessToken().getAccess_token();
	}

	@Test
	public void aTicketIsKeptForItsLifeInSeconds() throws InterruptedException {
		assertNotNull(token);
		// The ticket's life is counted in seconds, so after a 100 ms pause the same ticket is
		// expected back.
		Thread.sleep(100);
		assertEquals(token, WeLinkServiceHelper.getAccessToken().getAccess_token());
	}

	@Test
	public void subDepartmentsAreListedAllOrChildrenOnly() {
		// The third argument chooses the scope. With 1, every department below "1" is listed (2, 3
		// and 4). With 0, only the direct children 2 and 4 are listed, because 3 sits below 2.
		assertEquals(Arrays.asList("2", "3", "4"), codes(WeLinkServiceHelper.getSubDeptMap(token, "1", 1, 1, 10), "departmentInfo", "deptCode"));
		assertEquals(Arrays.asList("2", "4"), codes(WeLinkServiceHelper.getSubDeptMap(token, "1", 0, 1, 10), "departmentInfo", "deptCode"));
	}

	@Test
	public void aDepartmentsUsersComeAPageAtATime() {
		// Pages are 1-based here, unlike DingTalk's 0-based offset. Page 1 and page 2 with size 1
		// each give one user, and mobiles keep the server's "+86-" form.
		assertEquals(Arrays.asList("+86-13800000002"), codes(WeLinkServiceHelper.getDeptUserList(token, "2", 1, 1), "data", "mobileNumber"));
		assertEquals(Arrays.asList("+86-13800000005"), codes(WeLinkServiceHelper.getDeptUserList(token, "2", 2, 1), "data", "mobileNumber"));
		assertEquals(Arrays.asList("+852-91234567"), codes(WeLinkServiceHelper.getDeptUserList(token, "3", 1, 10), "data", "mobileNumber"));
	}

	/**
	 * Collects one field from each entry of the named JSON array, for example deptCode from
	 * departmentInfo. toString covers values that are numbers.
	 */
	private static List<String> codes(Map<String, Object> answer, String list, String field) {
		List<String> values = new ArrayList<>();
		for (Object entry : (JSONArray) answer.get(list)) {
			values.add(((Map<?, ?>) entry).get(field).toString());
		}
		return values;
	}

	@Test
	public void settingsComeFromTheAppParametersAndABlankOneKeepsTheDefault() {
		Map<String, Object> parameters = BaseAppParameterServiceHelper.getParameterFromCache();
		// The client id is expected to come back trimmed, and the blank secret as null.
		parameters.put("isenablewelink", "true");
		parameters.put("clientid", " client ");
		parameters.put("clientsecret", " ");
		WeLinkConfig config = WeLinkServiceHelper.getConfig();
		assertEquals("client", config.getClientId());
		assertNull(config.getClientsecret());
	}

	@Test
	public void platformUsersAreFoundByPhone() {
		// Only the two phones that were asked for and have a bos_user row come back. The keys are
		// ids as text, for example "2001".
		Rows.save("bos_user", "id", 2001L, "phone", "13800002001");
		Rows.save("bos_user", "id", 2002L, "phone", "13800002002");
		Rows.save("bos_user", "id", 2003L, "phone", "13800002003");
		Map<String, String> expected = new HashMap<>();
		expected.put("2001", "13800002001");
		expected.put("2002", "13800002002");
		assertEquals(expected, WeLinkServiceHelper.getWeLinkInBosUserIds(new ArrayList<>(Arrays.asList("13800002001", "13800002002", "13800009999"))));
	}

	@Test
	public void mappingsAreUpdatedOrAddedForUsersWhosePhoneWeLinkKnows() {
		// An imtype 4 mapping for 3001 with openid "old" must be updated in place, not duplicated.
		DynamicObject existing = Rows.save("bas_immapping", "userid", 3001L, "imtype", 4, "openid", "old");
		Map<String, String> phoneToOpenId = new HashMap<>();
		phoneToOpenId.put("13800003001", "open-3001");
		phoneToOpenId.put("13800003002", "open-3002");
		Map<String, String> userIdToPhone = new HashMap<>();
		userIdToPhone.put("3001", "13800003001");
		userIdToPhone.put("3002", "13800003002");
		userIdToPhone.put("3003", "13800003003");
		// With no phone to open id map, the call is expected to return false.
		assertFalse(WeLinkServiceHelper.saveImMapping(null, new ArrayList<>(), userIdToPhone));

		// 3001 gets its new open id under the same primary key. 3002 is added with its user field
		// set to 3002. 3003's phone is not in phoneToOpenId, so it gets no mapping.
		assertTrue(WeLinkServiceHelper.saveImMapping(phoneToOpenId, new ArrayList<>(Arrays.asList(3001L, 3002L, 3003L)), userIdToPhone));

		DynamicObject[] saved = BusinessDataServiceHelper.load("bas_immapping", "userid,user,openid", new QFilter[] {
				new QFilter("userid", "in", Arrays.asList(3001L, 3002L, 3003L)), new QFilter("imtype", "=", 4) });
		Map<Long, String> openIds = new HashMap<>();
		for (DynamicObject mapping : saved) {
			openIds.put(mapping.getLong("userid"), mapping.getString("openid"));
			if (mapping.getLong("userid") == 3001L) {
				assertEquals(existing.getPkValue(), mapping.getPkValue());
			} else {
				assertEquals(3002L, mapping.getLong("user"));
			}
		}
		Map<Long, String> expected = new HashMap<>();
		expected.put(3001L, "open-3001");
		expected.put(3002L, "open-3002");
		assertEquals(expected, openIds);
	}

	@Test
	public void only86IsDroppedFromAMobile() {
		// Only the "+86-" prefix is dropped and other country codes are kept. Null gives an empty
		// string.
		assertEquals("13800000000", WeLinkServiceHelper.getMobile("+86-13800000000"));
		assertEquals("+852-91234567", WeLinkServiceHelper.getMobile("+852-91234567"));
		assertEquals("", WeLinkServiceHelper.getMobile(null));
	}
}
