// Stand-in for the platform's IDataModel: a form's data, one current data entity of the form's entity type.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	Object createNewData();

	IDataEntityProperty getProperty(String key);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	Object getValue(String key, int rowIndex, int parentRowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	void setValue(String key, Object value, int rowIndex, int parentRowIndex);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	void setDataChanged(boolean dataChanged);

	void clearNoDataRow();

	void updateCache();

	void beginInit();

	void endInit();

	<T> T getService(Class<T> serviceType);

	void putContextVariable(String key, Object value);

	void removeContextVariable(String key);

	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks);
}
