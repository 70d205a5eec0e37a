// Stand-in for the platform's login helpers.
package kd.bos.login.utils;

public class LoginUtils {

	/** The host without its trailing '/', since the paths appended to it start with one. */
	public static String getPathString(String host) {
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}
}
