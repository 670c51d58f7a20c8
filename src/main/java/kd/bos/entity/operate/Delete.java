/*
 * Runs the delete operation from a bill or list view and, when configured, narrows a list delete
 * to the focused row. For basedata with soft delete switched on and an enable status field, the
 * call goes to SoftDeleteHandler instead of the base delete. Before the call,
 * beforeInvokeOperation loads the rows about to be deleted, collects every attachment-field entry
 * on the header, entries and sub-entries, and stores it as JSON in the operate option. After a
 * successful call, delAttments reads that JSON back and removes the attachments of the rows that
 * actually succeeded. On a bill view, invokeNextOperation then pushes a blank entity into the
 * model and closes the view, creates a new record, or moves to the next or previous one.
 */
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.operate.NavigationCache;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.SoftDeleteHandler;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.MapUtils;

/**
 * 删除操作。
 *
 */
@ScriptDeprecated
@SdkPublic
public class Delete extends DefaultEntityOperate {


    /**
     * Adds the Delete confirmation type after the base setup has read the operation metadata.
     */
    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        setConfirmTypes(ConfirmTypes.Delete);
    }

    /**
     * 获取操作对象对应的id数组
     *
     * @return 数据包 ID
     */
    @Override
    protected Set<Object> getOperateIds() {
        // On a bill view the inherited id set is returned unchanged; only list views can narrow it
        // below.
        Set<Object> ids = super.getOperateIds();
        if (this.getView() instanceof IBillView) { // 单据界面
            return ids;
        }
        // 列表界面
        // 当前焦点行
        if ("focus".equals(this.getParameter().get("listDelScope"))) {
            // When listDelScope is focus, the selection is replaced by the single focused row, so
            // other selected rows are not deleted; a blank key yields an empty set and nothing is
            // deleted.
            ids = new HashSet<>();
            Object pkId = this.getListFocusRow().getPrimaryKeyValue();
            if (StringUtils.isBlank(pkId)) {
                return ids;
            }
            ids.add(pkId);
        }

        return ids;
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // Attachment info is gathered only when the base checks pass and before the delete runs,
        // because the rows must still exist to be loaded for their attachment fields.
        boolean res = super.beforeInvokeOperation(result);
        if (res) {
            OperateOption option = getOption();
            Map<Object, Map<String, List<Long>>> oldMap = new HashMap<>();
            // oldMap is filled as a side effect, keyed by row id and then table name, while the
            // returned map holds the full descriptors per row.
            Map<Object, List<Map<String, Object>>> map = getDeleteAttachmentFieldIds(oldMap);
            if (map.size() > 0) {
                // Stored as JSON in the option so delAttments can read it after the operation; the
                // variable is set only when at least one row was loaded.
                option.setVariableValue("deleteAttFieldIdsMap", JSON.toJSONString(map));
            }
            if (oldMap.size() > 0) {
                // A flatter form (row id to table name to attachment ids) goes under the key
                // delteAttFieldIdsMap; delAttments in this class reads only deleteAttFieldIdsMap.
                option.setVariableValue("delteAttFieldIdsMap", JSON.toJSONString(oldMap));
            }
        }

        // Records the bill form id under trash_formid, taken from the list's show parameter on a
        // list view or from the view's own form id on a bill view. Other views set nothing, and
        // this happens whether or not the base checks passed.
        if (this.getView() != null) {
            // 如果是列表界面
            if (this.getView() instanceof ListView) {
                // 列表
                ListView listView = (ListView) this.getView();
                // 单据标识
                this.getOption().setVariableValue("trash_formid", ((ListShowParameter) listView.getFormShowParameter()).getBillFormId());

            } else if (this.getView() instanceof BillView) {
                this.getOption().setVariableValue("trash_formid", this.getView().getFormShowParameter().getFormId());
            }
        }
        return res;
    }

    /**
     * @param oldMap 按数据包id、附件表名记录的附件id
     * @return 按数据包id分组的附件字段删除信息
     */
    private Map<Object, List<Map<String, Object>>> getDeleteAttachmentFieldIds(Map<Object, Map<String, List<Long>>> oldMap) {
        // Returns descriptors for the attachment fields of every row being deleted, built before
        // the delete while the rows can still be loaded.
        String entityId = this.getEntityId();
        Map<Object, List<Map<String, Object>>> res = new HashMap<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String pkName = mainEntityType.getPrimaryKey().getName();
        // 找出来所有的附件字段
        Map<String, IDataEntityProperty> propCollections = mainEntityType.getAllFields();
        // Keys are load field paths: a header field uses its own name, and an entry or sub-entry
        // field uses parentName.fieldName, e.g. field att1 on entry entryentity becomes
        // entryentity.att1.
        Map<String, IDataEntityProperty> attachmentProps = new HashMap<>();
        for (Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
            IDataEntityProperty property = propMap.getValue();
            if (!(property instanceof IAttachmentProp)) {
                continue;
            }
            IDataEntityType parent = property.getParent();
            if (parent instanceof MainEntityType) {
                // 是单据头上的附件字段
                attachmentProps.put(property.getName(), property);
                continue;
            }
            attachmentProps.put(parent.getName() + "." + property.getName(), property);
        }

        // An entity without attachment fields needs no load and returns an empty map, which
        // beforeInvokeOperation then does not store.
        if (MapUtils.isEmpty(attachmentProps)) {
            return new HashMap<>();
        }
        // 获取单据上删除的数据包id
        List<Object> delPkIds = getDelPKIds();
        // 查询出来删除的数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityId,
                StringUtils.join(attachmentProps.keySet().toArray(), ","),
                new QFilter(pkName, "in", delPkIds).toArray());
        // Only the attachment fields of the rows whose keys are in delPkIds were loaded. Each
        // loaded row gets a descriptor list and an oldMap entry even when it ends up with no
        // attachments.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object delPkId = dynamicObject.getPkValue();
            List<Map<String, Object>> list = res.computeIfAbsent(delPkId, k -> new ArrayList<>());
            Map<String, List<Long>> oldInfo = oldMap.computeIfAbsent(delPkId, key -> new HashMap<>());
            for (Map.Entry<String, IDataEntityProperty> entry : attachmentProps.entrySet()) {
                IDataEntityProperty property = entry.getValue();
                String attachmentKey = property.getName();
                // The property alias serves as the table name, both in the descriptors and as the
                // oldMap key.
                String tableName = property.getAlias();
                IDataEntityType parent = property.getParent();
                if (parent instanceof MainEntityType) {
                    // A header field yields one descriptor with isHead true, fid set to the row id
                    // and the ids read from each item's fbasedataid_id; an empty collection adds
                    // nothing.
                    DynamicObjectCollection attCollection = dynamicObject.getDynamicObjectCollection(attachmentKey);
                    if (CollectionUtils.isEmpty(attCollection)) {
                        continue;
                    }
                    Map<String, Object> delMap = new HashMap<>();
                    delMap.put("isHead", true);
                    delMap.put("isSubEntry", false);
                    delMap.put("tableName", tableName);
                    delMap.put("fid", delPkId);
                    List<Long> pIds = attCollection.stream().map(att -> att.getLong("fbasedataid_id")).collect(Collectors.toList());
                    delMap.put("attPkIds", pIds);
                    // oldMap holds one id list per table name, so a later field with the same
                    // alias replaces this list.
                    oldInfo.put(tableName, pIds);
                    list.add(delMap);
                    continue;
                }
                if (parent instanceof EntryType) {
                    if (parent instanceof SubEntryType) {
                        // A sub-entry is reached through its parent entry: each entry row is
                        // passed to setDeleteMap, which walks that row's sub-entry collection.
                        IDataEntityType entity = parent.getParent();
                        DynamicObjectCollection entityParent = dynamicObject.getDynamicObjectCollection(entity.getName());
                        if (entityParent.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject object : entityParent) {
                            List<Long> pkIds = setDeleteMap(tableName, attachmentKey, list, parent, object, true);
                            // This put runs once per entry row, so oldMap keeps only the ids from
                            // the last entry row for this table, while list gets a descriptor for
                            // every sub-entry row.
                            oldInfo.put(tableName, pkIds);
                        }
                    } else {
                        // An ordinary entry collection is read straight from the loaded row.
                        List<Long> pkIds = setDeleteMap(tableName, attachmentKey, list, parent, dynamicObject, false);
                        oldInfo.put(tableName, pkIds);
                    }
                }
            }
        }
        return res;
    }

    /**
     * @param tableName 附件表名
     * @param   attachmentKey 附件key
     * @param list,需要填充的数据
     * @param parent，父类型
     * @param preParentDynamicObject 父类型的上级数据包
     * @param isSubEntry 是否是子分录
     * @return 附件id
     */
    private List<Long> setDeleteMap(String tableName, String attachmentKey, List<Map<String, Object>> list, IDataEntityType parent, DynamicObject preParentDynamicObject, boolean isSubEntry) {
        // Builds one descriptor for each entry or sub-entry row that holds attachments, identified
        // by fentryid for entries or fdetailid for sub-entries. Each descriptor is appended to the
        // caller's list, and the attachment ids of all those rows are returned together.
        List<Long> pkIds = new ArrayList<>();
        DynamicObjectCollection entryEntity = preParentDynamicObject.getDynamicObjectCollection(parent.getName());
        for (DynamicObject entry : entryEntity) {
            DynamicObjectCollection attCollection = entry.getDynamicObjectCollection(attachmentKey);
            if (CollectionUtils.isEmpty(attCollection)) {
                continue;
            }
            Map<String, Object> delMap = new HashMap<>();
            delMap.put("isHead", false);
            delMap.put("tableName", tableName);
            delMap.put("isSubEntry", isSubEntry);
            if (isSubEntry) {
                delMap.put("fdetailid", entry.getPkValue());
            } else {
                delMap.put("fentryid", entry.getPkValue());
            }
            List<Long> pIds = attCollection.stream().map(att -> att.getLong("fbasedataid_id")).collect(Collectors.toList());
            delMap.put("attPkIds", pIds);
            pkIds.addAll(pIds);
            list.add(delMap);
        }
        return pkIds;
    }

    /**
     * Returns the bill's own key on a bill view, every selected row key on a list view, and an
     * empty list for any other view; the focus-row narrowing of getOperateIds is not applied here.
     */
    private List<Object> getDelPKIds() {
        List<Object> res = new ArrayList<>();
        if (this.getView() instanceof IBillView) {
            res.add(this.getView().getModel().getDataEntity().getPkValue());
            return res;
        }
        if (this.getView() instanceof IListView) {
            for (ListSelectedRow selectedRow : getListSelectedData()) {
                res.add(selectedRow.getPrimaryKeyValue());
            }
            return res;
        }
        return res;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // Attachments are removed when the result lists at least one deleted row id; delAttments
        // handles those rows only.
        if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
            delAttments(opResult);
        }
        // The list selection is cleared whenever any row succeeded, even if the result as a whole
        // is not marked successful.
        if ((this.getView() instanceof IListView) && (opResult != null && !opResult.getSuccessPkIds().isEmpty())) {
            ((IListView) getView()).clearSelection();
        }

    }

    /**
     * 根据opResult删除附件
     *
     * @param opResult 操作结果
     */
    private void delAttments(OperationResult opResult) {
        // Only rows reported as successful are handled, so attachments of rows that failed to
        // delete stay in place.
        List<Object> successPkIds = opResult.getSuccessPkIds();
        String entityId = this.getEntityId();
        IAttachmentModelProxy attachmentModel = ServiceFactory.getService(IAttachmentModelProxy.class);
        IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        // Removes the attachments the attachment model tracks for all successful rows in one call,
        // separately from the attachment fields handled below.
        attachmentModel.batchRemove(entityId, successPkIds);
        String deleteAttFieldIdsMap = "";
        // Everything below is grouped by table name: attIdDelMap collects attachment ids, and the
        // other three collect owner ids for header (fid), entry (fentryid) and sub-entry
        // (fdetailid) descriptors.
        Map<String, Set<Object>> attIdDelMap = new HashMap<>();
        Map<String, Set<Object>> fIdDelMap = new HashMap<>();
        Map<String, Set<Object>> entryIdDelMap = new HashMap<>();
        Map<String, Set<Object>> detailIdDelMap = new HashMap<>();
        OperateOption option = this.getOption();
        if (option.containsVariable("deleteAttFieldIdsMap")) {
            deleteAttFieldIdsMap = option.getVariableValue("deleteAttFieldIdsMap");
        }
        if (StringUtils.isNotBlank(deleteAttFieldIdsMap)) {
            // Descriptors written in beforeInvokeOperation are parsed back and merged across all
            // successful rows, so each table gets one batch call per owner kind.
            Map<Object, List<Map<String, Object>>> map = (Map<Object, List<Map<String, Object>>>) JSON.parseObject(deleteAttFieldIdsMap, Map.class);
            for (Object successPkId : successPkIds) {
                List<Map<String, Object>> delList = map.get(successPkId);
                if (CollectionUtils.isEmpty(delList)) {
                    continue;
                }
                for (Map<String, Object> delMap : delList) {
                    boolean isHead = (boolean) delMap.get("isHead");
                    boolean isSubEntry = (boolean) delMap.get("isSubEntry");
                    String tableName = String.valueOf(delMap.get("tableName"));
                    List<Long> attPkIds = (List<Long>) delMap.get("attPkIds");
                    // All attachment ids for a table go into one shared set, whatever the owner
                    // kind, and each owner loop below passes that whole set.
                    genDelIdMap(tableName, attPkIds, attIdDelMap);
                    if (isHead) {
                        Object fid = delMap.get("fid");
                        genDelIdMap(tableName, fid, fIdDelMap);
                    } else {
                        if (!isSubEntry) {
                            Object fentryid = delMap.get("fentryid");
                            genDelIdMap(tableName, fentryid, entryIdDelMap);
                        } else {
                            Object fdetailid = delMap.get("fdetailid");
                            genDelIdMap(tableName, fdetailid, detailIdDelMap);
                        }
                    }
                }
            }
            // One call per table for header owners, with the table's attachment ids and the owning
            // bill ids; the last argument is always true.
            for (Map.Entry<String, Set<Object>> fIdDelMapEntry : fIdDelMap.entrySet()) {
                String tableName = fIdDelMapEntry.getKey();
                Set<Object> billPkIds = fIdDelMapEntry.getValue();
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityId, tableName, attPkIdsDel.toArray(), billPkIds.toArray(),
                        AttachmentRemoveSource.HEAD, true);
            }
            // Same per-table call for entry rows, tagged ENTRY.
            for (Map.Entry<String, Set<Object>> entryIdDelMapEntry : entryIdDelMap.entrySet()) {
                String tableName = entryIdDelMapEntry.getKey();
                Set<Object> entryIds = entryIdDelMapEntry.getValue();
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityId, tableName, attPkIdsDel.toArray(), entryIds.toArray(),
                        AttachmentRemoveSource.ENTRY, true);
            }
            // Same per-table call for sub-entry rows, tagged SUB_ENTRY.
            for (Map.Entry<String, Set<Object>> detailIdDelMapEntry : detailIdDelMap.entrySet()) {
                String tableName = detailIdDelMapEntry.getKey();
                Set<Object> detailIds = detailIdDelMapEntry.getValue();
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityId, tableName, attPkIdsDel.toArray(), detailIds.toArray(),
                        AttachmentRemoveSource.SUB_ENTRY, true);
            }
        }
    }

    /**
     * Adds one id, or every element when ids is a List, to the set for tableName, creating the set
     * on first use. The set drops repeats, e.g. [5, 6] followed by [6] leaves {5, 6}.
     */
    private void genDelIdMap(String tableName, Object ids, Map<String, Set<Object>> delMap) {
        List<Object> idList = new ArrayList<>();
        if (ids instanceof List) {
            idList.addAll((List<Object>) ids);
        } else {
            idList.add(ids);
        }
        Set<Object> pkIds = delMap.computeIfAbsent(tableName, key -> new HashSet<>());
        pkIds.addAll(idList);
    }

    @Override
    protected void invokeNextOperation(OperationResult opResult) {
        // Acts only on a bill view; on a list view nothing follows the delete.
        if (this.getView() instanceof IBillView) {
            // 删除成功后把null数据推进BillModel，这样View里面View.getDataEntity()才能获取到空数据
            // 在模板中获取页面字段值的时候不然就获取到被删除的数据了
            Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
            // Only the id is copied, and only when the type has an id property, so the blank
            // entity still carries the deleted key.
            DynamicObject blankObj = new DynamicObject(this.getView().getModel().getDataEntityType());
            if (blankObj.containsProperty("id")) {
                blankObj.set("id", pkValue);
            }
            ((IBillModel) this.getView().getModel()).push(blankObj);
            // 获取删除成功之后参数afterOperation的规则
            String nextOperationKey = (String) this.getParameter().get("afterOperation");
            if (StringUtils.equalsIgnoreCase("close", nextOperationKey)) { // after为close调用view的close关闭单据。
                this.getView().close();
            } else if (StringUtils.equalsIgnoreCase("new", nextOperationKey)) { // after为new，调用new操作新增界面。
                this.getView().invokeOperation("new");
            } else {
                // Any other afterOperation value, including none, falls through to doNext.
                this.doNext();
            }
            // The key, captured before the blank push, is dropped from navigation after close, new
            // or next has run.
            NavigationCache.delPKValue(this.getView(), pkValue); // 删除上一次浏览的PK
        }
    }

    /**
     * Tries next, then previous, each with invokeAfterDelete set to true, and closes the view when
     * neither succeeds, e.g. after deleting the only record there is nothing to move to and the
     * bill closes.
     */
    private void doNext() {

        OperateOption nextOption = OperateOption.create();
        //下一条新增附加选项配置
        nextOption.setVariableValue("invokeAfterDelete", String.valueOf(true));
        OperationResult toNextResult = this.getView().invokeOperation("next", nextOption);
        if (toNextResult.isSuccess()) {
            return;
        }
        OperateOption previousOption = OperateOption.create();
        //上一条附加选项配置
        previousOption.setVariableValue("invokeAfterDelete", String.valueOf(true));
        OperationResult toPreviousResult = this.getView().invokeOperation("previous", nextOption);
        if (toPreviousResult.isSuccess()) {
            return;
        }
        this.getView().close();
    }

    @Override
    protected OperationResult remoteInvokeOperation(Object[] ids) {
        // Both the remote and the local path use SoftDeleteHandler when soft delete applies, so
        // those rows skip the base delete.
        if (hasOpenSoftDelete()) {
            SoftDeleteHandler handler = new SoftDeleteHandler(this.getEntityId(), this.getOperateKey());
            return handler.process(this.getEntityId(), ids);
        }
        return super.remoteInvokeOperation(ids);
    }

    @Override
    protected OperationResult localInvokeOperation(Set<Object> ids) {
        if (hasOpenSoftDelete()) {
            SoftDeleteHandler handler = new SoftDeleteHandler(this.getEntityId(), this.getOperateKey());
            return handler.process(this.getEntityId(), ids.toArray());
        }
        return super.localInvokeOperation(ids);
    }

    /**
     * 单据参数打开了假删参数，且为带enable字段(BillStatusProp)的基础资料时，删除做假删
     *
     * @return 是否有假删
     */
    private boolean hasOpenSoftDelete() {
        // softdelete is read only when the bill parameter's type defines it; a missing parameter,
        // type or property means no soft delete.
        Optional<Object> softDelete = Optional.empty();
        DynamicObject obj = ParameterReader.getBillParameter(this.getEntityId());
        if (obj != null && obj.getDataEntityType() != null) {
            boolean hasSoftDeleteProp = obj.getDataEntityType().getProperties().containsKey("softdelete");
            softDelete = hasSoftDeleteProp ? Optional.of(obj.get("softdelete")) : Optional.empty();
        }
        // The cast expects a Boolean under softdelete. Even when it is true, soft delete applies
        // only to basedata whose enable field is a BillStatusProp, so a bill entity with
        // softdelete on is still deleted normally.
        if (softDelete.isPresent() && (Boolean) softDelete.get()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
            return entityType instanceof BasedataEntityType && entityType.findProperty("enable") instanceof BillStatusProp;
        }
        return false;
    }

    /**
     * 获取操作成功提示信息。
     *
     * @return 提示信息
     */
    @Override
    protected String getShowSuccessMsg() {
        // A configured success message wins. Otherwise soft delete shows a fixed success text, and
        // a normal delete formats the operation name into a success text.
        if (getSuccessMsg() != null && !StringUtils.isBlank(getSuccessMsg().toString())) {
            return getSuccessMsg().toString();
        }
        if (hasOpenSoftDelete()) {
            return ResManager.loadKDString("操作成功。", "Delete_0", "bos-entity-business", new Object[0]);
        }
        return String.format(ResManager.loadKDString("%s成功。", "Delete_1", "bos-entity-business", new Object[0]), getOperateName().toString());
    }

}
