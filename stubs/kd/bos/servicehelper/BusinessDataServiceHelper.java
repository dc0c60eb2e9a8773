// Stand-in for the host platform: each entity's records in memory, saved and loaded here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept in a static in-memory map in this stub rather than in the platform's database,
 * and save only appends, so saving one record twice lists it twice.
 */
public class BusinessDataServiceHelper {
	private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

	/** 按实体名（记录类型的名称）保存 */
	public static void save(DynamicObject... records) {
		for (DynamicObject record : records) {
			RECORDS.computeIfAbsent(record.getDataEntityType().getName(), k -> new ArrayList<>()).add(record);
		}
	}

	/** 清空所有记录 */
	public static void clear() {
		RECORDS.clear();
	}

	/** 满足全部条件的记录，只带 id 和所列字段 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return RECORDS.getOrDefault(entity, Collections.emptyList()).stream()
				.filter(o -> Arrays.stream(filters).allMatch(f -> f.test(o)))
				.map(o -> select(o, fields))
				.toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(entity, fields, new QFilter[]{new QFilter("id", "=", pk)});
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] records = load(entity, fields, filters);
		return records.length == 0 ? null : records[0];
	}

	private static DynamicObject select(DynamicObject record, String fields) {
		DynamicObject obj = new DynamicObject(record.getDataEntityType());
		obj.set("id", record.getPkValue());
		for (String field : fields.split(",")) {
			obj.set(field.trim(), record.get(field.trim()));
		}
		return obj;
	}
}
