// Stand-in for the platform's language of the request: the JVM's default locale.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {

	zh_CN, en_US;

	public static Lang get() {
		return "en".equals(Locale.getDefault().getLanguage()) ? en_US : zh_CN;
	}
}
