// Stand-in for the host platform: an entity or form type, its fields and its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
	private final String name;
	// 字段名 -> 引用的实体（普通字段为 null）
	private final Map<String, String> fields = new LinkedHashMap<>();
	// 分录名 -> 分录类型
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public Map<String, DynamicObjectType> getEntries() {
		return entries;
	}
}
