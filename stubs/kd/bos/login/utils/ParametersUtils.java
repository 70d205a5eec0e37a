// Stand-in for the platform's common login parameters; this host sets none for any account.
package kd.bos.login.utils;

import java.util.Collections;
import java.util.Map;

import kd.bos.dc.api.model.Account;

public class ParametersUtils {

	public static Map<String, Object> getCommonParameters(Account account) {
		return Collections.emptyMap();
	}
}
