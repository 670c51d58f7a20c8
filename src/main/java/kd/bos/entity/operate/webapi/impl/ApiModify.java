/*
 * Updates existing bills from API rows. Rows are located by a BillLocator, built once from the
 * view, the bill type, the optional KeyFields option and the source rows; its fillPkIds runs
 * before the batchRequestMutex hook. A row with no usable id fails, using the row's _errMsg_ or a
 * description of its filter. For an id that exists, loadData points the show parameter at it,
 * re-checks function permission, loads the model, and rejects submitted or audited data unless
 * rmStatusControl is set. release also releases any BillMutex locks.
 */
package kd.bos.entity.operate.webapi.impl;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.servicehelper.QueryServiceHelper;

class ApiModify extends AbstractApiSave {
	/**
	 * 指定字段为更新条件
	 */
	private static final String OPTION_KEYFIELDS = "KeyFields";
	/**
	 * 分录行匹配策略
	 */
	private static final String OPTION_ENTRYROW_MATCHSTYLE = "entyRowMatchStyle";
	/**
	 * 是否跳过单据状态校验
	 */
	private static final String OPTION_RM_STATUS_CONTROL = "rmStatusControl";

	/**
	 * Built on first use and reused for the whole batch.
	 */
	private BillLocator billLocator;

	/**
	 * Created only by getBillMutex; release calls batchRelease only when it exists.
	 */
	private BillMutex billMutex;

	private Set<String> keyFields = null;

	private Set<String> getKeyFields() {
		if (keyFields != null) {
			return keyFields;
		}
		// A comma-separated list, e.g. "number,,name" gives {number, name}. A blank option returns
		// null without caching, so it is read again on every call.
		String str = (String) getOption().get(OPTION_KEYFIELDS);
		if (StringUtils.isBlank(str)) {
			return null;
		}
		String[] keys = str.split(",");
		Set<String> set = new HashSet<>(keys.length);
		for (String key : keys) {
			if (StringUtils.isNotBlank(key)) {
				set.add(key);
			}
		}
		keyFields = set;
		return keyFields;
	}

	@Override
	protected EntyRowMatchStyle getEntyRowMatchStyle() {
		// The option must be an Integer code for EntyRowMatchStyle.valueOf; without it, rows match
		// by primary key.
		Integer val = (Integer) getOption().get(OPTION_ENTRYROW_MATCHSTYLE);
		if (val != null) {
			return EntyRowMatchStyle.valueOf(val);
		}
		return EntyRowMatchStyle.PrimaryKey;
	}

	private boolean isRmStatusControl() {
		Map<String, Object> option = getOption();
		if (option != null) {
			Object paramValue = option.get(OPTION_RM_STATUS_CONTROL);
			if (paramValue != null) {
				// Only a case-insensitive "true" string gives true; any other value gives false.
				return Boolean.parseBoolean(paramValue.toString());
			}
		}
		return false;
	}

	protected Map<String, Object> getEntryPageParam() {
		return null;
	}

	private Integer getPageNum() {
		return null;
	}

	private Integer getPageSize() {
		return null;
	}

	private BillLocator getBillLocator() {
		if (billLocator != null) {
			return billLocator;
		}
		billLocator = new BillLocator(getView(), (BillEntityType) getView().getModel().getDataEntityType(),
				getKeyFields(), getSourceDatas());
		return billLocator;
	}

	protected BillMutex getBillMutex() {
		if (billMutex != null) {
			return billMutex;
		}
		billMutex = new BillMutex(getView().getModel());
		return billMutex;
	}

	@Override
	protected boolean isCallOperation() {
		return false;
	}

	@Override
	protected String getOpPermItemId() {
		IFormView view = getView();
		String entityNumber = view.getEntityId();
		List<Map<String, Object>> ops = loadOperation("modify");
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
		if (permissionItems.contains("4715a0df000000ac")) {
			return "4715a0df000000ac";
		}
		return null;
	}

	@Override
	protected OperateDataConverter getDataConverter(IBillModel model) {
		OperateDataConverter dataConverter = super.getDataConverter(model);
		dataConverter.setModify(true);
		return dataConverter;
	}

	@Override
	public void release() {
		// The view is released first, then any mutex locks held for the batch.
		super.release();
		if (billMutex != null) {
			billMutex.batchRelease();
		}
	}

	@Override
	protected ApiResult checkParams() {
		ApiResult checkResult = super.checkParams();
		getEntryPageParam();
		getPageNum();
		getPageSize();
		return checkResult;
	}

