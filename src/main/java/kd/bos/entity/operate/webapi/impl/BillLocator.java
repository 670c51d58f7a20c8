/*
 * Finds the stored record id for each incoming source row by matching its key field values.
 * fillPkIds gathers each row's key values, queries candidate records with an AND of IN filters,
 * and groups the results by a JSON string of their key values. It then looks up each row's own key
 * string in those groups. A unique match writes the record id into the row's map. Several matches
 * set "id" to null and write an "_errMsg_" message. Source maps are changed in place ("_dindex_",
 * "_source_id_", "id", "_errMsg_"). getFilterDesc renders the same key fields as a readable
 * condition.
 */
package kd.bos.entity.operate.webapi.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;

final class BillLocator {
    private static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
    private static final String IMPORT_PROP = "importprop";
    private static final String NUMBER = "number";
    private static final String CREATEORGKEY = "createorg";

    private IFormView view;
    private String entityNumber;
    private BillEntityType mainType;
    /**
     * When null, fillPkIds does nothing. When empty, getSelectField falls back to the entity's
     * main org, bill number and bill status fields.
     */
    private Set<String> keyFields;
    /**
     * Each map is one incoming row and is written to directly; its list index is the row number
     * used in rowMappings.
     */
    private List<Map<String, Object>> sourceDatas;

    public BillLocator(IFormView view, BillEntityType mainType, Set<String> keyFields, List<Map<String, Object>> sourceDatas){
        this.view = view;
        this.entityNumber = mainType.getName();
        this.mainType = mainType;
        this.keyFields = keyFields;
        this.sourceDatas = sourceDatas;
    }

    public BillEntityType getMainType() {
        return this.mainType;
    }

    public Set<String> getKeyFields() {
        return keyFields;
    }

    public List<Map<String, Object>> getSourceDatas() {
        return sourceDatas;
    }

    /**
     * rowMappings is keyed by source row index and holds that row's resolved key values. params
     * holds, per key, every distinct value across rows. ParseException comes from parsing date key
     * values and aborts the whole lookup.
     */
    public void fillPkIds() throws ParseException {
        if(this.getKeyFields() == null){
            return;
        }
        Map<Integer, Map<String, Object>> rowMappings = new HashMap<>();
        Map<String, Set<Object>> params = prepareKeyFields(rowMappings);
        // params is empty when there are no source rows or no key field exists in the metadata;
        // then no query runs and no id is touched.
        if (!params.isEmpty()) {
            QFilter filters = buildKeyFilters(params);
            Set<String> selectFields = new HashSet<>(params.keySet());

            String masterIdKey = null;
            OrgProp createOrgProp = null;
            boolean isBasedata = getMainType() instanceof BasedataEntityType;
            if(isBasedata){
                BasedataEntityType bdt = (BasedataEntityType) getMainType();
                DynamicProperty orgProp = bdt.getProperty(CREATEORGKEY);
                // The create org is selected only when it is an OrgProp with a non-blank alias.
                // That lets basedata matches be narrowed by the create org the import supplies.
                if(orgProp instanceof OrgProp && StringUtils.isNotBlank(orgProp.getAlias())){
                    selectFields.add(CREATEORGKEY);
                    createOrgProp = (OrgProp) orgProp;
                }
                // The master id column is selected only when the entity names one and its master
                // id type is non-zero; basedataFillPkIdsByDataSet uses it to prefer master
                // records.
                if(StringUtils.isNotBlank(bdt.getMasteridPropName()) && bdt.getMasteridType() != 0){
                    selectFields.add(masterIdKey = bdt.getMasteridPropName());
                }
            }
            // "id" is always selected because it is the value being resolved; it is prefixed only
            // when no key field already names it, to avoid selecting it twice.
            String selectkey = selectFields.contains("id") ? String.join(",", selectFields) : "id," + String.join(",", selectFields);
            // try-with-resources closes the DataSet even if matching throws.
            try (DataSet dataset = QueryServiceHelper.queryDataSet(BillLocator.class.getSimpleName() + "." + entityNumber, entityNumber, selectkey,
                    new QFilter[]{filters}, "")) {
                fillPkIdsByDataSet(dataset, params, rowMappings, createOrgProp, masterIdKey, getSourceDatas(), isBasedata);
            }
        }
    }

