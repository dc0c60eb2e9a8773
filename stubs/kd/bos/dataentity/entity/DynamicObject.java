// Stand-in for the host platform: a record or entry row, its values by field name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/**
	 * A field name the type does not declare gives null in this stub, unlike the platform's
	 * DynamicObject, which throws.
	 */
	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** 主键即 id */
	public Object getPkValue() {
		return get("id");
	}
}
