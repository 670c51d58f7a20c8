/*
 * Turns a filter row on an item-class field into either a script condition or a QFilter. The
 * field's base-data entity is chosen by a linked type property. The type comes from the other
 * filter rows and is cached in currentType. getScriptFilter uses that type to look up matching
 * primary keys and writes "field op ids". getVariableFilter instead wraps the raw value in a
 * MultiBaseDataFilterValue for that type. getItemTypeFilter reads currentType, so it only means
 * something after one of those two methods has resolved the type.
 */
package kd.bos.entity.filter.constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ConditionVariableContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.IConditionVariableAnalysis;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

public class ItemClassEqualsAnalysis implements IConditionVariableAnalysis {

	/**
	 * Template "left op right"; when no ids are found, the field is formatted against itself.
	 */
	private static final String MESS = "%s %s %s";

	/**
	 * Base-entity id chosen by the most recent type resolution; null until getScriptFilter or
	 * getVariableFilter runs.
	 */
	private String currentType;

	public String getCurrentType() {
		return currentType;
	}

	public void setCurrentType(String currentType) {
		this.currentType = currentType;
	}

	@Override
	public void getScriptFilter(ConditionVariableContext ctx) {
		// The list is empty for a blank value, a missing type property, a blank resolved type or
		// no matching records.
		List<Object> itemIds = loadItemIds(ctx);

		FilterField filterField = ctx.getFilterRow().getFilterField();
		String ormFullFieldName = FilterField.buildPropORMFullName(filterField.getSrcFieldProp());
		String cp = this.getQCP(itemIds);
		String script;
		// No ids gives "f != f", which no row satisfies; one id gives "f = 42"; ids 1, 2 and 3
		// give "f in (1,2,3)".
		if (itemIds.isEmpty()) {
			// 没有找到结果集，就通过不相等的方式，强制一个不满足的条件
			script = String.format(MESS, ormFullFieldName, cp, ormFullFieldName);
		} else {
			if (itemIds.size() == 1) {
				script = String.format(MESS, ormFullFieldName, cp, itemIds.get(0).toString());
			} else {
				script = String.format("%s %s (%s)", ormFullFieldName, cp, StringUtils.join(itemIds.toArray(), ","));
			}
		}
		ctx.setScript(script);
		ctx.setFilterDesc(this.buildFilterDesc(ctx));
	}

	protected QFilterHint getQFilterHint() {
		return null;
	}

	/**
	 * 对qFilter进行装饰
	 */
	QFilter decorateFilter(String fieldName, QFilter qFilter, ItemClassTypeProp itemTypeProp) {
		return qFilter;
	}

	@Override
	public void getVariableFilter(ConditionVariableContext ctx) {
		// 容错处理
		if (!ctx.getFilterRow().getValue().isEmpty()
				&& StringUtils.isBlank(ctx.getFilterRow().getValue().get(0))) {
			// A blank first value leaves the context's filter unset.
			return;
		}
		ItemClassProp itemClassProp = (ItemClassProp) ctx.getFilterRow().getFilterField().getSrcFieldProp();
		ItemClassTypeProp itemTypeProp = getTypeProp(ctx.getMainType(), itemClassProp);
		// Without a linked type property or any item types, no filter is produced.
		if (itemTypeProp == null || itemTypeProp.getItemTypes().size() == 0) {
			return;
		}
		// This also stores the type in currentType, which subclass decoration reads through
		// getItemTypeFilter.
		String currentBaseId = setCurrentType(ctx, itemTypeProp);

		FilterField filterField = ctx.getFilterRow().getFilterField();
		String ormFullFieldName = FilterField.buildPropORMFullName(filterField.getSrcFieldProp());
		Object value = getValue(ctx);

		QFilter qFilter;
		// The hint overload is used only when a subclass supplies a hint.
		if (getQFilterHint() != null) {
			qFilter = new QFilter(filterField.getFullFieldName(),
					ctx.getOperater(),
					new MultiBaseDataFilterValue(currentBaseId, ormFullFieldName, value),
					getQFilterHint());
		} else {
			qFilter = new QFilter(filterField.getFullFieldName(), ctx.getOperater(),
					new MultiBaseDataFilterValue(currentBaseId, ormFullFieldName, value));
		}
		// Hook for subclasses; the base class returns the filter unchanged.
		qFilter = decorateFilter(filterField.getFullFieldName(), qFilter, itemTypeProp);
		ctx.setQFilter(qFilter);
		// The string form is taken after decoration, so it matches the stored QFilter.
		ctx.setFilter(qFilter.toString());

	}

	Object getValue(ConditionVariableContext ctx) {
		// IN and NOT IN pass the whole value list; any other operator passes only the first value.
		return "IN".equalsIgnoreCase(ctx.getOperater()) || "NOT IN".equalsIgnoreCase(ctx.getOperater()) ? getValidValue(
				ctx.getFilterRow().getValue())
				: ctx.getFilterRow().getValue().get(0);
	}

