// Stand-in for the platform's metadata cache: every entity name is a known type.
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String name) {
		return new MainEntityType(name);
	}
}
