// Stand-in for the host platform: a bill's data laid out from its form's type. A field's value
// lands in the header or in the entry that declares it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
	private final DynamicObjectType type;
	private final DynamicObject bill;

	public DataModel(DynamicObjectType type) {
		this.type = type;
		this.bill = new DynamicObject(type);
		for (String entry : type.getEntries().keySet()) {
			bill.set(entry, new DynamicObjectCollection());
		}
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, 0);
	}

	@Override
	public Object getValue(String key, int row) {
		return target(ownerOf(key), row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, 0);
	}

	/** 引用字段给的是 id 时，按 id 取出所引用的记录 */
	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObjectType owner = ownerOf(key);
		String refEntity = owner.getFields().get(key);
		if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
			value = BusinessDataServiceHelper.loadSingle(value, refEntity, "id,name,number");
		}
		target(owner, row).set(key, value);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return (DynamicObjectCollection) bill.get(entry);
	}

	@Override
	public void deleteEntryData(String entry) {
		getEntryEntity(entry).clear();
	}

	@Override
	public int createNewEntryRow(String entry) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		rows.add(new DynamicObject(type.getEntries().get(entry)));
		return rows.size() - 1;
	}

	/** 没有值改变事件，无需暂停 */
	@Override
	public void beginInit() {
	}

	@Override
	public void endInit() {
	}

	private DynamicObjectType ownerOf(String key) {
		if (type.getFields().containsKey(key)) {
			return type;
		}
		return type.getEntries().values().stream().filter(e -> e.getFields().containsKey(key)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no field " + key + " on form " + type.getName()));
	}

	private DynamicObject target(DynamicObjectType owner, int row) {
		return owner == type ? bill : getEntryEntity(owner.getName()).get(row);
	}
}
