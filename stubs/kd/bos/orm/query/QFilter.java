// Stand-in for the platform's query filter: "=" or "in" on one property, values compared as text.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public boolean matches(DynamicObject row) {
		Collection<?> wanted = "in".equalsIgnoreCase(cp) ? (Collection<?>) value : Collections.singleton(value);
		String actual = row.getString(property);
		for (Object one : wanted) {
			if (one != null && one.toString().equals(actual)) {
				return true;
			}
		}
		return false;
	}
}
