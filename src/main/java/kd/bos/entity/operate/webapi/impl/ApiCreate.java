/*
 * Creates new bills from API rows without calling the operation, since isCallOperation returns
 * false. For each row, prepareDataEntity rejects an id that already exists, then fills the model
 * from a clone of a cached blank bill and lets the initializer apply the row. The blank bill is
 * cached per current user, main org and bill type, so defaults are computed once per key. The main
 * org and bill type ids come from the row's nested maps, by id or by number lookup. The primary
 * key is taken from the row when it is given, and is otherwise generated to match the key property
 * type.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.mvc.bill.BillTypeDefValueProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ApiCreate extends AbstractApiSave {

	/** 是否触发“新建数据后”事件 */
	private static final String OPTION_FIRE_AFTERCREATENEWDATA = "fireAfterCreateNewData";

	/**
	 * Blank bills by user_org_billtype key, kept for the life of this instance so rows with the
	 * same org and bill type reuse one default-filled bill.
	 */
	private Map<String, DynamicObject> blankBillObjs = new HashMap<>(2);

	@Override
	protected boolean isCallOperation() {
		return false;
	}

	@Override
	protected String getOpPermItemId() {
		// The first non-blank permission of a "new" operation wins; otherwise a fixed item id is
		// used only when the entity lists it among its permission items, else null makes
		// checkFuncPermission skip the check.
		IFormView view = getView();
		String entityNumber = view.getEntityId();
		List<Map<String, Object>> ops = loadOperation("new");
		for (Map<String, Object> opMeta : ops) {
			String permItem = (String) opMeta.get("permission");
			if (StringUtils.isNotBlank(permItem)) {
				return permItem;
			}
		}
		Set<String> permissionItems = EntityMetadataCache.getPermissionItems(entityNumber);
		if (permissionItems == null || permissionItems.isEmpty()) {
			return null;
		}
		if (permissionItems.contains("47156aff000000ac")) {
			return "47156aff000000ac";
		}
		return null;
	}

	@Override
	protected EntyRowMatchStyle getEntyRowMatchStyle() {
		// 新建单据时，不需要匹配分录行
		return EntyRowMatchStyle.Postion;
	}

	@Override
	protected OperateDataConverter getDataConverter(IBillModel model) {
		OperateDataConverter dataConverter = super.getDataConverter(model);
		// Non-modify mode, as rows are applied to freshly created bills.
		dataConverter.setModify(false);
		return dataConverter;
	}

	/**
	 * 创建单据时，是否触发新建数据后事件，默认是
	 */
	protected boolean isFireAfterCreateNewData() {
		Map<String, Object> option = getOption();
		// Defaults to true; a blank option keeps true, and any other value goes through
		// Boolean.parseBoolean, so e.g. "no" gives false.
		boolean fireAfterCreateNewData = true;
		if (option != null) {
			Object paramValue = option.get(OPTION_FIRE_AFTERCREATENEWDATA);
			fireAfterCreateNewData = StringUtils.isBlank(paramValue) ? true
					: Boolean.parseBoolean(paramValue.toString());
		}
		return fireAfterCreateNewData;
	}

	@Override
	protected void putModelContextVariable(IBillModel model) {
		super.putModelContextVariable(model);
		// Exposes the flag to the model as a context variable under the option's own name.
		model.putContextVariable(OPTION_FIRE_AFTERCREATENEWDATA, isFireAfterCreateNewData());
	}

	private Object getBlankDataEntity(IBillModel model, Map<String, Object> sourceData) {
		Object orgId = readSrcMainOrgId(model, sourceData);
		Object billTypeId = readSrcBillTypeId(model, sourceData);

		// e.g. user 1001, org 5 and no bill type give the key 1001_5_null.
		String blankBillKey = String.format("%s_%s_%s", RequestContext.get().getCurrUserId(), orgId, billTypeId);
		DynamicObject billObj = blankBillObjs.get(blankBillKey);
		if (billObj == null) {
			// The org and bill type are put into the model before createNewData, so the defaults
			// are computed with them.
			if (orgId != null) {
				model.putContextVariable(model.getDataEntityType().getMainOrg(), orgId);
			}
			IDefValueProvider defValueProvider = model.getService(IDefValueProvider.class);
			if (billTypeId != null && defValueProvider instanceof BillTypeDefValueProvider) {
				((BillTypeDefValueProvider) defValueProvider).setBilltypePk((Long) billTypeId);
				model.putContextVariable("DEFAULT_BILLTYPE_ID", billTypeId);
			}

			model.beginInit();
			model.createNewData();
			model.endInit();

			billObj = model.getDataEntity();
			blankBillObjs.put(blankBillKey, billObj);
		}
		// A clone is returned each time, so callers never change the cached blank bill.
		return OrmUtils.clone(billObj, false, true);
	}

	@Override
	protected OperationResult prepareDataEntity(IBillModel model, Map<String, Object> sourceData,
			Supplier<OperationResult> initializer) {
		OperationResult result = new OperationResult();
		// A null row yields null rather than a result object.
		if (sourceData == null) {
			return null;
		}
		Object pkId = sourceData.get("id");
		// An id that is already stored for this entity fails the row before any model work.
		if (StringUtils.isNotBlank(pkId) && QueryServiceHelper.exists(model.getDataEntityType().getName(), pkId)) {
			result.setSuccess(false);
			result.setMessage(String.format(ResManager.loadKDString("内码已存在无法新增：%s", "ApiCreate_01", "bos-entity-business"),
					sourceData.get("id")));
			return result;
		}
		model.beginInit();
		Object billObj = getBlankDataEntity(model, sourceData);
		model.createNewData(billObj, initializer);
		model.endInit();
		PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
		// A missing id, or one for which the key's value comparator returns true, gets a generated
		// long or string id; other key property types leave the key unset.
		if (pkId == null || pkProp.getValueComparator().compareValue(pkId)) {
			if (pkProp instanceof LongProp) {
				model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
			} else if (pkProp instanceof VarcharProp) {
				model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
			}
		} else {
			model.getDataEntity().set(pkProp, pkId);
		}
		return result;
	}

	private Object readSrcMainOrgId(IBillModel model, Map<String, Object> sourceData) {
		String mainOrgKey = model.getDataEntityType().getMainOrg();
		if (StringUtils.isBlank(mainOrgKey)) {
			return null;
		}
		// Assumes the main org property is an OrgProp.
		OrgProp orgProp = (OrgProp) model.getProperty(mainOrgKey);
		if (orgProp == null) {
			return null;
		}
		return readSrcBDPropId(model, sourceData, orgProp);
	}

	private Object readSrcBillTypeId(IBillModel model, Map<String, Object> sourceData) {
		BillEntityType mainType = (BillEntityType) model.getDataEntityType();
		String billTypePropKey = mainType.getBillType();
		if (StringUtils.isBlank(billTypePropKey)) {
			return null;
		}
		BillTypeProp billTypeProp = (BillTypeProp) model.getProperty(billTypePropKey);
		if (billTypeProp == null) {
			return null;
		}
		return readSrcBDPropId(model, sourceData, billTypeProp);
	}

	@SuppressWarnings("unchecked")
	private Object readSrcBDPropId(IBillModel model, Map<String, Object> sourceData, BasedataProp bdProp) {
		if (bdProp == null) {
			return null;
		}
		// The property value must be a map. Its id is parsed as a long, e.g. {"id":"42"} gives 42,
		// and a non-numeric id throws NumberFormatException. Without an id, the number is looked
		// up in the base data entity, taking the first of at most one matching key.
		Object val = sourceData.get(bdProp.getName());
		if (!(val instanceof Map)) {
			return null;
		}
		Map<String, Object> map = (Map<String, Object>) val;
		Object id = map.get("id");
		if (id != null) {
			return Long.parseLong(id.toString());
		}
		String number = (String) map.get("number");
		if (StringUtils.isNotBlank(number)) {
			QFilter filter = new QFilter("number", "=", number);
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys(bdProp.getBaseEntityId(), new QFilter[] { filter },
					null, 1);
			if (ids != null && !ids.isEmpty()) {
				return ids.get(0);
			}
		}
		return null;
	}
}