	private Object getValidValue(List<String> values) {
		// Only String entries are copied; null entries fail the instanceof check and are dropped.
		List<String> validValues = new ArrayList<>(10);
		if (values != null) {
			for (Object value : values) {
				if (value instanceof String) {
					validValues.add((String) value);
					continue;
				}
			}
		}
		return validValues;
	}

	/**
	 * The operator depends on the id count. Zero gives "!=", so the self-comparison is never true;
	 * one gives "="; more give "in".
	 */
	protected String getQCP(List<Object> itemIds) {
		//没有找到结果集，就通过不相等的方式，强制一个不满足的条件
		if (itemIds.isEmpty()) {
			return "!=";
		} else {
			if (itemIds.size() == 1) {
				return "=";
			}
			return "in";
		}
	}

	// 将“当前类型且该字段值为0”的条件与原过滤条件取或
	public void addItemClassTypeFilter(ConditionVariableContext ctx) {
		// Needs a QFilter already on the context and a resolved currentType. The result is the
		// existing filter OR (type = currentType AND field = 0).
		QFilter qFilter = ctx.getQFilter();

		ItemClassProp itemClassProp = (ItemClassProp) ctx.getFilterRow().getFilterField().getSrcFieldProp();
		ItemClassTypeProp itemTypeProp = getTypeProp(ctx.getMainType(), itemClassProp);
		QFilter q = getItemTypeFilter(itemTypeProp);
		FilterField filterField = ctx.getFilterRow().getFilterField();
		String ormFullFieldName = FilterField.buildPropORMFullName(filterField.getSrcFieldProp());
		q.and(new QFilter(ormFullFieldName, "=", 0));

		qFilter = qFilter.or(q);
		ctx.setQFilter(qFilter);
	}

	/**
	 * Compares the type property's ORM path with the cached currentType, so the result depends on
	 * the last type resolution.
	 */
	@NotNull
	QFilter getItemTypeFilter(ItemClassTypeProp itemTypeProp) {
		String typeFieldName = FilterField.buildPropORMFullName(itemTypeProp);
		return new QFilter(typeFieldName, "=", getCurrentType());
	}

	protected List<Object> loadItemIds(ConditionVariableContext ctx) {
		List<Object> itemIds = new ArrayList<>();
		// 容错处理
		if (StringUtils.isBlank(ctx.getFilterRow().getValue().get(0))) {
			// A blank first value yields an empty list, which getScriptFilter turns into a
			// condition that is never met.
			return itemIds;
		}

		ItemClassProp itemClassProp = (ItemClassProp) ctx.getFilterRow().getFilterField().getSrcFieldProp();
		ItemClassTypeProp itemTypeProp = getTypeProp(ctx.getMainType(), itemClassProp);
		if (itemTypeProp == null || itemTypeProp.getItemTypes().size() == 0) {
			return itemIds;
		}
		String currentBaseId = setCurrentType(ctx, itemTypeProp);

		if (StringUtils.isBlank(currentBaseId)) {
			return itemIds;
		}

		if (currentBaseId != null) {
			for (Map.Entry<String, DynamicObjectType> item : itemTypeProp.getItemTypes().entrySet()) {
				// Only the item type whose key equals the resolved id is used; its value is cast
				// to BasedataEntityType.
				if (currentBaseId.equals(item.getKey())) {

					BasedataEntityType bdType = (BasedataEntityType) item.getValue();
					String pkFldName = bdType.getPrimaryKey().getName();
					IDataEntityProperty fieldProp = ctx.getFilterRow().getFilterField().getFieldProp();

					// When the filter is on the primary key itself, the row values are used as ids
					// without a query.
					if (fieldProp instanceof PKFieldProp) {
						this.loadPkIds(itemIds, fieldProp, ctx.getFilterRow().getValue());
					} else {
						QFilter qFilter = this.buildBaseDataQFilter(ctx, bdType);
						// The query's row cap comes from a system property, default 100000; a
						// non-numeric value throws NumberFormatException.
						String maxRowStr = System.getProperty("bos.billlist.maxRowCount", "100000");
						int maxrowcount = Integer.parseInt(maxRowStr);
						// try-with-resources closes the DataSet; each primary key is read as a
						// Long.
						try (DataSet dataSet = QueryServiceHelper.queryDataSet(
								"ItemClassEqualsAnalysis." + bdType.getName(), bdType.getName(),
								pkFldName, new QFilter[] { qFilter }, "", maxrowcount)) {
							if (!dataSet.isEmpty()) {
								while (dataSet.hasNext()) {
									Long id = dataSet.next().getLong(pkFldName);
									itemIds.add(id);
								}
							}
						}
					}
				}
			}
		}
		return itemIds;
	}

