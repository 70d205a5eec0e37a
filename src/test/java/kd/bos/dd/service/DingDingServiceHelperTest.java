package kd.bos.dd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.Rows;
import kd.bos.common.BaseAppParameterServiceHelper;

public class DingDingServiceHelperTest {

	@Test
	public void settingsComeFromTheAppParametersAndABlankOneKeepsTheDefault() {
		Map<String, Object> parameters = BaseAppParameterServiceHelper.getParameterFromCache();
		parameters.put("isenableding", " ");
		parameters.put("appkey", " key ");
		parameters.put("appsecret", "secret");
		parameters.put("ddcorpid", "");
		DDConfig config = DingDingServiceHelper.getConfig();
		assertFalse(config.isEnable());
		assertEquals("key", config.getAppKey());
		assertEquals("secret", config.getAppSecret());
		assertNull(DingDingServiceHelper.getCorpId());

		parameters.put("isenableding", "true");
		parameters.put("ddcorpid", "ding-corp");
		assertTrue(DingDingServiceHelper.isEnable());
		assertEquals("ding-corp", DingDingServiceHelper.getCorpId());
	}

	@Test
	public void aMobileIsJoinedWithItsCountryCodeButNot86() {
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
