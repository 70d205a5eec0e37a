// Stand-in for the platform's data row: named values of one entity, its primary key under "id".
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

	private final MainEntityType type;

	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(MainEntityType type) {
		this.type = type;
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	public Object get(String property) {
		return values.get(property);
	}

	public String getString(String property) {
		Object value = values.get(property);
		return value == null ? null : value.toString();
	}

	public long getLong(String property) {
		Object value = values.get(property);
		return value == null ? 0L : Long.parseLong(value.toString());
	}

	public void set(String property, Object value) {
		values.put(property, value);
	}

	/** The live values by property name. */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}
}