    /**
     * 获取描述字符串
     *
     * @param dataObject 条件
     * @return 描述
     */
    public String getFilterDesc(Map<String, Object> dataObject) {
        // Labels come from getSelectField, so the description lists the same fields used for
        // matching. Parts are joined with the localized "and" word. HashMap iteration decides
        // their order.
        Map<String, String> fieldLabels = getSelectField();
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> entry : fieldLabels.entrySet()) {
            if (sb.length() != 0) {
                sb.append(ResManager.loadKDString("且", "Save_0", "bos-open-service"));
            }
            sb.append(entry.getValue());
            Object sourceValue = dataObject.get(entry.getKey());
            // 增加id原值显示
            if ("id".equals(entry.getKey()) && StringUtils.isNotBlank(dataObject.get("_source_id_"))) {
                sb.append("=").append(dataObject.get("_source_id_"));
            } else if (StringUtils.isNotBlank(sourceValue)) {
                // 增加BD数据作为查询条件时，值为Map的情况
                if (sourceValue instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> sourceValueMap = (Map<Object, Object>) sourceValue;
                    if (CollectionUtils.isEmpty(sourceValueMap)) {
                        continue;
                    }

                    // A basedata value map is shown as {field.key=value,...}. For example, org
                    // with {number=100} gives "=&#123;org.number=100&#125;". The map is non-empty
                    // here, so the trailing comma always exists for deleteCharAt to remove.
                    sb.append("=").append('{');
                    for (Entry<Object, Object> entryTmp : sourceValueMap.entrySet()) {
                        sb.append(entry.getKey()).append('.').append(entryTmp.getKey()).append('=').append(entryTmp.getValue())
                                .append(',');
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append('}');

                } else {
                    sb.append("=").append(sourceValue);
                }

            } else {
                sb.append(ResManager.loadKDString("为空", "Save_1", "bos-open-service"));
            }
        }
        return sb.toString();
    }

    /**
     * 获取各关键字段的查询条件值，并按行记录每行的取值，基础资料按导入的属性取值
     */
    private Map<String, Set<Object>> prepareKeyFields(Map<Integer, Map<String, Object>> rowMappings) throws ParseException {
        // Runs in two directions per row: values are added to params for the IN filter and to
        // rowMapping for exact per-row matching. A basedata field is stored under a dotted key
        // such as "org.number", so both the query and the later row lookup use that path.
        Map<String, String> fields = getSelectField();

        Map<String, Set<Object>> params = new HashMap<>(fields.size());

        for (int i = 0; i < sourceDatas.size(); i++) {
            Map<String, Object> dataObject = sourceDatas.get(i);
            // Records the row's original index in the row itself.
            dataObject.put("_dindex_", i);
            Object pkId = dataObject.get("id");
            // Example: the PK type is Long and the caller sent "123". The row keeps "123" under
            // "_source_id_" for messages, and "id" becomes 123L. That lets it match the queried id
            // when both are serialized into key strings.
            if (StringUtils.isNotBlank(pkId) && pkId.getClass() != mainType.getPrimaryKey().getPropertyType()) {
                // 当主键类型与传入值类型不相符时，保留原值并转换为主键类型
                dataObject.put("_source_id_", pkId);
                pkId = ConvertUtils.convert(pkId, mainType.getPrimaryKey().getPropertyType());
                dataObject.put("id", pkId);
            }
            Map<String, Object> rowMapping = new HashMap<>(fields.size());
            rowMappings.put(i, rowMapping);
            for (String field : fields.keySet()) {

                if (StringUtils.isBlank(field)) {
                    //如果选择为空，跳过本次循环
                    continue;
                }
                // getSelectField keeps only fields present in the metadata, so the property is
                // non-null here.
                DynamicProperty fieldProperty = mainType.getProperty(field);
                boolean isBaseData = fieldProperty instanceof BasedataProp;

                Object tempVal = dataObject.get(field);
                if (isBaseData) {
                    // A basedata value must be a Map. The sub-key is "id" if present, else the
                    // "importprop" value, else "number" if present, else "name". Example:
                    // org={number:"100"} gives key "org.number" and value "100".
                    if (tempVal != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> tempMap = (Map<String,Object>)tempVal;
                        Object importProp = tempMap.get(IMPORT_PROP);
                        String name = tempMap.containsKey(NUMBER) ? NUMBER : "name";
                        String fieldName = importProp != null ? (String) importProp : name;
                        String subKey = tempMap.containsKey("id") ? "id" : fieldName;
                        tempVal = tempMap.get(subKey);
                        field += '.' + subKey;
                    } else {
                        // With no value, the referenced type's primary key default is used and the
                        // key stays the bare field name, so the row still takes part in the
                        // filter.
                        BasedataProp basedataProp = (BasedataProp) fieldProperty;
                        PKFieldProp basedataPK = (PKFieldProp) basedataProp.getDynamicComplexPropertyType().getPrimaryKey();
                        tempVal = basedataPK.getDefValue();
                    }
                } else if (tempVal == null) {
                    // A null plain field falls back to the property default, so such rows can
                    // match records holding that default.
                    tempVal = fieldProperty.getDefaultValue();

                } else if (fieldProperty instanceof MuliLangTextProp) {
                    // Multilingual text arrives as a locale-to-text map and is reduced to
                    // LocaleString's string form before comparison.
                    tempVal = LocaleString.fromMap((Map<String, String>) tempVal).toString();

                } else if (fieldProperty instanceof DateTimeProp && !(tempVal instanceof Date)) {
                    // Non-Date values are parsed with the field's own date format so they compare
                    // equal to queried Date values.
                    tempVal = ((DateTimeProp) fieldProperty).getDateFormat().parse(tempVal.toString());
                }
                // Set semantics drop duplicates, so many rows sharing a value add it to the IN
                // list once.
                Set<Object> values = params.get(field);
                if (values == null) {
                    params.put(field, values = new HashSet<>());
                }
                values.add(tempVal);
                rowMapping.put(field, tempVal);
            }
        }
        return params;
    }

