// Stand-in for the platform's store: one in-memory table per entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

	/** Copies, holding the id and the given fields, of the rows that every filter matches. */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject row : table(entity).values()) {
			boolean matches = true;
			for (QFilter filter : filters) {
				matches = matches && filter.matches(row);
			}
			if (matches) {
				DynamicObject copy = new DynamicObject(row.getDataEntityType());
				copy.set("id", row.getPkValue());
				for (String field : fields.split(",")) {
					copy.set(field.trim(), row.get(field.trim()));
				}
				found.add(copy);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] found = load(entity, fields, filters);
		return found.length == 0 ? null : found[0];
	}

	/** The stored rows of one entity by their id, which only SaveServiceHelper writes. */
	public static Map<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(entity, e -> new ConcurrentHashMap<>());
	}
}
