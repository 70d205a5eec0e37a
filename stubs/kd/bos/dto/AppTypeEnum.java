// Stand-in for the platform's app types: each names the entity that holds its corp and agent records.
package kd.bos.dto;

public enum AppTypeEnum {

	DINGDING("bas_ddappinfo"), WXQYH("bas_wxqyhappinfo"), WELINK("bas_welinkappinfo");

	private final String entityName;

	AppTypeEnum(String entityName) {
		this.entityName = entityName;
	}

	public static String getEntityName(String type) {
		return valueOf(type.toUpperCase()).entityName;
	}
}