    /**
     * 获取查询字段名称
     */
    private Map<String, String> getSelectField() {
        // Returns each key field mapped to its display label. Fields that are blank or missing
        // from the metadata are silently dropped, so the result may be empty.
        Map<String, String> fields = new HashMap<>();
        List<String> fieldkeys = new ArrayList<>();
        Set<String> queryFields = this.getKeyFields();
        if (queryFields != null && !queryFields.isEmpty()) {
            fieldkeys = new ArrayList<>(queryFields);
        } else {
            if (StringUtils.isNotBlank(mainType.getMainOrg())) {
                fieldkeys.add(mainType.getMainOrg());
            }
            if (StringUtils.isNotBlank(mainType.getBillNo())) {
                fieldkeys.add(mainType.getBillNo());
            }
            if (StringUtils.isNotBlank(mainType.getBillStatus())) {
                fieldkeys.add(mainType.getBillStatus());
            }
        }

        if (!fieldkeys.isEmpty()) {
            DynamicProperty property;
            Iterator<String> iterator = fieldkeys.iterator();
            while (iterator.hasNext()) {
                String field = iterator.next();
                if (StringUtils.isNotBlank(field)) {
                    property = mainType.getProperty(field);
                    if (property == null) {
                        //元数据中不存在该字段
                        continue;
                    } else {
                        String fieldName = null;
                        // "id" and "pid" get fixed localized labels; other fields use their
                        // display name, falling back to the field key when that is blank.
                        if ("id".equals(field)) {
                            fieldName = ResManager.loadKDString("内码", "BillLocator_01", BOS_ENTITY_BUSINESS, new Object[0]);
                        } else if ("pid".equals(field)) {
                            fieldName = ResManager.loadKDString("上级内码", "BillLocator_02", BOS_ENTITY_BUSINESS, new Object[0]);
                        } else {
                            LocaleString displayName = property.getDisplayName();
                            fieldName = (displayName != null && StringUtils.isNotBlank(displayName.toString())) ? displayName.toString() : field;
                        }
                        fields.put(field, fieldName);
                    }
                }
            }
        }
        return fields;
    }


