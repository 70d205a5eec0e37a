// Stand-in for the platform's save: a new row gets its id, a stored row takes the saved values.
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

	private static final AtomicLong NEXT_ID = new AtomicLong(100000);

	public static void save(DynamicObject[] rows) {
		for (DynamicObject row : rows) {
			Map<String, DynamicObject> table = BusinessDataServiceHelper.table(row.getDataEntityType().getName());
			if (row.getPkValue() == null) {
				row.set("id", NEXT_ID.incrementAndGet());
			}
			DynamicObject stored = table.computeIfAbsent(row.getPkValue().toString(), id -> new DynamicObject(row.getDataEntityType()));
			stored.getValues().putAll(row.getValues());
		}
	}
}
