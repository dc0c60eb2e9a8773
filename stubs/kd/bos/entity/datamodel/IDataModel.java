// Stand-in for the host platform: a bill's data, its header and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entry);

	void deleteEntryData(String entry);

	int createNewEntryRow(String entry);

	void beginInit();

	void endInit();
}
