// Stand-in for the platform's FormDataModel: a page's model holding one current data entity of its entity type.
// Setting a field's value outside initialisation tells the model's ModelEventProxy of the change.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IBillModel, IRefrencedataProvider {

	private final MainEntityType type;
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Object> contextVariables = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject dataEntity;
	private int initializing;
	private boolean dataChanged;

	public FormDataModel(MainEntityType type) {
		this.type = type;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * includeEntry is ignored in this stub, which returns the same current entity either way,
	 * whereas the platform's model uses it to decide whether entry data is included.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	/** A new data entity with the header fields' default values becomes current. */
	@Override
	public Object createNewData() {
		dataEntity = new DynamicObject(type);
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null) {
				dataEntity.set(property.getName(), ((DynamicProperty) property).getDefaultValue());
			}
		}
		dataChanged = false;
		return dataEntity;
	}

	@Override
	public void createNewData(Object dataEntity, Supplier<OperationResult> callback) {
		this.dataEntity = (DynamicObject) dataEntity;
	}

	/** A new copy of the stored data entity becomes current. */
	@Override
	public void load(Object pkValue, Supplier<OperationResult> callback) {
		dataEntity = BusinessDataServiceHelper.loadSingle(pkValue, type.getName());
		dataChanged = false;
	}

	@Override
	public void push(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	/** Reads the header fields of the current data entity again from the store. */
	@Override
	public void syncDataFromDB(Set<String> keys) {
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), type.getName());
		if (stored != null) {
			for (String key : keys) {
				if (type.getProperties().containsKey(key)) {
					dataEntity.set(key, stored.get(key));
				}
			}
		}
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return type.findProperty(key);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		return getValue(key, rowIndex, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex, int parentRowIndex) {
		DynamicObject row = rowOf(getProperty(key).getParent(), rowIndex, parentRowIndex);
		return row == null ? null : row.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		setValue(key, value, rowIndex, -1);
	}

	/** A base-data field given a key gets the stored record. */
	@Override
	public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty property = getProperty(key);
		DynamicObject row = rowOf(property.getParent(), rowIndex, parentRowIndex);
		if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
		}
		Object oldValue = row.get(key);
		row.set(key, value);
		dataChanged = true;
		ModelEventProxy proxy = getService(ModelEventProxy.class);
		if (initializing == 0 && proxy != null) {
			int changedRow = property.getParent() == type ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(
					property.getParent().getName()) : rowIndex;
			proxy.firePopertyChanged(new PropertyChangedArgs(property,
					new ChangeData[] { new ChangeData(changedRow, row, oldValue, value) }));
		}
	}

	/** The header for the main type; else the entry row (the entry's current row for -1). */
	private DynamicObject rowOf(IDataEntityType owner, int rowIndex, int parentRowIndex) {
		if (owner == type) {
			return dataEntity;
		}
		DynamicObject parent = rowOf(owner.getParent(), parentRowIndex, -1);
		DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(owner.getName());
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(owner.getName()) : rowIndex;
		return rows == null || row >= rows.size() ? null : rows.get(row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	/** Removes the entry rows in which no field holds a value. */
	@Override
	public void clearNoDataRow() {
		if (dataEntity == null) {
			return;
		}
		for (IDataEntityProperty property : type.getProperties().getCollectionProperties(false)) {
			getEntryEntity(property.getName()).removeIf(row -> row.getDataEntityType().getProperties().stream()
					.allMatch(field -> row.get(field.getName()) == null));
		}
	}

	@Override
	public void updateCache() {
		// nothing is cached apart from the model itself
	}

	@Override
	public void beginInit() {
		initializing++;
	}

	@Override
	public void endInit() {
		initializing--;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceType) {
		return (T) services.get(serviceType);
	}

	public void addService(Class<?> serviceType, Object service) {
		services.put(serviceType, service);
	}

	@Override
	public void putContextVariable(String key, Object value) {
		contextVariables.put(key, value);
	}

	@Override
	public void removeContextVariable(String key) {
		contextVariables.remove(key);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks) {
		return BusinessDataReader.loadFromCache(pks, type);
	}
}