	private String setCurrentType(ConditionVariableContext ctx, ItemClassTypeProp itemTypeProp) {

		// 先查找该行条件之后的条件中，是否有选中这个动态域的值，有则使用第一个
		List<FilterRow> filterRows = ctx.getFilterObject().getFilterRows();
		// Later rows are searched first, and the first non-blank type among them wins. Example:
		// this is row 1 and row 2 selects Y, so the type is Y.
		int typeIndex = ctx.getFilterRow().getRowIndex() + 1;
		if (typeIndex < filterRows.size()) {
			for (; typeIndex < filterRows.size(); typeIndex++) {
				FilterRow filterRow = filterRows.get(typeIndex);
				String currentBaseId = getCurrentType(itemTypeProp, filterRow);
				if (StringUtils.isNotBlank(currentBaseId)) {
					setCurrentType(currentBaseId);
					return currentBaseId;
				}
			}
		}

		// 否则取默认值，再以所有条件中最后一次选中的值覆盖
		String currentBaseId = itemTypeProp.getBaseEntityIds().get(0);
		for (FilterRow filterRow : filterRows) {
			String currentType = getCurrentType(itemTypeProp, filterRow);
			if (StringUtils.isNotBlank(currentType)) {
				currentBaseId = currentType;
			}
		}
		setCurrentType(currentBaseId);
		return currentBaseId;
	}

	/**
	 * Returns the first value only for a row whose source property is an ItemClassTypeProp named
	 * like the linked type property and has values; otherwise null.
	 */
	private static String getCurrentType(ItemClassTypeProp itemTypeProp, FilterRow filterRow) {
		IDataEntityProperty controlProp = filterRow.getFilterField().getSrcFieldProp();
		if (controlProp instanceof ItemClassTypeProp) {
			if (controlProp.getName().equals(itemTypeProp.getName())
					&& !filterRow.getValue().isEmpty()) { // 返回当前动态类型
				return filterRow.getValue().get(0);
			}
		}
		return null;
	}

	protected boolean isMulti() {
		return false;
	}

	protected void loadPkIds(List<Object> itemIds, IDataEntityProperty fieldProp, List<String> values) {
		// Multi mode adds every value and single mode adds only the first. LongProp values are
		// parsed as long and throw on non-numeric text.
		if (this.isMulti()) {
			if (fieldProp instanceof LongProp) {
				for (String value : values) {
					itemIds.add(Long.parseLong(value));
				}
			} else {
				itemIds.addAll(values);
			}
		} else {
			if (fieldProp instanceof LongProp) {
				itemIds.add(Long.parseLong(values.get(0)));
			} else {
				itemIds.add(values.get(0));
			}
		}
	}

	boolean isNameProp(IDataEntityProperty fieldProp) {
		// A case-insensitive "name" field makes buildBaseDataQFilter match on the name property;
		// any other field matches on the number property.
		return StringUtils.equalsIgnoreCase(fieldProp.getName(), "name");
	}

	/**
	 * Operator for the base-data lookup, separate from getQCP(List), which compares the item field
	 * with the found ids.
	 */
	protected String getQCP() {
		return "=";
	}

	protected Object getValue(List<String> valueList) {
		return valueList.get(0);
	}

	public QFilter buildBaseDataQFilter(ConditionVariableContext ctx, BasedataEntityType bdType) {
		IDataEntityProperty fieldProp = ctx.getFilterRow().getFilterField().getFieldProp();

		// Selects base-data records whose name or number compares with the first row value, using
		// the optional hint.
		return new QFilter(this.isNameProp(fieldProp) ? bdType.getNameProperty() : bdType.getNumberProperty(),
				this.getQCP(), this.getValue(ctx.getFilterRow().getValue()), this.getQFilterHint());
	}

	private ItemClassTypeProp getTypeProp(MainEntityType mainType, ItemClassProp itemClassProp) {
		// Null when the main type, the item-class property or its type-prop name is missing, or
		// when the named property is not an ItemClassTypeProp.
		if (mainType == null || itemClassProp == null || StringUtils.isBlank(itemClassProp.getTypePropName())) {
			return null;
		}
		IDataEntityProperty prop = mainType.findProperty(itemClassProp.getTypePropName());
		if (prop instanceof ItemClassTypeProp) {
			return (ItemClassTypeProp) prop;
		} else {
			return null;
		}
	}

	protected String buildFilterDesc(ConditionVariableContext ctx) {
		String fieldCaption = ctx.getFilterRow().getFilterField().getCaption().toString();
		// Produces "<caption> <compare name> '<first value>'" from the row's first value only.
		return String.format("%s %s '%s'", fieldCaption, ctx.getFilterRow().getCompareType().getName().toString(),
				ctx.getFilterRow().getValue().get(0));
	}

}
