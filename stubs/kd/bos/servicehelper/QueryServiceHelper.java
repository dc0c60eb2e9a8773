// Stand-in for the host platform: flat rows of the named fields, a reference given as its id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject record : BusinessDataServiceHelper.load(entity, fields, filters)) {
			DynamicObject row = new DynamicObject(record.getDataEntityType());
			for (String field : fields.split(",")) {
				Object value = record.get(field.trim());
				row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			rows.add(row);
		}
		return rows;
	}
}
