// Stand-in for the platform's marker of a result that is knowingly dropped; it does nothing.
package kd.bos.util;

public class DisCardUtil {

	public static void discard() {
	}
}
