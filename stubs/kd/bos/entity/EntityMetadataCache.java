// Stand-in for the host platform: builds a form's type from its schema, metadata/<formId>.properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	public static DynamicObjectType getDataEntityType(String formId) {
		return TYPES.computeIfAbsent(formId, EntityMetadataCache::loadType);
	}

	/** head=表头字段，其余每行一个分录；字段写作 name 或 name:引用实体 */
	private static DynamicObjectType loadType(String formId) {
		Properties schema = new Properties();
		try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".properties")) {
			if (in == null) {
				throw new IllegalArgumentException("no schema for form " + formId);
			}
			schema.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		DynamicObjectType type = new DynamicObjectType(formId);
		for (String key : schema.stringPropertyNames()) {
			DynamicObjectType owner = type;
			if (!"head".equals(key)) {
				owner = new DynamicObjectType(key);
				type.getEntries().put(key, owner);
			}
			for (String field : schema.getProperty(key).split(",")) {
				String[] parts = field.trim().split(":");
				owner.getFields().put(parts[0], parts.length > 1 ? parts[1] : null);
			}
		}
		return type;
	}
}