    /**
     * 获取查询结果的主键ID
     *
     * @param params           查询条件及可能的所有值
     * @param sourceDatas      要做匹配的数据
     */
    private void fillPkIdsByDataSet(DataSet dataset, Map<String, Set<Object>> params, Map<Integer, Map<String, Object>> rowMappings,
                               OrgProp createOrgProp, String masterIdKey, List<Map<String, Object>> sourceDatas, boolean isBasedata) {
        // Each group's entries are [id, masterId, createOrgNumber, createOrgName];
        // basedataFillPkIdsByDataSet reads them by these positions.
        Map<String, List<Object[]>> pkIdMapping = new HashMap<>();
        // One ordered key list is used both for query rows and for source rows. The JSON key
        // strings are positional, so the same order is what makes them comparable.
        List<String> keyFields = new ArrayList<>(params.keySet());
        // Rows may give a basedata key by different paths, such as org.number and org.id, so each
        // query row is grouped once for every set of paths that the source rows use.
        Set<Set<String>> rowKeySets = new HashSet<>();
        rowMappings.values().forEach(rowMapping -> rowKeySets.add(rowMapping.keySet()));
        for (Row data : dataset) {
            Set<String> dataKeys = new HashSet<>();
            for (Set<String> rowKeys : rowKeySets) {
                KeyParams kp = buildQueryKey(keyFields, rowKeys, createOrgProp, masterIdKey, data);
                if (!dataKeys.add(kp.key)) {
                    continue;
                }
                // 按关键字段值分组记录查询结果
                List<Object[]> rows = pkIdMapping.get(kp.key);
                if (rows == null) {
                    pkIdMapping.put(kp.key, rows = new ArrayList<>());
                }
                rows.add(new Object[] { kp.id, kp.masterId, kp.createOrgNumber, kp.createOrgName });
            }
        }
        for (Entry<Integer, Map<String, Object>> entry : rowMappings.entrySet()) {
            // A key missing from a row's mapping serializes as null in that position, as it does
            // in the query rows grouped for that row's set of paths.
            String queryKey = buildFieldValueStr(keyFields, entry.getValue());
            List<Object[]> rows = pkIdMapping.get(queryKey);
            // With no group for the key, the row is left untouched and keeps whatever "id" it
            // already had.
            if(rows != null) {
                // 存在对应的记录
                Map<String, Object> dataObject = sourceDatas.get(entry.getKey());
                if (isBasedata) {
                    if (!basedataFillPkIdsByDataSet(rows, createOrgProp, masterIdKey, dataObject)) {
                        continue;
                    }
                } else if (rows.size() == 1) {
                    dataObject.put("id", rows.get(0)[0]);
                } else if (rows.size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    for(Object[] obj : rows) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        if(obj.length > 0) {
                            sb.append(obj[0]);
                        }
                    }
                    dataObject.put("id", null);
                    dataObject.put("_errMsg_",
                            String.format(ResManager.loadKDString("存在多条满足覆盖条件的数据:%s", "BillLocator_03", BOS_ENTITY_BUSINESS), sb.toString()));
                }
            }
        }
    }

    /**
     * The source row's create org value is picked by the same rule as basedata keys. A "number"
     * choice is compared with position 2; anything else is compared with position 3, the name. The
     * return value is false only when no candidate rows were given.
     */
    private boolean basedataFillPkIdsByDataSet(List<Object[]> rows, OrgProp createOrgProp, String masterIdKey, Map<String, Object> dataObject) {
        /*
         * 基础资料处理逻辑：
         * 先按导入提供的创建组织过滤查询结果；
         * 未过滤出数据时，有主数据id字段则只取主数据（id与主数据id相同或主数据id为空）
         */
        boolean idFound = Boolean.TRUE;
        String name;
        Set<Object> tempPks = new HashSet<>();
        if(createOrgProp != null){
            Map<String, Object> createOrgMap = (Map<String, Object>) dataObject.get(createOrgProp.getName());
            if (createOrgMap != null) {
                Object importProp = createOrgMap.get(IMPORT_PROP);
                name = createOrgMap.containsKey(NUMBER) ? NUMBER : "name";
                String subKey = importProp != null ? (String) importProp : name;
                Object val = createOrgMap.get(subKey);
                if(StringUtils.isNotBlank(val)) {
                    tempPks.clear();
                    for (Object[] row : rows) {
                        if (val.equals(row[NUMBER.equals(subKey) ? 2 : 3])){
                            tempPks.add(row[0]);
                        }
                    }
                }
            }
        }
        // With no create-org match, the fallback keeps master records when a master id column
        // exists: those whose id equals their masterId, or whose masterId is blank. Example: rows
        // (5,5) and (6,5) keep only 5, so "id" becomes 5.
        if(tempPks.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object[] row : rows) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(row[0]);
                if (StringUtils.isNotBlank(masterIdKey)) {
                    if (row[0].equals(row[1]) || StringUtils.isBlank(row[1])) {
                        tempPks.add(row[0]);
                    }
                } else {
                    tempPks.add(row[0]);
                }
            }
            if (tempPks.size() == 1) {
                dataObject.put("id", tempPks.iterator().next());
            } else if (tempPks.size() > 1) {
                sb.insert(0, ResManager.loadKDString("存在多条满足覆盖条件的数据:", "BillLocator_04", BOS_ENTITY_BUSINESS));
                // 存在多条符合条件的数据
                dataObject.put("id", null);
                dataObject.put("_errMsg_", sb.toString());
            } else if (rows != null && !rows.isEmpty()){
                dataObject.put("id", null);
                dataObject.put("_errMsg_", String.format(ResManager.loadKDString("查询到的数据不合法：%s", "BillLocator_05", BOS_ENTITY_BUSINESS), sb.toString()));
            } else {
                idFound = false;
            }
        }else if (tempPks.size() == 1) {
            dataObject.put("id", tempPks.iterator().next());
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object obj : tempPks) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(obj);
            }
            sb.insert(0, ResManager.loadKDString("存在多条满足覆盖条件的数据:", "BillLocator_06", BOS_ENTITY_BUSINESS));
            dataObject.put("id", null);
            dataObject.put("_errMsg_", sb.toString());
        }
        return idFound;
    }
    /**
     * 获取查询关键信息
     *
     * @param row           查询结果行
     * @return 查询关键信息
     */
    private KeyParams buildQueryKey(List<String> keys, Set<String> rowKeys, OrgProp createOrgProp, String masterIdKey, Row row) {
        // Builds one query row's grouping key with buildFieldValueStr, so it can equal the key
        // string of a source row using the paths in rowKeys. The create org is loaded from cache
        // by the queried org id to get its number and name for the create-org comparison.
        KeyParams qk = new KeyParams();
        Map<String, Object> fieldValues = new HashMap<>(keys.size());
        for (String key : rowKeys) {
            fieldValues.put(key, row.get(key));
        }
        qk.key = buildFieldValueStr(keys, fieldValues);
        if (createOrgProp != null) {
            Object pk = row.get(createOrgProp.getName());
            DynamicObject createOrg = BusinessDataServiceHelper.loadSingleFromCache(pk, createOrgProp.getDynamicComplexPropertyType());
            if (createOrg != null) {
                qk.createOrgNumber = createOrg.getString(createOrgProp.getNumberProp());
                qk.createOrgName = createOrg.getString(createOrgProp.getDisplayProp());
            }
        }
        if (StringUtils.isNotBlank(masterIdKey)) {
            qk.masterId = row.get(masterIdKey);
        }
        qk.id = row.get("id");
        return qk;
    }

    /**
     * 通过关键业务字段，获取其对应的值，拼成JSON数组字符串
     */
    private String buildFieldValueStr(List<String> keyFields, Map<String, Object> fieldValues) {
        // Example: keys [billno, org.number] and values {billno:"A1", org.number:"100"} give
        // ["A1","100"]. Values of different types, such as "100" and 100, serialize differently
        // and do not match.
        List<Object> list = new ArrayList<>(keyFields.size());
        for (String key : keyFields) {
            list.add(fieldValues.get(key));
        }
        return SerializationUtils.toJsonString(list);
    }

    /**
     * 创建查询条件
     */
    private QFilter buildKeyFilters(Map<String, Set<Object>> params) {
        // Every key becomes an IN clause. The paths of one field, such as org.number and org.id,
        // are joined by OR, and the fields by AND. The query can return cross combinations no
        // single row asked for, such as billno A2 with org 100; the exact per-row key comparison
        // discards them. Returns null for empty params, which fillPkIds never passes.
        Map<String, QFilter> fieldFilters = new HashMap<>();
        for (Entry<String, Set<Object>> entry : params.entrySet()) {
            String fieldKey = entry.getKey();
            Set<Object> value = entry.getValue();

            QFilter pathFilter = new QFilter(fieldKey, "in", value);
            fieldFilters.merge(fieldKey.split("\\.")[0], pathFilter, QFilter::or);
        }
        QFilter filter = null;
        for (QFilter fieldFilter : fieldFilters.values()) {
            if (filter == null) {
                filter = fieldFilter;
            } else {
                filter.and(fieldFilter);
            }
        }
        return filter;
    }

    /**
     * Holds what one query row contributes: its grouping key, id, masterId, and create org number
     * and name.
     */
    private static class KeyParams {
        private String key;
        private Object id;
        private Object masterId;
        private String createOrgNumber;
        private String createOrgName;
    }

}
