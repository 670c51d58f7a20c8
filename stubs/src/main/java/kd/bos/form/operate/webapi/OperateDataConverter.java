// Stand-in for the platform's OperateDataConverter: writes a web API data package (a map by field key) into the
// model's bill: header fields, entry rows (a list of maps under the entry's key) and base data given by number
// ({"number": ...}), by id ({"id": ...}) or as a plain number. Values go in through the model, so its events fire.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperateDataConverter {

	private final IDataModel model;
	private final Map<BasedataItem, Object> basePKs;
	private Map<Integer, List<String>> contextErrorInfo = new HashMap<>();
	private Set<String> needUpdateFields = new HashSet<>();
	private List<String> dataConvertOrder = new ArrayList<>();
	private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.PrimaryKey;
	private final List<BasedataItem> pendingItems = new ArrayList<>();
	private final Map<BasedataItem, Object[]> pendingLookups = new HashMap<>();

	public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> cacheBasePKs,
			Map<String, Map<Object, DynamicObject>> cacheBaseObjs) {
		this.model = model;
		this.basePKs = cacheBasePKs;
	}

	/** A new bill: its errors start empty. */
	public void beginNewBill(int rowNum) {
		contextErrorInfo = new HashMap<>();
	}

	public Map<Integer, List<String>> getContextErrorInfo() {
		return contextErrorInfo;
	}

	public Map<BasedataItem, Object> getBasePKs() {
		return basePKs;
	}

	public ModelEventProxy getModelEventProxy() {
		return model.getService(ModelEventProxy.class);
	}

	public void setNeedUpdateFields(Set<String> needUpdateFields) {
		this.needUpdateFields = needUpdateFields;
	}

	public void setDataConvertOrder(List<String> dataConvertOrder) {
		this.dataConvertOrder = dataConvertOrder;
	}

	public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
		this.entyRowMatchStyle = entyRowMatchStyle;
	}

	public void setImportMode(boolean importMode) {
		// the web API never imports files
	}

	public void setModify(boolean modify) {
		// modify and create convert the same way here
	}

	public void setCheckImportable(boolean checkImportable) {
		// every field is importable here
	}

	public void setHasPermResult(HasPermDimObjResult hasPermResult) {
		// every organisation is allowed here
	}

	/** Notes the base data given by number in the package, so that cacheBasedataPKIds looks them up at once. */
	public void filterBasedatas(Map<String, Object> sourceData, DynamicObject dataEntity, int respIndex) {
		forEachValue(dataEntity.getDataEntityType(), sourceData, (property, value) -> {
			String number = numberOf(property, value);
			if (number != null) {
				BasedataItem item = new BasedataItem(((BasedataProp) property).getBaseEntityId(), number);
				pendingItems.add(item);
				pendingLookups.put(item, new Object[] { ((BasedataProp) property).getBaseEntityId(), number });
			}
		});
	}

	/** Looks up the keys of the noted base data by their number. */
	public void cacheBasedataPKIds() {
		for (BasedataItem item : pendingItems) {
			if (!basePKs.containsKey(item)) {
				Object[] lookup = pendingLookups.get(item);
				List<Object> pks = QueryServiceHelper.queryPrimaryKeys((String) lookup[0],
						new QFilter[] { new QFilter("number", "=", lookup[1]) }, null, 1);
				basePKs.put(item, pks.isEmpty() ? null : pks.get(0));
			}
		}
		pendingItems.clear();
	}

	/** Writes the package's fields into the bill, in the convert order first; unknown keys are left. */
	public void convertComplexProperty(Map<String, Object> sourceData, DynamicObject dataEntity, int respIndex) {
		convert(dataEntity.getDataEntityType(), sourceData, -1, respIndex);
	}

	@SuppressWarnings("unchecked")
	private void convert(IDataEntityType type, Map<String, Object> sourceData, int rowIndex, int respIndex) {
		forEachValue(type, sourceData, (property, value) -> {
			if (property instanceof EntryProp) {
				convertEntry((EntryProp) property, (List<Map<String, Object>>) value, respIndex);
			} else if (property instanceof BasedataProp) {
				Object pk = basedataPk((BasedataProp) property, value);
				if (pk == null && value != null) {
					String number = numberOf(property, value);
					contextErrorInfo.computeIfAbsent(respIndex, k -> new ArrayList<>()).add(String.format(
							"“%s”的值“%s”在基础资料中不存在。", property.getName(), number != null ? number : value));
				} else {
					model.setValue(property.getName(), pk, rowIndex);
				}
			} else if (!(property instanceof PKFieldProp && property == type.getPrimaryKey())) {
				model.setValue(property.getName(), value, rowIndex);
			}
		});
	}

	/** Rows meet by position, or by the row's id ("id") for PrimaryKey; an unmatched row is added. */
	private void convertEntry(EntryProp entry, List<Map<String, Object>> rows, int respIndex) {
		DynamicObjectCollection entity = model.getEntryEntity(entry.getName());
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> row = rows.get(i);
			int rowIndex = entyRowMatchStyle == EntyRowMatchStyle.Postion ? i : indexOfId(entity, row.get("id"));
			if (rowIndex < 0 || rowIndex >= entity.size()) {
				DynamicObject newRow = new DynamicObject(entry.getItemType());
				newRow.set("id", row.get("id"));
				entity.add(newRow);
				rowIndex = entity.size() - 1;
			}
			model.setEntryCurrentRowIndex(entry.getName(), rowIndex);
			convert(entry.getItemType(), row, rowIndex, respIndex);
		}
	}

	private static int indexOfId(DynamicObjectCollection rows, Object id) {
		for (int i = 0; id != null && i < rows.size(); i++) {
			if (String.valueOf(id).equals(String.valueOf(rows.get(i).get("id")))) {
				return i;
			}
		}
		return -1;
	}

	private interface FieldValue {
		void accept(IDataEntityProperty property, Object value);
	}

	private void forEachValue(IDataEntityType type, Map<String, Object> sourceData, FieldValue action) {
		List<String> keys = new ArrayList<>(dataConvertOrder);
		sourceData.keySet().stream().filter(key -> !keys.contains(key)).forEach(keys::add);
		for (String key : keys) {
			IDataEntityProperty property = type.getProperties().get(key);
			boolean wanted = needUpdateFields.isEmpty() || needUpdateFields.contains(key)
					|| property instanceof EntryProp;
			if (property != null && sourceData.containsKey(key) && wanted) {
				action.accept(property, sourceData.get(key));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static String numberOf(IDataEntityProperty property, Object value) {
		if (!(property instanceof BasedataProp) || value == null) {
			return null;
		}
		if (value instanceof Map) {
			Object number = ((Map<String, Object>) value).get("number");
			return number == null ? null : number.toString();
		}
		return value instanceof String ? (String) value : null;
	}

	@SuppressWarnings("unchecked")
	private Object basedataPk(BasedataProp property, Object value) {
		String number = numberOf(property, value);
		if (number != null) {
			return basePKs.get(new BasedataItem(property.getBaseEntityId(), number));
		}
		return value instanceof Map ? ((Map<String, Object>) value).get("id") : value;
	}
}
