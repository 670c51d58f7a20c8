/*
 * When an organization field changes, finds every org field whose first organization-relation item
 * names that field and fills those fields with default values from the model's IDefValueProvider.
 * execute checks the configured field and the rows, getDelegateOrgs collects the target fields,
 * and updateDelegate builds one ChangeData per row. setDelegateOrgValue then turns each ChangeData
 * into (field, value, row, parent row) tuples according to where the source and target sit:
 * header, entry or sub-entry. All tuples are written with model.setValue only at the end, and
 * existing values are kept unless the run was triggered by a field change.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EmbedSubEntryType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class UpdateOrgDelegateAction extends BRAction {
    private static final Log log = LogFactory.getLog(UpdateOrgDelegateAction.class);
    private static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
    /**
     * Key of the source org field; it is looked up in getAllFields and compared with relation org
     * numbers.
     */
    private String orgField;
    /**
     * When false, only empty target cells are filled. execute sets it for each run: true only on a
     * FieldChanged trigger.
     */
    private boolean overrideVal = false;


    public UpdateOrgDelegateAction() {
    }

    public void setParameter(Map<String, Object> param) {
        // A missing key keeps the previously set orgField.
        if (param.get("orgField") != null) {
            this.orgField = (String)param.get("orgField");
        }
    }

    @Override
    public void execute(BRExecuteContext executeContext) {
        // Set before the early returns, so the flag changes even when no update follows.
        this.overrideVal = executeContext._raiseEventTypeFlag == RaiseEventType.FieldChanged;
        if (StringUtils.isEmpty(orgField)) {
            log.info("orgField is null");
            return;
        }
        if (executeContext.getDataEntities() == null || executeContext.getDataEntities().isEmpty()) {
            return;
        }
        // Target fields come from the model's main entity type, matched by the org number that
        // equals orgField.
        List<OrgProp> delegateOrgs = getDelegateOrgsWithSpan(executeContext.getModel().getDataEntityType(), orgField);
        if (delegateOrgs == null || delegateOrgs.isEmpty()) {
            return;
        }
        updateDelegateWithSpan(executeContext, delegateOrgs);
    }

    private void updateDelegateWithSpan(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        // A span is created only when realtime tracing is on; otherwise the same update runs
        // without one.
        if(!EntityTracer.isRealtime()) {
            updateDelegate(executeContext, delegateOrgs);
        }else {
            try (EntityTraceSpan _br_span = EntityTracer.create(this.getClass().getSimpleName(), "updateDelegate", EntityTraceHint.getHintDisLinkAPM())) {
                updateDelegate(executeContext, delegateOrgs);
            }
        }
    }

    private void updateDelegate(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        IDataModel model = executeContext.getModel();
        IDataEntityProperty srcProp = model.getDataEntityType().getAllFields().get(this.orgField);
        // An unknown source field means nothing is updated.
        if (srcProp == null) {
            // 没找到停用
            return;
        }
        int currentParentRowIndex = -1;
        // For a source in a non-embedded sub-entry, only rows under the parent entry's current row
        // are handled. For example, with parent current row 2, changes whose parent row index is 1
        // are skipped. A value of -1 means no filtering.
        if (srcProp.getParent() instanceof SubEntryType && !(srcProp.getParent() instanceof EmbedSubEntryType)) {
            currentParentRowIndex = model.getEntryCurrentRowIndex(srcProp.getParent().getParent().getName());
        }
        List<RowDataEntity> dataEntities = executeContext.getDataEntities();
        // Old and new values stay null; only the row index and entity are carried to the
        // default-value provider.
        ChangeData[] changeDatas = new ChangeData[dataEntities.size()];
        for (int i = 0; i < dataEntities.size(); i++) {
            RowDataEntity rowDataEntity = dataEntities.get(i);
            // TODO old value
            changeDatas[i] = new ChangeData(rowDataEntity.getRowIndex(), rowDataEntity.getDataEntity(), null, null);
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        for (ChangeData changeData : changeDatas) {
            if (currentParentRowIndex >= 0 && currentParentRowIndex != changeData.getParentRowIndex()) {
                continue;
            }
            List<FourTuple> tempList = setDelegateOrgValue(delegateOrgs, model, srcProp, changeData);
            if (!CollectionUtils.isEmpty(tempList)) {
                valueList.addAll(tempList);
            }
        }
        // No value is written until every row has been scanned. Before the writes start, the rule
        // container's task limit is set to the number of pending writes.
        if (!CollectionUtils.isEmpty(valueList)) {

            RuleContainer<FormRuleExecuteContext> ruleContainer = (RuleContainer<FormRuleExecuteContext>)model.getService(RuleContainer.class);
            ruleContainer.setMaxTaskCount(valueList.size());

            for (FourTuple tuple : valueList) {
                // Tuple items are the field key, the value, the row index and the parent row
                // index; header fields use -1, -1.
                model.setValue((String)tuple.item1, tuple.item2, (int)tuple.item3, (int)tuple.item4);
            }
        }
    }


    private List<FourTuple> setDelegateOrgValue(List<OrgProp> delegateOrgs, IDataModel model, IDataEntityProperty srcProp, ChangeData changeData) {
        // Without a provider this returns null, which the caller's isEmpty check skips.
        IDefValueProvider defValueProvider = model.getService(IDefValueProvider.class);
        if (defValueProvider == null) {
            return null;
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        for (int i = 0; i < delegateOrgs.size(); i++) {
            OrgProp delegateOrg = delegateOrgs.get(i);
            // Source and target both in sub-entries: only the changed row itself is filled.
            if (delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof SubEntryType) {
                if (!isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    continue;
                }

                Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                if (defOrgValue != null) {
                    valueList.add(new FourTuple<Object, Object, Integer, Integer>(delegateOrg.getName(), defOrgValue,
                        changeData.getRowIndex(), changeData.getParentRowIndex()));
                }
            } else if (delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof EntryType) {
                // Source in an entry, target in a sub-entry: every row of the target's sub-entry
                // is checked. The default is fetched once, on the first row that needs it, and
                // reused; a null default stops the loop. For example, with count 3 and row 0
                // already filled while not overriding, rows 1 and 2 get the same value.
                int index = 0;
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                Object defOrgValue = null;
                while (index < count) {
                    if (!isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        index++;
                        continue;
                    }
                    if (defOrgValue == null) {
                        defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                        if (defOrgValue == null) {
                            break;
                        }
                    }

                    valueList
                        .add(new FourTuple<Object, Object, Integer, Integer>(delegateOrg.getName(), defOrgValue, index,
                            changeData.getParentRowIndex()));

                    index++;
                }
            } else if (delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntryType) {
                // Both fields in entries: only the changed row is filled.
                if (!isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    continue;
                }
                Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                if (defOrgValue != null) {
                    valueList.add(new FourTuple<Object, Object, Integer, Integer>(delegateOrg.getName(), defOrgValue,
                        changeData.getRowIndex(), changeData.getParentRowIndex()));
                }
            } else if (delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntityType) {
                // Source in the header, target in an entry: every entry row is checked, reusing
                // one lazily fetched default in the same way as the sub-entry case.
                int index = 0;
                Object defOrgValue = null;
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                while (index < count) {
                    if (!isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        index++;
                        continue;
                    }
                    if (defOrgValue == null) {
                        defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                        if (defOrgValue == null) {
                            break;
                        }
                    }
                    valueList
                        .add(new FourTuple<Object, Object, Integer, Integer>(delegateOrg.getName(), defOrgValue, index,
                            changeData.getParentRowIndex()));
                    index++;
                }
            } else if (delegateOrg.getParent() instanceof EntityType && srcProp.getParent() instanceof EntityType) {
                // Both fields in the header use row -1, -1. Any other pairing of source and target
                // produces no tuple.
                if (!isOverrideVal(model, delegateOrg.getName(), -1, -1)) {
                    continue;
                }
                Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                if (defOrgValue != null) {
                    valueList.add(
                        new FourTuple<Object, Object, Integer, Integer>(delegateOrg.getName(), defOrgValue, -1, -1));
                }
            }
        }
        return valueList;
    }

    private List<OrgProp> getDelegateOrgsWithSpan(MainEntityType dataEntityType, String orgName) {
        if(!EntityTracer.isRealtime()) {
            return getDelegateOrgs(dataEntityType, orgName);
        }else {
            try (EntityTraceSpan br_span = EntityTracer.create(this.getClass().getSimpleName(),"getDelegateOrgs", EntityTraceHint.getHintDisLinkAPM())) {
                return getDelegateOrgs(dataEntityType, orgName);
            }
        }
    }

    private List<OrgProp> getDelegateOrgs(MainEntityType dataEntityType, String orgName) {
        List<OrgProp> delegateOrgs = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            if (prop instanceof OrgProp) {
                List<OrgRelationItem> orgRelation = ((OrgProp)prop).getOrgRelation();
                if (orgRelation == null || orgRelation.isEmpty()) {
                    continue;
                }
                // Only the first relation item decides whether a field is a target. orgName is
                // non-empty here because execute has already returned on an empty orgField.
                OrgRelationItemOrg org = orgRelation.get(0).getOrg();
                if (orgName.equals(org.getNumber())) {
                    delegateOrgs.add((OrgProp)prop);
                }
            }
        }
        return delegateOrgs;
    }

    private boolean isOverrideVal(IDataModel model, String propName, int index, int parentRowIndex) {
        Object value = model.getValue(propName, index, parentRowIndex);
        // Returns false only when overriding is off and the cell already holds a value; empty
        // cells are always filled.
        if (!overrideVal && value != null) {
            return false;
        }
        return true;
    }
}
