package kd.bos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves rows to the store as the platform's own code would. */
public class Rows {

	/**
	 * Names and values alternate; an odd count throws at namesAndValues[i + 1].
	 */
	public static DynamicObject save(String entity, Object... namesAndValues) {
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.set((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		// Goes through SaveServiceHelper, the only writer of the stored tables.
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}
}