	@Override
	protected OperationResult prepareDataEntity(IBillModel model, Map<String, Object> sourceData,
			Supplier<OperationResult> initializer) {
		OperationResult result = new OperationResult();
		if (sourceData == null) {
			return null;
		}
		Object pkId = sourceData.get("id");
		// A blank id and a numeric zero both mean no data was found; _errMsg_ is removed from the
		// row as it is read, e.g. id 0 without _errMsg_ gives the not-found message naming the
		// row's filter.
		if (StringUtils.isBlank(pkId) || pkId instanceof Number && Long.compare(Long.parseLong(pkId.toString()), 0) == 0) {
			String errMsg = (String) sourceData.remove("_errMsg_");
			result.setSuccess(false);
			result.setMessage(StringUtils.isNotBlank(errMsg) ? errMsg
					: String.format(ResManager.loadKDString("数据更新失败，系统找不到“%s”的数据行", "ApiModify_01", "bos-entity-business"),
							getFilterDesc(sourceData)));
			return result;
		}
		// The id must still exist for this entity before anything is loaded.
		if (QueryServiceHelper.exists(model.getDataEntityType().getName(), pkId)) {
			this.loadData(model, pkId, initializer, result);
		} else {
			result.setSuccess(false);
			result.setMessage(
					String.format(ResManager.loadKDString("找不到满足覆盖条件的数据内码ID：%s", "ApiModify_02", "bos-entity-business"), pkId));
		}
		return result;
	}

	protected void loadData(IBillModel model, Object pkId, Supplier<OperationResult> initializer,
			OperationResult result) {
		try(EntityTraceSpan span = EntityTracer.create(SPEN_TYPE_API, "ApiModify.loadData")){
			span.addLocaleTag("pkId", pkId);
			FormShowParameter showParameter = getView().getFormShowParameter();
			// The pk is set before checkFuncPermission, so the permission check runs for this
			// record; only bill show parameters take it.
			if (showParameter instanceof BillShowParameter) {
				((BillShowParameter) showParameter).setPkId(pkId);
			}
			// 按当前数据重新校验功能权限
			ApiResult verifyResult = this.checkFuncPermission();
			if (verifyResult != null) {
				result.setSuccess(false);
				result.setMessage(verifyResult.getMessage());
				span.addLocaleTag("verifyResult", verifyResult);
				return;
			}
			// Load happens only after permission passes; the outcome of checkLoadData reaches the
			// caller only through result.
			model.load(pkId, initializer);
			checkLoadData(model, result);
		}
	}

	/**
	 * 批量请求互斥锁，默认不处理
	 */
	protected void batchRequestMutex() {
	}

	/**
	 * 校验载入的数据是否适合修改
	 */
	protected boolean checkLoadData(IBillModel model, OperationResult result) {
		// 支持跳过单据状态校验
		if (isRmStatusControl()) {
			return true;
		}
		return checkBillStatus(model, result);
	}

	/**
	 * 检验单据状态是否允许修改
	 */
	protected boolean checkBillStatus(IBillModel model, OperationResult result) {
		BillEntityType dt = (BillEntityType) model.getDataEntityType();
		String billStatusKey = dt.getBillStatus();
		// Status checks apply only when the entity declares a status field that is not marked
		// db-ignore.
		if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
			Object status = model.getValue(billStatusKey);
			if (BillStatus.B.name().equals(status)) {
				result.setSuccess(false);
				result.setMessage(ResManager.loadKDString("数据已提交，不允许修改。", "ApiModify_03", "bos-entity-business"));
				return false;
			} else if (BillStatus.C.name().equals(status)) {
				// Status C fails unless C is the field's default value, or the entity is base data
				// with createorg and ctrlstrategy properties whose pk equals its master id.
				boolean isDefaultAudit = BillStatus.C.name()
						.equals(((FieldProp) dt.getProperty(billStatusKey)).getDefValue());
				boolean allowOverrideAudit = isDefaultAudit;
				if (!isDefaultAudit && dt instanceof BasedataEntityType) {
					String masterIdProp = ((BasedataEntityType) dt).getMasteridPropName();
					if (StringUtils.isNotBlank(masterIdProp)) {
						Object masterId = model.getValue(masterIdProp);
						Object pkId = model.getDataEntity().getPkValue();
						if (isHashCtrlStrategy(dt) && pkId.equals(masterId)) {
							allowOverrideAudit = true;
						}
					}
				}
				if (!allowOverrideAudit) {
					result.setSuccess(false);
					result.setMessage(ResManager.loadKDString("数据已审核，不允许修改。", "ApiModify_04", "bos-entity-business"));
					return false;
				}
			}
		}
		return true;
	}

	private boolean isHashCtrlStrategy(BillEntityType dt) {
		return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
	}

	@Override
	protected void fillPkIds(IBillModel model) throws ParseException {
		try (EntityTraceSpan span = EntityTracer.create(SPEN_TYPE_API, "ApiModify.fillPkIds")) {
			// The locator's fillPkIds runs before the mutex hook, which does nothing in this
			// class.
			getBillLocator().fillPkIds();
			this.batchRequestMutex();
		}
	}

	private String getFilterDesc(Map<String, Object> dataObject) {
		return getBillLocator().getFilterDesc(dataObject);
	}

}
