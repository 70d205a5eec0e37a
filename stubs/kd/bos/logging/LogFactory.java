// Stand-in for the platform's logging: java.util.logging under the class's name.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}
}
